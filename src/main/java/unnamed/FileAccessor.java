package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

public final class FileAccessor implements FileStore {
    // Folders added to the listing of their parent under "a/mobile" when missing from it.
    private final String[] prefixes = {
        "/audio/vavr/", "/certs/", "/certs/root/", "/certs/root/x509/",
        "/certs/root/x509/kjava/", "/certs/root/x509/ssl/", "/email/",
        "/kjava/", "/licenses/", "/mib/", "/mib/cache/", "/mib/cookies/",
        "/mib/gen/", "/mib/offline/", "/mib/pcf/", "/mixedmedia/", "/mms/",
        "/mms/mmstemplate/", "/partial/", "/ringtone/", "/settings/",
        "/skins/", "/system/", "/wvim/"
    };
    /**
     * Holds at most one open connection; every private open closes and clears the previous one
     * before replacing it.
     */
    private FileConnection connection;
    private String path = "";
    /**
     * Used only by the target methods and independent of connection, so opening a target never
     * closes the current connection.
     */
    private FileConnection targetConnection;

    static { MultiME.classLoaded("di"); }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * Any error from closing, including a null connection, is swallowed, and the field is cleared
     * either way.
     */
    public final void close() {
        try { connection.close(); } catch (Throwable t) { }
        connection = null;
    }

    /**
     * A failed open leaves connection null; callers either test for null or let the null call
     * throw into their own catch.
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
     * Same as the mode version, but uses the connector's default mode.
     */
    private void openConnection() {
        close();
        try {
            connection = (FileConnection) FakeConnector.open("file:///" + path);
        } catch (Throwable t) {
            connection = null;
        }
    }

    /**
     * Gives -1 when the connection can't be opened.
     */
    public final long availableSize() {
        long size = -1;

        openConnection(Connector.READ);
        if (connection != null) {
            size = connection.availableSize();
            close();
        }

        return size;
    }

    /**
     * If the connection can't be opened, the starting value true is returned; only an IOException
     * from the query gives false.
     */
    public final boolean canRead() {
        boolean canRead = true;
        openConnection();

        try {
            if (connection != null) {
                canRead = connection.canRead();
                close();
            }
        } catch (IOException e) {
            canRead = false;
        }

        return canRead;
    }

    /**
     * A null connection throws inside the try, which turns it into false.
     */
    public final boolean canWrite() {
        openConnection(Connector.READ);
        boolean canWrite;

        try {
            canWrite = connection.canWrite();
        } catch (Throwable t) {
            canWrite = false;
        }

        close();
        return canWrite;
    }

    /**
     * Returns false only when the open fails; otherwise true once create returns.
     */
    public final boolean create() {
        openConnection();
        if (connection != null) {
            connection.create();
            close();
            return true;
        }
        return false;
    }

    /**
     * Anything FileUtil.isFile doesn't call a file goes to deleteDirectory. A file is deleted
     * through the shared connection in WRITE mode, after an optional progress step whose cancel
     * returns false before anything is removed.
     */
    public final boolean delete(boolean updateProgress) {
        boolean result;

        try {
            if (!FileUtil.isFile(this.path)) {
                result = this.deleteDirectory(this.path);
            } else {
                if (updateProgress) {
                    Config.fileOperation.progress.runAndWait(Config.text(15), this.path);
                    if (Config.fileOperation.cancelled) {
                        close();
                        return false;
                    }
                }
                openConnection(Connector.WRITE);
                boolean deleted = connection.delete();
                close();
                return deleted;
            }
        } catch (Throwable t) {
            close();
            return false;
        }

        // Reached only from the directory branch.
        close();
        return result;
    }

