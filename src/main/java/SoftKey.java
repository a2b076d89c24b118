/*
 * A Command that also holds the layout of a soft key drawn on a BrowserCanvas: alignment, width,
 * padding and a pressed flag set by hit tests.
 */
import javax.microedition.lcdui.Command;

public final class SoftKey extends Command {

  private final BrowserCanvas canvas;
  public int align,width;
  public int padding;
  public boolean pressed;
  
  public SoftKey(BrowserCanvas canvas, String s, int align) {
    this(canvas, s, Command.SCREEN, align);
  }

  public SoftKey(BrowserCanvas canvas, String s, int type, int align) {
    super(s, type, 1);
    this.canvas = canvas;
    padding = 2;
    pressed = false;
    this.align = align;
    // Width is the label's width in the soft-key font plus the padding on both sides, e.g. a 30 px
    // label gives 34.
    width = AppUtil.stringWidth(BrowserCanvas.softKeyFont, s, true) + padding * 2;
    AppUtil.selectFont(BrowserCanvas.softKeyFont, true);
  }

  // hit test against the key's area in the bottom bar; align 2 places it at the right edge
  public final boolean contains(int i, int j) {
    int k = canvas.getHeight() - canvas.softKeyHeight;
    int l = 0;
    // No hit is possible without a command bar or for the inactive key, and pressed keeps its old
    // value in that case.
    if ( canvas.commandBar == null || this == BrowserCanvas.inactiveKey ) return false;
    if ( align == 2 ) l = canvas.getWidth() - width;
    // Bounds are strict, so the edge pixels of the key do not count; any align other than 2 keeps
    // the key at the left edge.
    pressed = i > l && i < l + width && j > k && j < k + canvas.softKeyHeight;
    return pressed;
  }
  
}
