/**
 * File-system operations for a browser: queries and changes on a current path held through
 * setPath, copy and move between explicit paths, and listing roots.
 */
public interface FileOperations {

  long getAvailableSize();

  String getPath();

  void setPath(String filePath);

  long getTotalSize();

  long getLastModified();

  long getFileSize();

  long getDirectorySize(boolean flag);

  boolean isDirectory();

  String[] list();

  String[] listRoots();

  boolean createDirectory();

  boolean rename(String newPath);

  boolean delete();

  boolean copyFile(String from, String to);

  boolean moveFile(String from, String to);

}
