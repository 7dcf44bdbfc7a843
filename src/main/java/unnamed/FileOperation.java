package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * One file operation of the file manager (Config.fileOperation), run on its own thread: copy,
 * move, delete, rename, new folder or file and saving a text on the local stores, and connect,
 * list, download, upload, delete, rename and new folder on the remote server, and the download
 * of an http address (FETCH, the download page 17457) into a local folder. The stores post
 * each step through progress.runAndWait and stop when cancelled is set. While it runs, the
 * progress page (TransferProgress, 61456 for local work, 17456 for transfers) is shown.
 */
public final class FileOperation implements Runnable {
    public static final int COPY = 0;
    public static final int MOVE = 1;
    public static final int DELETE = 2;
    public static final int RENAME = 3;
    public static final int MKDIR = 4;
    public static final int CREATE = 5;
    public static final int SAVE = 6;
    public static final int CONNECT = 7;
    public static final int LIST = 8;
    public static final int DOWNLOAD = 9;
    public static final int UPLOAD = 10;
    public static final int REMOTE_DELETE = 11;
    public static final int REMOTE_RENAME = 12;
    public static final int REMOTE_MKDIR = 13;
    public static final int FETCH = 14;

    public TransferProgress progress;
    public volatile boolean cancelled;
    public Thread thread;
    /** Folder of the sources, and the file or folder being worked on (progress header). */
    public String sourcePath;
    /** Target folder (copy, move, transfers) or new name (rename). */
    public String targetPath;
    /** Shown as yes/no after label 303 on the transfer page: the transfer resumes a file. */
    public boolean resumed;
    public long bytesDone;
    public long bytesTotal;

    final int type;
    private final String[] names;
    private byte[] data;
    private String error;
    private int answer;
    /** Where a resumed download starts, the previous count of the speed. */
    private long offset;
    /** The entries that failed, each after a '\0' (the lines of the report page 17462). */
    private final StringBuffer failed = new StringBuffer();
    /** The label of each type, for the report. */
    private static final int[] LABELS = {190, 201, 15, 321, 573, 572, 176, 531, 379, 188, 189, 15, 321, 573, 188};

    public FileOperation(int type, String folder, String[] names, String target) {
        this.type = type;
        this.sourcePath = folder;
        this.names = names;
        this.targetPath = target;
    }

    /** The bytes to write (SAVE). */
    public void setData(byte[] data) {
        this.data = data;
    }

    /** Makes this the current operation, shows the progress page and starts the worker thread. */
    public void start() {
        Config.fileOperation = Config.sourceItem = Config.targetItem = this;
        boolean remote = type >= CONNECT;
        RemoteListing.fromServer = remote;
        progress = new TransferProgress(null);
        progress.isCompact = !(type == DOWNLOAD || type == UPLOAD || type == FETCH);
        progress.start();
        progress.startTime = System.currentTimeMillis();
        progress.showProgressPage(0);
        thread = new Thread(this);
        thread.start();
    }

    /** Called from the progress ticker: repaints the figures of the progress page. */
    public void tick(long startTime) {
        if (progress != null) {
            progress.updateProgress(bytesTotal <= 0L && bytesDone <= 0L, startTime, bytesTotal, bytesDone, offset, true, error);
        }
    }

    public void run() {
        // The worker holds its own monitor while it works, so the notify of a status update
        // (TransferProgress.run on the UI thread) can only come once runAndWait waits for it.
        synchronized (thread) {
            boolean ok;
            try {
                ok = work();
            } catch (Throwable e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                ok = false;
            }
            final boolean done = ok;
            progress.stop();
            Config.runSerially(new Runnable() {
                public void run() {
                    finish(done);
                }
            });
        }
    }

