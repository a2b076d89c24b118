import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Static state shared by the whole program: the phone mode, the traffic counter, the bookmarks and
 * the record store helpers.
 */
public final class AppUtil {

  public static Browser midlet;
  // 1 on a Motorola phone, 2 on a Siemens phone, otherwise 0 (JSR-75 files)
  public static int     mode;
  // when true the file manager uses JSR-75 files whatever the phone
  public static boolean forceJsr75;
  // run the canvas on the current thread rather than on the event thread
  public static boolean runInline;
  public static long    browserTraffic;
  public static Vector  bookmarks;

  // the phone names its maker in microedition.platform
  public static void init(Browser browser) {
    midlet = browser;
    String platform = System.getProperty("microedition.platform");
    mode = 0;
    if ( platform != null && platform.startsWith("Motorola") ) mode = 1;
    if ( platform != null && platform.startsWith("Siemens") ) mode = 2;
  }

  public static void setup() {
    BrowserCanvas.softKeyFont = new FontSpec(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 2);
  }

  public static void load(Browser browser) {
    bookmarks = readStore("b0");
    browser.history = readStore("h");
  }

  // stops a download that is still running
  public static void shutdown() {
    if ( midlet.canvas != null && midlet.canvas.menu != null && midlet.canvas.menu.app.downloader != null ) {
      midlet.canvas.menu.app.downloader.cancel();
    }
  }

  public static void cleanup() {
    bookmarks = null;
    MenuController.fileManager = null;
    System.gc();
  }

  public static Font selectFont(FontSpec spec, boolean bold) {
    // Bold builds a font of the same face and size with STYLE_BOLD added to its style. Otherwise
    // the spec's own font is returned.
    return bold ? Font.getFont(spec.font.getFace(), spec.font.getStyle() | Font.STYLE_BOLD, spec.font.getSize()) : spec.font;
  }

  public static int stringWidth(FontSpec spec, String s, boolean bold) {
    return selectFont(spec, bold).stringWidth(s);
  }

  // each record of the store one string
  public static Vector readStore(String name) {
    Vector v = new Vector();
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      // Record ids start at 1 and stay below getNextRecordID, so records come back in the order
      // they were added. A missing store throws on open and gives an empty vector.
      for ( int id = 1; id < rs.getNextRecordID(); id++ ) {
        v.addElement(new String(rs.getRecord(id), "UTF-8"));
      }
      rs.closeRecordStore();
    } catch ( Exception e ) {
    }
    return v;
  }

  public static void addToStore(String name, String value) {
    try {
      // The store is created on its first add. Any failure is dropped, and the value is then not
      // kept.
      RecordStore rs = RecordStore.openRecordStore(name, true);
      byte[] b = value.getBytes("UTF-8");
      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    } catch ( Exception e ) {
    }
  }

  public static void deleteStore(String name) {
    try {
      // Deleting a store that does not exist throws, and that is ignored.
      RecordStore.deleteRecordStore(name);
    } catch ( Exception e ) {
    }
  }

}
