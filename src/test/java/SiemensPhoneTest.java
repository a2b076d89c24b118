/*
 * Drives the phone of mode 2, where the main menu switches the light. The tests also cover copying
 * over a file, an empty drive list, and downloads. When there is too little room the phone asks
 * first: Да writes what fits and lets a later download fetch the rest, while Нет writes nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.List;

import com.siemens.mp.game.Light;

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
    // In this mode the light item takes the place of the background mode item.
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Вкл. подсветку] [Назад]");
    File root = new File(Phone.folder, "folder/c");
    Phone.useFileManager(root);

    // The root file is longer than docs/m.txt, so the paste must replace it and cut it to exactly
    // "moved".
    Files.write(new File(root, "m.txt").toPath(), "older and longer".getBytes());
    Phone.choose("Файловый менеджер");
    Phone.choose("c/");
    Phone.choose("docs/");
    Phone.select("m.txt");
    Phone.press("Копировать");
    Phone.dismiss();
    Phone.choose("..");
    Phone.press("Вставить");
    assertEquals("moved", new String(Files.readAllBytes(new File(root, "m.txt").toPath())));
    Phone.choose("..");
    Phone.press("Отмена");

    // a phone with no drive: an empty list
    File away = new File(Phone.folder, "away");
    // With its folder moved away, the phone has no drive and the list of drives is empty.
    assertTrue(root.renameTo(away));
    Phone.choose("Файловый менеджер");
    Phone.shows("Диски:");
    // Selecting in an empty list changes nothing, and Отмена returns to the utilities.
    Phone.pressSelect((List) Phone.current());
    Phone.press("Отмена");
    Phone.waitFor(() -> "Утилиты".equals(Phone.current().getTitle()));
    assertTrue(away.renameTo(root));
  }

  @Test
  public void b_lightItemSwitchesTheLightBothWays() throws Exception {
    Phone.choose("Назад");
    Phone.choose("Вкл. подсветку");
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Выкл. подсветку] [Назад]");
    assertTrue(Light.on);
    Phone.choose("Выкл. подсветку");
    Phone.shows("Основное меню: [Меню ссылки] [Утилиты] [Вкл. подсветку] [Назад]");
    assertFalse(Light.on);
  }

  @Test
  public void c_downloadsIntoThePickedFolderAndCounts() throws Exception {
    Phone.choose("Меню ссылки");
    Phone.downloadTwoFiles();
  }

  @Test
  public void d_withoutRoomDaFetchesPartNowAndTheRestLater() throws Exception {
    byte[] big = Phone.bytes(50000);
    Map<String, byte[]> files = Phone.files();
    files.put("/late.bin", big);
    CountDownLatch gate = new CountDownLatch(1);
    String server = Phone.serve(files, gate);
    askForRoom(server + "late.bin");
    gate.countDown();
    Thread.sleep(500);
    File file = new File(Phone.folder, "folder/c/late.bin");
    // Even after the body arrives, nothing is written until the question is answered.
    assertEquals(0, file.length()); // nothing is written before the answer
    Phone.press("Да");
    Phone.waitFor(() -> "Ошибка".equals(Phone.current().getTitle()));
    assertEquals("Память телефона заполнена", Phone.message());
    // Да writes until the 20000 bytes of room are full.
    assertTrue(file.length() > 0 && file.length() <= 20000);

    phone.Phone.capacity = 1 << 20;
    // With room enough, downloading the same address fetches the rest, and the whole file matches.
    assertEquals("Загрузка завершена успешно", Phone.download(server + "late.bin"));
    assertArrayEquals(big, Files.readAllBytes(file.toPath()));

    Map<String, byte[]> whole = Phone.files();
    whole.put("/whole.bin", Phone.bytes(4000));
    // This server ignores Range and answers 200, and the download still completes whole.
    assertEquals("Загрузка завершена успешно", Phone.download(Phone.serve(whole, gate, false) + "whole.bin"));
    assertArrayEquals(whole.get("/whole.bin"), Files.readAllBytes(new File(Phone.folder, "folder/c/whole.bin").toPath()));

    // Нет: nothing is written, and no message comes
    files.put("/no.bin", big);
    askForRoom(server + "no.bin");
    // Нет leads back to the links menu, with an empty file and no message.
    Phone.press("Нет");
    Thread.sleep(500);
    Phone.shows("Меню ссылки: [Загрузить ссылку] [Открыть ссылку] [Назад]");
    assertEquals(0, new File(Phone.folder, "folder/c/no.bin").length());
  }

  /** Загрузить ссылку into c/ with 20000 bytes of room, up to the question that there is too little. */
  private static void askForRoom(String url) throws Exception {
    // The room left is what the phone already uses plus 20000 bytes, which is less than any file
    // these tests serve here.
    phone.Phone.capacity = phone.Phone.size(phone.Phone.folder, true) + 20000;
    Phone.choose("Загрузить ссылку");
    Phone.type(url);
    Phone.choose("c/");
    Phone.press("Загрузить сюда");
    Phone.waitFor(() -> "Не хватает памяти".equals(Phone.current().getTitle()));
  }
}
