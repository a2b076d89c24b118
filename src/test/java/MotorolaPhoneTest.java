import static org.junit.Assert.assertEquals;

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
}