    /**
     * Depth-first removal: lists dirPath, deletes each file child, recurses into each directory
     * child, then removes dirPath through deletePath. A cancel or any exception returns false at
     * once, and whatever was already deleted stays deleted.
     */
    private boolean deleteDirectory(String dirPath) {
        try {
            Config.fileOperation.progress.runAndWait(Config.text(15), dirPath);
            if (Config.fileOperation.cancelled) {
                return false;
            }

            FileConnection fc = (FileConnection) FakeConnector.open("file:///" + dirPath);
            String[] children = fc.list();
            fc.close();

            for (int i = 0; i < children.length; i++) {
                Config.fileOperation.progress.runAndWait(Config.text(15), children[i]);
                if (Config.fileOperation.cancelled) {
                    return false;
                }

                FileConnection child = (FileConnection) FakeConnector.open("file:///" + children[i]);
                if (!FileUtil.isFile("file:///" + children[i])) {
                    child.close();
                    // A failed or cancelled subdirectory stops the whole walk, so later siblings
                    // and dirPath itself are kept.
                    if (!this.deleteDirectory(children[i])) {
                        return false;
                    }
                } else {
                    child.delete();
                    child.close();
                }
            }

            // Checked again before the final delete, so a cancel after the last child still keeps
            // dirPath.
            Config.fileOperation.progress.runAndWait(Config.text(15), dirPath);
            if (Config.fileOperation.cancelled) {
                return false;
            }

            return this.deletePath(dirPath);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * includeSubdirs goes straight to FileConnection.directorySize; any failure, including a null
     * connection, leaves -1.
     */
    public final long directorySize(boolean includeSubdirs) {
        long total = -1;
        openConnection(Connector.READ);

        try {
            total = connection.directorySize(includeSubdirs);
        } catch (Throwable t) { }

        close();
        return total;
    }

    /**
     * False both when the entry is missing and when the connection can't be opened.
     */
    public final boolean exists() {
        boolean exists = false;
        openConnection(Connector.READ);

        if (connection != null) {
            exists = connection.exists();
            close();
        }

        return exists;
    }

    /**
     * -1 on any failure, including a path that could not be opened.
     */
    public final long fileSize() {
        long size = -1;
        openConnection(Connector.READ);

        try {
            size = connection.fileSize();
        } catch (Throwable t) { }

        close();
        return size;
    }

    /**
     * False on any failure, so an unreadable path looks visible.
     */
    public final boolean isHidden() {
        boolean hidden = false;
        openConnection(Connector.READ);

        try {
            hidden = connection.isHidden();
        } catch (Throwable t) { }

        close();
        return hidden;
    }

    /**
     * -1 when the connection can't be opened.
     */
    public final long lastModified() {
        long result = -1;
        openConnection(Connector.READ);

        if (connection != null) {
            result = connection.lastModified();
            close();
        }

        return result;
    }

    /**
     * Entries become base names. When path is "a/mobile" plus the parent of a prefix, that prefix
     * is appended unless an entry of its base name is already listed.
     */
    public final String[] list() {
        String[] result = null;
        openConnection(Connector.READ);

        if (connection != null) {
            // Base names first, so entries can be compared with the last segment of a prefix.
            String[] rawList = toBaseNames(connection.list());
            close();

            Vector entries = new Vector(rawList.length);
            for (int i = 0; i < rawList.length; i++) {
                entries.addElement(rawList[i]);
            }

            for (int i = 0; i < prefixes.length; i++) {
                // Searching from before the trailing slash finds the slash ahead of the last
                // segment: "/certs/root/" gives 6, parent "/certs/" and segment "root/"; a
                // top-level prefix such as "/certs/" gives 0 and parent "/".
                int parentSlash = prefixes[i].lastIndexOf('/', prefixes[i].length() - 2);

                if (parentSlash != -1) {
                    String parentPrefix = prefixes[i].substring(0, parentSlash + 1);

                    if (path.equals("a/mobile" + parentPrefix)) {
                        boolean found = false;

                        for (int j = 0; j < entries.size(); j++) {
                            // Directory entries keep their trailing slash after toBaseNames, so
                            // the segment "root/" matches a listed "root/".
                            if (prefixes[i].substring(parentSlash + 1).equals(entries.elementAt(j))) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // The full prefix goes in here; the last toBaseNames call cuts it
                            // down, so "/certs/root/" is returned as "root/".
                            entries.addElement(prefixes[i]);
                        }
                    }
                }
            }

            String[] allEntries = new String[entries.size()];
            entries.copyInto(allEntries);
            result = toBaseNames(allEntries);
        }

        // Null when the connection can't be opened, unlike the empty array toBaseNames returns for
        // an empty listing.
        return result;
    }

    /**
     * Rewrites the given array in place and returns it: "a/b/" becomes "b/" (a directory keeps its
     * trailing slash) and "a/b.txt" becomes "b.txt". A null or empty input gives a new empty
     * array.
     */
    private static String[] toBaseNames(String[] paths) {
        if (paths != null && paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                int lastSlashIndex;
                String baseName;
                String fullPath;

                fullPath = paths[i];
                lastSlashIndex = -1;

                if ((lastSlashIndex = fullPath.lastIndexOf('/')) == fullPath.length() - 1) {
                    // Only an empty string arrives here with -1, since that is the only case where
                    // -1 equals length minus 1; it stays empty.
                    if (lastSlashIndex != -1) {
                        lastSlashIndex = fullPath.lastIndexOf('/', lastSlashIndex - 1);
                    }
                    baseName = fullPath.substring(lastSlashIndex + 1);
                } else {
                    // With no slash the index is -1, so the whole name is kept.
                    baseName = fullPath.substring(lastSlashIndex + 1);
                }

                paths[i] = baseName;
            }
        } else {
            paths = new String[0];
        }

        return paths;
    }

    public final String[] listRoots() {
        return FileSystemRegistry.listRoots();
    }

    /**
     * True when the directory already exists or mkdir returns; false on any failure, including a
     * null connection.
     */
    public final boolean mkdir() {
        boolean result = false;
        openConnection();

        try {
            if (!connection.exists()) {
                connection.mkdir();
            }
            result = true;
        } catch (Throwable t) { }

        close();
        return result;
    }

    public final boolean rename(String newName) {
        boolean result = false;
        openConnection(Connector.WRITE);

        if (connection != null) {
            result = connection.rename("file:///" + newName);
            close();
        }

        return result;
    }

    /**
     * The whole file goes into one buffer sized by fileSize cast to int; if the stream ends
     * before it is full, the result is null.
     */
    public final byte[] readBytes() {
        openConnection(Connector.READ);
        byte[] data;

        try {
            long totalSize = connection.fileSize();
            InputStream in = connection.openInputStream();
            data = new byte[(int) totalSize];
            int n = 0, k;
            // Reads until n reaches the file size or read returns 0 or -1; a 10-byte file read as
            // 6 and then 4 bytes ends with n = 10.
            while (n < totalSize && (k = in.read(data, n, data.length - n)) > 0) {
                n += k;
            }

            if (totalSize != n) {
                data = null;
            }

            in.close();
        } catch (Throwable t) {
            data = null;
        }

        close();
        return data;
    }

    public final boolean writeBytes(byte[] data) {
        return this.writeBytes(data, 0, data.length);
    }

    /**
     * Replaces any existing file: deletes it, creates it empty, then writes the whole range in one
     * call. A failure leaves the result false, possibly after the old file was already deleted.
     */
    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean result = false;
        openConnection(Connector.READ_WRITE);

        try {
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();

            OutputStream out = connection.openOutputStream();
            out.write(data, offset, length);
            out.flush();
            out.close();
            result = true;
        } catch (Throwable t) { }

        close();
        return result;
    }

