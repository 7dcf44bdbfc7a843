package unnamed;

import java.util.Vector;

/**
 * A list of entries kept in folders: the bookmarks or the saved pages. An entry is an Object[]
 * {address, label, icon bytes, tag (Byte), folder path}. A folder is an entry of tag 4 (6 when
 * the server made it) whose label ends in '/'; the entries in it have the path of the folder
 * followed by its label, the top folder is "/".
 */
public final class EntryList {
    /** Set when the bookmarks came from the built-in defaults, as long as none has tag 3. */
    public static boolean builtInBookmarks;
    public static boolean exitFlag;

    /** Record and resource name of the list. */
    public final String name;
    private final int titleId;

    public Vector items;
    /** The folder shown. */
    public String path = "/";
    /** Item indexes of the entries shown, in the order of the page. */
    public Vector visible;
    /** Entries marked to be moved, and the folder they were marked in. */
    public Vector clipboard;
    public String markedPath;
    /** Paths of the folders the server made. */
    public Vector serverFolders;
    public boolean modified;
    /** The list could not be stored. */
    public boolean readOnly;
    /** The folder shown came from the server: its entries are moved or deleted, not edited. */
    public boolean locked;
    public boolean editing;
    public String editName = "";
    public int selection = -1;
    /** Tag of the entry being edited, -1 until it is known. */
    public int entryType = -1;
    public boolean folderMode;
    public boolean expanded;
    public boolean loaded;
    public boolean restoreScroll;
    /** The ".." entry is still to be written in this build. */
    public boolean showParent = true;

    public EntryList(String name, int titleId, Vector items) {
        this.name = name;
        this.titleId = titleId;
        this.items = items;
    }

    public String getTitle() {
        String title = Config.text(titleId);
        return path.length() > 1 ? title + ": " + path.substring(0, path.length() - 1) : title;
    }

    /**
     * The item index of the n-th entry of the page (counted as the page counts them, ".." first
     * inside a folder), or -1.
     */
    public int entryIndex(int n) {
        if (path.length() > 1) {
            n--;
        }
        if (visible == null || n < 0 || n >= visible.size()) {
            return -1;
        }
        return ((Integer) visible.elementAt(n)).intValue();
    }

    public Object[] getEntry(int n) {
        int index = entryIndex(n);
        return index == -1 ? null : (Object[]) items.elementAt(index);
    }

    /** Entries the server sent (tags 3 and 6) are not edited here. */
    public boolean isEditable(int n) {
        Object[] entry = getEntry(n);
        if (entry == null) {
            return false;
        }
        byte tag = PageLoader.tagOf(entry);
        return tag != 3 && tag != 6;
    }

    public static boolean isFolder(Object[] entry) {
        byte tag = PageLoader.tagOf(entry);
        return tag == 4 || tag == 6;
    }

    /** Puts the entry in place of the n-th entry of the page, or at the end. */
    public void insert(Vector list, Object[] entry, int n) {
        int index = entryIndex(n);
        if (index == -1) {
            list.addElement(entry);
        } else {
            list.setElementAt(entry, index);
        }
        modified = true;
    }

