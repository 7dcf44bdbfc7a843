package unnamed;

import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

/**
 * The remote file listing (Config.remoteFiles): one folder of the server of the active account,
 * read through its FtpClient, with the focused entry and a selection, like the local listing
 * (FileUtil). Each entry keeps the columns of the server's listing line.
 */
public final class RemoteListing {
    /** Index of the first entry on the current page of the remote listing (Config.paging). */
    public static int firstIndex;
    /** Set while the progress page belongs to the remote server (connecting, transfers). */
    public static boolean fromServer;

    // columns of an entry, as getColumn gives them
    public static final int NAME = 0;
    public static final int SIZE = 1;
    public static final int DATE = 2;
    public static final int PERMISSIONS = 3;
    public static final int OWNER = 4;
    public static final int GROUP = 5;

    public final FtpClient session = new FtpClient();
    /** Names in the listed folder; folders end in '/', ".." goes up. */
    public String[] entries;
    public Vector selected = new Vector();
    public String listedPath;
    public String currentEntry = "";
    public boolean multiSelect;
    private String path = "/";
    private String[][] columns = new String[0][];

    /** The listed folder, starting and ending with '/'. */
    public String getPath() {
        return path;
    }

    /** Connects with account index of Config.accounts and lists its remote folder. */
    public void connect(int index) throws IOException {
        String[] account = (String[]) Config.accounts.elementAt(index);
        boolean anonymous = "1".equals(account[6]);
        String user = anonymous ? account[7] : account[3];
        String password = anonymous ? account[8] : account[4];
        session.connect(account[1], Config.parseInt(account[2], 21), user, password, account[5], Config.parseInt(account[10], 90), "1".equals(account[13]), "1".equals(account[9]));
        String folder = account[11] == null || account[11].length() == 0 ? "/" : account[11];
        selected.removeAllElements();
        multiSelect = false;
        changeDirectory(folder.endsWith("/") ? folder : folder + "/");
    }

    /** Lists folder (ending in '/') or, for "..", the parent folder, and makes it the listed one. */
    public void changeDirectory(String folder) throws IOException {
        if (folder.equals("..")) {
            folder = path.length() <= 1 ? "/" : path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        } else if (!folder.startsWith("/")) {
            folder = path + folder;
        }
        session.changeDirectory(folder);
        String left = path.startsWith(folder) && path.length() > folder.length() ? path.substring(folder.length()) : "";
        path = folder;
        load();
        firstIndex = 0;
        currentEntry = left.length() > 0 ? left.substring(0, left.indexOf('/') + 1) : "";
    }

