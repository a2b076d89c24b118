/*
 * A TextBox that holds a ListData model and filters the text it returns when set up for phone
 * number input.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneNumberBox extends TextBox {

  public ListData model;
  
  public PhoneNumberBox(String s, String s1, int i, int j, ListData data) {
    super(s, s1, i, j);
    model = data;
  }

  // for phone number input, drops every character that cannot be part of a number
  public final String getString() {
    String s = super.getString();
    if ( s == null || s.length() == 0 ) return s;
    // Filtering happens only when the constraints equal PHONENUMBER exactly, so a value with extra
    // modifier flags is returned as typed.
    if ( getConstraints() != TextField.PHONENUMBER ) return s;
    StringBuffer buf = new StringBuffer(s);
    // The index moves on only for a kept character, because a deletion shifts the next one into
    // place: "+7 (9x1)" becomes "+7 (91)".
    for ( int i = 0; i < buf.length(); ) {
      char c;
      if ( Character.isDigit(c = buf.charAt(i)) || c == '(' || c == ')' || c == '-' || c == '+' || c == ' ' ) {
        i++;
      } else {
        buf.deleteCharAt(i);
      }
    }
    return new String( buf );
  }

}
