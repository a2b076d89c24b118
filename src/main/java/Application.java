/*
 * Handles the links menu's two actions, opening a page and downloading a file, and the screens
 * they need. Both start with askUrl's text box. On Ok, an open runs run() on a new thread: it
 * fetches the address into a Page, counts its bytes, records it in the canvas lists and the
 * stores, and shows the canvas. A download first opens a FileBrowser; openBrowser then receives
 * the chosen folder and starts the downloader. The downloader reports through showProgress and
 * updateProgress on downloadScreen. While an alert from showMessage is up, showScreen holds back
 * any other screen until the alert is dismissed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Application implements CommandListener, Runnable {

  // bytes the downloaders received in this session
  public static long downloaderTraffic;

  public MenuController menu;
  public Display        display;
  public Displayable    returnScreen;
  // the phone's downloader; on the Siemens phone it also switches the light
  public DownloadControl downloader, backlight;
  public String         downloadUrl;
  // the address whose next download fetches the rest of its file
  private String        resumeUrl;
  /**
   * resumeDownload is set for each download in openBrowser; it is true only when the address
   * matches the one saved by yesCommand.
   */
  public boolean        resumeDownload, continueAfterDownload;
  public Form           downloadScreen;
  /**
   * commandAction treats noCommand like cancel and takes yesCommand as consent to a partial
   * download.
   */
  public Command        yesCommand, noCommand;
  public Command        completeCommand = new Command("Готово", Command.OK, 1);

  /**
   * These three text lines and the gauge make up downloadScreen; updateProgress rewrites all three
   * lines on every call.
   */
  private final StringItem[] lines = new StringItem[3];
  private final Gauge gauge = new Gauge("Кб", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
  private Alert   message;
  private Displayable afterMessage;
  private TextBox urlBox;
  /**
   * Set by askUrl, this decides whether Ok in the text box loads a page or asks for a folder.
   */
  private boolean opening;

  private static final Command okCommand     = new Command("Ok", Command.OK, 1);
  private static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);

  public Application(MenuController menu) {
    this.menu = menu;
    display = menu.display;
    // In mode 0 neither branch runs, so downloader stays null and downloadLink only shows an
    // error; backlight is set only in mode 2.
    if ( MenuController.mode == 1 ) downloader = new Downloader(this);
    if ( MenuController.mode == 2 ) downloader = backlight = new Downloader2(this);
    downloadScreen = new Form("Загрузка");
    for ( int i = 0; i < lines.length; i++ ) {
      // The lines are appended in index order, so item 0 of the form is lines[0].
      downloadScreen.append(lines[i] = new StringItem(null, ""));
    }
    downloadScreen.append(gauge);
    downloadScreen.addCommand(cancelCommand);
    downloadScreen.setCommandListener(this);
  }

  // asks for the address, then for the folder to download into
  public final void downloadLink() {
    if ( downloader == null ) {
      showMessage("Ошибка", "Ошибка при загрузке");
      return;
    }
    askUrl("Загрузить ссылку", false);
  }

  public final void openLink() {
    // Only openLink sets returnScreen here; a download keeps whatever returnScreen already holds.
    returnScreen = menu.canvas;
    askUrl("Открыть ссылку", true);
  }

  private void askUrl(String title, boolean open) {
    opening = open;
    urlBox = new TextBox(title, "http://", 256, TextField.URL);
    urlBox.addCommand(okCommand);
    urlBox.addCommand(cancelCommand);
    urlBox.setCommandListener(this);
    showScreen(urlBox);
  }

  // the file browser's folder to download into, or null when it was left
  public final void openBrowser(String path) {
    if ( path == null ) {
      showScreen(returnScreen);
    } else {
      // When resumeUrl is null this is false. After Да on address X, the next download of X
      // resumes, and clearing resumeUrl limits that to one download.
      resumeDownload = downloadUrl.equals(resumeUrl);
      if ( resumeDownload ) resumeUrl = null;
      downloader.start(path + FileHandler.getFileName(downloadUrl));
    }
  }

  public final void commandAction(Command c, Displayable d) {
    if ( d == message ) {
      message = null;
      display.setCurrent(afterMessage);
    } else if ( d == urlBox ) {
      if ( c != okCommand ) {
        menu.showCurrent();
      } else if ( opening ) {
        // The fetch runs off the event thread, and run reads the address from urlBox itself.
        new Thread(this).start();
      } else {
        downloadUrl = urlBox.getString();
        new FileBrowser(this, MenuController.mode);
      }
    } else if ( c == cancelCommand || c == noCommand ) {
      // Cancel and Нет both stop the downloader and drop any saved resume address.
      downloader.cancel();
      resumeUrl = null;
      showScreen(returnScreen);
    } else if ( c == yesCommand ) {
      // the rest of the file is fetched by the next download of it
      resumeUrl = downloadUrl;
      downloader.setResumable(true);
      showScreen(downloadScreen);
    } else if ( c == completeCommand ) {
      showScreen(returnScreen);
    }
  }

  // loads the address of urlBox into the canvas
  public final void run() {
    String url = urlBox.getString();
    HttpConnection connection = null;
    CountingInputStream in = null;
    try {
      connection = (HttpConnection) Connector.open(url);
      // Any status other than 200 becomes an error such as "HTTP 404: Not Found", which the catch
      // block shows.
      if ( connection.getResponseCode() != HttpConnection.HTTP_OK ) {
        throw new IOException("HTTP " + connection.getResponseCode() + ": " + connection.getResponseMessage());
      }
      in = new CountingInputStream(connection.openInputStream());
      ReaderState state = new ReaderState();
      state.stream = new DataInputStream(in);
      Page page = new Page(url, state);
      AppUtil.browserTraffic += in.totalBytes; // counted before the page shows
      in.totalBytes = 0; // and not again when it closes
      BrowserCanvas canvas = menu.canvas;
      Browser browser = canvas.browser;
      // enteredUrls may have been set to null by clearing, so it is created again on first use.
      if ( canvas.enteredUrls == null ) canvas.enteredUrls = new Vector();
      canvas.enteredUrls.addElement(url);
      AppUtil.addToStore("eurls", url);
      page.historyRecord = url;
      browser.history.addElement(url);
      // Store "h" is the one AppUtil.load reads back into the history.
      AppUtil.addToStore("h", url);
      canvas.pageCache.addElement(page);
      canvas.cachedPage = browser.page = page;
      showScreen(canvas);
      canvas.repaint();
    } catch ( Exception e ) {
      // On failure the page shown before stays current.
      showMessage("Ошибка", "Не могу загрузить " + url + "\n" + e.getMessage());
    } finally {
      if ( in != null ) AppUtil.browserTraffic += in.totalBytes;
      try {
        if ( in != null ) in.close();
        if ( connection != null ) connection.close();
      } catch ( IOException e ) {
      }
    }
  }

  // a message stays until it is dismissed; what is shown meanwhile comes after it
  public final void showScreen(Displayable d) {
    // A screen is shown at once when no message is up, or when the screen is itself an alert,
    // which then replaces the message.
    if ( message == null || d instanceof Alert ) {
      message = null;
      display.setCurrent(d);
    } else {
      afterMessage = d;
    }
  }

  public final void showMessage(String title, String text) {
    message = new Alert(title, text, null, AlertType.INFO);
    message.setTimeout(Alert.FOREVER);
    message.setCommandListener(this);
    afterMessage = returnScreen != null ? returnScreen : menu.canvas;
    display.setCurrent(message);
  }

  public final void showProgress(String title, String line1, String line2, String line3, int max) {
    // A max of zero or less gives an indefinite gauge that runs continuously; otherwise the gauge
    // counts from 0 to max.
    gauge.setMaxValue(max > 0 ? max : Gauge.INDEFINITE);
    gauge.setValue(max > 0 ? 0 : Gauge.CONTINUOUS_RUNNING);
    updateProgress(title, line1, line2, line3, 0);
  }

  public final void updateProgress(String title, String line1, String line2, String line3, int value) {
    downloadScreen.setTitle(title);
    lines[0].setText(line1);
    lines[1].setText(line2);
    lines[2].setText(line3);
    // An indefinite gauge's value is its mode constant, so only a gauge with a definite maximum
    // gets progress.
    if ( gauge.getMaxValue() > 0 ) gauge.setValue(value);
  }

  public final String formatDate(long time) {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    // Calendar months start at 0, hence the +1. Day 5, month index 2 and time 9:07 give
    // "05.03.<year> 09:07".
    return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR)
        + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
  }

  private static String twoDigits(int n) {
    return n < 10 ? "0" + n : String.valueOf(n);
  }

}
