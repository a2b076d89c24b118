package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import phone.Phone;

/**
 * Stand-in, not Siemens' code: Siemens' file access by name ("c/dir/file", a path of phone.Phone's
 * folder) and by handle. A write that does not fit in the phone's free room fails, as on the phone.
 */
public class File {

  private static final Vector handles = new Vector();

  public static int exists(String name) {
    return Phone.file(name).exists() ? 1 : -1;
  }

  public static int delete(String name) throws IOException {
    return Phone.file(name).delete() ? 1 : 0;
  }

  public static int spaceAvailable() {
    return (int) Phone.available();
  }

  public int open(String name) {
    try {
      handles.addElement(new RandomAccessFile(Phone.file(name), "rw"));
      return handles.size() - 1;
    } catch (IOException e) {
      return -1;
    }
  }

  public int length(int handle) throws IOException {
    return (int) file(handle).length();
  }

  public void seek(int handle, int position) throws IOException {
    file(handle).seek(position);
  }

  public int write(int handle, byte[] data, int offset, int length) throws IOException {
    if (Phone.available() < length) throw new IOException("Память телефона заполнена");
    file(handle).write(data, offset, length);
    return length;
  }

  public void close(int handle) throws IOException {
    file(handle).close();
    handles.setElementAt(null, handle);
  }

  private static RandomAccessFile file(int handle) throws IOException {
    RandomAccessFile f = handle < 0 || handle >= handles.size() ? null : (RandomAccessFile) handles.elementAt(handle);
    if (f == null) throw new IOException("No open file " + handle);
    return f;
  }
}
