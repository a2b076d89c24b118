import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private byte lineHeight;
    private byte letterSpacing;
    private int imageWidth;
    private int imageHeight;
    private byte[] advances;
    private byte[] offsetsX;
    private byte[] offsetsY;
    private byte[] pixelLevels;
    private int cacheCount;
    private ColorSlot[] cache;
    private int cacheIndex;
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
                pixelLevels[i] = (byte)(7 - ((array[i] & 0xFF) >> 5));
            }
            // Glyphs are laid out left to right, wrapping to a new row at the image edge
            offsetsX = new byte[224];
            offsetsY = new byte[224];
            byte x = 0;
            byte row = 0;
            for (int i = 0; i < 224; ++i) {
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
        if ((c = (char)(c - ' ')) >= '\u00e0') {
            c = '\u003f';
        }
        return c;
    }
    
    public final int measureRange(final String s, final int n, final int n2) {
        int n3 = 0;
        int length;
        if ((length = n + n2) > s.length()) {
            length = s.length();
        }
        for (int i = n; i < length; ++i) {
            n3 += this.advances[toGlyphIndex(s.charAt(i))] + this.letterSpacing;
        }
        return n3;
    }
    
    public final int measureText(final String s) {
        return this.measureRange(s, 0, s.length());
    }
    
    public final int measureChars(final char[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n + n2, j = n; j < i; ++j) {
            n3 += this.advances[toGlyphIndex(array[j])] + this.letterSpacing;
        }
        return n3;
    }
    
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
    
    public final void drawChars(final Graphics graphics, final char[] array, final int n, final int n2, int n3, final int n4, final int n5) {
        final int end = n + n2;
        this.selectColors(graphics.getColor(), n5);
        for (int j = n; j < end; ++j) {
            n3 += this.drawChar(graphics, array[j], n3, n4);
        }
    }
    
    public final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        this.drawTextClipped(graphics, s, n, n2, n3, n4, Integer.MAX_VALUE, n4);
    }
    
    // Past clipLimit the rest of the text is drawn with overflowBackground
    public final void drawTextClipped(final Graphics graphics, final String text, int n, int n2, final int n3, final int n4, int clipLimit, final int overflowBackground) {
        int i;
        if ((i = text.length()) == 0) {
            return;
        }
        if ((n3 & Graphics.HCENTER) != 0) {
            n -= this.measureText(text) / 2;
        }
        else if ((n3 & Graphics.RIGHT) != 0) {
            n -= this.measureText(text);
        }
        if ((n3 & Graphics.BOTTOM) != 0) {
            n2 -= this.lineHeight;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        this.selectColors(graphics.getColor(), n4);
        int j = 0;
        while (j < i) {
            final int drawChar = this.drawChar(graphics, text.charAt(j), n, n2);
            if (n + drawChar > clipLimit) {
                this.selectColors(graphics.getColor(), overflowBackground);
                final int max = Math.max(clipLimit, clipX);
                graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                clipLimit = Integer.MAX_VALUE;
                --j;
            }
            else {
                n += drawChar;
            }
            ++j;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final short getLineHeight() {
        return this.lineHeight;
    }
    
    // Eight colours blending from the background (0) to the foreground (7)
    public final int[] buildPalette(final int n, final int n2) {
        final int[] array = new int[8];
        final int n3 = n >> 16 & 0xFF;
        final int n4 = n >> 8 & 0xFF;
        final int n5 = n >> 0 & 0xFF;
        final int n6 = n2 >> 16 & 0xFF;
        final int n7 = n2 >> 8 & 0xFF;
        final int n8 = n2 >> 0 & 0xFF;
        array[0] = n2;
        for (int i = 1; i < 7; ++i) {
            array[i] = (n6 * (8 - i) + n3 * i >> 3 << 16 | (n7 * (8 - i) + n4 * i >> 3 << 8) | n8 * (8 - i) + n5 * i >> 3 << 0);
        }
        array[7] = n;
        return array;
    }
    
    private int[] getGlyphPixels(final byte row) {
        if (!this.current.pixelsReady[row]) {
            this.current.pixelsReady[row] = true;
            final int n = this.lineHeight * this.imageWidth;
            final int base = row * n;
            if (this.current.glyphPixels[row] == null) {
                this.current.glyphPixels[row] = new int[this.imageWidth * this.lineHeight];
            }
            final int[] array = (int[])this.current.glyphPixels[row];
            final int[] palette = this.current.palette;
            for (int i = 0; i < n; ++i) {
                array[i] = palette[this.pixelLevels[i + base]];
            }
        }
        return (int[])this.current.glyphPixels[row];
    }
    
    private Image getGlyphImage(final byte row) {
        if (this.current.glyphImages[row] == null) {
            final int n = this.lineHeight * this.imageWidth;
            final int base = row * n;
            for (int i = 0; i < n; ++i) {
                BitmapFont.scratchBuffer[i] = this.current.palette[this.pixelLevels[i + base]];
            }
            this.current.glyphImages[row] = Image.createRGBImage(BitmapFont.scratchBuffer, this.imageWidth, this.lineHeight, false);
        }
        return this.current.glyphImages[row];
    }
    
    private final void selectColors(final int n, final int n2) {
        if (this.current == null || this.current.foregroundColor != n || this.current.backgroundColor != n2) {
            for (int i = 0; i < this.cacheCount; ++i) {
                if (this.cache[i].palette != null && n == this.cache[i].foregroundColor && n2 == this.cache[i].backgroundColor) {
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
            this.current.foregroundColor = n;
            this.current.backgroundColor = n2;
            this.current.palette = this.buildPalette(n, n2);
        }
    }
}
