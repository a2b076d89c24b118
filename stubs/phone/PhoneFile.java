/*
 * Resolves the URL once, at construction, to a file under Phone's folder that the members query
 * and stream.
 */
package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/** Stand-in, not the maker's code: what the Motorola and Siemens file connections share, on a file of Phone's folder. */
public class PhoneFile implements StreamConnection {

  protected final String url;
  protected final File file;

  protected PhoneFile(String url) {
    this.url = url;
    this.file = Phone.file(url);
  }

  public long availableSize() {
    return Phone.available();
  }

  public long totalSize() {
    return Phone.capacity;
  }

  public boolean exists() {
    return file.exists();
  }

  public boolean isDirectory() {
    return file.isDirectory();
  }

  public long lastModified() {
    return file.lastModified();
  }

  public long fileSize() throws IOException {
    if (!file.isFile()) throw new IOException("Not a file: " + url);
    return file.length();
  }

  public long directorySize(boolean includeSubDirs) throws IOException {
    if (!file.isDirectory()) throw new IOException("Not a folder: " + url);
    return Phone.size(file, includeSubDirs);
  }

  public void mkdir() throws IOException {
    if (!file.mkdir()) throw new IOException("Cannot make folder " + url);
  }

  public void create() throws IOException {
    if (!file.createNewFile()) throw new IOException("Cannot create " + url);
  }

  public void setReadable(boolean readable) {
    file.setReadable(readable);
  }

  public void setWritable(boolean writable) {
    file.setWritable(writable);
  }

  // this machine's files carry no hidden flag: nothing to set
  public void setHidden(boolean hidden) {
  }

  public InputStream openInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }

  /**
   * FileOutputStream empties the file first, while JSR-75 overwrites from the start and keeps the
   * bytes past the written end.
   */
  public OutputStream openOutputStream() throws IOException {
    return new FileOutputStream(file);
  }

  public DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(openOutputStream());
  }

  // a file of this machine holds nothing open between calls
  public void close() {
  }
}
