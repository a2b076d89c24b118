package phone;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

/** Stand-in, not Siemens' code: a Siemens phone for the emulator (--impl phone.SiemensPhone), see Phone. */
public final class SiemensPhone extends Phone {

  public SiemensPhone() {
    super("Siemens");
  }

  public Connection open(String name, int mode, boolean timeouts) {
    return new File(name);
  }

  public static Enumeration elements(String[] names) {
    Vector v = new Vector();
    for (int i = 0; i < names.length; i++) v.addElement(names[i]);
    return v.elements();
  }

  static final class File extends PhoneFile implements com.siemens.mp.io.file.FileConnection {

    File(String url) {
      super(url);
    }

    public void delete() throws IOException {
      if (!file.delete()) throw new IOException("Cannot delete " + url);
    }

    public Enumeration list() throws IOException {
      if (!file.isDirectory()) throw new IOException("Not a folder: " + url);
      return elements(Phone.names(file));
    }

    /** Siemens renames within the folder, to a bare name. */
    public void rename(String newName) throws IOException {
      if (!file.renameTo(new java.io.File(file.getParentFile(), newName))) {
        throw new IOException("Cannot rename " + url);
      }
    }

    public void truncate(long byteOffset) throws IOException {
      try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
        f.setLength(byteOffset);
      }
    }

    /** As in JSR-75, writing starts at the file's beginning and leaves what lies past its end. */
    public OutputStream openOutputStream() throws IOException {
      return Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }
  }
}