    private boolean work() throws IOException {
        RemoteListing remote = Config.remoteFiles;
        int result = 1;
        switch (type) {
            case COPY:
            case MOVE:
                for (int i = 0; i < names.length && (result == 1 || result == 2) && !cancelled; i++) {
                    result = copy(sourcePath + names[i], targetPath + names[i], type == MOVE);
                    fail(result, names[i]);
                }
                return result == 1 || result == 2;
            case DELETE:
                for (int i = 0; i < names.length && !cancelled; i++) {
                    FileStore store = Config.storeFor(sourcePath);
                    store.setPath(sourcePath + names[i]);
                    if (!store.delete(true)) {
                        result = 0;
                        fail(result, names[i]);
                    }
                    store.close();
                }
                return result == 1;
            case RENAME: {
                FileStore store = Config.storeFor(sourcePath);
                store.setPath(sourcePath + names[0]);
                // a folder keeps its '/' only in RMS, where the name is a path prefix
                String name = targetPath.endsWith("/") && !(store instanceof RmsFileStore) ? targetPath.substring(0, targetPath.length() - 1) : targetPath;
                boolean renamed = store.rename(store instanceof FileAccessor ? sourcePath + name : name);
                store.close();
                return renamed;
            }
            case MKDIR:
            case CREATE: {
                FileStore store = Config.storeFor(sourcePath);
                store.setPath(sourcePath + targetPath + (type == MKDIR ? "/" : ""));
                boolean made = type == MKDIR ? store.mkdir() : store.create();
                store.close();
                return made;
            }
            case SAVE: {
                FileStore store = Config.storeFor(targetPath);
                store.setPath(targetPath);
                return store.writeBytes(data);
            }
            case CONNECT:
                remote.connect(Config.activeAccount);
                return true;
            case LIST:
                remote.changeDirectory(targetPath);
                return true;
            case DOWNLOAD:
                for (int i = 0; i < names.length && result != 0 && !cancelled; i++) {
                    if (FileUtil.isFile(names[i])) {
                        result = download(remote, names[i]);
                        fail(result, names[i]);
                    }
                }
                return result != 0;
            case UPLOAD:
                for (int i = 0; i < names.length && result != 0 && !cancelled; i++) {
                    if (FileUtil.isFile(names[i])) {
                        result = upload(remote, names[i]);
                        fail(result, names[i]);
                    }
                }
                remote.load();
                return result != 0;
            case REMOTE_DELETE:
                for (int i = 0; i < names.length && !cancelled; i++) {
                    progress.runAndWait(Config.text(15), names[i]);
                    remote.session.delete(remote.getPath() + names[i]);
                }
                remote.load();
                return true;
            case REMOTE_RENAME:
                remote.session.rename(remote.getPath() + names[0], remote.getPath() + targetPath);
                remote.load();
                return true;
            case REMOTE_MKDIR:
                remote.session.makeDirectory(remote.getPath() + targetPath);
                remote.load();
                return true;
            case FETCH:
                result = fetch(FileUtil.fileName(sourcePath));
                fail(result, sourcePath);
                return result != 0;
            default:
                return false;
        }
    }

    /**
     * Copies or moves src to dst (paths of the local stores). Within one store its own copy
     * does it; between the device's file system and "RMS:/" the entries are read and written
     * one by one. Gives the codes of FileStore.copy.
     */
    private int copy(String src, String dst, boolean move) {
        boolean srcRms = src.startsWith("RMS:/");
        if (srcRms == dst.startsWith("RMS:/") && (!srcRms || move)) {
            return Config.storeFor(src).copy(src, dst, move);
        }
        progress.runAndWait(Config.text(move ? 201 : 190), src);
        if (cancelled) {
            return 3;
        }
        FileStore from = srcRms ? new RmsFileStore() : Config.deviceStore();
        FileStore to = dst.startsWith("RMS:/") ? new RmsFileStore() : Config.deviceStore();
        int result = 1;
        if (FileUtil.isFile(src)) {
            from.setPath(src);
            byte[] bytes = from.readBytes();
            from.close();
            if (bytes == null) {
                return 0;
            }
            to.setPath(dst);
            if (to.exists() && (result = FileUtil.resolveConflict(src, bytes.length, dst, to.fileSize())) != 1) {
                to.close();
                return result;
            }
            bytesTotal += bytes.length;
            if (!to.writeBytes(bytes)) {
                to.close();
                return 0;
            }
            to.close();
            bytesDone += bytes.length;
        } else {
            to.setPath(dst);
            to.mkdir();
            to.close();
            from.setPath(src);
            String[] children = from.list();
            from.close();
            for (int i = 0; children != null && i < children.length && (result == 1 || result == 2) && !cancelled; i++) {
                result = copy(src + children[i], dst + children[i], move);
            }
            if (cancelled) {
                return 3;
            }
        }
        if (move && (result == 1 || result == 2)) {
            from.setPath(src);
            from.delete(false);
            from.close();
        }
        return result;
    }