    /**
     * Failures, including a path that can't be opened, are ignored silently.
     */
    public final void setHidden(boolean hidden) {
        openConnection(Connector.WRITE);

        try {
            connection.setHidden(hidden);
        } catch (Throwable t) { }

        close();
    }

    public final void setReadable(boolean flag) {
    }

    /**
     * Passes the flag to setWriteable; failures are ignored as in setHidden.
     */
    public final void setWritable(boolean writeable) {
        openConnection(Connector.WRITE);

        try {
            connection.setWriteable(writeable);
        } catch (Throwable t) { }

        close();
    }

    /**
     * -1 when the connection can't be opened.
     */
    public final long totalSize() {
        long size = -1;
        openConnection(Connector.READ);

        if (connection != null) {
            size = connection.totalSize();
            close();
        }

        return size;
    }

    // Returns 0 on failure, 1 on success, 3 when cancelled; other values come from FileUtil.resolveConflict.
    public final int copy(String sourcePath, String destPath, boolean deleteOnCopy) {
        FileConnection output = null;
        FileConnection input = null;

        try {
            // The progress message depends on deleteOnCopy; a cancel returns 3 before anything is
            // opened.
            Config.fileOperation.progress.runAndWait(Config.text(deleteOnCopy ? 201 : 190), sourcePath);
            if (Config.fileOperation.cancelled) {
                return 3;
            }

            input = (FileConnection) FakeConnector.open("file:///" + sourcePath);
            // A missing source becomes an exception, so the outer catch closes input and returns
            // 0.
            if (!input.exists()) {
                throw new Exception();
            }

            // Directories are rebuilt at destPath and copied child by child; files fall through to
            // the stream copy below.
            if (!FileUtil.isFile(sourcePath)) {
                FileConnection dest = (FileConnection) FakeConnector.open("file:///" + destPath);

                // A file already at the destination goes to FileUtil.resolveConflict; only 1 lets
                // it be deleted and replaced, and any other value is returned unchanged.
                if (dest.exists() && FileUtil.isFile(destPath)) {
                    int conflictResult = FileUtil.resolveConflict(sourcePath, input.fileSize(), destPath, dest.fileSize());
                    if (conflictResult != 1) {
                        closeQuietly(dest);
                        closeQuietly(input);
                        return conflictResult;
                    }
                    dest.delete();
                }

                if (!dest.exists()) {
                    // A failing mkdir is ignored here, and the children are still attempted.
                    try { dest.mkdir(); } catch (IOException e) { }
                }

                closeQuietly(dest);
                closeQuietly(input);

                int result = 0;

                try {
                    FileConnection fc = (FileConnection) FakeConnector.open("file:///" + sourcePath);
                    String[] children = toBaseNames(fc.list());
                    fc.close();

                    // result starts at 1 so the first child runs. After that, only 1 or 2 lets
                    // later children run, so a child returning 0 or 3 skips all the rest.
                    result = 1;

                    for (int i = 0; i < children.length; i++) {
                        if ((result == 1 || result == 2) && !Config.fileOperation.cancelled) {
                            // Children keep the trailing slash from toBaseNames, and the joins
                            // rely on sourcePath and destPath ending in a separator: "a/" plus
                            // "sub/" gives "a/sub/".
                            result = this.copy(sourcePath + children[i], destPath + children[i], deleteOnCopy);

                            // With deleteOnCopy, each child is removed once its own copy returns
                            // 1, and the source directory after them.
                            if (deleteOnCopy && result == 1) {
                                this.deletePath(sourcePath + children[i]);
                            }
                        }
                    }
                } catch (Exception e) { }

                // Runs whatever result holds; a false from deletePath is ignored.
                if (deleteOnCopy) {
                    this.deletePath(sourcePath);
                }
                return result;
            }
        } catch (Exception e) {
            closeQuietly(input);
            return 0;
        }

        int result;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            output = (FileConnection) FakeConnector.open("file:///" + destPath);
            // Same conflict rule as for directories; the finally block closes both connections on
            // the early return too.
            if (output.exists() && FileUtil.isFile(destPath)) {
                int conflictResult = FileUtil.resolveConflict(sourcePath, input.fileSize(), destPath, output.fileSize());
                if (conflictResult != 1) {
                    return conflictResult;
                }
                output.delete();
            }
            output.create();

            inStream = input.openInputStream();
            outStream = output.openOutputStream();
            // The copy length is the source file size cast to int.
            CloseTask.copyStream(inStream, outStream, (int) input.fileSize());
            outStream.close();
            inStream.close();

            result = 1;
        } catch (Exception e) {
            // Either stream may still be null here; that error is swallowed with the rest.
            try { inStream.close(); outStream.close(); } catch (Exception ignored) { }
            return 0;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }

