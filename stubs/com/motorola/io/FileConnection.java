package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/** Stand-in, not Motorola's code: the members of Motorola's file connection that the program calls (phone.MotorolaPhone does the work). */
public interface FileConnection extends StreamConnection {

  long availableSize();

  long totalSize();

  boolean exists();

  boolean isDirectory();

  long lastModified();

  long fileSize() throws IOException;

  long directorySize(boolean includeSubDirs) throws IOException;

  String[] list();

  void mkdir() throws IOException;

  void create() throws IOException;

  void delete();

  boolean rename(String newUrl);

  void setReadable(boolean readable);

  void setWriteable(boolean writable);

  void setHidden(boolean hidden);
}
