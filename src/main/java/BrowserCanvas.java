/*
 * Paints the browser's current page as a title line (the URL when there is no title) followed by
 * the page text, wrapped to the screen width, above a grey soft key bar along the bottom edge.
 * run() must be called before the canvas reacts to input: it builds the one-key command bar and
 * makes the canvas current, and until then commandBar is null, so key and pointer presses do
 * nothing. The first press of the menu key creates the MenuController, and later presses show the
 * same one again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BrowserCanvas extends Canvas implements Runnable {

  public static FontSpec softKeyFont;
  // a key of the bar that does not answer
  public static SoftKey  inactiveKey;
  // the left soft key's code on most phones
  public static final int MENU_KEY = -6;

  public Browser        browser;
  public Display        display;
  public MenuController menu;
  public SoftKey[]      commandBar;
  public int            softKeyHeight;
  public Vector         enteredUrls;
  public Page           cachedPage;
  public Vector         pageCache = new Vector();

  public BrowserCanvas(Browser browser) {
    this.browser = browser;
    display = browser.display;
    enteredUrls = AppUtil.readStore("eurls");
    // The bar's height is the bold font's height plus 4, because the labels are drawn 2 pixels
    // below the bar's top and leave 2 pixels below them.
    softKeyHeight = AppUtil.selectFont(softKeyFont, true).getHeight() + 4;
    setFullScreenMode(true);
  }

  // shows the canvas with its soft key bar
  public final void run() {
    commandBar = new SoftKey[] { new SoftKey(this, "Меню", 0) };
    display.setCurrent(this);
  }

  // the menu soft key opens the main menu; its Назад leads back here
  public final void openMenu() {
    // The controller is made once and kept, so reopening the menu reuses its state.
    if ( menu == null ) {
      menu = new MenuController(this);
      menu.startScreen = this;
    }
    menu.showCurrent();
  }

  protected final void keyPressed(int key) {
    if ( key == MENU_KEY && commandBar != null ) openMenu();
  }

  protected final void pointerPressed(int x, int y) {
    // Only the first key of the bar is hit-tested, because the bar built in run() holds a single
    // key.
    if ( commandBar != null && commandBar[0].contains(x, y) ) openMenu();
  }

  protected final void paint(Graphics g) {
    int w = getWidth(), h = getHeight(), y = 2;
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(0x000000);
    Page page = browser.page;
    if ( page != null ) {
      // The title and the URL are drawn in the bold variant of the soft key font, and the body in
      // its plain font.
      y = drawWrapped(g, page.title != null ? page.title : page.url, AppUtil.selectFont(softKeyFont, true), w, y);
      y = drawWrapped(g, page.text, softKeyFont.font, w, y);
    }
    // The bar is painted after the page text, so it covers any lines that run into the bottom
    // strip.
    int top = h - softKeyHeight;
    g.setColor(0xDDDDDD);
    g.fillRect(0, top, w, softKeyHeight);
    g.setColor(0x000000);
    g.setFont(AppUtil.selectFont(softKeyFont, true));
    for ( int i = 0; commandBar != null && i < commandBar.length; i++ ) {
      SoftKey key = commandBar[i];
      // A key with align 2 sits against the right edge (its width back from w); any other value
      // puts it at the left.
      int x = key.align == 2 ? w - key.width : 0;
      g.drawString(key.getLabel(), x + key.padding, top + 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  // draws the text in lines no wider than the screen, breaking at spaces where it can; gives the y below it
  private int drawWrapped(Graphics g, String text, Font font, int width, int y) {
    g.setFont(font);
    int start = 0, lineHeight = font.getHeight() + softKeyFont.leading;
    while ( start < text.length() ) {
      int end = start, space = -1;
      // The line grows one character at a time while start..end still fits in width minus 4 (2
      // pixels of margin on each side), stopping at a newline; the last space seen is remembered
      // as a break point.
      while ( end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width - 4 ) {
        if ( text.charAt(end) == ' ' ) space = end;
        end++;
      }
      // When the width stopped the scan, the line breaks at the last space instead: if "ab cd"
      // only fits as far as "ab c", end moves back to 2, "ab" is drawn and the next line starts at
      // 3.
      if ( end < text.length() && text.charAt(end) != '\n' && space > start ) end = space;
      // A single character wider than the line is still taken, so the loop always advances; a
      // newline at start leaves end there and draws an empty line.
      if ( end == start && text.charAt(end) != '\n' ) end++;
      g.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;
      // The space or newline at the break is skipped, so each newline in "a\n\nb" yields its own
      // line, giving a blank line between them.
      start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }
    return y;
  }

}
