package unnamed;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

public final class FileAccess implements FileStore {
	/**
	 * Connection for the current operation, or null when closed or when opening failed. Methods
	 * either test it for null, or let the resulting exception fall into their catch and return the
	 * default.
	 */
	private FileConnection connection;
	private String path = "";
	/**
	 * Connection opened from a full URL by openTarget and used only by the target methods.
	 */
	private FileConnection targetConnection;

	static {
		MultiME.classLoaded("do");
	}

	public final void setPath(String s) {
		path = s;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * Close failures, including a null connection, are ignored, so close can be called at any
	 * time.
	 */
	public final void close() {
		try {
			connection.close();
		} catch (Throwable t) {}
		connection = null;
	}

	/**
	 * Closing first means this object holds at most one connection; if opening fails, connection
	 * stays null.
	 */
	private void openConnection(int mode) {
		close();
		try {
			connection = (FileConnection) FakeConnector.open("file:///" + path, mode);
		} catch (Throwable t) {
			connection = null;
		}
	}

	/**
	 * Returns -1 when the connection cannot be opened.
	 */
	public final long availableSize() {
		long size = -1L;
		openConnection(Connector.READ);
		if (connection != null) {
			size = connection.availableSize();
			close();
		}
		return size;
	}

	public final boolean canRead() {
		boolean flag = false;
		openConnection(Connector.READ);
		try {
			flag = connection.canRead();
		} catch (Exception exception) {}
		close();
		return flag;
	}

	public final boolean canWrite() {
		boolean flag = false;
		openConnection(Connector.READ);
		try {
			flag = connection.canWrite();
		} catch (Throwable t) {}
		close();
		return flag;
	}

	public final boolean create() {
		boolean flag = false;
		openConnection(Connector.WRITE);
		try {
			connection.create();
			flag = true;
		} catch (Throwable t) {}
		close();
		return flag;
	}

	/**
	 * Directories are removed together with their contents through deleteRecursive. Only a single
	 * file asks for progress, and only when reportProgress is set. Returns false on cancellation
	 * or any failure.
	 */
	public final boolean delete(boolean reportProgress) {
		try {
			if (!FileUtil.isFile(path)) {
				boolean flag = deleteRecursive(path);
				close();
				return flag;
			} else {
				if (reportProgress) {
					Config.fileOperation.progress.runAndWait(Config.text(15), path);
					if (Config.fileOperation.cancelled) {
						close();
						return false;
					}
				}
				openConnection(Connector.WRITE);
				boolean flag = connection.delete();
				close();
				return flag;
			}
		} catch (Throwable t) {
			close();
			return false;
		}
	}

	/**
	 * Deletes every entry under dir depth first, hidden ones included, then dir itself through
	 * deletePath. Progress is shown before the listing, before each entry and before the final
	 * delete. A cancel at any of these points returns false, and entries already deleted stay
	 * deleted.
	 */
	private boolean deleteRecursive(String dir) {
		try {
			Config.fileOperation.progress.runAndWait(Config.text(15), dir);
			if (Config.fileOperation.cancelled) {
				return false;
			}
			FileConnection listing;
			// prefixPaths joins each listed name to dir, so the result can be opened and passed to
			// the recursive call as is.
			String entries[] = FileUtil.prefixPaths((listing = (FileConnection) FakeConnector.open("file:///" + dir)).list("*", true), dir);
			listing.close();
			for (int i = 0; i < entries.length; i++) {
				Config.fileOperation.progress.runAndWait(Config.text(15), entries[i]);
				if (Config.fileOperation.cancelled) {
					return false;
				}
				FileConnection entry = (FileConnection) FakeConnector.open("file:///" + entries[i]);
				if (!FileUtil.isFile("file:///" + entries[i])) {
					entry.close();
					if (!deleteRecursive(entries[i])) {
						return false;
					}
				} else {
					entry.delete();
					entry.close();
				}
			}

			Config.fileOperation.progress.runAndWait(Config.text(15), dir);
			if (Config.fileOperation.cancelled) {
				return false;
			}
			return deletePath(dir);
		} catch (Exception ex) {
			return false;
		}
	}

	public final long directorySize(boolean includeSubDirs) {
		long size = -1L;
		openConnection(Connector.READ);
		try {
			size = connection.directorySize(includeSubDirs);
		} catch (Throwable t) {}
		close();
		return size;
	}

	public final boolean exists() {
		boolean flag = false;
		openConnection(Connector.READ);
		if (connection != null) {
			flag = connection.exists();
			close();
		}
		return flag;
	}

	public final long fileSize() {
		long size = -1L;
		openConnection(Connector.READ);
		try {
			size = connection.fileSize();
		} catch (Throwable t) {}
		close();
		return size;
	}

	public final boolean isHidden() {
		boolean flag = false;
		openConnection(Connector.READ);
		try {
			flag = connection.isHidden();
		} catch (Throwable t) {}
		close();
		return flag;
	}

	public final long lastModified() {
		long time = -1L;
		openConnection(Connector.READ);
		if (connection != null) {
			time = connection.lastModified();
			close();
		}
		return time;
	}

	/**
	 * Hidden entries appear only when Config.showHidden is set. Any failure gives an empty array
	 * rather than null.
	 */
	public final String[] list() {
		String names[] = null;
		openConnection(Connector.READ);
		try {
			names = FileUtil.prefixPaths(connection.list("*", Config.showHidden), "");
		} catch (Throwable t) {
			names = new String[0];
		}
		close();
		return names;
	}

	public final String[] listRoots() {
		// Each entry returned by prefixPaths loses its first character before being returned.
		String roots[] = FileUtil.prefixPaths(FileSystemRegistry.listRoots(), "");
		for (int i = 0; i < roots.length; i++) {
			roots[i] = roots[i].substring(1);
		}

		return roots;
	}

	public final boolean mkdir() {
		boolean flag = false;
		openConnection(Connector.WRITE);
		try {
			connection.mkdir();
			flag = true;
		} catch (Throwable t) {}
		close();
		return flag;
	}

	public final boolean rename(String newName) {
		boolean flag = false;
		openConnection(Connector.WRITE);
		try {
			connection.rename(newName);
			flag = true;
		} catch (Throwable t) {}
		close();
		return flag;
	}

	/**
	 * Returns the whole file or null. The array is sized from fileSize, and a read that stops
	 * short discards it. For example, a 100-byte file read in chunks of 60 and 40 returns all 100
	 * bytes, but if the stream ends after 60 the result is null.
	 */
	public final byte[] readBytes() {
		openConnection(Connector.READ);
		byte data[];
		InputStream inputstream = null;
		try {
			long l = connection.fileSize();
			inputstream = connection.openInputStream();
			data = new byte[(int) l];
			int n = 0, k;
			// A read returning 0 or -1 ends the loop and leaves n short of l.
			while (n < l && (k = inputstream.read(data, n, data.length - n)) > 0) {
				n += k;
			}
			if (l != n) {
				data = null;
			}
			inputstream.close();
		} catch (Throwable throwable) {
			try {
				inputstream.close();
			} catch (Throwable t) {}
			data = null;
		}
		close();
		return data;
	}

	public final boolean writeBytes(byte data[]) {
		return writeBytes(data, 0, data.length);
	}

	/**
	 * Replaces the file's content: an existing file is deleted and created again, so no old bytes
	 * remain past length. READ_WRITE is used because exists is queried as well as written.
	 */
	public final boolean writeBytes(byte data[], int offset, int length) {
		boolean flag = false;
		openConnection(Connector.READ_WRITE);
		try {
			if (connection.exists()) {
				connection.delete();
			}
			connection.create();
			OutputStream outputstream;
			(outputstream = connection.openOutputStream()).write(data, offset, length);
			outputstream.flush();
			outputstream.close();
			flag = true;
		} catch (Throwable t) {}
		close();
		return flag;
	}

	public final void setHidden(boolean flag) {
		openConnection(Connector.WRITE);
		try {
			connection.setHidden(flag);
		} catch (Throwable t) {}
		close();
	}

	public final void setReadable(boolean flag) {
	}

	public final void setWritable(boolean flag) {
		openConnection(Connector.WRITE);
		try {
			connection.setWriteable(flag);
		} catch (Throwable t) {}
		close();
	}

	public final long totalSize() {
		long size = -1L;
		openConnection(Connector.READ);
		if (connection != null) {
			size = connection.totalSize();
			close();
		}
		return size;
	}

	/**
	 * Copies src to dst, or moves it when move is set, and returns a status. The status is 3 when
	 * cancelled at the first progress step, 0 on failure and 1 on success. If dst already exists
	 * as a file, any result of FileUtil.resolveConflict other than 1 is returned instead.
	 */
	public final int copy(String src, String dst, boolean move) {
		FileConnection dstConn = null;
		FileConnection srcConn = null;
		FileConnection dstDir = null;
		try {
			Config.fileOperation.progress.runAndWait(Config.text(move ? 201 : 190), src);
			if (Config.fileOperation.cancelled) {
				return 3;
			}
			if (!(srcConn = (FileConnection) FakeConnector.open("file:///" + src, Connector.READ)).exists()) {
				throw new Exception();
			}
			if (!FileUtil.isFile(src)) {
				// copy a directory entry by entry
				if ((dstDir = (FileConnection) FakeConnector.open("file:///" + dst)).exists() && FileUtil.isFile(dst)) {
					int compared;
					if ((compared = FileUtil.resolveConflict(src, srcConn.fileSize(), dst, dstDir.fileSize())) != 1) {
						closeQuietly(dstDir);
						closeQuietly(srcConn);
						return compared;
					}
					dstDir.delete();
				}
				if (!dstDir.exists()) {
					dstDir.mkdir();
				}
				closeQuietly(dstDir);
				closeQuietly(srcConn);
				// j stays 0 if the listing fails. After a listing it starts at 1, and each child's
				// result decides whether the loop goes on: only 1 or 2 keep it going.
				int j = 0;
				try {
					FileConnection listing;
					String entries[] = FileUtil.prefixPaths((listing = (FileConnection) FakeConnector.open("file:///" + src, Connector.READ)).list("*", true), "");
					listing.close();
					j = 1;
					for (int k = 0; k < entries.length && (j == 1 || j == 2) && !Config.fileOperation.cancelled; k++) {
						j = copy(src + entries[k], dst + entries[k], move);
						// In a move, each child copied with result 1 has its source removed at
						// once; the source directory itself is deleted after the loop.
						if (move && j == 1) {
							deletePath(src + entries[k]);
						}
					}

				} catch (Exception exception) {}
				if (move) {
					deletePath(src);
				}
				return j;
			}
		} catch (Exception exception) {
			closeQuietly(dstDir);
			closeQuietly(srcConn);
			return 0;
		}
		// Only a source file reaches this point. srcConn is still open from the existence check
		// and is closed in the finally block.
		int result;
		InputStream in = null;
		OutputStream out = null;
		try {
			// An existing destination file goes through resolveConflict. A result of 1 truncates
			// it to zero so the copy overwrites it; any other value is returned, and finally
			// closes both connections.
			if ((dstConn = (FileConnection) FakeConnector.open("file:///" + dst)).exists() && FileUtil.isFile(dst)) {
				int compared;
				if ((compared = FileUtil.resolveConflict(src, srcConn.fileSize(), dst, dstConn.fileSize())) != 1) {
					return compared;
				}
				dstConn.truncate(0L);
			} else {
				dstConn.create();
			}

			in = srcConn.openInputStream();
			out = dstConn.openOutputStream();
			// The byte count passed is the source size cast to int.
			CloseTask.copyStream(in, out, (int) srcConn.fileSize());
			out.close();
			in.close();
			result = 1;
		} catch (Exception exception) {
			try {
				in.close();
				out.close();
			} catch (Exception e) {}
			return 0;
		} finally {
			closeQuietly(dstConn);
			closeQuietly(srcConn);
		}
		// The source is deleted only after a successful copy, once both connections are closed.
		if (move) {
			deletePath(src);
		}
		return result;
	}

	/**
	 * Returns false if opening or deleting fails; the connection is closed in every case.
	 */
	public final boolean deletePath(String path) {
		FileConnection fileconnection = null;
		try {
			(fileconnection = (FileConnection) FakeConnector.open("file:///" + path)).delete();
		} catch (Exception exception) {
			return false;
		} finally {
			closeQuietly(fileconnection);
		}
		return true;
	}

	/**
	 * The connection stays open so the stream remains usable. The caller calls close when done,
	 * and any later operation on this object also closes it.
	 */
	public final InputStream openInputStream() {
		openConnection(Connector.READ);
		try {
			return connection.openInputStream();
		} catch (Throwable throwable) {
			return null;
		}
	}

	/**
	 * Like openInputStream, this leaves the connection open behind the returned stream, which
	 * starts writing at offset.
	 */
	public final OutputStream openOutputStream(long offset) {
		OutputStream outputstream;
		try {
			openConnection(Connector.WRITE);
			outputstream = connection.openOutputStream(offset);
		} catch (Exception exception) {
			outputstream = null;
		}
		return outputstream;
	}

	private static void closeQuietly(FileConnection fileconnection) {
		try {
			fileconnection.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Opens url as given, so it must include its scheme. The target methods below need this call
	 * first and closeTarget afterwards.
	 */
	public final boolean openTarget(String url) throws IOException {
		if ((targetConnection = (FileConnection) FakeConnector.open(url, Connector.READ_WRITE)) != null) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean targetExists() {
		return targetConnection.exists();
	}

	public final void deleteTarget() {
		targetConnection.delete();
	}

	public final void createTarget() {
		targetConnection.create();
	}

	public final long targetFileSize() {
		return targetConnection.fileSize();
	}

	public final long targetAvailableSize() {
		return targetConnection.availableSize();
	}

	public final OutputStream openTargetOutputStream(long offset) {
		return targetConnection.openOutputStream(offset);
	}

	public final void closeTarget() {
		targetConnection.close();
	}

	/**
	 * Repeats the class-load call made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("do");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
