package phone;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in, not the maker's code: the memory of a Motorola or Siemens phone, kept in a folder of
 * this machine, one sub-folder a root. Given to the emulator with --impl (MotorolaPhone, SiemensPhone),
 * it hands out its file connections for "file://" (its device descriptor, motorola.xml or siemens.xml
 * beside the emulator's default device, names the maker in microedition.platform).
 * Settings: -Dphone.folder (default ~/.microemulator/motorola or .../siemens, with one root c/ made
 * when it has none) and -Dphone.capacity in bytes (default 8 MB), from which the free room is counted.
 */
public abstract class Phone extends ConnectorAdapter implements ImplementationInitialization {

  public static File folder;
  public static long capacity;

  private final String maker;

  protected Phone(String maker) {
    this.maker = maker;
  }

  public void registerImplementation(Map parameters) {
    folder = new File(System.getProperty("phone.folder",
        System.getProperty("user.home") + "/.microemulator/" + maker.toLowerCase()));
    capacity = Long.getLong("phone.capacity", 8 << 20).longValue();
    if (roots().length == 0) new File(folder, "c").mkdirs();
    ImplFactory.registerGCF("file", this);
  }

  public void notifyMIDletStart() {
  }

  public void notifyMIDletDestroyed() {
  }

  /** "file:///c/dir/x", "/c/dir/x" and "c/dir/x" all name the file c/dir/x of the phone's folder. */
  public static File file(String path) {
    if (path.startsWith("file://")) path = path.substring(7);
    return new File(folder, path.startsWith("/") ? path.substring(1) : path);
  }

  /** The names in a folder, each sub-folder's with a "/" behind it, as JSR-75 lists them. */
  public static String[] names(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return new String[0];
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
    }
    Arrays.sort(names);
    return names;
  }

  public static String[] roots() {
    File[] dirs = folder.listFiles(File::isDirectory);
    String[] roots = new String[dirs == null ? 0 : dirs.length];
    for (int i = 0; i < roots.length; i++) roots[i] = dirs[i].getName() + "/";
    Arrays.sort(roots);
    return roots;
  }

  public static long size(File f, boolean subFolders) {
    long size = 0;
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isFile()) size += files[i].length();
      else if (subFolders) size += size(files[i], true);
    }
    return size;
  }

  public static long available() {
    return Math.max(0, capacity - size(folder, true));
  }
}