    private int download(RemoteListing remote, String name) throws IOException {
        targetPath = targetPath.substring(0, targetPath.lastIndexOf('/') + 1) + name;
        String local = targetPath;
        sourcePath = remote.getPath() + name;
        progress.runAndWait(Config.text(188), sourcePath);
        FileStore store = Config.storeFor(targetPath);
        long size = remote.getSize(name);
        bytesTotal = size;
        bytesDone = 0L;
        boolean rms = store instanceof RmsFileStore;
        offset = 0L;
        OutputStream out;
        if (rms) {
            store.setPath(local);
            if (store.exists() && FileUtil.resolveConflict(sourcePath, size, local, store.fileSize()) != 1) {
                return 2;
            }
            out = new ByteArrayOutputStream();
        } else {
            store.openTarget("file:///" + local);
            if (store.targetExists()) {
                long have = store.targetFileSize();
                // a shorter local copy of the same file is continued on the JSR-75 store when the
                // account resumes transfers (its field 14)
                if (store instanceof LocalFile && have > 0L && have < size && "1".equals(((String[]) Config.accounts.elementAt(Config.activeAccount))[14])) {
                    offset = have;
                } else if (FileUtil.resolveConflict(sourcePath, size, local, have) != 1) {
                    store.closeTarget();
                    return 2;
                } else {
                    store.deleteTarget();
                    store.createTarget();
                }
            } else {
                store.createTarget();
            }
            out = store.openTargetOutputStream(offset);
        }
        resumed = offset > 0L;
        bytesDone = offset;
        InputStream in = null;
        try {
            in = remote.session.retrieve(sourcePath, offset);
            pump(in, out);
        } finally {
            if (in != null) {
                in.close();
            }
            out.close();
            if (!rms) {
                store.closeTarget();
            }
        }
        remote.session.finishTransfer();
        if (rms) {
            store.setPath(local);
            if (!store.writeBytes(((ByteArrayOutputStream) out).toByteArray())) {
                return 0;
            }
        }
        return cancelled ? 3 : 1;
    }

    private int upload(RemoteListing remote, String name) throws IOException {
        String local = sourcePath + name;
        FileStore store = Config.storeFor(sourcePath);
        store.setPath(local);
        bytesTotal = store.fileSize();
        bytesDone = 0L;
        targetPath = targetPath.substring(0, targetPath.lastIndexOf('/') + 1) + name;
        progress.runAndWait(Config.text(189), local);
        InputStream in = store.openInputStream();
        if (in == null) {
            store.close();
            return 0;
        }
        OutputStream out = null;
        try {
            out = remote.session.store(targetPath);
            pump(in, out);
        } finally {
            in.close();
            store.close();
            if (out != null) {
                out.close();
            }
        }
        remote.session.finishTransfer();
        return cancelled ? 3 : 1;
    }

