/**
 * Holds list item strings alongside a boolean array of selection flags.
 */
public final class ListData {

  public String[]  items;
  public boolean[] selected;

}
