/*
 * Copies one HTTP resource into a local file on a worker thread and reports progress through the
 * owning Application. start records the target path, switches to the download screen and starts a
 * thread; run clears the cancel flag and, while active, calls download with the owner's
 * downloadUrl as the source. download checks the HTTP status and the free space, then streams the
 * body in 1 KB chunks and recomputes speed and time left after each chunk. Every exit from
 * download passes through closeStreams, which releases the connection, the file and both streams
 * held in shared fields.
 */
import com.motorola.io.FileConnection;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader implements Runnable, DownloadControl {

  private String url;
  private Application owner;
  private int responseCode;
  /**
   * active is set by start and read by run; cancelled is cleared by resume at the start of each
   * run and read after every written chunk.
   */
  private boolean active, cancelled;
  public boolean paused = false;
  private InputStream input;
  private OutputStream output;
  private Thread worker;
  private HttpConnection httpConnection;
  private FileConnection file;
  private byte buffer[];

  public Downloader(Application owner) {
    this.owner = owner;
  }

  /**
   * The string is kept as the local file path, not the source URL; the transfer runs on a new
   * thread so this call returns at once.
   */
  public final void start(String urlParam) {
    active = true;
    url = urlParam;
    owner.showScreen(owner.downloadScreen);
    worker = new Thread(this);
    worker.start();
  }

  public final void run() {
    try {
      resume();
      // Source and target come from different places: owner.downloadUrl is fetched, and the path
      // given to start names the file to write.
      if ( active ) this.download(owner.downloadUrl, url, false, owner.continueAfterDownload);
    } catch (Exception exception) {
      owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", (new StringBuffer()).append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 ").append(exception).toString());
    }
  }

  public final void resume() {
    cancelled = false;
  }

  public final void setResumable(boolean resumable) {
  }

  public final void cancel() {
    cancelled = true;
  }

  public final void download(String urlParam, String fileUrlParam, boolean resume, boolean continueAfterDownload) {
    // The stream and connection fields are shared across runs, so anything a previous download
    // left open is released before new ones are stored.
    closeStreams();
    owner.showProgress("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c", "", "", 0);
    try {
      httpConnection = (HttpConnection)Connector.open(urlParam, Connector.READ);
      responseCode = httpConnection.getResponseCode();
      // Only 200 and 206 go on; any other status becomes an exception carrying the code and server
      // message, which the catch below shows to the user.
      if ( responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL ) {
        throw new Exception((new StringBuffer()).append("HTTP ").append(responseCode).append(": ").append(httpConnection.getResponseMessage()).toString());
      }
      int contentLength = (int) httpConnection.getLength();
      long available = (file = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(fileUrlParam).toString())).availableSize();
      // HttpConnection reports -1 when the length is unknown, so this test only stops downloads
      // whose announced size is larger than the free space, e.g. 300000 bytes free against 500000
      // needed.
      if ( available < contentLength ) {
        try {
          if ( file != null ) file.close();
        } catch ( Exception whatever ) {
          owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430 \u043d\u0430 \u0434\u0438\u0441\u043a\u0435");
        }
      throw new Exception((new StringBuffer()).append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430 \u043d\u0430 \u0434\u0438\u0441\u043a\u0435.\n\r\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u043e: ").append(available).append("\n\r\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e: ").append(contentLength).toString());
      }
      int r = 0;
      int speed = 0;
      long startTime = System.currentTimeMillis();
      // r is the total size in KB, 0 when the server does not report a length
      if ( contentLength > 0 ) {
        r = contentLength / 1024;
        owner.showProgress("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", (new StringBuffer()).append("\u0420\u0430\u0437\u043c\u0435\u0440: ").append(r).append("\u041a\u0431").toString(), "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c: ?", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c: ?", r);
      } else {
        owner.showProgress("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", "\u0420\u0430\u0437\u043c\u0435\u0440: ?", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c: ?", "", 0);
      }
      input = httpConnection.openInputStream();
      buffer = new byte[1024];
      int read = 0;
      int progress = 0;
      file = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(fileUrlParam).toString());
      if ( file.exists() ) file.delete();
      file.create();
      output = file.openOutputStream();
      // Each pass reads up to 1024 bytes, adds them to both this file's count and the
      // application-wide traffic total, and writes and flushes them before the cancel check.
      while ( (read = input.read(buffer, 0, buffer.length)) != -1 ) {
        progress += read;
        Application.downloaderTraffic += read;
        output.write(buffer, 0, read);
        output.flush();
        // At most one chunk is written after cancel is called; the return still runs the finally
        // block, whose second closeStreams call finds every field null.
        if ( cancelled ) {
          buffer = null;
          closeStreams();
          return;
        }
        int currentKb = progress / 1024;
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        if ( elapsed != 0L ) {
          // Speed is the average in bytes per second since the start: 51200 bytes after 2000 ms
          // gives 25600.
          speed = (int) (1000L * progress / elapsed);
        }
        if ( r > 0 ) {
          int remaining;
          if ( speed != 0 ) {
            // Seconds left come from the remaining kilobytes over the average speed: with r 500,
            // 50 KB done and 25600 B/s, 1024 * 450 / 25600 is 18.
            remaining = (1024 * (r - currentKb)) / speed;
          } else {
            remaining = 1024 * (r - currentKb);
          }
          // The time is shown as minutes and zero-padded seconds, so 65 seconds reads as 1:05 and
          // 18 as 0:18; the percentage uses whole kilobytes, 50 of 500 giving 10.
          int minutes = remaining / 60;
          int seconds = remaining % 60;
          owner.updateProgress((new StringBuffer()).append("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 ").append((currentKb * 100) / r).append("%").toString(), (new StringBuffer()).append(currentKb).append("\u041a\u0431").append("/").append(r).append("\u041a\u0431").toString(), (new StringBuffer()).append("\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c: ").append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString(), (new StringBuffer()).append("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c: ").append(speed).append(" \u0431/\u0441").toString(), currentKb);
        } else {
          // Without a known size no percentage or time left can be derived, so only the bytes
          // received and the speed are shown.
          owner.updateProgress("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", (new StringBuffer()).append(currentKb).append("\u041a\u0431").toString(), (new StringBuffer()).append("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c: ").append(speed).append(" \u0431/\u0441").toString(), "", 0);
        }
      }
      if ( !cancelled && !continueAfterDownload ) {
        owner.showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
      }
      // Instead of a message, the owner receives completeCommand on the download screen, as if
      // that command had been chosen there.
      if ( !cancelled && continueAfterDownload ) {
        owner.commandAction(owner.completeCommand, owner.downloadScreen);
      }
      } catch ( Exception e ) {
        owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", e.toString());
        cancelled = true;
      } finally {
        buffer = null;
        closeStreams();
      }
    }

  /**
   * Each resource is closed in its own try so one failing close does not block the rest; a field
   * is nulled only after its close succeeds.
   */
  public final void closeStreams() {
    try {
      if ( output != null )        output.close();
      output = null;
    } catch ( Exception e ) {
      owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0431\u0443\u0444\u0435\u0440\u0430 \u0437\u0430\u043f\u0438\u0441\u0438");
    }
    try {
      if ( file != null )        file.close();
      file = null;
    } catch ( Exception e ) {
      owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0444\u0430\u0439\u043b\u0430");
    }
    try {
      if ( httpConnection != null )        httpConnection.close();
      httpConnection = null;
    } catch ( Exception e ) {
      owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
    }
    try {
      if ( input != null )        input.close();
      input = null;
    } catch ( Exception e ) {
      owner.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430", "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u0432\u0445\u043e\u0434\u043d\u043e\u0433\u043e \u043f\u043e\u0442\u043e\u043a\u0430");
    }
    System.gc();
  }

  /**
   * Only flips the public paused flag that isPaused reports.
   */
  public final void togglePause() {
    paused = !paused;
  }

  public final boolean isPaused() {
    return paused;
  }

}
