import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone with JSR-75 files only: the start, the file manager on FileHandle, pages and the utilities. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Jsr75PhoneTest {

  @BeforeClass
  public static void start() throws Exception {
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
    canvas.pointerPressed(2, canvas.getHeight() - 2);
    Phone.waitFor(() -> Phone.current() instanceof List);
    Phone.press("Назад");
    Phone.waitFor(() -> Phone.current() == canvas);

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
}
