/*
 * Renders text from a bitmap glyph sheet. The constructor reads metrics and one advance per glyph
 * from a .ftb resource and loads a matching .png. It turns each sheet pixel into a 0–7 shade level
 * and gives each glyph a column and row in the sheet. Text is mapped to glyph indices by
 * toGlyphIndex, measured by summing advances plus letter spacing, and drawn by copying each
 * glyph's columns out of a whole sheet row rendered in the current colours. Rendered rows are kept
 * per colour pair in a small set of ColorSlot entries, so selectColors must run before drawChar.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private byte lineHeight;
    private byte letterSpacing;
    private int imageWidth;
    private int imageHeight;
    /**
     * Width of each of the 224 glyphs, indexed by toGlyphIndex; it serves both as the pen advance
     * and as the glyph's width in the sheet.
     */
    private byte[] advances;
    private byte[] offsetsX;
    /**
     * Sheet row index of each glyph, not a pixel offset; rows are stacked lineHeight pixels apart.
     */
    private byte[] offsetsY;
    private byte[] pixelLevels;
    private int cacheCount;
    private ColorSlot[] cache;
    private int cacheIndex;
    /**
     * Slot whose palette and rendered rows drawChar uses; null until the first selectColors call.
     */
    private ColorSlot current;
    private static BitmapFont regular;
    private static BitmapFont bold;
    private static int[] scratchBuffer;
    
    public static final BitmapFont getRegular() {
        if (BitmapFont.regular == null) {
            BitmapFont.regular = new BitmapFont("/F_r");
        }
        return BitmapFont.regular;
    }
    
    public static final BitmapFont getBold() {
        if (BitmapFont.bold == null) {
            BitmapFont.bold = new BitmapFont("/F_b");
        }
        return BitmapFont.bold;
    }
    
    /**
     * Reads, in order, line height, letter spacing, slot count and then one advance byte per
     * glyph. Any exception while reading is swallowed, and if the .png fails to load the object is
     * returned with only letterSpacing set.
     */
    public BitmapFont(String path) {
        InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append(path).append(".ftb").toString());
        DataInputStream dataInputStream = new DataInputStream(stream);
        letterSpacing = 1;
        Image image;
        try {
            image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
        }
        catch (Throwable e) {
            return;
        }
        try {
            lineHeight = dataInputStream.readByte();
            letterSpacing = dataInputStream.readByte();
            advances = new byte[224];
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            cacheCount = dataInputStream.readByte();
            cache = new ColorSlot[cacheCount];
            for (int i = 0; i < cacheCount; ++i) {
                cache[i] = new ColorSlot(this);
            }
            cacheIndex = 0;
            final int[] array = new int[imageWidth * imageHeight];
            image.getRGB(array, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // 3-bit shade per pixel: darker pixels give higher levels
            pixelLevels = new byte[imageWidth * imageHeight];
            for (int i = 0; i < array.length; ++i) {
                // Only the low (blue) byte counts: 0xFF gives 7 - 7 = 0, the background level;
                // 0x80 gives 7 - 4 = 3; 0x00 gives 7, full foreground.
                pixelLevels[i] = (byte)(7 - ((array[i] & 0xFF) >> 5));
            }
            // Glyphs are laid out left to right, wrapping to a new row at the image edge
            offsetsX = new byte[224];
            offsetsY = new byte[224];
            byte x = 0;
            byte row = 0;
            for (int i = 0; i < 224; ++i) {
                // A glyph that would reach the right edge starts a new row at column 0; with
                // imageWidth 100, x 95 and advance 6, 101 >= 100, so the glyph goes to column 0 of
                // the next row.
                if (x + (advances[i] = dataInputStream.readByte()) >= imageWidth) {
                    x = 0;
                    ++row;
                }
                offsetsX[i] = x;
                offsetsY[i] = row;
                x += advances[i];
            }
        }
        catch (Exception ex) {}
    }
    
    // Maps a character to its glyph index in a Windows-1251 table starting at the space
    private static final char toGlyphIndex(char c) {
        // Ё and ё move to 0xA8 and 0xB8, and U+0410–U+044F shift down by 0x350 to 0xC0–0xFF, so А
        // becomes 0xC0.
        switch (c) {
            case '\u0401': {
                c = '\u00a8';
                break;
            }
            case '\u0451': {
                c = '\u00b8';
                break;
            }
            default: {
                if (c >= '\u0410' && c <= '\u044f') {
                    c -= '\u0350';
                    break;
                }
                break;
            }
        }
        // Subtracting the space makes the space index 0. Anything at or past 224 becomes index 63,
        // and so does any control character, whose subtraction wraps the unsigned char. For
        // example, 'A' (0x41) gives 33, А gives 0xC0 - 0x20 = 160, and a newline (0x0A) wraps to
        // 0xFFEA and becomes 63.
        if ((c = (char)(c - ' ')) >= '\u00e0') {
            c = '\u003f';
        }
        return c;
    }
    
    /**
     * Sums advance plus letterSpacing with the end clamped to the string length. The spacing after
     * the last character is included, so two glyphs with advances 5 and 6 and spacing 1 measure
     * 13.
     */
    public final int measureRange(final String text, final int start, final int count) {
        int width = 0;
        int length;
        if ((length = start + count) > text.length()) {
            length = text.length();
        }
        for (int i = start; i < length; ++i) {
            width += this.advances[toGlyphIndex(text.charAt(i))] + this.letterSpacing;
        }
        return width;
    }
    
    public final int measureText(final String s) {
        return this.measureRange(s, 0, s.length());
    }
    
    public final int measureChars(final char[] chars, final int start, final int count) {
        int width = 0;
        for (int i = start + count, j = start; j < i; ++j) {
            width += this.advances[toGlyphIndex(chars[j])] + this.letterSpacing;
        }
        return width;
    }
    
    /**
     * Draws in the colours of current, which selectColors must already have set, and returns the
     * pen advance; index 0, the space, is not drawn but still advances. The image path uses source
     * y 0 because its image holds just one sheet row. The pixel path uses offsetsX as the array
     * offset with imageWidth as the scan length.
     */
    public final int drawChar(final Graphics graphics, char c, final int x, final int y) {
        if ((c = toGlyphIndex(c)) != '\0') {
            if (this.current.glyphImages != null) {
                graphics.drawRegion(this.getGlyphImage(this.offsetsY[c]), this.offsetsX[c], 0, this.advances[c], this.lineHeight, 0, x, y, 0);
            } else {
                graphics.drawRGB(this.getGlyphPixels(this.offsetsY[c]), this.offsetsX[c], this.imageWidth, x, y, this.advances[c], this.lineHeight, false);
            }
        }
        return this.advances[c] + this.letterSpacing;
    }
    
    public final void drawChars(final Graphics graphics, final char[] chars, final int start, final int count, int x, final int y, final int background) {
        final int end = start + count;
        this.selectColors(graphics.getColor(), background);
        for (int j = start; j < end; ++j) {
            x += this.drawChar(graphics, chars[j], x, y);
        }
    }
    
    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int background) {
        this.drawTextClipped(graphics, text, x, y, anchor, background, Integer.MAX_VALUE, background);
    }
    
    // Past clipLimit the rest of the text is drawn with overflowBackground
    public final void drawTextClipped(final Graphics graphics, final String text, int x, int y, final int anchor, final int background, int clipLimit, final int overflowBackground) {
        int length;
        if ((length = text.length()) == 0) {
            return;
        }
        // HCENTER shifts x left by half the measured width and RIGHT by all of it; BOTTOM lifts y
        // by one line height.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.measureText(text) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.measureText(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        this.selectColors(graphics.getColor(), background);
        int j = 0;
        while (j < length) {
            final int advance = this.drawChar(graphics, text.charAt(j), x, y);
            // When a glyph crosses clipLimit, the background switches to overflowBackground and
            // the clip is narrowed to start at clipLimit (or at the old left edge if that is
            // further right), keeping the old right edge. j is stepped back so the same glyph is
            // drawn again at the same x and only its part past clipLimit is repainted. Setting
            // clipLimit to Integer.MAX_VALUE stops this from happening twice. Example: x 10,
            // advance 6, clipLimit 14 gives 16 > 14, so columns 14 and 15 are redrawn.
            if (x + advance > clipLimit) {
                this.selectColors(graphics.getColor(), overflowBackground);
                final int max = Math.max(clipLimit, clipX);
                graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                clipLimit = Integer.MAX_VALUE;
                --j;
            }
            else {
                x += advance;
            }
            ++j;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final short getLineHeight() {
        return this.lineHeight;
    }
    
    // Eight colours blending from the background (0) to the foreground (7)
    public final int[] buildPalette(final int foreground, final int background) {
        // Level i mixes i/8 foreground with (8 - i)/8 background per channel; white on black at
        // level 4 gives (255 * 4) >> 3 = 127, so 0x7F7F7F. Levels 0 and 7 are the exact colours.
        final int[] array = new int[8];
        final int red = foreground >> 16 & 0xFF;
        final int green = foreground >> 8 & 0xFF;
        final int blue = foreground >> 0 & 0xFF;
        final int backgroundRed = background >> 16 & 0xFF;
        final int backgroundGreen = background >> 8 & 0xFF;
        final int backgroundBlue = background >> 0 & 0xFF;
        array[0] = background;
        for (int i = 1; i < 7; ++i) {
            array[i] = (backgroundRed * (8 - i) + red * i >> 3 << 16 | (backgroundGreen * (8 - i) + green * i >> 3 << 8) | backgroundBlue * (8 - i) + blue * i >> 3 << 0);
        }
        array[7] = foreground;
        return array;
    }
    
    private int[] getGlyphPixels(final byte row) {
        // A row is converted through the palette only once per slot, as tracked by pixelsReady; it
        // starts at row * lineHeight * imageWidth in pixelLevels.
        if (!this.current.pixelsReady[row]) {
            this.current.pixelsReady[row] = true;
            final int size = this.lineHeight * this.imageWidth;
            final int base = row * size;
            if (this.current.glyphPixels[row] == null) {
                this.current.glyphPixels[row] = new int[this.imageWidth * this.lineHeight];
            }
            final int[] array = (int[])this.current.glyphPixels[row];
            final int[] palette = this.current.palette;
            for (int i = 0; i < size; ++i) {
                array[i] = palette[this.pixelLevels[i + base]];
            }
        }
        return (int[])this.current.glyphPixels[row];
    }
    
    private Image getGlyphImage(final byte row) {
        if (this.current.glyphImages[row] == null) {
            final int size = this.lineHeight * this.imageWidth;
            final int base = row * size;
            for (int i = 0; i < size; ++i) {
                BitmapFont.scratchBuffer[i] = this.current.palette[this.pixelLevels[i + base]];
            }
            this.current.glyphImages[row] = Image.createRGBImage(BitmapFont.scratchBuffer, this.imageWidth, this.lineHeight, false);
        }
        return this.current.glyphImages[row];
    }
    
    private final void selectColors(final int foreground, final int background) {
        // Nothing changes if current already has this colour pair. Otherwise a slot with a built
        // palette and the same pair is reused. Failing that, the next slot in round-robin order is
        // overwritten, so with three slots new pairs go to slots 1, 2, 0, 1. Clearing its row
        // images forces them to be rebuilt with the new palette.
        if (this.current == null || this.current.foregroundColor != foreground || this.current.backgroundColor != background) {
            for (int i = 0; i < this.cacheCount; ++i) {
                if (this.cache[i].palette != null && foreground == this.cache[i].foregroundColor && background == this.cache[i].backgroundColor) {
                    this.current = this.cache[i];
                    return;
                }
            }
            this.cacheIndex = (this.cacheIndex + 1) % this.cacheCount;
            this.current = this.cache[this.cacheIndex];
            this.current.glyphImages = new Image[12];
            if (BitmapFont.scratchBuffer == null || BitmapFont.scratchBuffer.length < this.imageWidth * this.lineHeight) {
                BitmapFont.scratchBuffer = new int[this.imageWidth * this.lineHeight];
            }
            this.current.foregroundColor = foreground;
            this.current.backgroundColor = background;
            this.current.palette = this.buildPalette(foreground, background);
        }
    }
}
