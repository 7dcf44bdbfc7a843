package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Path and file helpers for the file stores, the file browser pages and the transfer screen.
 * Paths have no "file:///" prefix unless a caller adds one; a directory path ends in '/'.
 * <p>
 * An instance is the local file listing (Config.localFiles): the entries of one folder of the
 * device's file system or of "RMS:/", with the focused entry and a selection. Its paging index
 * is the static firstIndex, as RemoteListing.firstIndex is that of the remote listing.
 */
public final class FileUtil {
    /**
     * Index of the first entry on the current page of the local file listing, when the listing
     * is paged (Config.paging). The page commands move it; the listing page reads it.
     */
    public static int firstIndex;

    /**
     * The file the file menu item of the main menu belongs to. The menu shows that item while
     * this is not null. Nothing in the program sets it.
     */
    public static Object currentFile;

    // characters left as they are by encodePath: the unreserved ones of RFC 2396, the path
    // separators ':' and '/' (a whole "file:///" URL may be passed) and the other characters
    // allowed in a path segment
    private static final String PATH_CHARS = "-_.!~*'()/:@&=+$,;";
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    // Icons of the file listing, as indices of the system icon strip (Config.systemImages,
    // slots 25..34; drawn as String.valueOf(id)).
    private static final int ICON_DRIVE = 25;
    private static final int ICON_FOLDER = 26;
    private static final int ICON_FILE = 27;
    private static final int ICON_IMAGE = 28;
    private static final int ICON_AUDIO = 29;
    private static final int ICON_VIDEO = 30;
    private static final int ICON_TEXT = 31;
    private static final int ICON_PAGE = 32;
    private static final int ICON_APPLICATION = 33;
    private static final int ICON_ARCHIVE = 34;

    // file name extensions of each icon type, each one between two '|'
    private static final String IMAGE_TYPES = "|jpg|jpeg|jpe|png|gif|bmp|wbmp|";
    private static final String AUDIO_TYPES = "|mp3|wav|amr|awb|mid|midi|aac|m4a|ogg|wma|imy|mmf|";
    private static final String VIDEO_TYPES = "|3gp|3g2|mp4|m4v|avi|mpg|mpeg|wmv|";
    private static final String TEXT_TYPES = "|txt|text|log|ini|csv|xml|";
    private static final String PAGE_TYPES = "|htm|html|xhtml|wml|omc|";
    private static final String APPLICATION_TYPES = "|jar|jad|";
    private static final String ARCHIVE_TYPES = "|zip|rar|gz|tar|7z|";

    /** Names in the listed folder; folders end in '/', ".." leads below the roots. */
    public String[] entries;
    /** The marked names of a multi-selection, made in the folder listedPath. */
    public Vector selected = new Vector();
    public String listedPath;
    /** The focused entry (set by the file menus); "" when none. */
    public String currentEntry = "";
    public boolean multiSelect;
    // sizes of the files by name, read when sorted by size or shown with details
    private Hashtable sizes;
    // the listed folder, "" for the list of roots
    private String path = "";

    public FileUtil() {
    }

    /** The listed folder, e.g. "c/docs/" or "RMS:/notes/"; "" for the roots. */
    public String getPath() {
        return path;
    }

