import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** The Browser MIDlet started in the emulator without a window, and what a user does on its screens. */
public final class Phone {

  /**
   * Created at class load, before the emulator starts, so user.home points at it from the start.
   */
  public static final File folder = newFolder();
  public static Browser browser;

  private static File newFolder() {
    try {
      File f = Files.createTempDirectory("phone").toFile();
      System.setProperty("user.home", f.getPath()); // the emulator's JSR-75 files and settings
      System.setProperty("phone.folder", f.getPath() + "/folder"); // a stand-in phone's files
      return f;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The JSR-75 phone with no name, or "motorola" or "siemens". */
  public static Browser start(String maker) throws Exception {
    if (maker == null) {
      // No maker: the default device with the JSR-75 file system.
      Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Browser"});
    } else {
      // "motorola" gives phone.MotorolaPhone and the device file motorola.xml.
      String impl = "phone." + Character.toUpperCase(maker.charAt(0)) + maker.substring(1) + "Phone";
      Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/" + maker + ".xml",
          "--impl", impl, "Browser"});
    }
    browser = (Browser) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> current() == browser.canvas);
    return browser;
  }

  /** Leaves the program and starts it again on the same phone, whose stores stay. */
  public static void restart() throws Exception {
    MIDletBridge.getMIDletAccess(browser).destroyApp(true);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    browser = (Browser) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> current() == browser.canvas);
  }

  /** The screen on show, once the screens asked for so far are shown. */
  public static Displayable current() {
    // setCurrent takes effect later on the event thread. callSerially runs after what is queued,
    // so getCurrent then sees it.
    CountDownLatch shown = new CountDownLatch(1);
    browser.display.callSerially(shown::countDown);
    try {
      shown.await();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return browser.display.getCurrent();
  }

  public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Up to 200 tries 50 ms apart, about 10 seconds.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    // A last check after the loop lets a condition met during the final sleep still pass.
    if (!condition.getAsBoolean()) throw new AssertionError("waited in vain; the screen is " + describe(current()));
  }

  public static String describe(Displayable d) {
    if (d instanceof List) {
      StringBuilder sb = new StringBuilder(d.getTitle() + ":");
      for (int i = 0; i < ((List) d).size(); i++) sb.append(" [").append(((List) d).getString(i)).append(']');
      return sb.toString();
    }
    // Any other screen is its class name and title, and no screen is "none".
    return d == null ? "none" : d.getClass().getSimpleName() + " " + d.getTitle();
  }

  /** Waits until the screen shows this, as describe gives it. */
  public static void shows(String expected) throws InterruptedException {
    waitFor(() -> expected.equals(describe(current())));
  }

  /** Picks an item of the list on screen. */
  public static void choose(String item) throws Exception {
    pressSelect(select(item));
  }

  /** Presses the list's select command, as the phone's fire key does. */
  public static void pressSelect(List list) throws Exception {
    // The List keeps its select command in a private field, read here to press it as the fire key
    // would.
    Field select = List.class.getDeclaredField("selCommand");
    select.setAccessible(true);
    listener(list).commandAction((Command) select.get(list), list);
  }

  /** Marks an item of the list on screen, as the cursor does. */
  public static List select(String item) throws InterruptedException {
    waitFor(() -> current() instanceof List && describe(current()).contains("[" + item + "]"));
    List list = (List) current();
    for (int i = 0; i < list.size(); i++) {
      // Every item with this text is marked.
      if (list.getString(i).equals(item)) list.setSelectedIndex(i, true);
    }
    return list;
  }

  /** Fills the form's text field and presses its Ок. */
  public static void fill(String text) throws Exception {
    waitFor(() -> current() instanceof Form);
    ((TextField) ((Form) current()).get(0)).setString(text);
    // The form's label is "Ок", which is not the "Ok" of the text box.
    press("Ок");
  }

  /** Types into the text box on screen and presses its Ok. */
  public static void type(String text) throws Exception {
    waitFor(() -> current() instanceof TextBox);
    ((TextBox) current()).setString(text);
    press("Ok");
  }

  /** Presses the command of the screen on show that has this label. */
  public static void press(String label) throws Exception {
    waitFor(() -> command(current(), label) != null);
    Displayable d = current();
    listener(d).commandAction(command(d, label), d);
  }

  private static Command command(Displayable d, String label) {
    try {
      // Displayable has no public getter for its commands or listener, so both are reached by
      // reflection.
      for (Object c : (Vector) call(d, "getCommands")) {
        if (((Command) c).getLabel().equals(label)) return (Command) c;
      }
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Dismisses the message on screen. */
  public static void dismiss() throws Exception {
    waitFor(() -> current() instanceof Alert);
    // The alert's listener gets DISMISS_COMMAND, as when the user dismisses it.
    listener(current()).commandAction(Alert.DISMISS_COMMAND, current());
  }

  private static CommandListener listener(Displayable d) throws Exception {
    return (CommandListener) call(d, "getCommandListener");
  }

  private static Object call(Displayable d, String method) throws Exception {
    Method m = Displayable.class.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(d);
  }

  public static String serve(Map<String, byte[]> files, CountDownLatch gate) throws Exception {
    return serve(files, gate, true);
  }

  /**
   * Serves files on 127.0.0.1 (any other path is 404), by range where asked if ranges, each body held back
   * until the gate opens; gives the address of its root.
   */
  public static String serve(Map<String, byte[]> files, CountDownLatch gate, boolean ranges) throws Exception {
    // Port 0 takes any free port, and the address returned carries the one chosen.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      int from = 0;
      // Without ranges the Range header is ignored and Accept-Ranges is not sent, so every answer
      // is 200 with the whole file.
      String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
      // "bytes=20000-" gives 20000. Only the start of the range is used.
      if (body != null && range != null) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
      if (ranges) exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
      // A 404 has no body (-1). Otherwise the length is what is left, e.g. 50000 from 20000 gives
      // 30000.
      exchange.sendResponseHeaders(body == null ? 404 : range != null ? 206 : 200, body == null ? -1 : body.length - from);
      // The headers go out before the wait, so the client sees status and size while the body is
      // held.
      exchange.getResponseBody().flush();
      try {
        gate.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      if (body != null) exchange.getResponseBody().write(body, from, body.length - from);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /**
   * From the main menu, the file manager on drive c/ (the folder root): new folder, rename, copy and move
   * with paste, delete, checked on disk, a move into the file's own folder refused; then Отмена, and the menu item
   * again.
   */
  public static void useFileManager(File root) throws Exception {
    root.mkdirs();
    Files.write(new File(root, "a.txt").toPath(), "first".getBytes());
    choose("Утилиты");
    choose("Файловый менеджер");
    waitFor(() -> "Диски".equals(current().getTitle()));
    choose("c/");
    press("Новая папка");
    fill("docs");
    assertTrue(new File(root, "docs").isDirectory());
    shows("c/docs/: [..]");
    choose("..");
    shows("c/: [..] [docs/] [a.txt]");

    select("a.txt");
    press("Переименовать");
    fill("b.txt");
    shows("c/: [..] [docs/] [b.txt]");
    Files.write(new File(root, "m.txt").toPath(), "moved".getBytes());
    select("b.txt");
    press("Копировать");
    dismiss();
    choose("docs/");
    press("Вставить");
    assertEquals("first", new String(Files.readAllBytes(new File(root, "docs/b.txt").toPath())));
    assertTrue(new File(root, "b.txt").exists());
    choose("..");
    select("m.txt");
    press("Переместить");
    dismiss();
    choose("docs/");
    press("Вставить");
    assertEquals("moved", new String(Files.readAllBytes(new File(root, "docs/m.txt").toPath())));
    assertFalse(new File(root, "m.txt").exists());
    select("b.txt");
    press("Удалить");
    waitFor(() -> "Вы уверены?".equals(current().getTitle()));
    press("Ок");
    assertFalse(new File(root, "docs/b.txt").exists());
    // m.txt is already in docs, so moving it there fails and its contents stay.
    select("m.txt");
    press("Переместить");
    dismiss();
    press("Вставить");
    assertEquals("Ошибка при перемещении", message());
    assertEquals("moved", new String(Files.readAllBytes(new File(root, "docs/m.txt").toPath())));
    shows("c/docs/: [..] [m.txt]");

    press("Отмена");
    waitFor(() -> "Утилиты".equals(current().getTitle()));
    // The file manager opens again in the folder it was left in.
    choose("Файловый менеджер");
    shows("c/docs/: [..] [m.txt]");
    choose("..");
    choose("..");
    press("Отмена");
    choose("Файловый менеджер");
    waitFor(() -> "Диски".equals(current().getTitle()));
    press("Отмена");
  }

  public static Map<String, byte[]> files() {
    // Concurrent, because the server thread reads the map while a test may still put files in it.
    return new ConcurrentHashMap<>();
  }

  public static byte[] bytes(int length) {
    byte[] b = new byte[length];
    // Seeded with the length: equal lengths give equal bytes, so a file can be checked against the
    // server's copy.
    new Random(length).nextBytes(b);
    return b;
  }

  /** Загрузить ссылку from the links menu, into drive c/: gives the message at the end, and dismisses it. */
  public static String download(String url) throws Exception {
    choose("Загрузить ссылку");
    type(url);
    choose("c/");
    press("Загрузить сюда");
    return message();
  }

  /**
   * Downloads two files of different sizes from the links menu into c/, checks them against the server's
   * and the downloader's counter; gives the server's address.
   */
  public static String downloadTwoFiles() throws Exception {
    Map<String, byte[]> files = files();
    files.put("/small.bin", bytes(3000));
    files.put("/big.bin", bytes(70000));
    String server = serve(files, new CountDownLatch(0));
    for (String name : new String[] {"small.bin", "big.bin"}) {
      assertEquals("Загрузка завершена успешно", download(server + name));
      assertArrayEquals(files.get("/" + name), Files.readAllBytes(new File(folder, "folder/c/" + name).toPath()));
    }
    // 3000 + 70000. The counter is static, so this holds only when these are the session's first
    // downloads.
    assertEquals(73000, Application.downloaderTraffic);
    return server;
  }

  /** The text of the message on screen, which is then dismissed. */
  public static String message() throws Exception {
    waitFor(() -> current() instanceof Alert);
    String text = ((Alert) current()).getString();
    dismiss();
    return text;
  }
}
