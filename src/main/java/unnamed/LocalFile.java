/*
 * Wraps JSR-75 FileConnection access to one stored path, which setPath keeps in encoded form when
 * Config.encodePaths is set. Most queries and changes open a fresh connection through open, make
 * one FileConnection call, close it again, and report failure as -1, false, null or an empty
 * array. delete, copy and move walk directories depth-first, posting each step through
 * Config.fileOperation.progress and stopping once its cancelled flag is set. A second connection,
 * targetConnection, is opened by openTarget and must exist before any target method is used; it is
 * released only by closeTarget.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;
import multime.io.FakeConnector;

public final class LocalFile implements FileStore {
    /**
     * Short-lived connection for this.path: each operation opens it through open and closes it
     * before returning, except openInputStream and openOutputStream, which leave it open.
     */
    private FileConnection connection;
    private String path = "";
    /**
     * Kept apart from connection so that a target opened by openTarget survives the open and close
     * cycles of the other methods.
     */
    private FileConnection targetConnection;

    public final void setPath(String path) {
        if (Config.encodePaths) {
            this.path = FileUtil.encodePath(path);
        } else {
            this.path = path;
        }
    }

    public final String getPath() {
        return Config.encodePaths ? FileUtil.decodePath(this.path) : this.path;
    }

    public final void close() {
        try {
            // Every error is swallowed, including the NullPointerException when nothing is open,
            // so close can be called at any time and more than once.
            this.connection.close();
        } catch (Throwable e) {
        }

        this.connection = null;
    }

    private void open(int mode) {
        // Closing first means an instance holds at most one connection; on any open failure
        // connection stays null, which callers either test or hit as an exception.
        this.close();

        try {
            this.connection = (FileConnection)FakeConnector.open("file:///" + this.path, mode);
        } catch (Throwable e) {
            this.connection = null;
        }
    }

    public final long availableSize() {
        // -1 is kept when the connection could not be opened.
        long size = -1L;
        this.open(Connector.READ);
        if (this.connection != null) {
            size = this.connection.availableSize();
            this.close();
        }

        return size;
    }

    public final boolean canRead() {
        boolean readable = false;
        this.open(Connector.READ);
        if (this.connection != null) {
            readable = this.connection.canRead();
            this.close();
        }

        return readable;
    }

    public final boolean canWrite() {
        boolean writable = false;
        this.open(Connector.READ);
        if (this.connection != null) {
            writable = this.connection.canWrite();
            this.close();
        }

        return writable;
    }

    public final boolean create() {
        boolean created = false;
        this.open(Connector.WRITE);

        try {
            // After a failed open connection is null and this throws; the catch turns that, like
            // create on an existing file, into false.
            this.connection.create();
            created = true;
        } catch (Throwable e) {
        }

        this.close();
        return created;
    }

    /**
     * Anything that is not a file is removed recursively. For a file with reportProgress set, a cancel at
     * the progress step returns false before anything is deleted. Any exception gives false.
     */
    public final boolean delete(boolean reportProgress) {
        try {
            if (!FileUtil.isFile(this.path)) {
                return this.deleteRecursive(this.path);
            } else {
                if (reportProgress) {
                    // runAndWait blocks until the UI has shown the step, so the cancel flag read
                    // next reflects any cancel made at that point.
                    Config.fileOperation.progress.runAndWait(Config.text(15), this.path);
                    if (Config.fileOperation.cancelled) {
                        return false;
                    }
                }

                this.open(Connector.WRITE);
                // If open failed, the null connection throws here and the catch returns false.
                this.connection.delete();
                this.close();
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Depth-first removal that also lists hidden entries; prefixPaths gives full child paths with
     * dir as prefix. The cancel flag is checked after every progress step. A cancel or a failing
     * subdirectory returns false and leaves the rest in place. Once all children are handled, the
     * result of deleting dir is returned.
     */
    private boolean deleteRecursive(String dir) {
        try {
            Config.fileOperation.progress.runAndWait(Config.text(15), dir);
            if (Config.fileOperation.cancelled) {
                return false;
            }

            FileConnection dirConnection = (FileConnection)FakeConnector.open("file:///" + dir);
            String[] children = FileUtil.prefixPaths(dirConnection.list("*", true), dir);
            // The directory connection is closed before any recursion, so it holds no handle while
            // its children are removed.
            dirConnection.close();
            int index = 0;

            // A cancel seen after a progress step only breaks out of the loop; the final check
            // below then returns false without deleting dir.
            while(index < children.length && !Config.fileOperation.cancelled) {
                Config.fileOperation.progress.runAndWait(Config.text(15), children[index]);
                if (Config.fileOperation.cancelled) {
                    break;
                }

                FileConnection childConnection = (FileConnection)FakeConnector.open("file:///" + children[index]);
                // Directories are closed before the recursive call, which opens its own
                // connections; files are deleted on the connection already open, and a failing
                // delete throws to the catch and returns false.
                if (!FileUtil.isFile("file:///" + children[index])) {
                    childConnection.close();
                    if (!this.deleteRecursive(children[index])) {
                        return false;
                    }
                } else {
                    childConnection.delete();
                    childConnection.close();
                }

                ++index;
            }

            // One more progress step for dir itself, then deletePath removes the now-emptied
            // directory.
            Config.fileOperation.progress.runAndWait(Config.text(15), dir);
            if (Config.fileOperation.cancelled) {
                return false;
            } else {
                return this.deletePath(dir);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final long directorySize(boolean includeSubdirs) {
        long size = -1L;
        this.open(Connector.READ);

        try {
            // directorySize throws for a file or after a failed open; both leave -1.
            size = this.connection.directorySize(includeSubdirs);
        } catch (Throwable e) {
        }

        this.close();
        return size;
    }

    public final boolean exists() {
        boolean found = false;
        this.open(Connector.READ);
        if (this.connection != null) {
            found = this.connection.exists();
            this.close();
        }

        return found;
    }

    public final long fileSize() {
        long size = -1L;
        this.open(Connector.READ);

        try {
            // A directory makes fileSize throw; the catch keeps -1.
            size = this.connection.fileSize();
        } catch (Throwable e) {
        }

        this.close();
        return size;
    }

    public final boolean isHidden() {
        boolean hidden = false;
        this.open(Connector.READ);
        if (this.connection != null) {
            hidden = this.connection.isHidden();
            this.close();
        }

        return hidden;
    }

    public final long lastModified() {
        long time = -1L;
        this.open(Connector.READ);
        if (this.connection != null) {
            time = this.connection.lastModified();
            this.close();
        }

        return time;
    }

    public final String[] list() {
        String[] names;
        this.open(Connector.READ);

        try {
            // Hidden entries are listed only when Config.showHidden is set; the empty prefix keeps
            // names relative to this path. Any failure, a failed open included, gives an empty
            // array rather than null.
            names = FileUtil.prefixPaths(this.connection.list("*", Config.showHidden), "");
        } catch (Exception e) {
            names = new String[0];
        }

        this.close();
        return names;
    }

    public final String[] listRoots() {
        String[] roots;
        // This platform gets a fixed root list instead of a FileSystemRegistry query.
        if (Config.platform == 2) {
            roots = new String[]{"0:/", "1:/", "2:/", "4:/"};
        } else {
            Vector vector = new Vector();
            Enumeration enumeration = FileSystemRegistry.listRoots();

            while(enumeration.hasMoreElements()) {
                vector.addElement(enumeration.nextElement());
            }

            roots = new String[vector.size()];
            // Roots are filtered only on platform 0 with hidden entries off; every other case
            // returns the registry list unchanged.
            if (Config.platform != 0 || Config.showHidden) {
                vector.copyInto(roots);
                return roots;
            }

            int count = 0;

            int index;
            String root;
            // Keep only roots with short names
            for(index = 0; index < vector.size(); ++index) {
                // Null entries are dropped too; kept roots are packed at the front of roots.
                if ((root = (String)vector.elementAt(index)) != null && root.length() < 6) {
                    roots[count++] = root;
                }
            }

            // Example: five roots of which two have long names gives count 3, so the first three
            // slots are copied into a new array of length 3.
            if (count < vector.size()) {
                String[] trimmed = new String[count];
                System.arraycopy(roots, 0, trimmed, 0, count);
                roots = trimmed;
            }
        }

        return roots;
    }

    public final boolean mkdir() {
        boolean created = false;
        this.open(Connector.WRITE);

        try {
            // mkdir throws when the directory already exists, which maps to false like a failed
            // open.
            this.connection.mkdir();
            created = true;
        } catch (Throwable e) {
        }

        this.close();
        return created;
    }

    public final boolean rename(String name) {
        boolean renamed = false;
        this.open(Connector.WRITE);

        try {
            if (Config.encodePaths) {
                // The new name is encoded the way setPath encodes paths; this.path itself is not
                // updated to the new name.
                name = FileUtil.encodePath(name);
            }

            this.connection.rename(name);
            renamed = true;
        } catch (Throwable e) {
        }

        this.close();
        return renamed;
    }

    /**
     * The whole file is read, read after read; if the stream ends before the file size, the
     * result is null. An empty file gives an empty array.
     */
    public final byte[] readBytes() {
        byte[] data;
        this.open(Connector.READ);

        try {
            long fileSize = this.connection.fileSize();
            InputStream in = this.connection.openInputStream();
            // The int cast sizes the buffer; a -1 size makes the allocation throw and the catch
            // returns null.
            data = new byte[(int)fileSize];
            int count = 0, n;
            // read may return fewer bytes than asked, so the loop refills from count until the
            // size is reached or read returns 0 or -1. Example: a 10-byte file read as 6 then 4
            // ends with count 10.
            while (count < fileSize && (n = in.read(data, count, data.length - count)) > 0) {
                count += n;
            }
            if (count != fileSize) {
                data = null;
            }

            in.close();
        } catch (Throwable e) {
            data = null;
        }

        this.close();
        return data;
    }

    public final boolean writeBytes(byte[] data) {
        return this.writeBytes(data, 0, data.length);
    }

    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean written = false;
        this.open(Connector.READ_WRITE);

        try {
            // Deleting and recreating replaces any old contents instead of writing over them, so a
            // shorter write leaves no old tail behind.
            if (this.connection.exists()) {
                this.connection.delete();
            }

            this.connection.create();
            OutputStream out = this.connection.openOutputStream();
            // offset and length are passed through unchanged; out-of-range values throw and give
            // false.
            out.write(data, offset, length);
            out.flush();
            out.close();
            written = true;
        } catch (Throwable e) {
        }

        this.close();
        return written;
    }

    public final void setHidden(boolean hidden) {
        this.open(Connector.WRITE);

        try {
            // Errors are ignored, so the caller cannot tell whether the attribute changed.
            this.connection.setHidden(hidden);
        } catch (Throwable e) {
        }

        this.close();
    }

    public final void setReadable(boolean value) {
        this.open(Connector.WRITE);

        try {
            this.connection.setReadable(value);
        } catch (Exception e) {
        }

        this.close();
    }

    public final void setWritable(boolean value) {
        this.open(Connector.WRITE);

        try {
            this.connection.setWritable(value);
        } catch (Throwable e) {
        }

        this.close();
    }

    public final long totalSize() {
        long size = -1L;
        this.open(Connector.READ);
        if (this.connection != null) {
            size = this.connection.totalSize();
            this.close();
        }

        return size;
    }

    // Returns 1 on success, 0 on failure, 3 when cancelled, or the result of the conflict check.
    private int transferEntry(String src, String dst, boolean move) {
        FileConnection dstConn = null;
        FileConnection srcConn = null;

        try {
            // The label depends on move; a cancel made during this step returns 3 before anything
            // is opened.
            Config.fileOperation.progress.runAndWait(Config.text(move ? 201 : 190), src);
            if (Config.fileOperation.cancelled) {
                return 3;
            }

            // A missing or unopenable source falls to the outer catch, which closes it and returns 0.
            srcConn = (FileConnection)FakeConnector.open("file:///" + src, Connector.READ);
            if (!srcConn.exists()) {
                throw new Exception();
            }

            // Directories are handled in this branch and return from it; files fall through to the
            // copy below with srcConn still open.
            if (!FileUtil.isFile(src)) {
                FileConnection dstDir = (FileConnection)FakeConnector.open("file:///" + dst);
                // A file already at the destination goes to resolveConflict; any result other than
                // 1 is returned as is, while 1 deletes the file so the directory can take its
                // place.
                if (dstDir.exists() && FileUtil.isFile(dst)) {
                    int cmp;
                    if ((cmp = FileUtil.resolveConflict(src, srcConn.fileSize(), dst, dstDir.fileSize())) != 1) {
                        closeQuietly(dstDir);
                        closeQuietly(srcConn);
                        return cmp;
                    }

                    dstDir.delete();
                }

                // A mkdir failure is swallowed here and does not change the result.
                if (!dstDir.exists()) {
                    try {
                        dstDir.mkdir();
                    } catch (IOException e) {
                    }
                }

                closeQuietly(dstDir);
                closeQuietly(srcConn);
                int result = 0;

                try {
                    FileConnection srcDir;
                    // Names are listed with hidden entries and no prefix and are appended directly
                    // to src and dst to form the child paths.
                    String[] children = FileUtil.prefixPaths((srcDir = (FileConnection)FakeConnector.open("file:///" + src, Connector.READ)).list("*", true), "");
                    srcDir.close();
                    result = 1;

                    // The walk goes on while each child returns 1 or 2 and nothing is cancelled;
                    // the first other code, such as 0 or 3, stops it and becomes this directory's
                    // result. An empty directory returns 1.
                    for(int k = 0; k < children.length && (result == 1 || result == 2) && !Config.fileOperation.cancelled; ++k) {
                        result = this.transferEntry(src + children[k], dst + children[k], move);
                        if (move && result == 1) {
                            // The result of deletePath is ignored, so a source left in place does
                            // not change result.
                            this.deletePath(src + children[k]);
                        }
                    }
                } catch (Exception e) {
                }

                if (move) {
                    // During a move the source directory is deleted even after a stop; deletePath
                    // only succeeds if it is empty by then.
                    this.deletePath(src);
                }

                return result;
            }
        } catch (Exception e) {
            // Only errors before the file copy reach here; the directory branch catches its own
            // listing errors.
            closeQuietly(srcConn);
            return 0;
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            dstConn = (FileConnection)FakeConnector.open("file:///" + dst);
            // For an existing destination file resolveConflict decides: 1 overwrites by truncating
            // to zero, any other value is returned with both connections closed by the finally.
            if (dstConn.exists() && FileUtil.isFile(dst)) {
                int cmp;
                if ((cmp = FileUtil.resolveConflict(src, srcConn.fileSize(), dst, dstConn.fileSize())) != 1) {
                    return cmp;
                }

                dstConn.truncate(0L);
            } else {
                // A missing destination is created; if dst is an existing directory, create throws
                // and 0 is returned.
                dstConn.create();
            }

            in = srcConn.openInputStream();
            out = dstConn.openOutputStream();
            CloseTask.copyStream(in, out, (int)srcConn.fileSize());
            out.close();
            in.close();
        } catch (Exception e) {
            try {
                in.close();
                out.close();
            } catch (Exception ignored) {
            }

            return 0;
        } finally {
            closeQuietly(dstConn);
            closeQuietly(srcConn);
        }

        if (move) {
            // The source is removed only after a completed copy, so a failed copy during a move
            // leaves it in place.
            this.deletePath(src);
        }

        return 1;
    }

    public final boolean deletePath(String target) {
        FileConnection file = null;

        try {
            file = (FileConnection)FakeConnector.open("file:///" + target);
            // Reports false on any failure, such as a missing path or a non-empty directory;
            // unlike delete it neither recurses nor posts progress.
            file.delete();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(file);
        }

        return true;
    }

    public final int copy(String src, String dst, boolean move) {
        // Paths are encoded once here, so the recursive transferEntry calls work on stored-form
        // paths throughout.
        if (Config.encodePaths) {
            src = FileUtil.encodePath(src);
            dst = FileUtil.encodePath(dst);
        }

        return this.transferEntry(src, dst, move);
    }

    public final InputStream openInputStream() {
        // Unlike most methods, the connection stays open after the stream is returned; a later
        // open or close on this instance replaces it.
        this.open(Connector.READ);

        InputStream in;
        try {
            in = this.connection.openInputStream();
        } catch (Throwable e) {
            in = null;
        }

        return in;
    }

    public final OutputStream openOutputStream(long offset) {
        OutputStream out;
        try {
            // The connection stays open for the returned stream, whose writing starts at offset in
            // the existing file.
            this.open(Connector.WRITE);
            out = this.connection.openOutputStream(offset);
        } catch (Exception e) {
            out = null;
        }

        return out;
    }

    private static void closeQuietly(FileConnection file) {
        try {
            // Catches every exception, including the NullPointerException from a null file, so
            // finally and catch blocks need no null check.
            file.close();
        } catch (Exception e) {
        }

    }

    public final boolean openTarget(String url) throws IOException {
        if (Config.encodePaths) {
            url = FileUtil.encodePath(url);
        }

        // The boolean reflects only a non-null connection; open errors propagate as IOException.
        if ((this.targetConnection = (FileConnection)FakeConnector.open(url, Connector.READ_WRITE)) != null) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean targetExists() {
        // Every target method needs a prior successful openTarget; before it targetConnection is
        // null and the call throws.
        return this.targetConnection.exists();
    }

    public final void deleteTarget() throws IOException {
        this.targetConnection.delete();
    }

    public final void createTarget() throws IOException {
        this.targetConnection.create();
    }

    public final long targetFileSize() throws IOException {
        return this.targetConnection.fileSize();
    }

    public final long targetAvailableSize() {
        return this.targetConnection.availableSize();
    }

    public final OutputStream openTargetOutputStream(long offset) throws IOException {
        return this.targetConnection.openOutputStream(offset);
    }

    public final void closeTarget() throws IOException {
        this.targetConnection.close();
    }

    public static void staticClinitSuperClone() {
        // Makes the same MultiME.classLoaded call as the static initializer.
        MultiME.classLoaded("dz");
    }

    /**
     * This class holds no static state to clear.
     */
    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("dz");
    }
}
