import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public final class OptionList extends List {
  
  public ListData model;
  
  public OptionList(String s, int i, ListData l) {
    super(s, i);
    if ( l != null && l.items != null ) {
      for ( int n = l.items.length, j = 0; j < n; j++ ) {
        String s1;
        if ( (s1 = l.items[j]) != null ) {
          int s2 = append(s1, null);
          if ( i == Choice.MULTIPLE || l.selected[j] )         
            setSelectedIndex( s2, l.selected[j] );
        }
      }
    }
    model = l;
  }
  
}
