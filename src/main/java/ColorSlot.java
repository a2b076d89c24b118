/*
 * Groups a foreground and background colour with a palette and per-glyph image and pixel arrays.
 */
import javax.microedition.lcdui.Image;

final class ColorSlot {
    public int foregroundColor;
    public int backgroundColor;
    public int[] palette;
    public Image[] glyphImages;
    public Object[] glyphPixels;
    public boolean[] pixelsReady;

    ColorSlot(BitmapFont font) {}
}
