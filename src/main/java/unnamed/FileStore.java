package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file system as the browser sees it. The implementations are LocalFile (JSR-75),
 * FileAccess and FileAccessor (two vendor file APIs) and RmsFileStore (files kept in RMS).
 * <p>
 * Paths are given without the "file:///" prefix; a directory path ends in '/'. RmsFileStore
 * paths start with "RMS:/". Methods work on the current path set by setPath, except copy and
 * deletePath, which take their own paths, and the "target" methods, which work on a second
 * connection opened by openTarget. Errors give -1, false, null or an empty array instead of
 * an exception, except where a method declares IOException.
 */
public interface FileStore {
    /** Sets the current path. */
    void setPath(String path);

    /** Returns the current path as it was set. */
    String getPath();

    /** Closes the connection left open by openInputStream or openOutputStream. */
    void close();

    /** Free space on the file system of the current path, or -1. */
    long availableSize();

    boolean canRead();

    boolean canWrite();

    /** Creates an empty file at the current path. */
    boolean create();

    /**
     * Deletes the current path, a directory with everything below it. With reportProgress, a
     * single file is reported through Config.fileOperation first and can be cancelled there.
     */
    boolean delete(boolean reportProgress);

    /** Size of the files in the directory at the current path, or -1. */
    long directorySize(boolean includeSubDirs);

    boolean exists();

    /** Size of the file at the current path, or -1. */
    long fileSize();

    boolean isHidden();

    /** Modification time of the current path, or -1. */
    long lastModified();

    /** Names of the entries in the current directory; directory names end in '/'. */
    String[] list();

    /** The roots of the file system. */
    String[] listRoots();

    /** Creates a directory at the current path. */
    boolean mkdir();

    /** Renames the entry at the current path. */
    boolean rename(String newName);

    /** The whole file at the current path, or null. */
    byte[] readBytes();

    /** Replaces the file at the current path with data. */
    boolean writeBytes(byte[] data);

    /** Replaces the file at the current path with len bytes of data starting at off. */
    boolean writeBytes(byte[] data, int off, int len);

    void setHidden(boolean hidden);

    void setReadable(boolean readable);

    void setWritable(boolean writable);

    /** Total size of the file system of the current path, or -1. */
    long totalSize();

    /**
     * Copies src to dst, directories recursively, with progress and cancel through
     * Config.fileOperation; move deletes each source after it was copied. Returns 0 on failure,
     * 1 when done, 2 when skipped, 3 when cancelled, or another answer of
     * FileUtil.resolveConflict.
     */
    int copy(String src, String dst, boolean move);

    /** Deletes the single entry at path, without progress; true when no error occurred. */
    boolean deletePath(String path);

    /** Opens the current file for reading; the connection stays open until close(). */
    InputStream openInputStream();

    /** Opens the current file for writing from offset; the connection stays open until close(). */
    OutputStream openOutputStream(long offset);

    /** Opens the "target", a second connection given by its full URL, kept apart from the main one. */
    boolean openTarget(String url) throws IOException;

    boolean targetExists();

    void deleteTarget() throws IOException;

    void createTarget() throws IOException;

    long targetFileSize() throws IOException;

    long targetAvailableSize();

    OutputStream openTargetOutputStream(long offset) throws IOException;

    void closeTarget() throws IOException;
}
