package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Path and file helpers for the file stores, the file browser pages and the transfer screen.
 * Paths have no "file:///" prefix unless a caller adds one; a directory path ends in '/'.
 */
public final class FileUtil {
    /**
     * Index of the first entry on the current page of the local file listing, when the listing
     * is paged (Config.paging). The page commands move it; the listing page reads it.
     */
    public static int firstIndex;

    /**
     * The file the file menu item of the main menu belongs to. The menu shows that item while
     * this is not null. Its type is not known yet; only the null test is made.
     */
    public static Object currentFile;

    // characters left as they are by encodePath: the unreserved ones of RFC 2396, the path
    // separators ':' and '/' (a whole "file:///" URL may be passed) and the other characters
    // allowed in a path segment
    private static final String PATH_CHARS = "-_.!~*'()/:@&=+$,;";
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    // Icons of the file listing, as indices of the system icon strip (drawn as String.valueOf(id)).
    // PENDING #11: the icon strip is not there yet, so these indices are placeholders to be
    // replaced by those of the real images.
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

    private FileUtil() {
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
        // PENDING #11: this should ask the user, showing both paths and sizes, while the worker
        // thread waits for the answer. That dialog does not exist yet, so the copy goes on and
        // overwrites the target.
        return 1;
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
        // PENDING #11: Config.fileInfo (the FileStore of the file browser) does not exist yet.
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
        // PENDING #11: the ICON_* indices are placeholders until the icon strip exists.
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
}
