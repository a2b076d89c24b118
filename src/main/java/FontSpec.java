/*
 * Pairs a device font, chosen by face, style and size, with a leading value.
 */
import javax.microedition.lcdui.Font;

public final class FontSpec {

  public Font font = null;
  public int  leading = 0;

  public FontSpec() {
  }

  public FontSpec(int face, int style, int fsz, int leading) {
    font = Font.getFont(face, style, fsz);
    this.leading = leading;
  }

}
