package phone;

import javax.microedition.io.Connection;

/** Stand-in, not Motorola's code: a Motorola phone for the emulator (--impl phone.MotorolaPhone), see Phone. */
public final class MotorolaPhone extends Phone {

  public MotorolaPhone() {
    super("Motorola");
  }

  public Connection open(String name, int mode, boolean timeouts) {
    return new File(name);
  }

  static final class File extends PhoneFile implements com.motorola.io.FileConnection {

    File(String url) {
      super(url);
    }

    public void setWriteable(boolean writable) {
      setWritable(writable);
    }

    public void delete() {
      file.delete();
    }

    /** Motorola lists whole addresses. */
    public String[] list() {
      String[] names = Phone.names(file);
      String dir = url.endsWith("/") ? url : url + "/";
      for (int i = 0; i < names.length; i++) names[i] = dir + names[i];
      return names;
    }

    /** Motorola renames to a whole address, so a file may also move. */
    public boolean rename(String newUrl) {
      return file.renameTo(Phone.file(newUrl));
    }
  }
}