    /**
     * Lists dir (a folder path ending in '/', or "" for the roots) and makes it the listed folder.
     * A folder that cannot be listed leaves the listing at the roots.
     */
    public void setLocalDir(String dir) {
        if (dir == null || (dir.length() > 0 && isFile(dir))) {
            dir = "";
        }
        path = dir;
        firstIndex = 0;
        Vector names = new Vector();
        if (dir.length() == 0) {
            FileStore store = Config.storeFor("");
            String[] roots = store.listRoots();
            for (int i = 0; roots != null && i < roots.length; i++) {
                names.addElement(roots[i]);
            }
            if (!(store instanceof RmsFileStore)) {
                names.addElement("RMS:/");
            }
        } else {
            names.addElement("..");
            FileStore store = Config.storeFor(dir);
            store.setPath(dir);
            String[] list = store.list();
            store.close();
            for (int i = 0; list != null && i < list.length; i++) {
                names.addElement(list[i]);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        sizes = null;
        if (dir.length() > 0 && (Config.selectedMode == 2 || Config.showDetails)) {
            sizes = new Hashtable();
            FileStore store = Config.storeFor(dir);
            for (int i = 1; i < result.length; i++) {
                if (isFile(result[i])) {
                    store.setPath(dir + result[i]);
                    sizes.put(result[i], new Long(store.fileSize()));
                }
            }
        }
        if (dir.length() == 0 || Config.selectedMode != 6) {
            sortNames(result, dir.length() == 0 ? 0 : 1);
        }
        entries = result;
        currentEntry = "";
    }

    /** Lists the listed folder again, after a change in it. */
    public void reload() {
        setLocalDir(path);
    }

    /**
     * Follows the entry name of the listing: ".." goes up, a folder is listed; gives false for a
     * file, which the caller opens.
     */
    public boolean enter(String name) {
        if (name.equals("..")) {
            int end = path.length() - 1;
            String parent = path.startsWith("RMS:/") && end <= 5 ? "" : path.substring(0, path.lastIndexOf('/', end - 1) + 1);
            String left = fileName(path);
            setLocalDir(parent);
            currentEntry = left;
            return true;
        }
        if (isFile(name)) {
            return false;
        }
        setLocalDir(path + name);
        return true;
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

    /** Marks or unmarks name; a selection made in another folder is dropped first. */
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
        setMultiSelect(selected.size() > 0);
    }

    /** Turns the multi-selection on or off (off drops the marks); the check mark of item 24886 shows it. */
    public void setMultiSelect(boolean on) {
        multiSelect = on;
        if (!on) {
            selected.removeAllElements();
        }
        Config.multiSelect = on;
    }

    /** Marks every entry but "..", or none. */
    public void markAll(boolean mark) {
        selected.removeAllElements();
        listedPath = path;
        for (int i = 0; mark && entries != null && i < entries.length; i++) {
            if (!entries[i].equals("..")) {
                selected.addElement(entries[i]);
            }
        }
        setMultiSelect(selected.size() > 0);
    }

    /**
     * Sets the attributes of the properties page on the focused entry or the selection: hidden,
     * read-only and (JSR-75 only) unreadable. A store that has no such attribute ignores it.
     */
    public void setAttributes(boolean hidden, boolean readOnly, boolean unreadable) {
        String[] names = multiSelect ? targets() : new String[] {currentEntry};
        FileStore store = Config.storeFor(path);
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || names[i].length() == 0 || names[i].equals("..")) {
                continue;
            }
            store.setPath(path + names[i]);
            store.setHidden(hidden);
            store.setWritable(!readOnly);
            if (Config.fileApiVersion == 3) {
                store.setReadable(!unreadable);
            }
            store.close();
        }
    }

    /** Size of the file name of the listing, -1 when not known (see sizes). */
    public long sizeOf(String name) {
        Long size = sizes == null ? null : (Long) sizes.get(name);
        return size == null ? -1L : size.longValue();
    }

    // folders first, then files, by Config.selectedMode; entries before from stay in place
    private void sortNames(String[] names, int from) {
        for (int i = from + 1; i < names.length; i++) {
            String name = names[i];
            int j = i;
            while (j > from && compareNames(names[j - 1], name) > 0) {
                names[j] = names[j - 1];
                j--;
            }
            names[j] = name;
        }
    }

    private int compareNames(String a, String b) {
        boolean fileA = isFile(a);
        if (fileA != isFile(b)) {
            return fileA ? 1 : -1;
        }
        return compareEntries(a, b, sizeOf(a), sizeOf(b), null, null);
    }

    /**
     * Two entries of a listing by Config.selectedMode: 1 type, 2 size, 3 date (sortable keys),
     * else or when equal by name ignoring case.
     */
    static int compareEntries(String a, String b, long sizeA, long sizeB, String dateA, String dateB) {
        int order = 0;
        if (Config.selectedMode == 1) {
            order = typeOf(a).compareTo(typeOf(b));
        } else if (Config.selectedMode == 2) {
            order = sizeA < sizeB ? -1 : sizeA > sizeB ? 1 : 0;
        } else if (Config.selectedMode == 3 && dateA != null) {
            order = dateA.compareTo(dateB);
        }
        return order != 0 ? order : a.toLowerCase().compareTo(b.toLowerCase());
    }

    /**
     * True when path names a file, that is, it is neither empty nor ending in '/'. It is a pure
     * string test, so the path may have a "file:///" or "RMS:/" prefix.
     */
    public static boolean isFile(String path) {
        return path != null && path.length() > 0 && path.charAt(path.length() - 1) != '/';
    }

    /**
     * The elements of names, in their order, each with prefix put before it. A null
     * enumeration gives an empty array.
     */
    public static String[] prefixPaths(Enumeration names, String prefix) {
        Vector paths = new Vector();
        if (names != null) {
            StringBuffer sb = new StringBuffer();
            while (names.hasMoreElements()) {
                sb.setLength(0);
                if (prefix != null) {
                    sb.append(prefix);
                }
                sb.append(names.nextElement());
                paths.addElement(sb.toString());
            }
        }

        String[] result = new String[paths.size()];
        paths.copyInto(result);
        return result;
    }

