/*
 * Drives the phone of mode 0, which has JSR-75 files only, through the emulator with Phone's
 * helpers. The tests run in name order, and each one starts from the screen, lists and record
 * stores that the previous test left. The tests cover the main menu, the file manager, opening a
 * link with its traffic count and stores, the clearing items, and a failing copy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone with JSR-75 files only: the start, the file manager on FileHandle, pages and the utilities. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Jsr75PhoneTest {

  @BeforeClass
  public static void start() throws Exception {
    // A null maker starts the emulator with its JSR-75 file system, so AppUtil.mode stays 0.
    Phone.start(null);
  }

  @Test
  public void a_menuKeyAndTapOpenTheMainMenuAndNazadLeadsBack() throws Exception {
    BrowserCanvas canvas = Phone.browser.canvas;
    assertEquals(0, AppUtil.mode);
    canvas.keyPressed(BrowserCanvas.MENU_KEY);
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Фоновый режим] [Назад]");
    Phone.choose("Назад");
    Phone.waitFor(() -> Phone.current() == canvas);
    // A press near the bottom-left corner opens the same menu list as the menu key.
    canvas.pointerPressed(2, canvas.getHeight() - 2);
    Phone.waitFor(() -> Phone.current() instanceof List);
    Phone.press("Назад");
    Phone.waitFor(() -> Phone.current() == canvas);

    // Pausing and starting again keeps the same canvas rather than building a new one.
    Phone.browser.pauseApp();
    Phone.browser.startApp();
    assertSame(canvas, Phone.browser.canvas);
    Phone.waitFor(() -> Phone.current() == canvas);
  }

  @Test
  public void b_fileManagerOnFileHandle() throws Exception {
    Phone.browser.canvas.openMenu();
    Phone.useFileManager(new File(Phone.folder, ".microemulator/filesystem/c"));
  }

  @Test
  public void c_openLinkShowsThePageCountsAndStoresIt() throws Exception {
    // Script bodies, including one with a "<", and the head are left out of the text. The two text
    // blocks are joined by a newline.
    byte[] html = ("<html><head><title>Привет</title><script>var x = 1;</script></head>"
        + "<body><p>Первый <b>абзац</b></p><script>if (1 < 2) x = 2;</script>Конец</body></html>").getBytes("UTF-8");
    Map<String, byte[]> files = Phone.files();
    files.put("/index.html", html);
    // A gate with count zero lets the server answer at once.
    String url = Phone.serve(files, new CountDownLatch(0)) + "index.html";
    BrowserCanvas canvas = Phone.browser.canvas;
    Phone.choose("Назад");
    Phone.choose("Меню ссылки");
    Phone.choose("Открыть ссылку");
    Phone.type(url);
    Phone.waitFor(() -> Phone.browser.page != null && Phone.current() == canvas);
    Page page = Phone.browser.page;
    assertEquals("Привет", page.title);
    assertEquals("Первый абзац\nКонец", page.text);
    // The traffic equals the body length exactly, so run counts the bytes once even though it adds
    // them in two places.
    assertEquals(html.length, AppUtil.browserTraffic);
    Vector<String> one = new Vector<>(Arrays.asList(url));
    assertEquals(one, canvas.enteredUrls);
    assertEquals(one, Phone.browser.history);
    assertEquals(one, AppUtil.readStore("eurls"));
    assertEquals(one, AppUtil.readStore("h"));
    assertSame(page, canvas.cachedPage);

    canvas.openMenu();
    Phone.choose("Открыть ссылку");
    // Nothing listens on port 1 of the loopback address, so the load fails with the error message.
    Phone.type("http://127.0.0.1:1/");
    assertTrue(Phone.message().startsWith("Не могу загрузить http://127.0.0.1:1/"));
    Phone.waitFor(() -> Phone.current() == canvas);
    assertSame(page, Phone.browser.page);

    canvas.openMenu();
    Phone.choose("Назад");
    Phone.choose("Утилиты");
    Phone.choose("Трафик и память");
    Phone.waitFor(() -> Phone.current() instanceof Form);
    // Item 1 of the form shows the counted traffic in bytes.
    assertEquals(html.length + " б", ((StringItem) ((Form) Phone.current()).get(1)).getText());
    Phone.press("Сброс");
    assertEquals(0, AppUtil.browserTraffic);
    Phone.press("Ok");
  }

  @Test
  public void d_clearingEmptiesListsAndStoresOnlyAfterDa() throws Exception {
    // The bookmark goes both into memory and into store "b0", so clearing can be checked on both.
    AppUtil.bookmarks.addElement("закладка");
    AppUtil.addToStore("b0", "закладка");
    BrowserCanvas canvas = Phone.browser.canvas;
    Phone.choose("Полная очистка");
    Phone.press("Нет");
    Phone.shows("Утилиты: [Файловый менеджер] [Трафик и память] [Очистить адреса] [Очистить закладки] "
        + "[Очистить кэш] [Очистить историю] [Полная очистка] [Назад]");
    // After Нет each list still holds its one entry.
    assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(canvas.enteredUrls.size(), canvas.pageCache.size(),
        Phone.browser.history.size(), AppUtil.bookmarks.size()));
    assertEquals(Arrays.asList("b0", "eurls", "h"), stores());

    Phone.choose("Полная очистка");
    Phone.press("Да");
    // Full clearing nulls the address and bookmark lists, empties the cache and history, and
    // deletes every store.
    assertNull(canvas.enteredUrls);
    assertNull(AppUtil.bookmarks);
    assertNull(canvas.cachedPage);
    assertEquals(0, canvas.pageCache.size() + Phone.browser.history.size());
    assertEquals(Arrays.asList(), stores());

    AppUtil.addToStore("h", "http://127.0.0.1/");
    // The restart reads store "h" back into the history.
    Phone.restart();
    assertEquals(Arrays.asList("http://127.0.0.1/"), Phone.browser.history);
    Phone.browser.canvas.openMenu();
    Phone.choose("Утилиты");
    Phone.choose("Очистить историю");
    Phone.press("Да");
    assertEquals(0, Phone.browser.history.size());
    // Clearing the history also deletes its store.
    assertEquals(Arrays.asList(), stores());
    Phone.restart();
    assertEquals(0, Phone.browser.history.size());
    Phone.browser.canvas.openMenu();
    Phone.choose("Утилиты");
  }

  @Test
  public void e_copyingOntoAFolderOfTheSameNameFails() throws Exception {
    // The folder takes the name of the file that useFileManager deleted from docs, so pasting
    // b.txt there meets a folder.
    assertTrue(new File(Phone.folder, ".microemulator/filesystem/c/docs/b.txt").mkdir());
    Phone.choose("Файловый менеджер");
    Phone.choose("c/");
    Phone.select("b.txt");
    Phone.press("Копировать");
    Phone.dismiss();
    Phone.choose("docs/");
    Phone.press("Вставить");
    assertEquals("Ошибка при копировании", Phone.message());
    // The failed paste leaves the listing unchanged.
    Phone.shows("c/docs/: [..] [b.txt/] [m.txt]");
  }

  private static java.util.List<String> stores() {
    String[] names = RecordStore.listRecordStores();
    // A null listing counts as no stores, and sorting makes the comparison independent of order.
    java.util.List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
    Collections.sort(list);
    return list;
  }
}