    /**
     * Downloads the http address sourcePath into the folder targetPath as name. With a proxy set
     * on the download page its host gets the request and X-Online-Host names the site; the login
     * of the page goes as basic authorization.
     */
    private int fetch(String name) throws IOException {
        String local = targetPath + (name.length() > 0 ? name : "index.html");
        progress.runAndWait(Config.text(188), sourcePath);
        int at = sourcePath.indexOf('/', 7);
        String site = sourcePath.substring(7, at < 0 ? sourcePath.length() : at);
        String proxy = Config.parseHost(Config.connectionManager.getProxy());
        HttpConnection connection = (HttpConnection) FakeConnector.open(proxy == null ? sourcePath : "http://" + proxy + (at < 0 ? "/" : sourcePath.substring(at)), Connector.READ, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            if (proxy != null) {
                connection.setRequestProperty("X-Online-Host", site);
            }
            if (Config.useLogin && Config.authString.length() > 0) {
                connection.setRequestProperty("Authorization", "Basic " + base64(Config.authString.getBytes()));
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                error = connection.getResponseCode() + " " + connection.getResponseMessage();
                return 0;
            }
            bytesTotal = connection.getLength();
            in = connection.openInputStream();
            pump(in, out);
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
        if (cancelled) {
            return 3;
        }
        byte[] bytes = out.toByteArray();
        FileStore store = Config.storeFor(targetPath);
        store.setPath(local);
        if (store.exists() && FileUtil.resolveConflict(sourcePath, bytes.length, local, store.fileSize()) != 1) {
            store.close();
            return 2;
        }
        boolean written = store.writeBytes(bytes);
        store.close();
        return written ? 1 : 0;
    }

    private static String base64(byte[] data) {
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 255) << 16 | (i + 1 < data.length ? (data[i + 1] & 255) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 255 : 0);
            for (int k = 0; k < 4; k++) {
                text.append(k <= data.length - i ? digits.charAt(n >> 18 - 6 * k & 63) : '=');
            }
        }
        return text.toString();
    }

    private void fail(int result, String name) {
        if (result == 0) {
            failed.append('\0').append(name);
        }
    }

    // copies until the end of in or a cancel, counting the bytes for the progress page
    private void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        long last = 0L;
        int n;
        while (!cancelled && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            bytesDone += n;
            long now = System.currentTimeMillis();
            if (now - last > 500L) {
                last = now;
                tick(progress.startTime);
            }
        }
        out.flush();
    }

    /**
     * Asks whether dst, which exists, is replaced by src; the worker waits for the answer that
     * the question page (confirmation 514, code 4) gives through answer(int).
     */
    public int askConflict(String src, long srcSize, String dst, long dstSize) {
        if (Thread.currentThread() != thread) {
            return 1;
        }
        answer = 0;
        final String names = new StringBuffer(dst).append('\0').append(Config.formatSize(srcSize)).append(" / ").append(Config.formatSize(dstSize)).toString();
        Config.runSerially(new Runnable() {
            public void run() {
                Config.askQuestion(514, names);
            }
        });
        // the yes key answers through Config.answerQuestion; a question page left without it
        // (its no or back key) skips the entry
        boolean shown = false;
        int gone = 0;
        try {
            while (answer == 0 && !cancelled && gone < 2) {
                thread.wait(500L);
                if (Config.questionShown(514)) {
                    shown = true;
                } else if (shown) {
                    gone++;
                }
            }
        } catch (InterruptedException e) {
        }
        return cancelled ? 3 : answer == 0 ? 2 : answer;
    }

    /** The answer to the conflict question: 1 replace, 2 skip, 3 cancel. */
    public void answer(int value) {
        synchronized (thread) {
            answer = value;
            if (value == 3) {
                cancelled = true;
            }
            thread.notify();
        }
    }

    /** Cancels the operation; the stores and transfers stop at their next step. */
    public void cancel() {
        cancelled = true;
        if (thread != null && answer == 0) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    // on the UI thread: the listings are read again and shown, or the error is told
    private void finish(boolean ok) {
        if (Config.fileOperation == this) {
            Config.fileOperation = null;
        }
        if (type == FETCH) {
            // the folder the page went into
            Config.prepareStorage();
            Config.localFiles.setLocalDir(targetPath);
            Config.showListing(true);
        } else if (type >= CONNECT) {
            if (Config.remoteFiles != null && Config.remoteFiles.session != null && Config.remoteFiles.session.isConnected()) {
                if (type == DOWNLOAD && Config.localFiles != null) {
                    Config.localFiles.reload();
                }
                Config.showListing(false);
            } else {
                Config.showAccounts();
            }
        } else if (Config.localFiles != null) {
            Config.localFiles.reload();
            Config.showListing(true);
        }
        if (!ok && !cancelled) {
            // over the listing, which its back key shows again
            AppMain.instance.activeWindow.openUrl(Config.actionUrl(17462), false, true, null, report(), null);
        }
    }

    /**
     * The report page's lines (17462): what was done and the folder as a link, the bytes done,
     * then ('\001') the error and the entries that failed.
     */
    String report() {
        StringBuffer text = new StringBuffer(Config.text(LABELS[type])).append('\0');
        if (type >= CONNECT && type != DOWNLOAD && type != UPLOAD && type != FETCH) {
            text.append("ftp://").append(((String[]) Config.accounts.elementAt(Config.activeAccount))[1]).append(Config.nonNull(sourcePath));
        } else {
            text.append("file:///").append(type == COPY || type == MOVE || type == FETCH ? targetPath : type == DOWNLOAD ? targetPath.substring(0, targetPath.lastIndexOf('/') + 1) : sourcePath);
        }
        if (bytesTotal > 0L) {
            text.append('\0').append(Config.text(75)).append('\0').append(Config.formatSize(bytesDone)).append(" / ").append(Config.formatSize(bytesTotal));
        }
        text.append("\0\001\0").append(Config.text(633)).append(error != null ? ": " + error : "").append(failed);
        for (int i = 0; failed.length() == 0 && i < (names != null ? names.length : targetPath != null ? 1 : 0); i++) {
            text.append('\0').append(names != null ? names[i] : targetPath);
        }
        return text.toString();
    }

    static {
        MultiME.classLoaded("fo");
    }
}
