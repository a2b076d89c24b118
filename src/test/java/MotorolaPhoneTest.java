import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Motorola phone: the file manager on FileHandler, downloads through Downloader. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MotorolaPhoneTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start("motorola");
  }

  @Test
  public void a_fileManagerOnFileHandler() throws Exception {
    assertEquals(1, AppUtil.mode);
    Phone.browser.canvas.openMenu();
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Фоновый режим] [Назад]");
    Phone.useFileManager(new File(Phone.folder, "folder/c"));
  }

  @Test
  public void b_downloadsIntoThePickedFolderAndCounts() throws Exception {
    Phone.choose("Назад");
    Phone.choose("Меню ссылки");
    String server = Phone.downloadTwoFiles();

    assertTrue(Phone.download(server + "missing.bin").contains("HTTP 404"));
    // The room left is set to 1000 bytes, so the 3000-byte small.bin cannot fit.
    phone.Phone.capacity = phone.Phone.size(phone.Phone.folder, true) + 1000;
    assertTrue(Phone.download(server + "small.bin").contains("Недостаточно свободного места"));
  }

  @Test
  public void c_leavingTheProgramStopsARunningDownload() throws Exception {
    Map<String, byte[]> files = Phone.files();
    files.put("/held.bin", Phone.bytes(70000));
    CountDownLatch gate = new CountDownLatch(1);
    String server = Phone.serve(files, gate);
    phone.Phone.capacity = 1 << 20;
    Phone.choose("Загрузить ссылку");
    Phone.type(server + "held.bin");
    Phone.choose("c/");
    Phone.press("Загрузить сюда");
    Form screen = Phone.browser.canvas.menu.app.downloadScreen;
    // "Размер" on the first line shows the headers have arrived, while the gate still holds back
    // the body.
    Phone.waitFor(() -> Phone.current() == screen && ((StringItem) screen.get(0)).getText().startsWith("Размер"));
    // The program is destroyed before the body is released, so at most 1024 bytes reach the file.
    MIDletBridge.getMIDletAccess(Phone.browser).destroyApp(true);
    gate.countDown();
    Thread.sleep(500);
    assertTrue(new File(Phone.folder, "folder/c/held.bin").length() <= 1024);
    // Leaving also runs cleanup, which nulls the bookmarks.
    assertNull(AppUtil.bookmarks);
  }
}
