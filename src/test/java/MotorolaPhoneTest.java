import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
    phone.Phone.capacity = phone.Phone.size(phone.Phone.folder, true) + 1000;
    assertTrue(Phone.download(server + "small.bin").contains("Недостаточно свободного места"));
  }
}
