import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileHandler implements FileOperations {

    private String path;
    /**
     * Holds at most one open connection, replaced on each openConnection call.
     */
    public FileConnection connection;

    public FileHandler(FileBrowser app) {
        path = "";
    }

    public final void setPath(String _path) {
        path = _path;
    }

    public final String getPath() {
        return path;
    }

    public final void closeConnection() {
        try {
            if (connection == null) return;
            connection.close();
            connection = null;
        } catch (Exception e) {
        }
    }

    /**
     * _flag is a Connector mode such as READ or WRITE; any failure to open is swallowed and shows
     * up only as a null connection.
     */
    public final void openConnection(int _flag) {
        try {
            closeConnection();
            connection = (FileConnection) Connector.open("file://" + path, _flag);
        } catch (Exception e) {
            connection = null;
        }
    }

    public final void openReadOnly() {
        openConnection(Connector.READ);
    }

    /**
     * Returns -1 when the path cannot be opened.
     */
    public final long getAvailableSize() {
        long availableSize = -1;
        openReadOnly();
        if (connection != null) {
            availableSize = connection.availableSize();
            closeConnection();
        }
        return availableSize;
    }

    /**
     * Returns true once delete returns, and false if the path could not be opened.
     */
    public final boolean delete() {
        boolean res = false;
        openConnection(Connector.WRITE);
        if (connection != null) {
            connection.delete();
            res = true;
            closeConnection();
        }
        return res;
    }

    public final long getDirectorySize(boolean includeSubDirs) {
        long directorySize = -1;
        openReadOnly();
        try {
            if (connection != null) {
                directorySize = connection.directorySize(includeSubDirs);
                // If directorySize throws, the connection stays open until the next openConnection
                // call closes it.
                closeConnection();
            }
        } catch (IOException e) {
            directorySize = -1;
        }
        return directorySize;
    }

    public final long getFileSize() {
        long fileSize = -1;
        openReadOnly();
        try {
            if (connection != null) {
                fileSize = connection.fileSize();
                closeConnection();
            }
        } catch (IOException e) {
            fileSize = -1;
        }
        return fileSize;
    }

    public final boolean isDirectory() {
        boolean res = false;
        openReadOnly();
        if (connection != null) {
            res = connection.isDirectory();
            closeConnection();
        }
        return res;
    }

    public final long getLastModified() {
        long time = -1;
        openReadOnly();
        if (connection != null) {
            time = connection.lastModified();
            closeConnection();
        }
        return time;
    }

    /**
     * Returns null if the path cannot be opened, and an empty array if the listing is null or
     * empty; each entry is trimmed with getFileName.
     */
    public final String[] list() {
        String[] list = null;
        openReadOnly();
        if (connection != null) {
            list = connection.list();
            closeConnection();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    list[i] = getFileName(list[i]);
                }
            } else {
                list = new String[0];
            }
        }
        return list;
    }

    public final String[] listRoots() {
        return (FileSystemRegistry.listRoots());
    }

    public final boolean createDirectory() {
        boolean res = false;
        openConnection(Connector.WRITE);
        try {
            if (connection != null) {
                connection.mkdir();
                res = true;
                closeConnection();
            }
        } catch (IOException e) {
            res = false;
        }
        return res;
    }

    public final boolean rename(String newName) {
        boolean res = false;
        openConnection(Connector.WRITE);
        if (connection != null) {
            res = connection.rename("file://" +  newName);
            closeConnection();
        }
        return res;
    }

    public final long getTotalSize() {
        long totalSize = -1;
        openReadOnly();
        if (connection != null) {
            totalSize = connection.totalSize();
            closeConnection();
        }
        return totalSize;
    }

    /**
     * Copies sourcePath to destPath in 1 KB chunks, creating the target if it is absent and making
     * it readable, writable and not hidden. Returns false at the first exception, with no partial
     * cleanup.
     */
    public final boolean copyFile(String sourcePath, String destPath) {

        FileConnection sourceConnection;
        FileConnection destConnection;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // pasted into its own folder: writing the target would empty the file
        if (sourcePath.equals(destPath)) {
            return false;
        }

        try {
            sourceConnection = (FileConnection) Connector.open("file://" + sourcePath);
            destConnection = (FileConnection) Connector.open("file://" + destPath);

            if (!destConnection.exists()) {
                destConnection.create();
                destConnection.setReadable(true);
                destConnection.setWriteable(true);
                destConnection.setHidden(false);
            }
            inputStream = sourceConnection.openInputStream();
            outputStream = destConnection.openOutputStream();

        } catch (Exception e) {
            return false;
        }

        byte[] buffer = new byte[1024];
        int bytesRead;

        try {
            sourceConnection.fileSize();
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            return false;
        }

        try {
            inputStream.close();
            outputStream.flush();
            outputStream.close();

            sourceConnection.close();
            destConnection.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the source only after copyFile reports success; if that delete fails the result is
     * false, while the copy remains.
     */
    public final boolean moveFile(String sourcePath, String destPath) {
        if (copyFile(sourcePath, destPath)) {
            try {
                FileConnection sourceFile = (FileConnection) Connector.open("file://" + sourcePath, Connector.WRITE);
                sourceFile.delete();
                sourceFile.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the last path segment and keeps a trailing slash. For example, "a/b/c.txt" gives
     * "c.txt", "a/b/" gives "b/", and "dir/" gives "dir/" because the second search finds no
     * earlier slash and returns -1.
     */
    public static String getFileName(String fullName) {
        String fn = "";
        int lastSlash = fullName.lastIndexOf('/');
        if (lastSlash == fullName.length() - 1) {
            if (lastSlash != -1)
                lastSlash = fullName.lastIndexOf('/', lastSlash - 1);
            fn = fullName.substring(lastSlash + 1);
        } else {
            fn = fullName.substring(lastSlash + 1);
        }
        return fn;
    }

}