    /**
     * Called by the copy of a file store when dst already exists. Returns 1 to overwrite dst
     * (or, for a directory, to replace the file there), 2 to skip this entry and go on with the
     * next, 3 to cancel the whole copy; any other answer stops the copy and is passed back.
     */
    public static int resolveConflict(String src, long srcSize, String dst, long dstSize) {
        FileOperation operation = Config.fileOperation;
        return operation == null ? 1 : operation.askConflict(src, srcSize, dst, dstSize);
    }

    /**
     * URL-escapes path for devices that need escaped file URLs (Config.encodePaths): every
     * character but the letters, the digits and PATH_CHARS becomes %XX of its UTF-8 bytes, so
     * "My Docs/" gives "My%20Docs/". ':' and '/' stay, so a whole "file:///" URL can be passed.
     */
    public static String encodePath(String path) {
        if (path == null) {
            return null;
        }

        int length = path.length();
        StringBuffer sb = null;
        for (int i = 0; i < length; i++) {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || PATH_CHARS.indexOf(c) >= 0) {
                if (sb != null) {
                    sb.append(c);
                }
                continue;
            }

            if (sb == null) {
                sb = new StringBuffer(length + 16);
                sb.append(path.substring(0, i));
            }

            int code = c;
            // a surrogate pair is one character of four UTF-8 bytes
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < length) {
                char low = path.charAt(i + 1);
                if (low >= 0xDC00 && low < 0xE000) {
                    code = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00);
                    i++;
                }
            }

            if (code < 0x80) {
                appendEscaped(sb, code);
            } else if (code < 0x800) {
                appendEscaped(sb, 0xC0 | (code >> 6));
                appendEscaped(sb, 0x80 | (code & 0x3F));
            } else if (code < 0x10000) {
                appendEscaped(sb, 0xE0 | (code >> 12));
                appendEscaped(sb, 0x80 | ((code >> 6) & 0x3F));
                appendEscaped(sb, 0x80 | (code & 0x3F));
            } else {
                appendEscaped(sb, 0xF0 | (code >> 18));
                appendEscaped(sb, 0x80 | ((code >> 12) & 0x3F));
                appendEscaped(sb, 0x80 | ((code >> 6) & 0x3F));
                appendEscaped(sb, 0x80 | (code & 0x3F));
            }
        }

        return sb == null ? path : sb.toString();
    }

    private static void appendEscaped(StringBuffer sb, int b) {
        sb.append('%');
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0F));
        sb.append(HEX_DIGITS.charAt(b & 0x0F));
    }

    /**
     * Undoes encodePath: each run of %XX escapes is read as UTF-8 ("My%20Docs/" gives
     * "My Docs/"). A '%' not followed by two hex digits stays, and a byte that is not valid
     * UTF-8 becomes the character of the same value.
     */
    public static String decodePath(String path) {
        if (path == null || path.indexOf('%') < 0) {
            return path;
        }

        int length = path.length();
        StringBuffer sb = new StringBuffer(length);
        byte[] bytes = new byte[length / 3 + 1];
        int i = 0;
        while (i < length) {
            int count = 0;
            int high;
            int low;
            while (i + 2 < length && path.charAt(i) == '%' && (high = hexValue(path.charAt(i + 1))) >= 0 && (low = hexValue(path.charAt(i + 2))) >= 0) {
                bytes[count++] = (byte) ((high << 4) | low);
                i += 3;
            }

            if (count > 0) {
                appendUtf8(sb, bytes, count);
            } else {
                sb.append(path.charAt(i++));
            }
        }

        return sb.toString();
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    private static void appendUtf8(StringBuffer sb, byte[] bytes, int count) {
        int i = 0;
        while (i < count) {
            int first = bytes[i] & 0xFF;
            int more;
            int code;
            if (first < 0x80) {
                more = 0;
                code = first;
            } else if (first >= 0xC2 && first < 0xE0) {
                more = 1;
                code = first & 0x1F;
            } else if (first >= 0xE0 && first < 0xF0) {
                more = 2;
                code = first & 0x0F;
            } else if (first >= 0xF0 && first < 0xF5) {
                more = 3;
                code = first & 0x07;
            } else {
                sb.append((char) first);
                i++;
                continue;
            }

            boolean valid = i + more < count;
            for (int k = 1; valid && k <= more; k++) {
                int next = bytes[i + k] & 0xFF;
                if ((next & 0xC0) != 0x80) {
                    valid = false;
                } else {
                    code = (code << 6) | (next & 0x3F);
                }
            }
            // overlong forms and values beyond Unicode are not valid either
            if (valid && ((more == 2 && code < 0x800) || (more == 3 && (code < 0x10000 || code > 0x10FFFF)))) {
                valid = false;
            }

            if (!valid) {
                sb.append((char) first);
                i++;
                continue;
            }

            if (code >= 0x10000) {
                code -= 0x10000;
                sb.append((char) (0xD800 + (code >> 10)));
                sb.append((char) (0xDC00 + (code & 0x3FF)));
            } else {
                sb.append((char) code);
            }
            i += more + 1;
        }
    }

    /**
     * The last segment of path: "a/b.txt" and "file:///a/b.txt" give "b.txt". A directory keeps
     * its trailing '/', so "a/b/" gives "b/". Null gives "".
     */
    public static String fileName(String path) {
        if (path == null) {
            return "";
        }

        int end = path.length();
        if (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(path.lastIndexOf('/', end - 1) + 1);
    }

    /**
     * Size of the file at path, or of all files below it when path is a directory, or -1. The
     * file browser calls it right after opening path in Config.fileInfo, whose store is used.
     */
    public static long fileSize(String path) {
        FileStore store = Config.fileInfo;
        if (store == null || path == null) {
            return -1L;
        }

        store.setPath(path);
        if (isFile(path)) {
            return store.fileSize();
        }

        long size = store.directorySize(true);
        // RmsFileStore.directorySize leaves its path on a child, so it is set back for the
        // caller, which goes on to read the attributes of path.
        store.setPath(path);
        return size;
    }

    /**
     * The icon of a file listing entry or a "file:///" link, by the type of its name: a drive
     * for a directory at the root (atRoot), a folder for other directories and "..", otherwise
     * by the file name extension.
     */
    public static int iconFor(String name, boolean atRoot) {
        if (name == null) {
            return ICON_FILE;
        }

        String file = fileName(name);
        if (file.equals("..") || !isFile(file)) {
            return atRoot ? ICON_DRIVE : ICON_FOLDER;
        }

        int dot = file.lastIndexOf('.');
        if (dot < 0 || dot == file.length() - 1) {
            return ICON_FILE;
        }

        String type = new StringBuffer(file.length() - dot + 1).append('|').append(file.substring(dot + 1).toLowerCase()).append('|').toString();
        if (IMAGE_TYPES.indexOf(type) >= 0) {
            return ICON_IMAGE;
        } else if (AUDIO_TYPES.indexOf(type) >= 0) {
            return ICON_AUDIO;
        } else if (VIDEO_TYPES.indexOf(type) >= 0) {
            return ICON_VIDEO;
        } else if (TEXT_TYPES.indexOf(type) >= 0) {
            return ICON_TEXT;
        } else if (PAGE_TYPES.indexOf(type) >= 0) {
            return ICON_PAGE;
        } else if (APPLICATION_TYPES.indexOf(type) >= 0) {
            return ICON_APPLICATION;
        } else if (ARCHIVE_TYPES.indexOf(type) >= 0) {
            return ICON_ARCHIVE;
        }
        return ICON_FILE;
    }

    /** A folder name of a listing (it ends in '/'). */
    public static boolean isDirectory(String name) {
        return name != null && name.endsWith("/");
    }

    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0) {
            return "||";
        }
        return new StringBuffer(name.length() - dot + 1).append('|').append(name.substring(dot + 1).toLowerCase()).append('|').toString();
    }

    public static boolean isImageType(String name) {
        return name != null && IMAGE_TYPES.indexOf(typeOf(name)) >= 0;
    }

    public static boolean isAudioType(String name) {
        return name != null && AUDIO_TYPES.indexOf(typeOf(name)) >= 0;
    }

    public static boolean isTextType(String name) {
        return name != null && TEXT_TYPES.indexOf(typeOf(name)) >= 0;
    }

    /** A page the browser opens itself: the PAGE_TYPES and saved pages (".oms"). */
    public static boolean isPageType(String name) {
        return name != null && (PAGE_TYPES.indexOf(typeOf(name)) >= 0 || name.toLowerCase().endsWith(".oms"));
    }

    /** A file the program can open: a page, a text, an image or a sound. */
    public static boolean isKnownType(String name) {
        return isPageType(name) || isTextType(name) || isImageType(name) || isAudioType(name);
    }

    /** An address the browser can load: http, https, ftp or file with something after the scheme. */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        String[] schemes = {"http://", "https://", "ftp://", "file:///"};
        for (int i = 0; i < schemes.length; i++) {
            if (url.startsWith(schemes[i]) && url.length() > schemes[i].length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A name an entry can have in a folder: not empty, not "." or "..", without the characters
     * file systems refuse; a trailing '/' (a folder) is allowed.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        int end = name.endsWith("/") ? name.length() - 1 : name.length();
        if (end <= 0 || name.equals("..") || name.equals(".") || name.equals("../")) {
            return false;
        }
        for (int i = 0; i < end; i++) {
            char c = name.charAt(i);
            if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
