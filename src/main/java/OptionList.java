/*
 * Builds an LCDUI List from a ListData model, appending each non-null item with its selection
 * state, and keeps the model for later reads.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public final class OptionList extends List {
  
  public ListData model;
  
  public OptionList(String s, int type, ListData l) {
    super(s, type);
    if ( l != null && l.items != null ) {
      for ( int n = l.items.length, j = 0; j < n; j++ ) {
        String item;
        if ( (item = l.items[j]) != null ) {
          // Null items are skipped, so a list index can be smaller than the matching model index.
          int index = append(item, null);
          // A MULTIPLE list gets every flag, false included; other list types only get true ones.
          if ( type == Choice.MULTIPLE || l.selected[j] )         
            setSelectedIndex( index, l.selected[j] );
        }
      }
    }
    model = l;
  }
  
}
