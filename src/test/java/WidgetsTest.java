/*
 * Checks three widgets through their public calls after Phone is started once for the whole class.
 * The font test measures text against known advances, checks its palette, then paints into a 40×20
 * image and reads single pixels back. The list test feeds items that include a null, and the
 * number box test switches its constraints to PHONENUMBER after the text is set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont with the fonts the project ships, OptionList and PhoneNumberBox. */
public class WidgetsTest {

  @BeforeClass
  public static void start() throws Exception {
    // Runs once, before the first test, so every widget below is built on a started Phone.
    Phone.start(null);
  }

  @Test
  public void bitmapFontMeasuresByAdvanceAndSpacingAndPaintsThroughItsPalette() {
    BitmapFont regular = BitmapFont.getRegular();
    assertEquals(12, regular.getLineHeight());
    // F_r.ftb: 'A', 'b' and 'Ж' advance 6, 'i' and 'l' 3, letter spacing 1
    assertEquals(7 + 7 + 7, regular.measureText("AbЖ"));
    // Offset 1, length 2 takes "il": (3 + 1) + (3 + 1) = 8, since the spacing follows every glyph,
    // the last included.
    assertEquals(4 + 4, regular.measureRange("Hill", 1, 2));
    // Offset 1, length 2 reads 'A' and 'i' from the array: 7 + 4.
    assertEquals(7 + 4, regular.measureChars("xAi".toCharArray(), 1, 2));
    assertEquals(8 + 4, BitmapFont.getBold().measureText("Ai"));
    assertArrayEquals(new int[] {0x000000, 0x1F1F1F, 0x3F3F3F, 0x5F5F5F, 0x7F7F7F, 0x9F9F9F, 0xBFBFBF, 0xFFFFFF},
        regular.buildPalette(0xFFFFFF, 0x000000));

    Image image = Image.createImage(40, 20);
    Graphics g = image.getGraphics();
    int[] pixels = new int[2];
    // black on black, the colours of a cache slot not yet filled
    regular.drawText(g, "A", 0, 0, 0, 0x000000);
    // Reads the pixels (2,2) and (3,2) into the array, and the mask drops the alpha byte.
    image.getRGB(pixels, 0, 2, 2, 2, 2, 1);
    assertEquals(0x000000, pixels[0] & 0xFFFFFF);
    g.setColor(0xFF0000);
    regular.drawText(g, "AA", 0, 0, 0, 0x00FF00);
    image.getRGB(pixels, 0, 2, 2, 2, 2, 1);
    // the placeholder glyphs are blank: their cells take the background colour
    assertEquals(0x00FF00, pixels[0] & 0xFFFFFF);
    // x 20 lies past two 7-pixel glyphs, so the pixel keeps the white a new mutable image starts
    // with.
    image.getRGB(pixels, 0, 2, 20, 2, 2, 1);
    assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
  }

  @Test
  public void optionListShowsTheItemsWithTheirSelection() {
    ListData data = new ListData();
    // The null item is dropped, so "Три" moves to index 1 and keeps its selection.
    data.items = new String[] {"Один", null, "Три"};
    data.selected = new boolean[] {false, false, true};
    OptionList list = new OptionList("Выбор", Choice.MULTIPLE, data);
    assertEquals(2, list.size());
    assertEquals("Три", list.getString(1));
    assertEquals(false, list.isSelected(0));
    assertEquals(true, list.isSelected(1));
  }

  @Test
  public void phoneNumberBoxKeepsOnlyANumbersCharactersWhenItIsOne() {
    PhoneNumberBox box = new PhoneNumberBox("Номер", "+7 (495) 12-34*#", 30, TextField.ANY, null);
    assertEquals("+7 (495) 12-34*#", box.getString());
    // Switching to PHONENUMBER strips '*' and '#' but keeps '+', spaces, brackets and '-'.
    box.setConstraints(TextField.PHONENUMBER);
    assertEquals("+7 (495) 12-34", box.getString());
  }
}
