package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/** Stand-in, not Siemens' code: the members of Siemens' file connection that the program calls (phone.SiemensPhone does the work). */
public interface FileConnection extends StreamConnection {

  long availableSize();

  long totalSize();

  boolean exists();

  boolean isDirectory();

  long lastModified();

  long fileSize() throws IOException;

  long directorySize(boolean includeSubDirs) throws IOException;

  Enumeration list() throws IOException;

  void mkdir() throws IOException;

  void create() throws IOException;

  void delete() throws IOException;

  void rename(String newName) throws IOException;

  void truncate(long byteOffset) throws IOException;

  void setReadable(boolean readable);

  void setWritable(boolean writable);

  void setHidden(boolean hidden);
}
