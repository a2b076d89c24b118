import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class FileManager implements FileOperations {

  private String path;
  /**
   * At most one connection is held, because every open first closes the previous one.
   */
  public FileConnection connection;

  public FileManager(FileBrowser p) {
    path = "";
  }

  public final void setPath(String p) {
    path = p;
  }

  public final String getPath() {
    return path;
  }

  public final void closeConnection() {
    try {
      if ( connection == null ) return;
      connection.close();
      connection = null;
    } catch ( Exception e ) {
    }
  }

  /**
   * A failed open leaves connection null, and every caller tests for null before using it.
   */
  public final void openConnection(int mode) {
    try {
      closeConnection();
      connection = (FileConnection) Connector.open(new StringBuffer().append("file://").append(path).toString(), mode);
    } catch ( Exception e ) {
      connection = null;
    }
  }

  public final void openForRead() {
    openConnection(Connector.READ);
  }

  /**
   * A connection left open when a call throws is closed by the next openConnection.
   */
  public final long getAvailableSize() {
    long l = -1L;
    openForRead();
    if ( connection != null ) {
      l = connection.availableSize();
      closeConnection();
    }
    return l;
  }

  public final boolean delete() {
    openConnection(Connector.WRITE);
    if ( connection != null ) {
      try {
        // File.delete gets the path without its first character; only a return of 1 counts as
        // success.
        if ( File.delete(path.substring(1)) != 1 ) return false;
        return true;
      } catch ( IOException exception2 ) {
        return false;
      }
    } else {
      return false;
    }
  }

  public final long getDirectorySize(boolean flag) {
    long l = -1L;
    openForRead();
    try {
      if ( connection != null ) {
        l = connection.directorySize(flag);
        closeConnection();
      }
    } catch (IOException exception2) {
      l = -1L;
    }
    return l;
  }

  public final long getFileSize() {
    long l = -1L;
    openForRead();
    try {
      if ( connection != null ) {
        l = connection.fileSize();
        closeConnection();
      }
    } catch ( IOException exception2 ) {
      l = -1L;
    }
    return l;
  }

  public final boolean isDirectory() {
    boolean flag = false;
    openForRead();
    if ( connection != null ) {
      flag = connection.isDirectory();
      closeConnection();
    }
    return flag;
  }

  public final long getLastModified() {
    long l = -1L;
    openForRead();
    if ( connection != null ) {
      l = connection.lastModified();
      closeConnection();
    }
    return l;
  }

  /**
   * Entries are gathered into a Vector and copied into an array sized to match; an empty directory
   * gives an empty array, while a failed open or listing gives null.
   */
  public final String[] list() {
    String as[] = null;
    openForRead();
    try {
      if ( connection != null ) {
        Vector v  = new Vector();
        Enumeration e = connection.list();
        for ( ; e.hasMoreElements(); v.addElement(e.nextElement()) );
        closeConnection();
        as = new String[v.size()];
        for ( int i = 0; i < v.size(); i++ ) {
          as[i] = (String)v.elementAt(i);
        }
      }
    } catch ( IOException ignore ) { }
    return as;
  }

  /**
   * Unlike the other queries, this opens no connection and never returns null.
   */
  public final String[] listRoots() {
    String as[] = null;
    Vector v  = new Vector();
    Enumeration e = FileSystemRegistry.listRoots();
    for ( ; e.hasMoreElements(); v.addElement(e.nextElement()) );
    as = new String[v.size()];
    for ( int i = 0; i < v.size(); i++ ) {
      as[i] = (String)v.elementAt(i);
    }
    return as;
  }

  public final boolean createDirectory() {
    boolean res = false;
    openConnection(Connector.WRITE);
    try {
      if ( connection != null ) {
        connection.mkdir();
        res = true;
        closeConnection();
      }
    } catch ( IOException exception2 ) {
      res = false;
    }
    return res;
  }

  /**
   * The argument goes straight to FileConnection.rename as the new name of the entry at the
   * current path.
   */
  public final boolean rename(String s) {
    boolean res = false;
    openConnection(Connector.WRITE);
    try {
      if ( connection != null ) {
        connection.rename(s);
        res = true;
        closeConnection();
      }
    } catch ( IOException exception2 ) {
      res = false;
    }
    return res;
  }

  public final long getTotalSize() {
    long l = -1L;
    openForRead();
    if ( connection != null ) {
      l = connection.totalSize();
      closeConnection();
    }
    return l;
  }

  /**
   * Returns false on any failure while opening, copying or closing; the source is copied in 1 KB
   * chunks until read reports end of stream.
   */
  public final boolean copyFile(String filePathFrom, String filePathTo) {
    FileConnection fcFrom = null;
    FileConnection fcTo = null;
    InputStream isFrom = null;
    OutputStream osTo = null;
    // pasted into its own folder: writing the target would empty the file
    if ( filePathFrom.equals(filePathTo) ) return false;
    try {
      fcFrom = (FileConnection) Connector.open("file://" + filePathFrom);
      fcTo = (FileConnection) Connector.open("file://" + filePathTo);
      // A newly created target is made readable, writable and visible before any data goes into
      // it.
      if (!fcTo.exists()) {
        fcTo.create();
        fcTo.setReadable(true);
        fcTo.setWritable(true);
        fcTo.setHidden(false);
      } else {
        // writing starts over the old file: what lies past the copy goes
        fcTo.truncate(0);
      }
      isFrom = fcFrom.openInputStream();
      osTo = fcTo.openOutputStream();
    } catch (Exception e) {
      return false;
    }
    byte[] buffer = new byte[1024];
    int readed = 0;
    try {
      fcFrom.fileSize();
      while ((readed = isFrom.read(buffer, 0, buffer.length)) != -1) {
        osTo.write(buffer, 0, readed);
      }
    } catch (Exception e) {
      return false;
    }
    try {
      isFrom.close();
      osTo.flush();
      osTo.close();
      fcFrom.close();
      fcTo.close();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * The source is deleted only after copyFile succeeds, so a failed copy leaves it in place; if
   * the delete fails, false comes back although the copy already exists at the target.
   */
  public final boolean moveFile(String filePathFrom, String filePathTo) {
    if (copyFile(filePathFrom, filePathTo)) {
      FileConnection file;
      try {
        file = (FileConnection) Connector.open("file://" + filePathFrom, Connector.WRITE);
        file.delete();
        file.close();
      } catch (Exception e) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

}