    /** Reads the listed folder again from the server. */
    public void load() throws IOException {
        String[] lines = session.list(path);
        Vector parsed = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] entry = parse(lines[i]);
            if (entry != null) {
                parsed.addElement(entry);
            }
        }
        columns = new String[parsed.size()][];
        parsed.copyInto(columns);
        sort();
        Config.remotePath = path;
    }

    /** Puts the entries in the order of Config.selectedMode (6: as the server sent them), ".." first. */
    public void sort() {
        Vector parsed = new Vector();
        if (path.length() > 1) {
            parsed.addElement(new String[] {"..", "0", "", "", "", ""});
        }
        int from = parsed.size();
        for (int i = 0; i < columns.length; i++) {
            String[] entry = columns[i];
            if (!entry[NAME].equals("..")) {
                int at = parsed.size();
                // folders first, then files
                while (Config.selectedMode != 6 && at > from && compare((String[]) parsed.elementAt(at - 1), entry) > 0) {
                    at--;
                }
                parsed.insertElementAt(entry, at);
            }
        }
        columns = new String[parsed.size()][];
        parsed.copyInto(columns);
        entries = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            entries[i] = columns[i][NAME];
        }
    }

    private int compare(String[] a, String[] b) {
        boolean fileA = FileUtil.isFile(a[NAME]);
        if (fileA != FileUtil.isFile(b[NAME])) {
            return fileA ? 1 : -1;
        }
        return FileUtil.compareEntries(a[NAME], b[NAME], getSize(a[NAME]), getSize(b[NAME]), dateKey(a[DATE]), dateKey(b[DATE]));
    }

    /** "Jan 10 12:34" (this year) or "Jan 10 2020" as a key that sorts by time: "202001100000". */
    static String dateKey(String date) {
        String[] words = new String[3];
        int n = 0;
        int at = 0;
        while (n < 3 && at < date.length()) {
            int end = date.indexOf(' ', at);
            end = end < 0 ? date.length() : end;
            if (end > at) {
                words[n++] = date.substring(at, end);
            }
            at = end + 1;
        }
        if (n < 3) {
            return "";
        }
        int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(words[0]) / 3 + 1;
        int colon = words[2].indexOf(':');
        long year = colon < 0 ? Config.parseInt(words[2], 0) : java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        long time = colon < 0 ? 0 : Config.parseInt(words[2].substring(0, colon), 0) * 100 + Config.parseInt(words[2].substring(colon + 1), 0);
        return String.valueOf(((year * 100 + month) * 100 + Config.parseInt(words[1], 0)) * 10000 + time);
    }

    /**
     * One line of a Unix-style listing, "drwxr-xr-x 2 owner group 4096 Jan 10 12:34 name", as
     * the columns of getColumn; "." and ".." and lines of another form give null.
     */
    static String[] parse(String line) {
        String[] words = new String[8];
        int n = 0;
        int i = 0;
        int length = line.length();
        while (n < 8 && i < length) {
            while (i < length && line.charAt(i) == ' ') {
                i++;
            }
            int start = i;
            while (i < length && line.charAt(i) != ' ') {
                i++;
            }
            words[n++] = line.substring(start, i);
        }
        while (i < length && line.charAt(i) == ' ') {
            i++;
        }
        if (n < 8 || i >= length || words[0].length() < 10) {
            return null;
        }
        String name = line.substring(i);
        char kind = words[0].charAt(0);
        if (kind == 'l' && name.indexOf(" -> ") > 0) {
            name = name.substring(0, name.indexOf(" -> "));
        }
        if (name.equals(".") || name.equals("..")) {
            return null;
        }
        if (kind == 'd') {
            name = name + "/";
        }
        return new String[] {name, words[4], words[5] + " " + words[6] + " " + words[7], words[0].substring(1, 10), words[2], words[3]};
    }

    private String[] entry(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i][NAME].equals(name)) {
                return columns[i];
            }
        }
        return null;
    }

    /** Column column (NAME ... GROUP) of the entry name, or "". */
    public String getColumn(String name, int column) {
        String[] entry = entry(name);
        return entry == null ? "" : entry[column];
    }

    /** Size in bytes of the entry name, 0 when unknown. */
    public long getSize(String name) {
        try {
            return Long.parseLong(getColumn(name, SIZE));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getDate(String name) {
        return getColumn(name, DATE);
    }

    /** The names an action works on: the selection when marked in this folder, else the focused entry. */
    public String[] targets() {
        String[] names;
        if (multiSelect && selected.size() > 0 && path.equals(listedPath)) {
            names = new String[selected.size()];
            selected.copyInto(names);
        } else if (currentEntry == null || currentEntry.length() == 0 || currentEntry.equals("..")) {
            names = new String[0];
        } else {
            names = new String[] {currentEntry};
        }
        return names;
    }

    public void toggle(String name) {
        if (name == null || name.length() == 0 || name.equals("..")) {
            return;
        }
        if (!path.equals(listedPath)) {
            selected.removeAllElements();
            listedPath = path;
        }
        if (!selected.removeElement(name)) {
            selected.addElement(name);
        }
        multiSelect = selected.size() > 0;
    }

    public void markAll(boolean mark) {
        selected.removeAllElements();
        listedPath = path;
        for (int i = 0; mark && entries != null && i < entries.length; i++) {
            if (!entries[i].equals("..")) {
                selected.addElement(entries[i]);
            }
        }
        multiSelect = selected.size() > 0;
    }

    /** Sets the permission bits (the code field of the properties page) of the selection or entry. */
    public void setPermissions(int mode) {
        String[] names = targets();
        try {
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                session.setPermissions(path + (FileUtil.isFile(name) ? name : name.substring(0, name.length() - 1)), mode);
            }
            load();
        } catch (IOException e) {
            AppMain.instance.showAlert(Config.text(63) + " " + e.getMessage());
        }
    }

    /** "rwxr-xr-x" gives "755": the octal code of a nine-character permission string. */
    public static String encodePermissions(String permissions) {
        int mode = 0;
        for (int i = 0; i < 9 && i < permissions.length(); i++) {
            mode <<= 1;
            char c = permissions.charAt(i);
            if (c != '-' && c != 'S' && c != 'T') {
                mode |= 1;
            }
        }
        return Integer.toString(mode, 8);
    }

    static {
        MultiME.classLoaded("rl");
    }
}
