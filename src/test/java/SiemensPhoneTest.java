import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Siemens phone: the light, the file manager on FileManager, downloads through Downloader2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiemensPhoneTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start("siemens");
  }

  @Test
  public void a_fileManagerOnFileManager() throws Exception {
    assertEquals(2, AppUtil.mode);
    Phone.browser.canvas.openMenu();
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Вкл. подсветку] [Назад]");
    Phone.useFileManager(new File(Phone.folder, "folder/c"));
  }
}
