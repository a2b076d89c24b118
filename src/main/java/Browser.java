/*
 * Drives the MIDlet lifecycle around one BrowserCanvas. The first startApp runs AppUtil init,
 * setup and load, then builds the canvas and runs it. Later startApp calls reuse that canvas: they
 * hand it the display, clear paused, repaint it and show it. pauseApp only sets paused, and
 * destroyApp shuts AppUtil down before clearing the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Browser extends MIDlet {
  public BrowserCanvas canvas = null;
  public Display       display;
  public boolean       paused;
  public Page          page;
  public Vector        history;
  
  public Browser() {
  }

  public final void startApp() throws MIDletStateChangeException {
    display = Display.getDisplay(this);
    if ( canvas != null ) {
      canvas.display = display;
      if ( paused ) paused = false;
      canvas.repaint();
      display.setCurrent(canvas);
      } else {
      // With no canvas yet, a paused flag makes this call only clear the flag and return without
      // building anything.
      if ( paused ) {
        paused = false;
        return;
        }
      AppUtil.init(this);
      AppUtil.setup();
      AppUtil.load(this);
      canvas = new BrowserCanvas(this);
      canvas.repaint();
      // either run the canvas on the current thread or queue it on the event thread
      if ( AppUtil.runInline ) {
        new Thread(canvas).run();
        } else {
        display.callSerially(canvas);
        }
      }
  }

  public final void destroyApp(boolean flag) throws MIDletStateChangeException {
    AppUtil.shutdown();
    AppUtil.cleanup();
    // Clearing the current screen comes before notifyDestroyed reports the MIDlet as finished.
    display.setCurrent(null);
    notifyDestroyed();
  }

  public final void pauseApp() {
    paused = true;
  }

}