        // Only reached after a successful copy, since every failure returned earlier, so a move
        // never removes a source that wasn't copied.
        if (deleteOnCopy) {
            this.deletePath(sourcePath);
        }

        return result;
    }

    /**
     * Takes its own path and connection, so neither the path field nor the shared connection is
     * touched.
     */
    public final boolean deletePath(String path) {
        FileConnection fc = null;

        try {
            fc = (FileConnection) FakeConnector.open("file:///" + path);
            fc.delete();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * The shared connection stays open while the stream is in use; close(), or the next method
     * here that opens a connection, releases it. Null on failure.
     */
    public final InputStream openInputStream() {
        openConnection(Connector.READ);

        try {
            return connection.openInputStream();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens in WRITE mode and leaves the connection open the same way as openInputStream; offset
     * is not passed on.
     */
    public final OutputStream openOutputStream(long offset) {
        OutputStream out;

        try {
            openConnection(Connector.WRITE);
            out = connection.openOutputStream();
        } catch (Exception e) {
            out = null;
        }

        return out;
    }

    /**
     * A null fc is fine, since the resulting exception is swallowed.
     */
    private static void closeQuietly(FileConnection fc) {
        try { fc.close(); } catch (Exception e) { }
    }

    public final boolean openTarget(String url) throws IOException {
        this.targetConnection = (FileConnection) FakeConnector.open(url, Connector.READ_WRITE);
        return this.targetConnection != null;
    }

    /**
     * Each target method calls targetConnection directly, so openTarget must have succeeded first
     * or the call throws.
     */
    public final boolean targetExists() {
        return this.targetConnection.exists();
    }

    public final void deleteTarget() {
        this.targetConnection.delete();
    }

    public final void createTarget() {
        this.targetConnection.create();
    }

    public final long targetFileSize() throws IOException {
        return this.targetConnection.fileSize();
    }

    public final long targetAvailableSize() {
        return this.targetConnection.availableSize();
    }

    public final OutputStream openTargetOutputStream(long offset) {
        return this.targetConnection.openOutputStream();
    }

    public final void closeTarget() {
        this.targetConnection.close();
    }

    /**
     * Repeats the static initializer's classLoaded call.
     */
    public static void staticClinitSuperClone() { MultiME.classLoaded("di"); }
    public static void staticSuperCleaningRoutine() {}
}
