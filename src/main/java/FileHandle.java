import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle implements FileOperations {

	public FileHandle(FileBrowser fb) {
	}

	private String path = "";
	/**
	 * Holds a connection only between openConnection and closeConnection inside one method. Null
	 * means the connection is closed or failed to open, and every method checks for null before
	 * using it.
	 */
	public FileConnection connection;

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * Any error from close is swallowed, so callers need not handle it. A null connection returns
	 * at once, so repeated calls do nothing harmful.
	 */
	public final void closeConnection() {

		try {
			if (connection == null) {
				return;
			}
			connection.close();
			connection = null;
			return;
		} catch (Exception ex) {
		}

	}

	/**
	 * Closing first means at most one connection is held at a time. When Connector.open fails,
	 * connection is left null instead of throwing, and that null is how callers learn the open
	 * failed.
	 */
	public final void openConnection(int mode) {
		try {
			closeConnection();
			connection = (FileConnection) Connector
					.open("file://" + path, mode);
			return;
		} catch (Exception ex) {
			connection = null;
		}
	}

	public final void openForRead() {
		openConnection(Connector.READ);
	}

	public final long getAvailableSize() {
		long size = -1;
		openForRead();
		if (connection != null) {
			size = connection.availableSize();
			closeConnection();
		}
		return size;
	}

	public final boolean delete() {
		boolean success = false;
		openConnection(Connector.WRITE);
		try {
			if (connection != null) {
				connection.delete();
				success = true;
				closeConnection();
			}
		} catch (IOException ex) {
			success = false;
		}
		return success;
	}

	public final long getDirectorySize(boolean includeSubDirs) {
		long size = -1;
		openForRead();
		try {
			if (connection != null) {
				size = connection.directorySize(includeSubDirs);
				closeConnection();
			}
		} catch (IOException ex) {
			size = -1;
		}
		return size;
	}

	public final long getFileSize() {
		long size = -1;
		openForRead();
		try {
			if (connection != null) {
				size = connection.fileSize();
				closeConnection();
			}
		} catch (IOException ex) {
			size = -1;
		}
		return size;
	}

	public final boolean isDirectory() {
		boolean isDir = false;
		openForRead();
		if (connection != null) {
			isDir = connection.isDirectory();
			closeConnection();
		}
		return isDir;
	}

	public final long getLastModified() {
		long lastModified = -1;
		openForRead();
		if (connection != null) {
			lastModified = connection.lastModified();
			closeConnection();
		}
		return lastModified;
	}

	/**
	 * Returns null when the path cannot be opened but an empty array when listing throws, so
	 * callers can receive two different empty results. Entries go from the enumeration into a
	 * Vector and then into an array of the right size, because the count is not known in advance.
	 */
	public final String[] list() {
		String[] files = null;
		openForRead();

		try {
			if (connection != null) {
				Vector fileVector = new Vector();
				Enumeration enumeration = connection.list();
				while (enumeration.hasMoreElements()) {
					fileVector.addElement(enumeration.nextElement());
				}
				closeConnection();
				files = new String[fileVector.size()];
				for (int i = 0; i < fileVector.size(); i++) {
					files[i] = (String) fileVector.elementAt(i);
				}
			}
		} catch (IOException ex) {
			files = new String[0];
		}
		return files;
	}

	/**
	 * Roots come from FileSystemRegistry, not from the stored path, so no connection is opened.
	 */
	public final String[] listRoots() {
		String[] files = null;
		Vector fileVector = new Vector();
		Enumeration enumeration = FileSystemRegistry.listRoots();
		while (enumeration.hasMoreElements()) {
			fileVector.addElement(enumeration.nextElement());
		}
		files = new String[fileVector.size()];
		for (int i = 0; i < fileVector.size(); i++) {
			files[i] = (String) fileVector.elementAt(i);
		}
		return files;
	}

	public final boolean createDirectory() {
		boolean success = false;
		openConnection(Connector.WRITE);
		try {
			if (connection != null) {
				connection.mkdir();
				success = true;
				closeConnection();
			}
		} catch (IOException ex) {
			success = false;
		}
		return success;
	}

	public final boolean rename(String newName) {
		boolean success = false;
		openConnection(Connector.WRITE);
		try {
			if (connection != null) {
				connection.rename(newName);
				success = true;
				closeConnection();
			}
		} catch (IOException ex) {
			success = false;
		}
		return success;
	}

	public final long getTotalSize() {
		long size = -1;
		openForRead();
		if (connection != null) {
			size = connection.totalSize();
			closeConnection();
		}
		return size;
	}

	public final boolean copyFile(String sourcePath, String targetPath) {
		FileConnection connection1 = null;
		FileConnection connection2 = null;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		// pasted into its own folder: writing the target would empty the file
		if (sourcePath.equals(targetPath)) {
			return false;
		}

		try {
			connection1 = (FileConnection) Connector.open("file://"
					+ sourcePath);
			connection2 = (FileConnection) Connector.open("file://"
					+ targetPath);

			// create the FileConnection destination file
			if (connection2.exists() == false) {
				// A newly created target is made readable, writable and visible before any stream
				// opens on it.
				connection2.create();
				connection2.setReadable(true);
				connection2.setWritable(true);
				connection2.setHidden(false);
			} else {
				// writing starts over the old file: what lies past the copy goes
				connection2.truncate(0);
			}

			inputStream = connection1.openInputStream();
			outputStream = connection2.openOutputStream();

		} catch (Exception ste) {
			return false;
		}

		// Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte file usually
		// goes as 1024, 1024 and 452 bytes, and then -1 ends the loop.
		byte[] buffer = new byte[1024];
		try {

			connection1.fileSize();

			do {

				// read bytes from input stream into buffer
				int bytesRead = inputStream.read(buffer, 0, buffer.length);

				// write bytes to output stream (nothing to write at end of stream)
				if (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				if (bytesRead < 0) {
					break;
				}
			} while (true);
		} catch (Exception ste) {
			return false;
		}

		// Streams are closed before their connections, and the output is flushed first so buffered
		// bytes reach the target. A failure at this stage still reports false.
		try {
			inputStream.close();

			outputStream.flush();
			outputStream.close();

			connection1.close();
			connection2.close();
		} catch (Exception ex) {
			return false;
		}
		return true;

	}

	/**
	 * The source is deleted only after copyFile returns true. A failed copy, including one where
	 * source equals target, therefore leaves the source untouched.
	 */
	public final boolean moveFile(String sourcePath, String targetPath) {
		if (copyFile(sourcePath, targetPath) == false) {
			return false;
		} else {
			try {
				FileConnection sfc = (FileConnection) Connector.open("file://"
						+ sourcePath, Connector.WRITE);

				sfc.delete();
				sfc.close();
				return true;

			} catch (Exception ste) {
				return false;
			}
		}
	}
}