    /** A folder with that label in that folder, other than the item at index except. */
    public static boolean contains(Vector list, String label, String path, int except) {
        for (int i = list.size(); --i >= 0;) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (i != except && isFolder(entry) && label.equals(entry[1]) && path.equals(entry[4])) {
                return true;
            }
        }
        return false;
    }

    /** {parent path, folder label} of a folder path: "/a/b/" gives "/a/" and "b/". */
    public static String[] splitPath(String path) {
        int at = path.lastIndexOf('/', path.length() - 2);
        if (at < 0) {
            return new String[] {"/", ""};
        }
        return new String[] {path.substring(0, at + 1), path.substring(at + 1)};
    }

    /**
     * The label with a number added so that no folder (no entry at all with any) in the path has
     * it: "News/" becomes "News 2/".
     */
    public String uniqueName(String label, String path, boolean any) {
        boolean folder = label.endsWith("/");
        String base = folder ? label.substring(0, label.length() - 1) : label;
        String name = label;
        for (int n = 2; clash(name, path, any); n++) {
            name = base + " " + n + (folder ? "/" : "");
        }
        return name;
    }

    private boolean clash(String label, String path, boolean any) {
        if (!any) {
            return contains(items, label, path, -1);
        }
        for (int i = items.size(); --i >= 0;) {
            Object[] entry = (Object[]) items.elementAt(i);
            if (label.equals(entry[1]) && path.equals(entry[4])) {
                return true;
            }
        }
        return false;
    }

    /** Moves everything in folder path from (and below it) to folder path to. */
    public void renameFolder(String from, String to) {
        if (from.equals(to)) {
            return;
        }
        for (int i = items.size(); --i >= 0;) {
            Object[] entry = (Object[]) items.elementAt(i);
            String at = (String) entry[4];
            if (at != null && at.startsWith(from)) {
                entry[4] = to + at.substring(from.length());
            }
        }
        if (path.startsWith(from)) {
            path = to + path.substring(from.length());
        }
        if (markedPath != null && markedPath.startsWith(from)) {
            markedPath = to + markedPath.substring(from.length());
        }
        modified = true;
    }

    /** Drops every entry of that tag. */
    public void removeType(int tag) {
        for (int i = items.size(); --i >= 0;) {
            if (PageLoader.tagOf((Object[]) items.elementAt(i)) == tag) {
                items.removeElementAt(i);
            }
        }
        if (tag == 6) {
            serverFolders = null;
        }
        modified = true;
    }

    /**
     * Makes the folder exist: one the server sends (synced) is only noted, its entry comes with
     * it; any other gets an entry unless the parent has one of that label.
     */
    public void addFolder(String label, String parent, boolean synced) {
        if (synced) {
            if (serverFolders == null) {
                serverFolders = new Vector();
            }
            if (!serverFolders.contains(parent + label)) {
                serverFolders.addElement(parent + label);
            }
        } else if (!contains(items, label, parent, -1)) {
            items.addElement(new Object[] {Config.actionUrl(26210), label, null, new Byte((byte) 4), parent});
            modified = true;
        }
    }

    // ---- actions of the list page and its menus

    /** Opens the folder of the entry, or goes up for "..". False when it is not a folder. */
    public boolean enter(int n) {
        if (n == 0 && path.length() > 1) {
            up();
            return true;
        }
        Object[] entry = getEntry(n);
        if (entry == null || !isFolder(entry)) {
            return false;
        }
        path = path + entry[1];
        locked = locked || PageLoader.tagOf(entry) == 6;
        return true;
    }

    public void up() {
        path = splitPath(path)[0];
        locked = false;
        String[] parts;
        for (String p = path; p.length() > 1; p = parts[0]) {
            parts = splitPath(p);
            for (int i = items.size(); --i >= 0;) {
                Object[] entry = (Object[]) items.elementAt(i);
                if (PageLoader.tagOf(entry) == 6 && parts[1].equals(entry[1]) && parts[0].equals(entry[4])) {
                    locked = true;
                }
            }
        }
    }

    /** Deletes the entry; a folder goes with all in it. */
    public void delete(int n) {
        int index = entryIndex(n);
        if (index == -1) {
            return;
        }
        Object[] entry = (Object[]) items.elementAt(index);
        items.removeElementAt(index);
        if (isFolder(entry)) {
            String inside = (String) entry[4] + entry[1];
            for (int i = items.size(); --i >= 0;) {
                String at = (String) ((Object[]) items.elementAt(i))[4];
                if (at != null && at.startsWith(inside)) {
                    items.removeElementAt(i);
                }
            }
        }
        if (clipboard != null) {
            clipboard.removeElement(entry);
        }
        modified = true;
    }

    /**
     * Marks the entry to be moved (a mark made in another folder is dropped first); with toggle a
     * marked entry loses its mark.
     */
    public void mark(int n, boolean toggle) {
        Object[] entry = getEntry(n);
        if (entry == null) {
            return;
        }
        if (clipboard == null || !path.equals(markedPath)) {
            clipboard = new Vector();
            markedPath = path;
        }
        if (!clipboard.contains(entry)) {
            clipboard.addElement(entry);
        } else if (toggle) {
            clipboard.removeElement(entry);
        }
    }

    /** Moves the marked entries into the folder shown. A folder is not moved into itself. */
    public void paste() {
        if (clipboard == null) {
            return;
        }
        for (int k = 0; k < clipboard.size(); k++) {
            Object[] entry = (Object[]) clipboard.elementAt(k);
            int index = items.indexOf(entry);
            if (index == -1 || path.equals(entry[4])) {
                continue;
            }
            if (isFolder(entry)) {
                String from = (String) entry[4] + entry[1];
                if (path.startsWith(from)) {
                    continue;
                }
                if (contains(items, (String) entry[1], path, index)) {
                    entry[1] = uniqueName((String) entry[1], path, false);
                }
                renameFolder(from, path + entry[1]);
            }
            entry[4] = path;
        }
        clipboard = null;
        markedPath = null;
        modified = true;
    }

    /** Sorts the folder shown: folders first, and by label when byName is set. */
    public void sort(boolean byName) {
        Vector slots = new Vector();
        Vector sorted = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Object[] entry = (Object[]) items.elementAt(i);
            if (path.equals(entry[4])) {
                slots.addElement(new Integer(i));
                int at = sorted.size();
                while (at > 0 && before(entry, (Object[]) sorted.elementAt(at - 1), byName)) {
                    at--;
                }
                sorted.insertElementAt(entry, at);
            }
        }
        for (int k = 0; k < slots.size(); k++) {
            items.setElementAt(sorted.elementAt(k), ((Integer) slots.elementAt(k)).intValue());
        }
        modified = true;
    }

    private static boolean before(Object[] a, Object[] b, boolean byName) {
        boolean fa = isFolder(a);
        if (fa != isFolder(b)) {
            return fa;
        }
        return byName && String.valueOf(a[1]).toLowerCase().compareTo(String.valueOf(b[1]).toLowerCase()) < 0;
    }
}
