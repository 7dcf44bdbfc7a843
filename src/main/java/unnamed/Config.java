package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * A page (and its window state) read from the page stream, and the program's global state:
 * settings, lists, strings and resources, the gateway connection and helpers.
 */
public final class Config {

    // ---- the page stream (a page read by new Config(InputStream)) ----

    /** The stream the records are read from; 38, 71/103, 73, 75, 88, 110 and 119 leave their data in it. */
    public DataInputStream input;
    /** False once the end-of-page record 81 has been read. */
    public boolean hasMore;
    /** Type of the last record read by step(). */
    public int type;
    /** The record came after a 43 marker (the page's own title or icon). */
    public boolean embedded;
    public boolean textPending;
    /** Text of a 8/84 run or the URL of a link record: chars[0..charCount), one spare slot at least. */
    public char[] chars = new char[64];
    public int charCount;
    public String text;
    public String label;
    public int intValue;
    public int subValue;
    public int length;
    public int count;
    public boolean checked;
    public String attributes;
    public int fontFace;
    public int fontStyle;

    // page header (written by PageLoader.writeHeader, read by advance)
    public int data;
    public int stateCode;
    public int textCount;
    public int chunkCount;
    public int imageCount;
    public int labelCount;
    public int flagCount;
    public int bufferSize;
    public int sectionCount;
    public int backCount;
    public int forwardCount;
    public int fontCount;
    /** Index of the entry that gets the focus when the page is shown (0 keeps none). */
    public int focusIndex;
    public int pendingCount;
    public int pageLevel;
    /** The address the page really has (after a redirect), or "". */
    public String pageUrl;

    /**
     * Pending names searched for on listing pages once they are built: the local file list
     * (26189), the remote list (61441), bookmarks (97, 45059), saved pages (53265) and feeds
     * (53269).
     */
    public static String fileText = "";
    public static String urlText = "";
    public static String inputText = "";
    public static String filterText = "";
    public static String queryText = "";
    /** Type of the last record copied as it is into a laid-out page (60 and 62 keep the next item on the line). */
    public static int lastType;

    public Config(InputStream in) {
        input = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        hasMore = true;
    }

    /**
     * Reads the page header that follows the page-start record (50 or 51):
     * s32 data, s32 stateCode, s16 textCount, chunkCount, imageCount, labelCount, flagCount,
     * s32 bufferSize, s16 sectionCount, backCount, forwardCount, fontCount, s16 reserved twice,
     * u8 focusIndex, s16 pendingCount, s16 pageLevel, UTF pageUrl.
     */
    public final void advance() throws IOException {
        data = input.readInt();
        stateCode = input.readInt();
        textCount = input.readShort();
        chunkCount = input.readShort();
        imageCount = input.readShort();
        labelCount = input.readShort();
        flagCount = input.readShort();
        bufferSize = input.readInt();
        sectionCount = input.readShort();
        backCount = input.readShort();
        forwardCount = input.readShort();
        fontCount = input.readShort();
        input.readShort();
        input.readShort();
        focusIndex = input.readUnsignedByte();
        pendingCount = input.readShort();
        pageLevel = input.readShort();
        pageUrl = input.readUTF();
    }

    /**
     * Reads the next record: its type, and the fields of its payload into the token members.
     */
    public final void step() throws IOException {
        int t = input.read();
        if (t == -1) {
            throw new EOFException();
        }
        embedded = t == 43;
        if (embedded) {
            t = input.readUnsignedByte();
        }
        textPending = embedded;
        type = t;
        text = null;
        label = null;
        attributes = null;
        checked = false;
        switch (t) {
            case 8:
            case 84:
            case 76:
            case 80:
            case 87:
            case 90:
            case 94:
            case 109:
                readChars();
                break;
            case 12:
                length = input.readInt();
                break;
            case 37:
            case 104:
            case 105:
            case 112:
            case 117:
            case 77:
                text = input.readUTF();
                label = input.readUTF();
                break;
            case 85:
                text = input.readUTF();
                label = input.readUTF();
                attributes = input.readUTF();
                break;
            case 48:
                count = input.readUnsignedShort();
                break;
            case 64:
                subValue = input.readUnsignedByte();
                intValue = input.readUnsignedByte();
                text = input.readUTF();
                break;
            case 65:
                label = input.readUTF();
                break;
            case 68:
            case 82:
                intValue = input.readInt();
                break;
            case 70:
                text = input.readUTF();
                intValue = input.readUnsignedByte();
                label = input.readUTF();
                break;
            case 73:
                intValue = input.readShort();
                subValue = input.readShort();
                length = input.readUnsignedShort();
                input.readShort();
                break;
            case 74:
                intValue = input.readShort();
                subValue = input.readShort();
                break;
            case 75:
                intValue = input.readShort();
                subValue = input.readShort();
                length = input.readShort();
                break;
            case 81:
                hasMore = false;
                break;
            case 83:
                fontFace = input.readUnsignedByte();
                fontStyle = input.readInt();
                break;
            case 88:
            case 121:
                length = input.readUnsignedShort();
                break;
            case 89:
                length = input.readUnsignedByte();
                break;
            case 99:
            case 114:
                intValue = input.readShort();
                text = input.readUTF();
                label = input.readUTF();
                checked = input.readByte() != 0;
                break;
            case 107:
                intValue = input.readUnsignedByte();
                text = input.readUTF();
                break;
            case 111:
                label = input.readUTF();
                text = input.readUTF();
                checked = input.readByte() != 0;
                break;
            case 115:
                text = input.readUTF();
                checked = input.readByte() != 0;
                intValue = input.readUnsignedShort();
                break;
            case 120:
                intValue = input.readUnsignedByte();
                text = input.readUTF();
                label = input.readUTF();
                break;
            case 122:
                intValue = input.readShort();
                break;
            default:
                break;
        }
    }

    private void readChars() throws IOException {
        String s = input.readUTF();
        charCount = s.length();
        if (chars.length <= charCount) {
            chars = new char[charCount + 64];
        }
        s.getChars(0, charCount, chars, 0);
    }

    // ---- the window (canvas.windows[i], canvas.activeWindow, loader.currentPage) ----

    public AppMain canvas;
    public int windowIndex;
    /** The page on screen. */
    public PageLoader loader;
    /** The page being loaded and not yet on screen. */
    public PageLoader nextLoader;
    /** The pages shown in this window, oldest first, and the index of the one on screen. */
    public Vector history = new Vector();
    public int currentIndex = -1;
    public PageLoader activeDocument;
    public int[] restorePosition;

    // load state
    public boolean loading;
    public int loadState;
    public boolean complete;
    public boolean finished;
    public boolean backgroundCheck;
    public boolean confirmPending;
    public boolean fakeUrl;
    public boolean imagesOn = true;
    public boolean syncing;
    public boolean cacheable = true;
    public boolean repaintPending;
    public int pendingRequests;
    public int pageType;
    public Object[] attachments;

    // images kept for the window (ids 32664 and up)
    public Hashtable cache;
    public String[] imageKeys;
    public boolean noCache;

    // geometry: text width and margins, the content area on screen, scrolling
    public int width;
    public int leftMargin = 3;
    public int rightMargin = 3;
    public int indent;
    public int contentLeft;
    public int contentTop;
    public int contentRight;
    public int contentBottom;
    /** The view's offset into the page: 0 at the top, negative below it. */
    public int scrollTop;
    public int scrollLimit;
    public int maxOffset;
    public int scrollX;
    public int scrollY;
    public int scrollPos;
    public int scrollMode;
    public boolean autoScrollEnabled;
    public int autoScrollInterval = 10;
    private TimerTask autoScroll;

    // focus and selection: offsets of entries in loader.data, -1 for none
    public int selection = -1;
    public int selectionEnd = -1;
    public int focusStart = -1;
    public int focusEnd = -1;
    public int cursorOffset;
    public int matchOffset;
    public int selectedIndex;
    public Object[] selectedEntry;
    public PageItem choices;
    public PageItem pendingHotkeys;

    // find and replace, text viewer, lists
    public String searchText = "";
    public String replaceText = "";
    public boolean caseSensitive;
    public boolean wholeWord;
    public boolean fromStart;
    public boolean modified;
    public char[] resourceData;
    public String title;
    public int totalItems;
    public int pageOffset;
    public Vector pageSizes;
    public int pagingMode;
    public boolean reverseOrder;
    public Vector positions;
    public int position;
    public int positionMode;
    public int mode;
    public int screenId;
    public int userState;
    public int dialogType;
    public int dialogState;

    public Config(AppMain canvas, int windowIndex) {
        this.canvas = canvas;
        this.windowIndex = windowIndex;
        width = canvas != null ? canvas.getWidth() : 240;
        imagesOn = Config.loadImages;
        autoScrollInterval = Config.defaultAutoScrollInterval;
    }

    /**
     * Loads a page into this window. flag goes to PageLoader.loadPage (true keeps the view off the
     * #fragment), capture keeps the raw page for saving; referrer, form query and upload data go
     * with the request.
     */
    public final void openUrl(String url, boolean flag, boolean capture, String referrer, String path, Object upload) {
        if (nextLoader != null && nextLoader != loader) {
            nextLoader.cancel();
        }
        if (referrer == null && loader != null) {
            referrer = loader.getUrl();
        }
        PageLoader next = new PageLoader(canvas, this, url, referrer, path, (byte[]) upload, capture);
        nextLoader = next;
        loading = true;
        complete = false;
        try {
            next.loadPage(flag);
        } catch (IOException e) {
            loading = false;
        }
        // a built-in page is built by now, or was not built at all
        if (nextLoader == next && next.isInternal()) {
            nextLoader = null;
            loading = false;
        }
    }

    /**
     * Loads the page on screen again in place.
     */
    public final void reload(boolean flag) {
        if (loader != null) {
            PageLoader old = loader;
            openUrl(old.getUrl(), flag, old.recordBuffer != null, old.currentUrl, old.getPath(), old.getData());
        }
    }

    /**
     * Closes the page on screen (a submitted form or a dialog page) and shows the page before it
     * again, built anew when it asks for that or when forced.
     */
    public final void refresh(boolean force) {
        if (currentIndex < 1) {
            if (canvas != null) {
                canvas.closePage(false, this);
            }
            return;
        }
        history.removeElementAt(currentIndex);
        currentIndex--;
        PageLoader previous = (PageLoader) history.elementAt(currentIndex);
        display(previous);
        if (force || previous.refreshOnReturn() || previous.isDisposed()) {
            reload(true);
        }
    }

    public final void update(boolean force) {
        if (force) {
            reload(true);
        }
        repaintPending = true;
        canvas.repaint();
    }

    public final boolean canGoBack() {
        return currentIndex > 0;
    }

    public final boolean canGoForward() {
        return currentIndex < history.size() - 1;
    }

    public final void goBack() {
        go(currentIndex - 1);
    }

    public final void goForward() {
        go(currentIndex + 1);
    }

    private void go(int index) {
        if (index < 0 || index >= history.size()) {
            return;
        }
        if (nextLoader != null && nextLoader != loader) {
            nextLoader.cancel();
            nextLoader = null;
        }
        currentIndex = index;
        PageLoader page = (PageLoader) history.elementAt(index);
        display(page);
        if (page.isDisposed()) {
            reload(true);
        }
    }

    public final String urlAt(int index) {
        if (index < 0 || index >= history.size()) {
            return null;
        }
        return ((PageLoader) history.elementAt(index)).getUrl();
    }

    /**
     * Frees the laid-out data of the oldest page of the history that is not on screen; false when
     * there is none left to free.
     */
    public final boolean releasePage() {
        for (int i = 0; i < history.size(); i++) {
            PageLoader page = (PageLoader) history.elementAt(i);
            if (page != loader && !page.isDisposed()) {
                page.releaseData();
                page.data = null;
                return true;
            }
        }
        return false;
    }

    /** Puts a page on screen, keeping the view position of the page it replaces. */
    private void display(PageLoader page) {
        if (loader != null) {
            loader.position = new int[] {scrollTop, selection};
        }
        loader = page;
        activeDocument = page;
        scrollTop = 0;
        scrollX = 0;
        selection = -1;
        selectionEnd = -1;
        if (page.position != null) {
            scrollTop = page.position[0];
            selection = page.position[1];
        }
        scrollY = -scrollTop;
        if (canvas != null) {
            canvas.refresh();
        }
    }

    /**
     * A page of this window changed its load state (PageLoader.setLoadState): a page whose body
     * starts (5) goes on screen, in the history after the page on screen or in its place when it
     * is the same address loaded again.
     */
    public final void onLoadStateChanged(PageLoader page) {
        loadState = page.state;
        if (page.state == 5 && page != loader && (page == nextLoader || nextLoader == null)) {
            boolean same = loader != null && page.getUrl() != null && page.getFullUrl(false).equals(loader.getFullUrl(false));
            int[] keep = same ? new int[] {scrollTop, selection} : null;
            if (same && currentIndex >= 0) {
                history.setElementAt(page, currentIndex);
            } else {
                if (currentIndex + 1 < history.size()) {
                    history.setSize(currentIndex + 1);
                }
                history.addElement(page);
                currentIndex = history.size() - 1;
                // at most historySize pages are kept (the History item off: the page on screen); the oldest leaves first
                while (history.size() > (canvas.historyEnabled ? Config.historySize : 1)) {
                    ((PageLoader) history.elementAt(0)).releaseData();
                    history.removeElementAt(0);
                    currentIndex--;
                }
            }
            page.position = keep;
            display(page);
            if (restorePosition != null && page.menuPage) {
                scrollTop = restorePosition[0];
                selection = restorePosition[1];
                scrollY = -scrollTop;
                restorePosition = null;
            }
            nextLoader = null;
        } else if (page.state == 9 || page.state == 10) {
            if (page == nextLoader) {
                nextLoader = null;
            }
            if (page != loader || page.state == 9) {
                loading = false;
            }
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** The page finished loading. */
    public final void onLoaded() {
        loading = false;
        complete = true;
        loadState = 8;
        if (loader != null) {
            loader.defaultFocus = topOffset();
        }
        if (canvas != null) {
            canvas.layoutPage(false, this);
            // the first link or field gets the focus when it is in view
            if (selection < 0 && loader != null && loader.data != null) {
                int first = loader.findVisibleAfter(-1, false);
                if (first != -1 && isInView(first)) {
                    selection = first;
                }
            }
            canvas.refresh();
        }
    }

    public final void stopProgress() {
        AppMain.progress.show(false, this);
        if (loadState != 8) {
            loadState = 0;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void setDone(boolean done) {
        complete = done;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // ---- scrolling and focus ----

    /** The top of a line of the page on screen, in page pixels. */
    public final int lineTop(int line) {
        PageLoader page = loader;
        if (page == null || page.lineBottoms == null || line < 0) {
            return 0;
        }
        if (line > page.lastLine) {
            return page.contentLength;
        }
        return page.lineBottoms[line] - (page.isVisible(line) ? page.lineHeights[line] : 0);
    }

    /** The height of the view. */
    public final int viewHeight() {
        return contentBottom - contentTop;
    }

    /**
     * Scrolls to page position y. With keepFocus the focused entry is placed y pixels below the
     * top of the view instead, when there is one.
     */
    public final void scrollTo(int x, int y, boolean keepFocus) {
        scrollX = x;
        if (keepFocus && selection >= 0 && loader != null) {
            int entry = loader.indexOfEntry(selection);
            if (entry != -1) {
                y = lineTop(loader.getStartLineAt(entry)) - y;
            }
        }
        setScroll(-y);
    }

    /** Sets the view offset (0 or less), kept inside the page. */
    public final void setScroll(int top) {
        int content = loader == null ? 0 : loader.contentLength;
        int lowest = Config.min(0, viewHeight() - content);
        if (top < lowest) {
            top = lowest;
        }
        if (top > 0) {
            top = 0;
        }
        scrollTop = top;
        scrollY = -top;
        scrollPos = -top;
        if (loader != null) {
            loader.defaultFocus = topOffset();
        }
        repaintPending = true;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Scrolls the line to the top of the view and focuses the first entry that starts on it.
     */
    public final void scrollToLine(int line) {
        setScroll(-lineTop(line));
        if (loader != null) {
            int n = loader.getEntryCount();
            for (int i = 0; i < n; i++) {
                if (loader.getStartLineAt(i) >= line) {
                    if (loader.getStartLineAt(i) == line) {
                        selection = loader.entryStarts[i];
                    }
                    break;
                }
            }
        }
    }

    /** The offset in the page data of the first line in view. */
    public final int topOffset() {
        if (loader == null || loader.lineOffsets == null || loader.lineBottoms == null) {
            return 0;
        }
        int line = loader.lineForPosition(scrollTop);
        return line < 0 ? 0 : loader.lineOffsets[line];
    }

    /**
     * Moves the focus to the next (dir > 0) or previous entry; an entry farther than a view away
     * is reached by scrolling a view at a time. False when there was nowhere to go.
     */
    public final boolean moveFocus(int dir) {
        PageLoader page = loader;
        if (page == null || page.data == null) {
            return false;
        }
        int view = viewHeight();
        int step = Config.max(view - view / 4, 1);
        int top = -scrollTop;
        int from = selection;
        if (from < 0 || !isInView(from)) {
            from = dir > 0 ? topOffset() - 1 : firstOffsetBelowView();
        }
        int next = dir > 0 ? page.findVisibleAfter(from, false) : page.findVisibleBefore(from, false);
        if (next != -1) {
            int entry = page.indexOfEntry(next);
            int y = lineTop(page.getStartLineAt(entry));
            int bottom = lineTop(page.getEndLineAt(entry) + 1);
            if (dir > 0 ? y < top + view + step : bottom > top - step) {
                selection = next;
                if (dir > 0 && bottom > top + view) {
                    setScroll(-Config.min(bottom - view, y));
                } else if (dir < 0 && y < top) {
                    setScroll(-y);
                }
                if (canvas != null) {
                    canvas.repaint();
                }
                return true;
            }
        }
        int before = scrollTop;
        setScroll(scrollTop - (dir > 0 ? step : -step));
        if (selection >= 0 && !isInView(selection)) {
            selection = -1;
        }
        return before != scrollTop;
    }

    private boolean isInView(int offset) {
        int entry = loader.indexOfEntry(offset);
        if (entry == -1) {
            return false;
        }
        int y = lineTop(loader.getStartLineAt(entry));
        int bottom = lineTop(loader.getEndLineAt(entry) + 1);
        return bottom > -scrollTop && y < -scrollTop + viewHeight();
    }

    private int firstOffsetBelowView() {
        int line = loader.lineForPosition(scrollTop - viewHeight());
        if (line < 0 || line >= loader.lastLine) {
            return loader.data.length;
        }
        return loader.lineOffsets[line + 1];
    }

    /** Starts (or stops) scrolling down a line every autoScrollInterval seconds. */
    public final void setAutoScroll(boolean on) {
        if (autoScroll != null) {
            autoScroll.cancel();
            autoScroll = null;
        }
        if (on && canvas != null) {
            autoScroll = new TimerTask() {
                public void run() {
                    if (canvas.activeWindow == Config.this && loader != null) {
                        int line = loader.lineForPosition(scrollTop - 1);
                        setScroll(-lineTop(line + 1));
                    }
                }
            };
            long period = Config.max(autoScrollInterval, 1) * 1000L;
            canvas.timer.schedule(autoScroll, period, period);
        }
    }

    // ---- layout helpers of the page ----

    /** Width of the scroll bar at the right of the view. */
    public static int scrollbarWidth = 4;
    /** The title bar is shown (set by the layout of the screen). */
    public static boolean topBarVisible = true;

    /** The page position of a view offset (scrollTop is 0 or less). */
    public static int unmapPosition(int top) {
        return -top;
    }

    // ---- how pages are rendered ----

    /** The window title follows the page title (record 43 84). */
    public static boolean showTitle = true;
    public static boolean useDescription = true;
    public static boolean useLabels;
    /** Fonts are never bold. */
    public static boolean noBold;
    /** Links of record 80 are shown. */
    public static boolean linkTagEnabled = true;
    /** Objects (record 85) are shown; with objectLimit -1 only when this is set. */
    public static boolean showObjects = true;
    public static int objectLimit = -1;
    /** Open states of the first two blocks of a compact page. */
    public static boolean firstBlockFlag = true;
    public static boolean secondBlockFlag = true;
    /** Memory is not watched while records are laid out. */
    public static boolean ignoreMemory;
    /** The page that last ran short of memory. */
    public static String lowMemoryUrl;
    /** Title slots set by record 107; slots 0 and 1 show in the title bar. */
    public static String[] titles = new String[4];

    /** The screen shows something new. */
    public static void refresh() {
        if (AppMain.instance != null) {
            AppMain.instance.refresh();
        }
    }

    /** Drops the images kept for windows and pages that are not on screen. */
    public static void freeCaches() {
        AppMain canvas = AppMain.instance;
        for (int i = 0; canvas != null && canvas.windows != null && i < canvas.windows.length; i++) {
            Config window = canvas.windows[i];
            if (window != canvas.activeWindow && window.cache != null) {
                window.cache.clear();
            }
            for (int j = 0; j < window.history.size(); j++) {
                PageLoader page = (PageLoader) window.history.elementAt(j);
                if (page != window.loader) {
                    page.imageCache = null;
                }
            }
        }
    }

    /** Out of memory: caches go and the other pages give back their data. */
    public static void freeMemory() {
        freeCaches();
        AppMain canvas = AppMain.instance;
        for (int i = 0; canvas != null && canvas.windows != null && i < canvas.windows.length; i++) {
            while (canvas.windows[i].releasePage()) {
            }
        }
        System.gc();
    }

    /** The page opened when a window is given no address: the start page. */
    public static String defaultUrl = actionUrl(65);

    /**
     * The address of the focused link of the active window (for a listing, the focused entry);
     * with orPage the page's own address when no link is focused.
     */
    public static String currentUrl(boolean orPage) {
        Config window = AppMain.instance == null ? null : AppMain.instance.activeWindow;
        if (window == null || window.loader == null) {
            return null;
        }
        String url = window.loader.linkUrl(window.selection);
        if (url == null && orPage) {
            url = window.loader.getAddress();
        }
        return url;
    }

    /** Heading links of built-in pages open and close the block after them: this prefix and the block's number. */
    public static String sectionPrefix = "sec:///";

    /**
     * Ends the open work of a run (at exit, or when the gateway ends the session): unsaved
     * bookmarks are written and the shared connections closed.
     */
    static void finish() {
        if (bookmarks != null && bookmarks.modified) {
            saveBookmarks();
        }
        PageLoader.closeStaticStreams();
        MuxChannel.closeShared();
    }

    // ---- windows and navigation ----

    /** How many windows can be open at once. */
    static int maxWindows = 5;
    /** The line of the page saved by "save position" (menu 289), -1 for none. */
    static int savedIndex = -1;
    /** The phone reports its left and right soft keys the other way round. */
    static boolean swapSoftKeys = false;
    /** The program is ending: pages that finish now leave the stored times alone. */
    static boolean exitFlag = false;

    // ---- label strings (resource "eu": u16 count, then that many UTF strings) ----

    private static Vector strings;

    /**
     * Label string n of the string table, "" for a number the table does not have.
     */
    public static String text(int n) {
        if (strings == null) {
            Vector table = PageLoader.readRecords(null, true, "eu", 0);
            strings = table != null ? table : new Vector();
        }
        return n >= 0 && n < strings.size() ? (String) strings.elementAt(n) : "";
    }

    public static String getStringOrDefault(int n, String fallback) {
        String s = text(n);
        return s.length() > 0 ? s : fallback;
    }

    /**
     * Label n with its "%s" replaced by the argument (appended when the label has none).
     */
    public static String format(int n, String arg) {
        String s = text(n);
        int at = s.indexOf("%s");
        if (at < 0) {
            return new StringBuffer(s).append(' ').append(arg).toString();
        }
        return new StringBuffer(s.substring(0, at)).append(arg).append(s.substring(at + 2)).toString();
    }

    public static String appTitle = "Browser";
    public static String appVersion = "3.10";
    public static final String emptyString = "";
    /**
     * Build facts of the about page, at fixed offsets: 10..39 the home page address, 40..70 the
     * support address, 71..75 the build name.
     */
    public static byte[] buildInfo = "mod3.10   http://www.vendor.example/homehttp://www.vendor.example/help/test3".getBytes();

    /**
     * The program name and version line of the about page.
     */
    public static String versionString() {
        return new StringBuffer(appTitle).append(' ').append(format(66, appVersion)).toString();
    }

    // ---- resources of the jar root ----

    /**
     * The bytes of resource "/name", or null when there is none.
     */
    public static byte[] loadResource(String name) {
        InputStream in = null;
        try {
            in = Config.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Built-in resources known by number (the logos 69, 70 and 71) are named by that number.
     */
    public static byte[] resourceBytes(int id) {
        return loadResource(String.valueOf(id));
    }

    public static Image builtInImage(int id) {
        try {
            byte[] data = resourceBytes(id);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An image kept in record id of the program's store (a logo the gateway sent), or null.
     */
    public static Image loadImage(int id) {
        DataInputStream in = null;
        try {
            in = openStream(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            byte[] data = out.toByteArray();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            closeStream(in);
        }
    }

    /** Built-in images by id - 32764: [0] the start-page logo, [2] the photo preview. */
    public static Image[] previewImages = new Image[4];
    /**
     * System icons by id - 32566: menu icons by slot (95: none), 7 the icon of item 24889, 11 an
     * entry without its own icon, 13 the load indicator, 17 the link mark, 21/22 sub-menu arrow,
     * 23/24 check mark, 25..34 the file types of FileUtil.iconFor.
     */
    public static Image[] systemImages = new Image[98];

    /**
     * Menu icons: slot k (an index of systemImages) belongs to command iconTable[k] and label
     * iconTable[iconCount + k]; 0 marks a slot with no command. Hot keys name their action by
     * the label, which this table turns into the command.
     */
    public static final int iconCount = 95;
    public static final int[] iconTable = new int[iconCount * 2];

    static {
        int[] icons = {
            0, 82, 4, 1, 83, 33, 2, 84, 5, 3, 65, 49, 4, 45059, 7, 5, 45058, 17, 6, 90, 8,
            8, 45066, 175, 9, 77, 48, 10, 21325, 9, 12, 74, 36, 13, 45086, 166, 14, 45087, 167,
            15, 30579, 168, 16, 45081, 176, 18, 272, 163, 19, 273, 164, 20, 274, 165,
            35, 275, 37, 36, 292, 542, 37, 45056, 42, 38, 45084, 508, 39, 45083, 178,
            40, 45069, 179, 41, 53269, 595, 42, 29508, 187, 43, 29509, 185, 44, 29524, 186,
            45, 29518, 164, 46, 28786, 172, 47, 30568, 171, 48, 30561, 169, 49, 45092, 170,
            50, 17457, 188, 51, 45088, 191, 52, 45089, 473, 53, 45077, 194, 54, 45078, 195,
            55, 57600, 527, 56, 57601, 528, 57, 89, 2, 58, 76, 30, 59, 515, 10, 60, 97, 7,
            61, 61446, 512, 62, 26189, 508, 63, 45082, 177, 64, 25443, 180, 65, 53265, 431
        };
        for (int i = 0; i < icons.length; i += 3) {
            iconTable[icons[i]] = icons[i + 1];
            iconTable[iconCount + icons[i]] = icons[i + 2];
        }
    }

    /**
     * The command a label stands for in the icon table (hot keys), or -1.
     */
    public static int commandOf(int label) {
        for (int k = iconCount; --k >= 0;) {
            if (iconTable[iconCount + k] == label && iconTable[k] != 0) {
                return iconTable[k];
            }
        }
        return -1;
    }

    // ---- fonts and colours ----

    /**
     * Colours: 0 page background, 1 text, 2 link, 3 focus background, 4 focus text, 5 visited
     * link, 6 separator, 7 title and alert bar, 8 menu background, 9 title text, 10 built-in page
     * background, 11 frame, 12 built-in page text, 13 status bar, 14 progress bar, 15 scrollbar.
     */
    public static int[] colors = {
        0xFFFFFF, 0x000000, 0x0000CC, 0x3366CC, 0xFFFFFF, 0x551A8B, 0xC0C0C0, 0x31659C,
        0xEFEFEF, 0xFFFFFF, 0xF4F4F4, 0x999999, 0x000000, 0xDDDDDD, 0x33AA33, 0x808080
    };

    /** Page text, the soft keys and menu bar, and the progress screen's text and title. */
    public static Font defaultFont;
    public static Font font;
    public static Font textFont;
    public static Font titleFont;

    static {
        // Without a device (plain unit tests) fonts and icons stay null.
        try {
            defaultFont = Font.getDefaultFont();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            loadIcons();
        } catch (Throwable e) {
        }
    }

    /**
     * The system icons as blank placeholders (a light box in a grey frame; slot 95, no icon,
     * stays clear). Made once, when the device is there: at class load, or at program start.
     */
    public static void loadIcons() {
        if (systemImages[0] != null) {
            return;
        }
        for (int i = 0; i < systemImages.length; i++) {
            int w = i == 21 || i == 22 ? 4 : i == 23 || i == 24 ? 5 : 12;
            int h = i == 21 || i == 22 ? 7 : i == 23 || i == 24 ? 5 : 12;
            int[] pixels = new int[w * h];
            for (int p = 0; i != 95 && p < pixels.length; p++) {
                int x = p % w;
                int y = p / w;
                pixels[p] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0xFFBBBBBB : 0xFFEEEEEE;
            }
            systemImages[i] = Image.createRGBImage(pixels, w, h, true);
        }
    }

    /**
     * The height of a text line in this font; compact text has no extra leading.
     */
    public static int lineHeight(Font f, boolean compact) {
        return f.getHeight() + (compact ? 0 : 1);
    }

    public static int charsWidth(Font f, char[] text, int start, int length, boolean compact) {
        return f.charsWidth(text, start, length);
    }

    public static int measure(Font f, String text, boolean compact) {
        return text == null ? 0 : charsWidth(f, text.toCharArray(), 0, text.length(), compact);
    }

    /**
     * The text cut to the width with "..." at the cut: the end is cut, or the start when
     * keepEnd is set. Without ellipsis the cut is plain.
     */
    public static String fitText(Font f, String text, int width, boolean keepEnd, boolean ellipsis) {
        if (text == null || f.stringWidth(text) <= width) {
            return text;
        }
        String dots = ellipsis ? "..." : "";
        int len = text.length();
        while (--len > 0) {
            String s = keepEnd ? dots + text.substring(text.length() - len) : text.substring(0, len) + dots;
            if (f.stringWidth(s) <= width) {
                return s;
            }
        }
        return dots;
    }

    /**
     * A label cut to the width, measured as the page measures it, ending in the tail ("..." when
     * null).
     */
    public static String truncate(Font f, String text, int width, boolean compact, String tail) {
        if (text == null || measure(f, text, compact) <= width) {
            return text;
        }
        if (tail == null) {
            tail = "...";
        }
        int len = text.length();
        while (--len > 0 && measure(f, text.substring(0, len) + tail, compact) > width) {
        }
        return text.substring(0, len) + tail;
    }

    /**
     * A progress bar in the frame colour, filled in proportion done/total; indeterminate bars
     * are filled as a moving block.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int total, int done, boolean indeterminate) {
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[14]);
        if (indeterminate) {
            int block = w / 4;
            int pos = total > 0 ? (int) ((long) done % total * (w - block) / total) : 0;
            g.fillRect(x + pos, y, block, h);
        } else if (total > 0) {
            g.fillRect(x, y, (int) ((long) w * min(done, total) / total), h);
        }
        g.setColor(colors[11]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ---- internal command URLs ----

    /** The scheme of internal command URLs: "cmd:" and the decimal command code. */
    public static final String COMMAND_SCHEME = "cmd:";

    public static String actionUrl(int code) {
        return COMMAND_SCHEME + code;
    }

    /**
     * The command code of an internal command URL (digits after "cmd:"; anything after them is
     * the command's argument), or -1 for any other URL.
     */
    public static int parseCode(String url) {
        if (url == null || !url.startsWith(COMMAND_SCHEME)) {
            return -1;
        }
        int start = COMMAND_SCHEME.length();
        int end = start;
        while (end < url.length() && url.charAt(end) >= '0' && url.charAt(end) <= '9') {
            end++;
        }
        return end == start ? -1 : parseInt(url.substring(start, end), -1);
    }

    // ---- form values and URL coding ----

    /**
     * True when the submitted form query holds the key (a checked checkbox).
     */
    public static boolean hasFlag(String query, String key) {
        return PageLoader.getQueryParam(query, key) != null;
    }

    private static final String HEX = "0123456789ABCDEF";

    /**
     * URL coding, UTF-8 based. encode: every character but letters, digits and "-_.!~*'()" is
     * written %XX (a form value when component is set, a space giving %20); without component
     * the URL characters ":/?#[]@&=+$,;%" stay as they are. Decoding turns %XX back, and '+'
     * into a space for a form value. null stays null.
     */
    public static String urlCode(String s, boolean component, boolean encode) {
        if (s == null) {
            return null;
        }
        try {
            if (encode) {
                byte[] bytes = s.getBytes("UTF-8");
                StringBuffer out = new StringBuffer(bytes.length + 16);
                for (int i = 0; i < bytes.length; i++) {
                    int c = bytes[i] & 0xFF;
                    if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                            || "-_.!~*'()".indexOf(c) >= 0 || !component && ":/?#[]@&=+$,;%".indexOf(c) >= 0) {
                        out.append((char) c);
                    } else {
                        out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
                    }
                }
                return out.toString();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int hi, lo;
                if (c == '%' && i + 2 < s.length() && (hi = HEX.indexOf(Character.toUpperCase(s.charAt(i + 1)))) >= 0
                        && (lo = HEX.indexOf(Character.toUpperCase(s.charAt(i + 2)))) >= 0) {
                    out.write(hi << 4 | lo);
                    i += 2;
                } else if (c == '+' && component) {
                    out.write(' ');
                } else if (c < 0x80) {
                    out.write(c);
                } else {
                    byte[] b = String.valueOf(c).getBytes("UTF-8");
                    out.write(b, 0, b.length);
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * A URL with surrounding blanks removed; with addScheme an address without a scheme gets
     * "http://".
     */
    public static String normalizeUrl(String url, boolean addScheme) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (addScheme && url.length() > 0 && url.indexOf(':') < 0) {
            url = "http://" + url;
        }
        return url;
    }

    public static String normalizeUrl(String url) {
        return normalizeUrl(url, true);
    }

    /**
     * The address part of a URL, without its "#fragment".
     */
    public static String resolveUrl(String url) {
        url = normalizeUrl(url, false);
        int hash = url == null ? -1 : url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * The form of a URL shown to the user: without "http://" unless full is set; "" for null.
     */
    public static String formatUrl(String url, boolean full) {
        if (url == null) {
            return "";
        }
        return !full && url.startsWith("http://") ? url.substring(7) : url;
    }

    /**
     * Internal command URLs and local files need no network.
     */
    public static boolean isLocalUrl(String url) {
        return url == null || parseCode(url) != -1 || url.startsWith("file:");
    }

    public static boolean isSecureUrl(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("ssl://"));
    }

    public static boolean endsWithSlash(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c;
    }

    public static String systemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The pieces of s from index start on, split at the separator; none for null or "".
     */
    public static String[] split(String s, int start, char separator) {
        Vector parts = new Vector();
        if (s != null && start < s.length()) {
            int end;
            while ((end = s.indexOf(separator, start)) >= 0) {
                parts.addElement(s.substring(start, end));
                start = end + 1;
            }
            parts.addElement(s.substring(start));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * The text of a piece of markup: tags removed (a line break for br, p and div when breaks
     * is set), runs of white space made one space.
     */
    public static String stripMarkup(String s, boolean breaks) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '<') {
                int end = s.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                String tag = s.substring(i + 1, end).toLowerCase();
                if (breaks && (tag.startsWith("br") || tag.startsWith("p") || tag.startsWith("/p") || tag.startsWith("div") || tag.startsWith("/div"))) {
                    out.append('\n');
                } else if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                i = end + 1;
                continue;
            }
            if (c <= ' ') {
                if (out.length() > 0 && out.charAt(out.length() - 1) > ' ') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
            i++;
        }
        return out.toString().trim();
    }

    /**
     * Text with its character references (&amp; &lt; &gt; &quot; &apos; &nbsp; &#n; &#xn;)
     * replaced by the characters.
     */
    public static String plainText(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end;
            if (c == '&' && (end = s.indexOf(';', i)) > i && end - i < 10) {
                String name = s.substring(i + 1, end);
                int ch = -1;
                if (name.equals("amp")) {
                    ch = '&';
                } else if (name.equals("lt")) {
                    ch = '<';
                } else if (name.equals("gt")) {
                    ch = '>';
                } else if (name.equals("quot")) {
                    ch = '"';
                } else if (name.equals("apos")) {
                    ch = '\'';
                } else if (name.equals("nbsp")) {
                    ch = ' ';
                } else if (name.startsWith("#x") || name.startsWith("#X")) {
                    ch = parseInt(name.substring(2), -1, 16);
                } else if (name.startsWith("#")) {
                    ch = parseInt(name.substring(1), -1);
                }
                if (ch >= 0) {
                    out.append((char) ch);
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static boolean charsEqual(char a, char b, boolean caseSensitive) {
        return a == b || !caseSensitive && Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    // ---- formatting ----

    /**
     * A size for people: "512 B", "1.5 KB", "2.0 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        long tenths;
        String unit;
        if (bytes < 1048576L) {
            tenths = bytes * 10L / 1024L;
            unit = " KB";
        } else {
            tenths = bytes * 10L / 1048576L;
            unit = " MB";
        }
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L).append(unit).toString();
    }

    private static String twoDigits(long n) {
        return n < 10L ? "0" + n : String.valueOf(n);
    }

    /**
     * A time (ms since 1970, GMT; callers add their zone offset) as "2008-04-06 13:05", or the
     * date only without withTime.
     */
    public static String formatTime(long time, boolean withTime) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        StringBuffer out = new StringBuffer().append(c.get(Calendar.YEAR)).append('-')
                .append(twoDigits(c.get(Calendar.MONTH) + 1)).append('-').append(twoDigits(c.get(Calendar.DAY_OF_MONTH)));
        if (withTime) {
            out.append(' ').append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':').append(twoDigits(c.get(Calendar.MINUTE)));
        }
        return out.toString();
    }

    /**
     * A duration as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long ms) {
        long s = ms / 1000L;
        StringBuffer out = new StringBuffer();
        if (s >= 3600L) {
            out.append(s / 3600L).append(':').append(twoDigits(s / 60L % 60L));
        } else {
            out.append(s / 60L);
        }
        return out.append(':').append(twoDigits(s % 60L)).toString();
    }

    /**
     * A remaining time rounded for display: up to whole seconds below ten seconds, to five
     * seconds below a minute, to whole minutes after that.
     */
    public static long roundDuration(long ms) {
        long step = ms < 10000L ? 1000L : ms < 60000L ? 5000L : 60000L;
        return (ms + step - 1L) / step * step;
    }

    // ---- numbers and arrays ----

    public static int parseInt(String s, int fallback) {
        return parseInt(s, fallback, 10);
    }

    private static int parseInt(String s, int fallback, int radix) {
        try {
            return Integer.parseInt(s.trim(), radix);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * v scaled on a curve over 0..range (v*v/range): grows slowly first, then faster.
     */
    public static int scale(int v, int range) {
        return (int) ((long) v * v / range);
    }

    /**
     * An initial buffer size: n, less when free memory is short.
     */
    public static int bufferCapacity(int n) {
        return max(256, min(n, (int) (Runtime.getRuntime().freeMemory() >> 3)));
    }

    /**
     * A copy of the array in a new array of the given length.
     */
    public static int[] grow(int[] a, int length) {
        int[] b = new int[length];
        System.arraycopy(a, 0, b, 0, min(a.length, length));
        return b;
    }

    public static int readIntAt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    /** The 16-bit length in front of a text in the laid-out page. */
    public static int readLength(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }

    public static void writeShortAt(short v, byte[] b, int at) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    /**
     * Writes the characters into out from index at in the UTF-8 form of DataOutput.writeUTF
     * (char 0 as two bytes), stopping where out is full; returns the byte count.
     */
    public static int encode(char[] text, int start, int length, byte[] out, int at, boolean bounded) {
        int p = at;
        for (int i = start; i < start + length; i++) {
            char c = text[i];
            int n = c < 0x80 && c != 0 ? 1 : c < 0x800 ? 2 : 3;
            if (p + n > out.length) {
                break;
            }
            if (n == 1) {
                out[p++] = (byte) c;
            } else if (n == 2) {
                out[p++] = (byte) (0xC0 | c >> 6);
                out[p++] = (byte) (0x80 | c & 0x3F);
            } else {
                out[p++] = (byte) (0xE0 | c >> 12);
                out[p++] = (byte) (0x80 | c >> 6 & 0x3F);
                out[p++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return p - at;
    }

    /** The shared buffer texts of the laid-out page are decoded into (lock it while in use). */
    public static char[] scratchBuf = new char[1536];

    /**
     * Decodes length bytes written by encode into out; returns the character count.
     */
    public static int decodeInto(byte[] b, int at, int length, char[] out) {
        int n = 0;
        int end = at + length;
        while (at < end && n < out.length) {
            int c = b[at++] & 0xFF;
            if (c >= 0xE0 && at + 1 < end) {
                c = (c & 0x0F) << 12 | (b[at] & 0x3F) << 6 | b[at + 1] & 0x3F;
                at += 2;
            } else if (c >= 0xC0 && at < end) {
                c = (c & 0x1F) << 6 | b[at++] & 0x3F;
            }
            out[n++] = (char) c;
        }
        return n;
    }

    /**
     * The length of the record at pos of a laid-out page (as handleToken writes them).
     */
    public static int recordLength(byte[] d, int pos) {
        switch (d[pos]) {
            case 8:
            case 84:
                return 5 + readLength(d, pos + 3);
            case 12:
            case 68:
            case 74:
            case 82:
                return 5;
            case 70:
                return 4 + readLength(d, pos + 1);
            case 73:
                return 12 + readIntAt(d, pos + 8);
            case 75:
                return 8;
            case 76:
            case 80:
            case 87:
            case 90:
            case 94:
            case 109:
                return 3 + readLength(d, pos + 1);
            case 89:
                return 2;
            case 37:
            case 85:
            case 99:
            case 104:
            case 105:
            case 112:
            case 114:
            case 115:
            case 117:
            case 120:
            case 121:
            case 122:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Walks the records of the laid-out page of the loader. With find: the offset (as a decimal
     * String) of the first text record after offset (from 0 on; with backwards, the last one
     * before offset) holding the text (lower case already when not caseSensitive), as a whole
     * word when wholeWord is set. Otherwise: the link record at offset as {address, its text}.
     * At most limit characters of a text are read. The Vector is empty when nothing is found.
     */
    public static Vector search(int offset, PageLoader loader, boolean find, int limit, String text,
            boolean caseSensitive, boolean wholeWord, boolean backwards) {
        Vector found = new Vector();
        byte[] d = loader.data;
        if (d == null) {
            return found;
        }
        char[] buf = new char[limit];
        StringBuffer label = new StringBuffer();
        int pos = find ? 0 : offset;
        String address = find ? null : loader.readString(offset);
        for (; pos < d.length; pos += recordLength(d, pos)) {
            int type = d[pos];
            if (!find && pos > offset && (type == 69 || loader.readString(pos) != null)) {
                break;
            }
            if (type != 8 && type != 84) {
                continue;
            }
            int n = decodeInto(d, pos + 5, readLength(d, pos + 3), buf);
            if (!find) {
                label.append(buf, 0, min(n, limit - label.length()));
                continue;
            }
            if (!backwards && (pos < offset || pos == offset && offset > 0) || backwards && pos >= offset) {
                continue;
            }
            String run = new String(buf, 0, n);
            if (!caseSensitive) {
                run = run.toLowerCase();
            }
            for (int at = run.indexOf(text); at >= 0; at = run.indexOf(text, at + 1)) {
                if (!wholeWord || !isWordChar(run, at - 1) && !isWordChar(run, at + text.length())) {
                    found.removeAllElements();
                    found.addElement(String.valueOf(pos));
                    break;
                }
            }
            if (!backwards && found.size() > 0) {
                break;
            }
        }
        if (!find && address != null) {
            found.addElement(new String[] {address, label.toString()});
        }
        return found;
    }

    private static boolean isWordChar(String s, int at) {
        return at >= 0 && at < s.length() && (Character.isDigit(s.charAt(at)) || Character.isUpperCase(s.charAt(at))
                || Character.isLowerCase(s.charAt(at)));
    }

    // ---- threads and tasks ----

    public static Thread startThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    /**
     * Runs the task on a thread of its own, away from the caller and the timer.
     */
    public static void runTask(CloseTask task) {
        startThread(task);
    }

    /**
     * Runs r on the user interface thread, after the pending paint.
     */
    public static void runSerially(Runnable r) {
        AppMain.instance.display.callSerially(r);
    }

    public static void waitOn(Object lock, int ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void notifyOn(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // ---- settings: every value with its default, kept in record store SETTINGS_STORE

    static final String SETTINGS_STORE = "cfg";
    static final int SETTINGS_FORMAT = 5;

    // display and behaviour (page 29508)
    static boolean loadImages = true;
    static boolean saveHistory = true;
    static boolean loadLastPage = false;
    static boolean askOnExit = true;
    static boolean proxyLocked = false;
    static boolean proxyMode = false;
    static int fontSize = 0;
    static int defaultFontSize = 0;
    static boolean autoConnect = false;
    static boolean keepConnection = false;
    static int timeZoneHours = 0;
    static int timeZoneMinutes = 0;
    static boolean showGraphics = true;
    static boolean showIcons = true;
    static boolean titleHidden = false;
    static boolean pagedScrolling = false;
    static boolean underlineLinks = true;
    static boolean showSeparators = true;
    static boolean nightMode = false;
    static boolean altColors = false;
    static boolean altColorsSaved = false;
    static boolean altColorsToggled = false;
    static boolean soundEnabled = false;
    static int textScale = 1;
    static boolean scaleImages = false;
    static boolean keyRepeat = true;
    static boolean smoothScroll = false;
    static boolean zoomEnabled = false;
    static int zoomInPercent = 120;
    static int zoomOutPercent = 100;
    static boolean verticalScrollbar = true;
    static boolean vibrate = false;
    static boolean vibrateOnLoad = false;
    static boolean drawBorders = true;
    static boolean compactLayout = false;
    static boolean antialias = false;
    static int autoSaveInterval = 10;
    static boolean rightToLeft = false;
    static boolean doubleBuffer = true;
    static boolean highColor = false;
    static boolean lowColor = false;
    static boolean offlineMode = false;
    static boolean scrollByAmount = false;
    static int scrollAmount = 25;
    static int historySize = 32;
    static int backlightTimeout = 10;
    static boolean dimBacklight = false;
    static int backlightLevel = 100;
    static boolean backlightEnabled = false;
    static int customScreenWidth = 0;
    static int customScreenHeight = 0;
    static String password = "";
    static String userName = "";
    static String userPassword = "";
    static boolean lockOnStart = false;
    static boolean lockSettings = false;
    static int defaultAutoScrollInterval = 10;
    static String lastUrl = null;
    // the start page's logo (small and large image id), -1 once it failed to load
    static int smallLogoId = 69;
    static int largeLogoId = 70;
    // when the feeds were last brought up to date
    static long lastTime;
    static Config[] pageCache = new Config[1];

    // what the device offers; the page shows a choice only where it applies
    static boolean supportsHighColor = false;
    static boolean supportsOffline = false;
    static boolean supportsLightApi = false;
    static boolean supportsLightControl = true;
    static boolean supportsBrightness = false;
    static int platformType = 0;

    // lists, feeds and storage (page 29518)
    static String storagePath = "";
    static int retention = 100;
    static int itemsPerFeed = 20;
    static int historyLimit = 30;
    static boolean showSummaries = false;
    static boolean autoSync = false;
    static boolean storeOnCard = false;
    static boolean fetchFullText = false;
    static boolean markAsRead = true;
    static boolean showMedia = false;
    static boolean compactView = false;
    static boolean smallFont = false;
    static int feedFontSize = 0;
    static String cachedLayout = "";
    static Hashtable layoutCache = null;
    static Hashtable lineCache = null;
    static int homePage = 53269;

    // connection (page 29509); the gateway address in use is connectionUrl, an address typed
    // here (gatewayUrl) takes its place
    static String gatewayUrl = "";
    static String[] codeParts = {"", "", ""};
    static boolean traceTraffic = false;
    static int timeoutMs = 120000;
    static boolean proxyEnabled = false;
    static String proxyHost = "";
    static String proxyPort = "";
    static String proxyUser = "";
    static String proxyPassword = "";
    static boolean followRedirects = true;
    static boolean socketSupported = classAvailable("javax.microedition.io.SocketConnection");
    static boolean httpOnly = false;

    // cache (page 29524)
    static boolean cacheEnabled = true;
    static boolean extendedCache = false;
    static boolean preload = false;
    static int maxPageSize = 384;
    static int maxImageSize = 384;
    static int cacheTtl = 30;
    static boolean cacheMedia = false;
    static boolean cacheAll = false;
    static boolean cacheOnStart = false;
    static boolean compressCache = false;
    static boolean trimCache = false;
    static boolean clearOnExit = false;
    static boolean flushOnSave = false;
    static String cacheFilter = "";
    static int cacheMode = 2;

    // memory and traffic (page 45069); the session counts are bytesSent/bytesReceived, these
    // hold what earlier sessions added up to
    static long memoryLimit = Runtime.getRuntime().totalMemory();
    static boolean staticMemory = false;
    static long sentTraffic = 0L;
    static long receivedTraffic = 0L;

    // connection-manager set-up (page 17457)
    static boolean useLogin = false;
    static String authString = "";
    static boolean keyEnabled = false;
    static String tunnelHost = null;
    static boolean tunnelEnabled = false;
    static boolean fullLayout = false;
    static boolean altLayout = false;
    static boolean largeFont = false;
    static boolean hideStatus = false;
    static boolean protocolV2 = false;
    static boolean protocolV3 = false;
    static String proxyAddress = null;
    static boolean firstRun = true;

    // state of the stored settings
    static int settingsVersion = 0;
    static boolean settingsChanged = false;
    static boolean configChanged = false;
    static int configState = 0;
    static boolean dirty = false;
    private static boolean themeInverted = false;

    /** Reads the stored settings; called once at start, before the canvas is made. */
    static void load() {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(SETTINGS_STORE, false, "cfg");
            if (store != null && store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
        } catch (Exception e) {
        } finally {
            closeSettingsStore(store);
        }
        if (data != null) {
            try {
                readAll(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                // a damaged or older record keeps what was read so far, the rest stays default
            }
        }
        staticMemory = memoryLimit != Runtime.getRuntime().totalMemory();
        applyPassword();
        updateTheme();
        configState = computeConfigState();
        configChanged = false;
        dirty = false;
    }

    static void save() {
        save(null);
    }

    /**
     * Writes all settings into the given stream, or with null stores them in the record store.
     */
    static synchronized void save(DataOutputStream out) {
        try {
            if (settingsChanged) {
                ++settingsVersion;
                settingsChanged = false;
            }
            rememberLastPage();
            if (out != null) {
                writeAll(out);
                return;
            }
            ByteStream buffer = new ByteStream();
            writeAll(new DataOutputStream(buffer));
            byte[] data = buffer.copyBytes();
            RecordStore store = null;
            try {
                store = MultiME.openRecordStore(SETTINGS_STORE, true, "cfg");
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                closeSettingsStore(store);
            }
            configState = computeConfigState();
            configChanged = false;
            dirty = false;
        } catch (Exception e) {
        }
    }

    /** Display settings: into the stream, or with null saves all settings. */
    static void writeSettings(DataOutputStream out) {
        if (out == null) {
            save(null);
            return;
        }
        try {
            writeDisplay(out);
        } catch (IOException e) {
        }
    }

    /** Cache settings: into the stream, or with null saves all settings. */
    static void saveCacheSettings(DataOutputStream out) {
        if (out == null) {
            save(null);
            return;
        }
        try {
            writeCache(out);
        } catch (IOException e) {
        }
    }

    /** List, feed and storage settings: into the stream, or with null saves all settings. */
    static void saveFeedSettings(DataOutputStream out) {
        if (out == null) {
            save(null);
            return;
        }
        try {
            writeFeeds(out);
        } catch (IOException e) {
        }
    }

    /** A digest of the stored values; it differs from configState once a setting changed. */
    static int computeConfigState() {
        try {
            ByteStream buffer = new ByteStream();
            writeAll(new DataOutputStream(buffer));
            byte[] data = buffer.copyBytes();
            int state = 17;
            for (int i = 0; i < data.length; ++i) {
                state = state * 31 + data[i];
            }
            return state;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Puts the connection page's values to work and keeps them. */
    static void applyConnectionSettings() {
        gatewayUrl = gatewayUrl == null ? "" : gatewayUrl.trim();
        if (gatewayUrl.length() > 0) {
            if (gatewayUrl.indexOf("://") == -1) {
                gatewayUrl = "http://" + gatewayUrl;
            }
            connectionUrl = gatewayUrl;
        }
        // the exchange is secure when the gateway address is a secure one (https://, ssl://)
        boolean secure = isSecureUrl(connectionUrl);
        if (secure == rawMode) {
            setSecureExchange(secure);
        }
        if (timeoutMs < 5000) {
            timeoutMs = 5000;
        }
        if (proxyHost == null) {
            proxyHost = "";
        }
        if (proxyPort == null) {
            proxyPort = "";
        }
        if (proxyUser == null) {
            proxyUser = "";
        }
        if (proxyPassword == null) {
            proxyPassword = "";
        }
        settingsChanged = true;
        save();
    }

    /** Keeps the cache limits in the range the cache page offers. */
    static void applyCacheSettings() {
        maxPageSize = Math.max(128, Math.min(maxPageSize, 10240));
        maxImageSize = Math.max(128, Math.min(maxImageSize, 10240));
        if (cacheTtl < 0) {
            cacheTtl = 0;
        }
        if (!cacheEnabled && pageCache != null) {
            for (int i = 0; i < pageCache.length; ++i) {
                pageCache[i] = null;
            }
        }
    }

    /** Without a password nothing can be locked. */
    static void applyPassword() {
        if (password == null) {
            password = "";
        }
        if (password.length() == 0) {
            lockOnStart = false;
            lockSettings = false;
        }
    }

    /** True when the lock asks for the password (at start, or before the settings). */
    static boolean isLocked(boolean forSettings) {
        return password != null && password.length() > 0 && (forSettings ? lockSettings : lockOnStart);
    }

    /** Night mode and the alternate colours show the colour table inverted. */
    static void updateTheme() {
        boolean inverted = nightMode || altColors;
        if (colors != null && inverted != themeInverted) {
            for (int i = 0; i < colors.length; ++i) {
                colors[i] ^= 0xFFFFFF;
            }
            themeInverted = inverted;
        }
    }

    /** Puts screen mode and size settings to work on the canvas. */
    static void updateLayout() {
        AppMain canvas = AppMain.instance;
        if (canvas != null) {
            customScreenWidth = canvas.customWidth;
            customScreenHeight = canvas.customHeight;
            canvas.setFullScreenMode(AppMain.fullScreen);
        }
    }

    /**
     * Links of the settings pages: 25394 frees memory and shows the system page again, 53264
     * empties the caches now.
     */
    static boolean runSettingsCommand(int code) {
        AppMain canvas = AppMain.instance;
        switch (code) {
            case 25394:
                System.gc();
                if (canvas != null) {
                    canvas.openPage(45069);
                }
                return true;
            case 53264:
                for (int i = 0; i < pageCache.length; ++i) {
                    pageCache[i] = null;
                }
                if (canvas != null) {
                    canvas.resetPages();
                }
                return true;
            case 17461:
                // the folder link of a form (set-up 17457, account 61448): the form is sent in
                // editing mode, which keeps its values and opens the folder chooser
                if (canvas != null) {
                    PageLoader.editing = true;
                    canvas.submitForm();
                }
                return true;
            case 28739:
                // the storage folder of page 29518 is picked in the local listing (useFolder)
                openScreen(STORAGE_SCREEN);
                return true;
            default:
                return false;
        }
    }

    /** The folder chooser screen whose folder becomes storagePath (page 29518 shows it). */
    static final int STORAGE_SCREEN = 29518;

    /** The form that edits the search engines (link "se:" of page 114). */
    static final int ENGINE_FORM = 17463;

    /** "sk:select" of page 29508: the two soft keys change sides; the choice is kept. */
    static boolean runSettingsCommand(String url) {
        if (url.equals("se:")) {
            AppMain.instance.openPage(ENGINE_FORM);
            return true;
        }
        if (!url.equals("sk:select")) {
            return false;
        }
        swapSoftKeys = !swapSoftKeys;
        customKeys = true;
        save();
        AppMain.instance.refresh();
        return true;
    }

    /** The last page loaded from the gateway in the active window, for loadLastPage. */
    private static void rememberLastPage() {
        AppMain canvas = AppMain.instance;
        Config window = canvas == null ? null : canvas.activeWindow;
        for (int i = window == null ? -1 : window.currentIndex; i >= 0; --i) {
            String url = window.urlAt(i);
            if (!isLocalUrl(url)) {
                lastUrl = url;
                return;
            }
        }
    }

    /** The connection code as typed on the connection page: "a.b.c", or empty. */
    static String codeString() {
        if (codeParts[0].length() == 0 && codeParts[1].length() == 0 && codeParts[2].length() == 0) {
            return "";
        }
        return codeParts[0] + '.' + codeParts[1] + '.' + codeParts[2];
    }

    private static boolean classAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void closeSettingsStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void writeText(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s == null ? "" : s);
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    private static void writeAll(DataOutputStream out) throws IOException {
        out.writeInt(SETTINGS_FORMAT);
        out.writeInt(settingsVersion);
        writeText(out, connectionUrl);
        writeText(out, gatewayUrl);
        out.writeBoolean(keepConnection);
        out.writeBoolean(autoConnect);
        out.writeBoolean(proxyMode);
        writeText(out, codeParts[0]);
        writeText(out, codeParts[1]);
        writeText(out, codeParts[2]);
        out.writeBoolean(traceTraffic);
        out.writeInt(timeoutMs);
        out.writeBoolean(proxyEnabled);
        writeText(out, proxyHost);
        writeText(out, proxyPort);
        writeText(out, proxyUser);
        writeText(out, proxyPassword);
        out.writeBoolean(followRedirects);
        out.writeBoolean(useLogin);
        writeText(out, authString);
        out.writeBoolean(keyEnabled);
        writeText(out, tunnelHost);
        out.writeBoolean(tunnelEnabled);
        out.writeBoolean(fullLayout);
        out.writeBoolean(altLayout);
        out.writeBoolean(largeFont);
        out.writeBoolean(hideStatus);
        out.writeBoolean(protocolV2);
        out.writeBoolean(protocolV3);
        writeText(out, proxyAddress);
        out.writeBoolean(firstRun);
        writeText(out, password);
        writeText(out, userName);
        out.writeBoolean(lockOnStart);
        out.writeBoolean(lockSettings);
        out.writeLong(memoryLimit);
        out.writeLong(sentTraffic + bytesSent);
        out.writeLong(receivedTraffic + bytesReceived);
        out.writeLong(totalTraffic);
        writeText(out, loadLastPage ? lastUrl : null);
        out.writeInt(defaultAutoScrollInterval);
        writeText(out, sessionName);
        out.writeInt(sessionFlag);
        writeText(out, pendingName);
        out.writeInt(pendingFlag);
        out.writeInt(smallLogoId);
        out.writeInt(largeLogoId);
        out.writeInt(searchEngineIndex);
        writeText(out, lastPath);
        out.writeLong(lastTime);
        out.writeBoolean(rawMode);
        out.writeLong(lastCheckTime);
        // a probe that was still running counts as none
        out.writeInt(probeState == 1 ? 0 : probeState);
        out.writeBoolean(swapSoftKeys);
        out.writeBoolean(customKeys);
        writeDisplay(out);
        writeCache(out);
        writeFeeds(out);
        int count = accounts == null ? 0 : accounts.size();
        out.writeShort(count);
        for (int i = 0; i < count; ++i) {
            String[] fields = (String[]) accounts.elementAt(i);
            out.writeShort(fields.length);
            for (int j = 0; j < fields.length; ++j) {
                writeText(out, fields[j]);
            }
        }
        out.writeInt(activeAccount);
    }

    private static void readAll(DataInputStream in) throws IOException {
        if (in.readInt() != SETTINGS_FORMAT) {
            return;
        }
        settingsVersion = in.readInt();
        String url = readText(in);
        if (url.length() > 0) {
            connectionUrl = url;
        }
        gatewayUrl = readText(in);
        keepConnection = in.readBoolean();
        autoConnect = in.readBoolean();
        proxyMode = in.readBoolean();
        codeParts[0] = readText(in);
        codeParts[1] = readText(in);
        codeParts[2] = readText(in);
        traceTraffic = in.readBoolean();
        timeoutMs = in.readInt();
        proxyEnabled = in.readBoolean();
        proxyHost = readText(in);
        proxyPort = readText(in);
        proxyUser = readText(in);
        proxyPassword = readText(in);
        followRedirects = in.readBoolean();
        useLogin = in.readBoolean();
        authString = readText(in);
        keyEnabled = in.readBoolean();
        tunnelHost = readText(in);
        if (tunnelHost.length() == 0) {
            tunnelHost = null;
        }
        tunnelEnabled = in.readBoolean();
        fullLayout = in.readBoolean();
        altLayout = in.readBoolean();
        largeFont = in.readBoolean();
        hideStatus = in.readBoolean();
        protocolV2 = in.readBoolean();
        protocolV3 = in.readBoolean();
        proxyAddress = readText(in);
        if (proxyAddress.length() == 0) {
            proxyAddress = null;
        }
        firstRun = in.readBoolean();
        password = readText(in);
        userName = readText(in);
        lockOnStart = in.readBoolean();
        lockSettings = in.readBoolean();
        memoryLimit = in.readLong();
        sentTraffic = in.readLong();
        receivedTraffic = in.readLong();
        totalTraffic = in.readLong();
        lastUrl = readText(in);
        if (lastUrl.length() == 0) {
            lastUrl = null;
        }
        defaultAutoScrollInterval = in.readInt();
        sessionName = readText(in);
        sessionFlag = (byte) in.readInt();
        pendingName = readText(in);
        pendingFlag = (byte) in.readInt();
        smallLogoId = in.readInt();
        largeLogoId = in.readInt();
        searchEngineIndex = in.readInt();
        lastPath = readText(in);
        lastTime = in.readLong();
        setSecureExchange(!in.readBoolean());
        lastCheckTime = in.readLong();
        probeState = in.readInt();
        swapSoftKeys = in.readBoolean();
        customKeys = in.readBoolean();
        readDisplay(in);
        readCache(in);
        readFeeds(in);
        int count = in.readUnsignedShort();
        Vector list = new Vector(count);
        for (int i = 0; i < count; ++i) {
            String[] fields = new String[in.readUnsignedShort()];
            for (int j = 0; j < fields.length; ++j) {
                fields[j] = readText(in);
            }
            list.addElement(fields);
        }
        accounts = list;
        activeAccount = in.readInt();
    }

    private static void writeDisplay(DataOutputStream out) throws IOException {
        out.writeBoolean(loadImages);
        out.writeBoolean(saveHistory);
        out.writeBoolean(loadLastPage);
        out.writeBoolean(askOnExit);
        out.writeInt(fontSize);
        out.writeInt(timeZoneHours);
        out.writeInt(timeZoneMinutes);
        out.writeBoolean(showGraphics);
        out.writeBoolean(showIcons);
        out.writeBoolean(titleHidden);
        out.writeBoolean(pagedScrolling);
        out.writeBoolean(underlineLinks);
        out.writeBoolean(showSeparators);
        out.writeBoolean(nightMode);
        out.writeBoolean(altColors);
        out.writeBoolean(altColorsSaved);
        out.writeBoolean(soundEnabled);
        out.writeInt(textScale);
        out.writeBoolean(scaleImages);
        out.writeBoolean(keyRepeat);
        out.writeBoolean(smoothScroll);
        out.writeBoolean(zoomEnabled);
        out.writeInt(zoomInPercent);
        out.writeInt(zoomOutPercent);
        out.writeBoolean(verticalScrollbar);
        out.writeBoolean(vibrate);
        out.writeBoolean(vibrateOnLoad);
        out.writeBoolean(drawBorders);
        out.writeBoolean(compactLayout);
        out.writeBoolean(antialias);
        out.writeInt(autoSaveInterval);
        out.writeInt(AppMain.rotation);
        out.writeBoolean(AppMain.fullScreen);
        out.writeBoolean(AppMain.showTabs);
        AppMain canvas = AppMain.instance;
        out.writeInt(canvas != null ? canvas.customWidth : customScreenWidth);
        out.writeInt(canvas != null ? canvas.customHeight : customScreenHeight);
        out.writeBoolean(rightToLeft);
        out.writeBoolean(doubleBuffer);
        out.writeBoolean(highColor);
        out.writeBoolean(lowColor);
        out.writeBoolean(offlineMode);
        out.writeBoolean(scrollByAmount);
        out.writeInt(scrollAmount);
        out.writeInt(historySize);
        out.writeInt(backlightTimeout);
        out.writeBoolean(dimBacklight);
        out.writeInt(backlightLevel);
        out.writeBoolean(backlightEnabled);
    }

    private static void readDisplay(DataInputStream in) throws IOException {
        loadImages = in.readBoolean();
        saveHistory = in.readBoolean();
        loadLastPage = in.readBoolean();
        askOnExit = in.readBoolean();
        fontSize = in.readInt();
        timeZoneHours = in.readInt();
        timeZoneMinutes = in.readInt();
        showGraphics = in.readBoolean();
        showIcons = in.readBoolean();
        titleHidden = in.readBoolean();
        pagedScrolling = in.readBoolean();
        underlineLinks = in.readBoolean();
        showSeparators = in.readBoolean();
        nightMode = in.readBoolean();
        altColors = in.readBoolean();
        altColorsSaved = in.readBoolean();
        soundEnabled = in.readBoolean();
        textScale = in.readInt();
        scaleImages = in.readBoolean();
        keyRepeat = in.readBoolean();
        smoothScroll = in.readBoolean();
        zoomEnabled = in.readBoolean();
        zoomInPercent = in.readInt();
        zoomOutPercent = in.readInt();
        verticalScrollbar = in.readBoolean();
        vibrate = in.readBoolean();
        vibrateOnLoad = in.readBoolean();
        drawBorders = in.readBoolean();
        compactLayout = in.readBoolean();
        antialias = in.readBoolean();
        autoSaveInterval = in.readInt();
        AppMain.rotation = in.readInt();
        AppMain.fullScreen = in.readBoolean();
        AppMain.showTabs = in.readBoolean();
        customScreenWidth = in.readInt();
        customScreenHeight = in.readInt();
        if (AppMain.instance != null) {
            AppMain.instance.customWidth = customScreenWidth;
            AppMain.instance.customHeight = customScreenHeight;
        }
        rightToLeft = in.readBoolean();
        doubleBuffer = in.readBoolean();
        highColor = in.readBoolean();
        lowColor = in.readBoolean();
        offlineMode = in.readBoolean();
        scrollByAmount = in.readBoolean();
        scrollAmount = in.readInt();
        historySize = in.readInt();
        backlightTimeout = in.readInt();
        dimBacklight = in.readBoolean();
        backlightLevel = in.readInt();
        backlightEnabled = in.readBoolean();
    }

    private static void writeCache(DataOutputStream out) throws IOException {
        out.writeBoolean(cacheEnabled);
        out.writeBoolean(extendedCache);
        out.writeBoolean(preload);
        out.writeInt(maxPageSize);
        out.writeInt(maxImageSize);
        out.writeInt(cacheTtl);
        out.writeBoolean(cacheMedia);
        out.writeBoolean(cacheAll);
        out.writeBoolean(cacheOnStart);
        out.writeBoolean(compressCache);
        out.writeBoolean(trimCache);
        out.writeBoolean(clearOnExit);
        out.writeBoolean(flushOnSave);
        writeText(out, cacheFilter);
        out.writeInt(cacheMode);
    }

    private static void readCache(DataInputStream in) throws IOException {
        cacheEnabled = in.readBoolean();
        extendedCache = in.readBoolean();
        preload = in.readBoolean();
        maxPageSize = in.readInt();
        maxImageSize = in.readInt();
        cacheTtl = in.readInt();
        cacheMedia = in.readBoolean();
        cacheAll = in.readBoolean();
        cacheOnStart = in.readBoolean();
        compressCache = in.readBoolean();
        trimCache = in.readBoolean();
        clearOnExit = in.readBoolean();
        flushOnSave = in.readBoolean();
        cacheFilter = readText(in);
        cacheMode = in.readInt();
    }

    private static void writeFeeds(DataOutputStream out) throws IOException {
        writeText(out, storagePath);
        out.writeInt(retention);
        out.writeInt(itemsPerFeed);
        out.writeInt(historyLimit);
        out.writeBoolean(showSummaries);
        out.writeBoolean(autoSync);
        out.writeBoolean(storeOnCard);
        out.writeBoolean(fetchFullText);
        out.writeBoolean(markAsRead);
        out.writeBoolean(showMedia);
        out.writeBoolean(compactView);
        out.writeBoolean(smallFont);
        out.writeInt(defaultFontSize);
        out.writeInt(feedFontSize);
    }

    private static void readFeeds(DataInputStream in) throws IOException {
        storagePath = readText(in);
        retention = in.readInt();
        itemsPerFeed = in.readInt();
        historyLimit = in.readInt();
        showSummaries = in.readBoolean();
        autoSync = in.readBoolean();
        storeOnCard = in.readBoolean();
        fetchFullText = in.readBoolean();
        markAsRead = in.readBoolean();
        showMedia = in.readBoolean();
        compactView = in.readBoolean();
        smallFont = in.readBoolean();
        defaultFontSize = in.readInt();
        feedFontSize = in.readInt();
    }

    // ---- entry lists: bookmarks, saved pages, speed dials, search engines, hot keys.
    // Each is kept as one record of store LIST_STORE in the format of PageLoader.writeRecords;
    // a list never stored comes from the built-in resource of its name, when there is one.

    static final String LIST_STORE = "lists";
    /** The list names; record id = index + 1 (the ids above are free for other records). */
    static final String[] LIST_NAMES = {"b4", "sp", "sd", "h2", "hk1"};

    /** The bookmarks (title label 7) and the saved pages (title label 431). */
    static EntryList bookmarks;
    static EntryList savedPages;
    /** Pages opened lately, newest first: 14-field entries like a loader's arguments. */
    static Vector speedDials;
    static Vector recentList;
    /** Search engines: {query address the encoded text is appended to, name, icon, charset}. */
    static Vector searchEngines;
    static int searchEngineIndex = 0;
    /** Search engines the gateway sent (records 103, committed by record 35). */
    static Vector savedEntries;
    static int resultCode;
    /** Hot keys: the key codes ((prefix << 16) | key), then the label numbers of their actions. */
    static int[] hotkeys;
    static int menuCount;
    static int hotkeyFormat;

    /** The bookmark folder shown last, opened again on the first build of the list. */
    static String lastPath = "/";
    static boolean restorePending = true;
    /** Set while a list page is built again in place: it keeps its layout mode. */
    static boolean refreshing;
    static Object[] bookmarkCursor;
    static String lastBookmarkTitle;
    static String lastSavedTitle;
    /** Icon bytes of the bookmark in the open form. */
    static byte[] pendingBytes;
    /** The "new entry" link of the start page. */
    static Object[] newFeedEntry = {null, null, loadResource("feed"), new Byte((byte) 0), "/"};
    /** Built-in entries "o:X" and "o:u" are kept only when these are set. */
    static boolean flagU;
    static boolean flagW;

    /** Loads every list; called once at start, after the settings. */
    static void loadLists() {
        loadBookmarks();
        loadSavedPages();
        loadSpeedDials();
        loadSearchEngines();
        loadHotkeys();
    }

    static void loadBookmarks() {
        if (bookmarks == null) {
            bookmarks = new EntryList("b4", 7, loadList("b4"));
        }
    }

    static void loadSavedPages() {
        if (savedPages == null) {
            savedPages = new EntryList("sp", 431, loadList("sp"));
        }
    }

    static void loadSpeedDials() {
        if (speedDials == null) {
            recentList = speedDials = loadList("sd");
        }
    }

    static void loadSearchEngines() {
        if (searchEngines == null) {
            searchEngines = loadList("h2");
        }
    }

    static void loadHotkeys() {
        Vector table = loadList("hk1");
        if (table.size() == 3) {
            hotkeyFormat = ((Integer) table.elementAt(1)).intValue();
            hotkeys = (int[]) table.elementAt(2);
            menuCount = hotkeys.length >> 1;
        }
    }

    static void saveBookmarks() {
        saveList(bookmarks);
    }

    static void saveSavedPages() {
        saveList(savedPages);
    }

    static void saveSpeedDials() {
        PageLoader.writeRecords(null, "sd", speedDials);
    }

    private static void saveList(EntryList list) {
        if (list != null) {
            list.readOnly = !PageLoader.writeRecords(null, list.name, list.items);
            list.modified = false;
        }
    }

    /**
     * The list from its record, or else from its resource; empty when neither has it. writeRecords
     * writes a record in the layout of the resources, so it is read back as one.
     */
    private static Vector loadList(String name) {
        int id = recordOf(name);
        Vector list = null;
        DataInputStream in = openStream(id);
        if (in != null) {
            list = PageLoader.readRecords(in, true, name, id);
        }
        if (list == null) {
            list = PageLoader.readRecords(null, true, name, id);
        }
        return list == null ? new Vector() : list;
    }

    private static int recordOf(String name) {
        for (int i = 0; i < LIST_NAMES.length; i++) {
            if (LIST_NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Keeps the data as the record of the list of that name. */
    static boolean saveRecords(String name, byte[] data) {
        int id = recordOf(name);
        if (id == -1) {
            return false;
        }
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(LIST_STORE, true, LIST_STORE);
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordStore(store);
        }
    }

    /** The record of that id of store LIST_STORE, or null when it is missing or empty. */
    static DataInputStream openStream(int id) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(LIST_STORE, false, LIST_STORE);
            byte[] data = store.getRecord(id);
            return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(store);
        }
    }

    static void closeStream(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Puts the entry read at position id (its place in the stored list), else at the end. */
    static void insertEntry(Vector list, Object[] entry, int id) {
        if (id >= 0 && id < list.size()) {
            list.insertElementAt(entry, id);
        } else {
            list.addElement(entry);
        }
    }

    /** Field f of search engine i: 0 the query address, 1 the name, 2 the icon bytes. */
    static Object searchEngineField(int i, int f) {
        loadSearchEngines();
        Object[] engine = (Object[]) searchEngines.elementAt(i);
        return f < engine.length ? engine[f] : null;
    }

    /** The search engines the gateway sent take the place of the list (none sent: kept). */
    static void commitEntries() {
        if (savedEntries != null && savedEntries.size() > 0) {
            searchEngines = savedEntries;
            if (searchEngineIndex >= searchEngines.size()) {
                searchEngineIndex = 0;
            }
            PageLoader.writeRecords(null, "h2", searchEngines);
        }
        savedEntries = null;
    }

    /** A folder label from a typed name: trimmed, control characters dropped, '/' at the end. */
    static String sanitize(String name) {
        StringBuffer b = new StringBuffer(name.length() + 1);
        name = name.trim();
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) >= ' ') {
                b.append(name.charAt(i));
            }
        }
        return b.append('/').toString();
    }

    /** A folder label as the folder form shows it: without its '/'. */
    static String stripSlash(String label) {
        return endsWithSlash(label, '/') ? label.substring(0, label.length() - 1) : label;
    }

    /**
     * An address the bookmark form can keep as it stands: no blanks, and a host with a dot inside
     * it (the "http://" may be left out), or a file.
     */
    static boolean isValidUrl(String url) {
        if (url == null || url.indexOf(' ') >= 0 || !FileUtil.isValidUrl(url = normalizeUrl(url))) {
            return false;
        }
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        String host = url.substring(start, end < 0 ? url.length() : end);
        int dot = host.indexOf('.');
        return dot > 0 && dot < host.length() - 1 || url.startsWith("file:");
    }

    /** A label as a list shows it: line breaks and other control characters become blanks. */
    static String cleanLabel(String label) {
        StringBuffer b = new StringBuffer(label.length());
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            b.append(c < ' ' ? ' ' : c);
        }
        return b.toString().trim();
    }

    /** The file path of a saved page as its form shows it. */
    static String localPath(String path) {
        return path == null ? "" : path;
    }

    /** Keeps a page saved to a file in the saved pages (top folder). */
    static void addSavedPage(String path, String title) {
        loadSavedPages();
        savedPages.items.addElement(new Object[] {path, title == null || title.length() == 0 ? path : title, null, new Byte((byte) 0), "/"});
        saveSavedPages();
    }

    /**
     * Puts the page (a loader's arguments) first in the speed dials; an older dial of the address
     * goes, the list keeps historyLimit dials. Built-in pages and files are not kept.
     */
    static void addSpeedDial(Object[] page) {
        String url;
        if (page == null || (url = (String) page[0]) == null || isLocalUrl(url)) {
            return;
        }
        loadSpeedDials();
        Object[] dial = new Object[14];
        dial[0] = url;
        dial[1] = page[1] != null ? page[1] : url;
        dial[2] = page[2] instanceof byte[] ? page[2] : null;
        dial[4] = "/";
        dial[5] = page[5];
        dial[6] = page[6];
        removeSpeedDial(url);
        speedDials.insertElementAt(dial, 0);
        if (speedDials.size() > max(1, historyLimit)) {
            speedDials.setSize(max(1, historyLimit));
        }
        saveSpeedDials();
    }

    private static boolean removeSpeedDial(String url) {
        for (int i = speedDials.size(); --i >= 0;) {
            if (url.equals(((Object[]) speedDials.elementAt(i))[0])) {
                speedDials.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The commands of the list pages and their menus 257, 276 and 259, on the page of the active
     * window: 26210 and 45085/25168 open the selected entry (a folder, a bookmark's address, a
     * saved page's file), 25700 goes up, 100 deletes, 25197 marks to move, 26978 marks or
     * unmarks, 25954 moves the marked entries here, 26977 sorts by name, 25203 puts folders
     * first; 22372 deletes the selected speed dial. False for any other code or page.
     */
    static boolean runListCommand(int code) {
        Config window = AppMain.instance == null ? null : AppMain.instance.activeWindow;
        PageLoader page = window == null ? null : window.loader;
        if (page == null) {
            return false;
        }
        if (code == 22372) {
            String url = page.linkUrl(window.selection);
            if (speedDials != null && url != null && removeSpeedDial(url)) {
                saveSpeedDials();
                window.reload(false);
            }
            return true;
        }
        EntryList list = page.menuPage ? bookmarks : page.savedPagesShown ? savedPages : null;
        if (list == null) {
            return false;
        }
        int n = page.entryIndexAt(window.selection);
        switch (code) {
            case 26210:
            case 45085:
            case 25168:
                if (!list.enter(n)) {
                    Object[] entry = list.getEntry(n);
                    if (entry != null) {
                        AppMain.instance.openLink((String) entry[0]);
                    }
                    return true;
                }
                break;
            case 25700:
                list.up();
                break;
            case 100:
                list.delete(n);
                break;
            case 25197:
                list.mark(n, false);
                break;
            case 26978:
                list.mark(n, true);
                break;
            case 25954:
                list.paste();
                break;
            case 26977:
                list.sort(true);
                break;
            case 25203:
                list.sort(false);
                break;
            default:
                return false;
        }
        if (list == bookmarks) {
            lastPath = list.path;
        }
        if (list.modified) {
            saveList(list);
            list.restoreScroll = true;
        }
        refreshing = true;
        window.reload(false);
        refreshing = false;
        return true;
    }

    /**
     * The links of the saved pages list: an entry links by its index and opens its file. False
     * for any other address.
     */
    static boolean runListCommand(String url) {
        Config window = AppMain.instance == null ? null : AppMain.instance.activeWindow;
        PageLoader page = window == null ? null : window.loader;
        int index = parseInt(url, -1);
        if (page == null || !page.savedPagesShown || savedPages == null || index < 0 || index >= savedPages.items.size()
                || !String.valueOf(index).equals(url)) {
            return false;
        }
        AppMain.instance.openLink((String) ((Object[]) savedPages.items.elementAt(index))[0]);
        return true;
    }

    // ---- gateway connection

    // The gateway in use; the stand-in (stubs/gateway/GatewayServer.java) listens on this
    // machine's port 8080 for HTTP and socket requests alike.
    static String connectionUrl = "http://127.0.0.1:8080/";
    // Addresses the connection page and the server probe choose from.
    static String[] servers = {"http://127.0.0.1:8080/", "socket://127.0.0.1:8080", "http://localhost:8080/", "socket://localhost:8080"};
    // Opened and kept open before requests when keepConnection is set.
    static String pingUrl = "http://127.0.0.1:8080/ping";
    // Plain exchange (the default) or secure records; see setSecureExchange.
    static boolean rawMode = true;
    static boolean skipVerify = true;
    static boolean secureMode = false;
    static boolean connectTimeouts = true;
    static boolean preconnect = false;
    static final Object connectLock = new Object();
    static final Object connectionLock = new Object();
    static MuxChannel sharedChannel;
    static String currentServer;
    static CloseTask idleCloseTask;
    static final RuntimeException restartSignal = new RuntimeException("restart");
    static final RuntimeException cancelSignal = new RuntimeException("cancelled");
    static String errorMessage;
    // False after the gateway refused the session (502) until a page arrives again.
    static boolean connected = true;
    static boolean connectedOnce = false;
    static boolean loadedOnce = false;
    static long lastCheckTime = 0L;

    // request values
    static String languageCode = localeLanguage();
    static String clientInfo = systemInfo();
    static int variant = 0;
    static boolean resetPending = false;
    static boolean inlineUpload = true;
    static byte[] pendingUpload;
    static boolean forceJpeg = false;
    static boolean imageSupport = true;
    static boolean reducedColors = false;
    static int debugLevel = -1;

    // traffic of this session; sentTraffic/receivedTraffic hold what earlier sessions added up
    // to, totalTraffic both directions since the last reset
    static long bytesSent = 0L;
    static long bytesReceived = 0L;
    static long totalTraffic = 0L;

    // copies of the page stream for "save page"
    static boolean captureEnabled = true;
    static boolean captureAll = false;
    static boolean recordPages = false;

    // values the gateway pushes (records 110 and 119); the blobs are kept in record store "b"
    // as records 1 to 3 and travel back with every request (getStoredValue)
    static String sessionName = "";
    static byte sessionFlag = 0;
    static String pendingName = "";
    static byte pendingFlag = 0;
    static int checksumA = 1;
    static int checksumB = 2;
    static int checksumC = 3;
    static byte[][] sessionData = loadSession();
    static boolean savePending = sessionData[1] == null;
    static String clientId = loadClientId();

    // secure exchange: key agreed in a type-2 header record, a SHA-256 keystream and an
    // HMAC-SHA-256 over every record (see RecordCipher)
    static RecordCipher cipher;
    static Digest checksum;
    static int sequence;
    static DataOutputStream fileOut;
    private static long keyId;
    private static byte[] clientKey;
    private static byte[] masterKey;
    private static OutputStream sendOut;
    private static final ByteArrayOutputStream sendData = new ByteArrayOutputStream();
    private static final Random random = new Random();

    /**
     * Turns the secure record exchange on or off; the plain exchange is the default. A key agreed
     * before is dropped, so the exchange starts with a fresh key agreement. secureMode tells the
     * gateway of the mode in every request (value 72).
     */
    static void setSecureExchange(boolean on) {
        rawMode = !on;
        skipVerify = !on;
        secureMode = on;
        keyId = 0L;
        MuxChannel.closeShared();
    }

    /** Makes the cipher and the digest of the secure exchange ready. */
    static void prepareConnection() {
        if (cipher == null) {
            cipher = new RecordCipher();
            checksum = new Digest();
        }
    }

    /** Wakes a loader that waits in the queue of openPage; it goes on once out of the queue. */
    static void startLoader(PageLoader loader) {
        notifyOn(loader);
    }

    static String headerString(int part) {
        switch (part) {
            case 0:
                return clientId;
            case 1:
                return sessionName;
            default:
                return languageCode;
        }
    }

    private static String localeLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    private static String systemInfo() {
        String platform = System.getProperty("microedition.platform");
        String profiles = System.getProperty("microedition.profiles");
        return (platform == null ? "" : platform) + ";" + (profiles == null ? "" : profiles);
    }

    // ---- records 110 and 119: what the gateway pushes is kept in record store "b"

    /** The blob sent back as value 0 (h), 1 (c) or 2 (a), or null. */
    static String getStoredValue(int index) {
        byte[] data = sessionData[index];
        return data == null ? null : new String(data);
    }

    /**
     * Keeps the data as record id of the store; the ids 1 to 3 hold the three blobs. Returns the
     * id, or -1 when the data could not be kept.
     */
    static int updateChecksum(int id, byte[] data, String storeName, boolean append) {
        if (id < 1 || id > 3 || data == null || data.length == 0) {
            return -1;
        }
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, storeName);
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            if (append) {
                byte[] old = store.getRecord(id);
                if (old != null) {
                    byte[] joined = new byte[old.length + data.length];
                    System.arraycopy(old, 0, joined, 0, old.length);
                    System.arraycopy(data, 0, joined, old.length, data.length);
                    data = joined;
                }
            }
            store.setRecord(id, data, 0, data.length);
            sessionData[id - 1] = data;
            return id;
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore(store);
        }
    }

    /** Forgets what the gateway pushed (after a 502). */
    static void clearSession() {
        try {
            RecordStore.deleteRecordStore("b");
        } catch (Exception e) {
        }
        sessionData = new byte[4][];
        checksumA = 1;
        checksumB = 2;
        checksumC = 3;
        sessionName = "";
        pendingName = "";
        savePending = true;
        connected = false;
        clientId = loadClientId();
        keyId = 0L;
    }

    private static byte[][] loadSession() {
        byte[][] data = new byte[4][];
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("b", false, "b");
            for (int id = 1; id <= 4 && id < store.getNextRecordID(); id++) {
                byte[] record = store.getRecord(id);
                data[id - 1] = record == null || record.length == 0 ? null : record;
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return data;
    }

    // record 4 of store "b" keeps the id this client made for itself on its first run
    private static String loadClientId() {
        byte[] id = sessionData[3];
        if (id == null) {
            id = Long.toString(System.currentTimeMillis() ^ new Random().nextLong() & 0x7fffffffffffL, 36).getBytes();
            RecordStore store = null;
            try {
                store = MultiME.openRecordStore("b", true, "b");
                while (store.getNextRecordID() <= 4) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(4, id, 0, id.length);
            } catch (Exception e) {
            } finally {
                closeStore(store);
            }
            sessionData[3] = id;
        }
        return new String(id);
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- tasks of the network path (CloseTask codes)

    /**
     * The work of the CloseTask codes the network path schedules: 9 reopens the page after the
     * gateway dropped the session, 11 stops a load that hangs (4 min watchdog), 18 closes the
     * shared socket 10 s after its last request, 20 closes the streams and connections handed
     * over, 25 opens a connection to the gateway ahead of the first request.
     */
    static void runNetworkTask(CloseTask task, int code, AppMain canvas, Vector resources) {
        switch (code) {
            case 9:
                connected = true;
                if (canvas != null && canvas.activeWindow != null) {
                    canvas.activeWindow.reload(true);
                }
                break;
            case 11:
                if (canvas != null && canvas.activeWindow != null && canvas.activeWindow.loader != null) {
                    canvas.activeWindow.loader.cancel();
                }
                break;
            case 18:
                if (sharedChannel == null || task != idleCloseTask) {
                    task.cancel();
                } else if (task.startTime != -1 && System.currentTimeMillis() > task.startTime) {
                    task.cancel();
                    MuxChannel.closeShared();
                }
                break;
            case 20:
                for (int i = 0; i < resources.size(); i++) {
                    Object resource = resources.elementAt(i);
                    try {
                        if (resource instanceof InputStream) {
                            ((InputStream) resource).close();
                        } else if (resource instanceof OutputStream) {
                            ((OutputStream) resource).close();
                        } else if (resource instanceof Connection) {
                            ((Connection) resource).close();
                        }
                    } catch (Exception e) {
                    }
                }
                resources.removeAllElements();
                break;
            case 25:
                try {
                    Connection warmUp = FakeConnector.open(pingUrl, Connector.READ, connectTimeouts);
                    notifyOn(connectLock);
                    warmUp.close();
                } catch (Exception e) {
                    notifyOn(connectLock);
                }
                break;
        }
    }

    // ---- secure exchange

    /**
     * Starts the secure output of one exchange (an HTTP request, or a socket connection) on
     * raw: the key id, and with a key the client's public value and a fresh nonce. Without a key
     * there is nothing to send: the gateway answers with a type-2 header record that carries
     * one, and null is returned. Otherwise the returned stream collects the data, which
     * flushOutput sends as DATA records.
     */
    static DataOutputStream wrapOutput(DataOutputStream raw) throws IOException {
        prepareConnection();
        sendOut = raw;
        raw.writeLong(keyId);
        if (keyId == 0L) {
            raw.flush();
            return null;
        }
        byte[] nonce = new byte[32];
        checksum.update((int) System.currentTimeMillis());
        checksum.update((int) random.nextLong());
        checksum.digest(nonce, 0);
        raw.writeShort(clientKey.length);
        raw.write(clientKey);
        raw.write(nonce, 0, 16);
        cipher.init(masterKey, nonce, 16);
        resetCompression();
        fileOut = new DataOutputStream(PageLoader.sharedBuffer);
        return new DataOutputStream(sendData);
    }

    /**
     * Sends what was written since the last call as DATA records; PageLoader.sharedBuffer then
     * holds the bytes sent. With more false the exchange's output is complete.
     */
    static void flushOutput(boolean more) throws IOException {
        PageLoader.sharedBuffer.reset();
        byte[] data = sendData.toByteArray();
        sendData.reset();
        PageLoader.writeChunk(data, 0, data.length);
        if (sendOut != null) {
            PageLoader.sharedBuffer.writeTo(sendOut);
            sendOut.flush();
        }
        if (!more) {
            sendOut = null;
        }
    }

    /** Drops unsent data and starts the record numbers again. */
    static void resetCompression() {
        sequence = 0;
        sendData.reset();
        PageLoader.sharedBuffer.reset();
    }

    /** The bytes of a big-endian unsigned number as 32-bit words, the highest first. */
    static int[] readKeys(byte[] data, int length) {
        int[] value = new int[(length + 3) >> 2];
        for (int i = 0; i < length; i++) {
            int k = length - 1 - i;
            value[value.length - 1 - (k >> 2)] |= (data[i] & 0xff) << ((k & 3) << 3);
        }
        return value;
    }

    /**
     * Agrees the key of a type-2 header record (Diffie-Hellman, generator 2): modulus and the
     * gateway's public value are given, the key id is sent back with every request. The key is
     * the SHA-256 of the shared value and the record's data.
     */
    static void agreeKey(byte[] data, int[] modulus, int[] serverValue, long id) {
        prepareConnection();
        int n = modulus.length;
        byte[] secret = new byte[32];
        checksum.update((int) System.currentTimeMillis());
        checksum.update((int) random.nextLong());
        checksum.update((int) Runtime.getRuntime().freeMemory());
        checksum.digest(secret, 0);
        int[] exponent = readKeys(secret, 32);
        int[] base = new int[n];
        base[n - 1] = 2;
        byte[] shared = wordBytes(modPow(fit(serverValue, n), exponent, modulus));
        clientKey = wordBytes(modPow(base, exponent, modulus));
        Digest digest = new Digest();
        digest.update(shared, 0, shared.length);
        digest.update(data, 0, data.length);
        masterKey = new byte[32];
        digest.digest(masterKey, 0);
        keyId = id;
    }

    private static int[] fit(int[] value, int n) {
        int[] result = new int[n];
        for (int i = 1; i <= n && i <= value.length; i++) {
            result[n - i] = value[value.length - i];
        }
        return result;
    }

    private static byte[] wordBytes(int[] value) {
        byte[] bytes = new byte[value.length << 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value[i >> 2] >>> (24 - ((i & 3) << 3)));
        }
        return bytes;
    }

    private static int[] modPow(int[] base, int[] exponent, int[] modulus) {
        int[] result = new int[modulus.length];
        result[result.length - 1] = 1;
        boolean started = false;
        for (int i = 0; i < exponent.length << 5; i++) {
            boolean bit = (exponent[i >> 5] << (i & 31)) < 0;
            if (started) {
                result = mulMod(result, result, modulus);
            }
            if (bit) {
                result = mulMod(result, base, modulus);
                started = true;
            }
        }
        return result;
    }

    // a * b mod m, bit by bit from the top of a; a, b < m
    private static int[] mulMod(int[] a, int[] b, int[] m) {
        int n = m.length;
        int[] r = new int[n];
        for (int i = 0; i < n << 5; i++) {
            int carry = 0;
            for (int j = n - 1; j >= 0; j--) {
                int next = r[j] >>> 31;
                r[j] = r[j] << 1 | carry;
                carry = next;
            }
            if (carry != 0 || compare(r, m) >= 0) {
                subtract(r, m);
            }
            if ((a[i >> 5] << (i & 31)) < 0) {
                long sum = 0;
                for (int j = n - 1; j >= 0; j--) {
                    sum += (r[j] & 0xffffffffL) + (b[j] & 0xffffffffL);
                    r[j] = (int) sum;
                    sum >>>= 32;
                }
                if (sum != 0 || compare(r, m) >= 0) {
                    subtract(r, m);
                }
            }
        }
        return r;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return (a[i] & 0xffffffffL) < (b[i] & 0xffffffffL) ? -1 : 1;
            }
        }
        return 0;
    }

    private static void subtract(int[] a, int[] b) {
        long borrow = 0;
        for (int i = a.length - 1; i >= 0; i--) {
            long d = (a[i] & 0xffffffffL) - (b[i] & 0xffffffffL) - borrow;
            a[i] = (int) d;
            borrow = d < 0 ? 1 : 0;
        }
    }

    /** SHA-256 (FIPS 180-2). */
    static final class Digest {
        private static final int[] K = {
            0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
            0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
            0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
            0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
            0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
            0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
            0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
            0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
        private final int[] h = new int[8];
        private final int[] w = new int[64];
        private final byte[] block = new byte[64];
        private int fill;
        private long length;

        Digest() {
            reset();
        }

        void reset() {
            h[0] = 0x6a09e667; h[1] = 0xbb67ae85; h[2] = 0x3c6ef372; h[3] = 0xa54ff53a;
            h[4] = 0x510e527f; h[5] = 0x9b05688c; h[6] = 0x1f83d9ab; h[7] = 0x5be0cd19;
            fill = 0;
            length = 0;
        }

        void update(int b) {
            block[fill++] = (byte) b;
            length++;
            if (fill == 64) {
                compress();
                fill = 0;
            }
        }

        void update(byte[] data, int off, int len) {
            for (int i = 0; i < len; i++) {
                update(data[off + i]);
            }
        }

        /** Writes the 32-byte digest at out[off] and starts again. */
        void digest(byte[] out, int off) {
            long bits = length << 3;
            update(0x80);
            while (fill != 56) {
                update(0);
            }
            for (int i = 56; i >= 0; i -= 8) {
                update((int) (bits >>> i));
            }
            for (int i = 0; i < 32; i++) {
                out[off + i] = (byte) (h[i >> 2] >>> (24 - ((i & 3) << 3)));
            }
            reset();
        }

        private void compress() {
            for (int i = 0; i < 16; i++) {
                w[i] = (block[i << 2] & 0xff) << 24 | (block[(i << 2) + 1] & 0xff) << 16 | (block[(i << 2) + 2] & 0xff) << 8 | block[(i << 2) + 3] & 0xff;
            }
            for (int i = 16; i < 64; i++) {
                int s0 = (w[i - 15] >>> 7 | w[i - 15] << 25) ^ (w[i - 15] >>> 18 | w[i - 15] << 14) ^ w[i - 15] >>> 3;
                int s1 = (w[i - 2] >>> 17 | w[i - 2] << 15) ^ (w[i - 2] >>> 19 | w[i - 2] << 13) ^ w[i - 2] >>> 10;
                w[i] = w[i - 16] + s0 + w[i - 7] + s1;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], k = h[7];
            for (int i = 0; i < 64; i++) {
                int t1 = k + ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g) + K[i] + w[i];
                int t2 = ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
                k = g;
                g = f;
                f = e;
                e = d + t1;
                d = c;
                c = b;
                b = a;
                a = t1 + t2;
            }
            h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
        }
    }

    /**
     * The cipher of the secure exchange, one state for each direction (0 receive, 1 send). A
     * record is the 4-byte sequence number (counted, not sent), the 3-byte header and the
     * payload; header and payload are XORed with a keystream (SHA-256 of key and block number)
     * and the MAC is HMAC-SHA-256 over the sequence number and the encrypted bytes.
     */
    static final class RecordCipher {
        private final byte[][] streamKey = new byte[2][];
        private final byte[][] macKey = new byte[2][];
        private final Digest[] mac = {new Digest(), new Digest()};
        private final byte[][] stream = new byte[2][32];
        private final int[] streamPos = new int[2];
        private final int[] block = new int[2];
        private final int[] head = new int[2];

        /** Keys of one exchange from the agreed key and the exchange's nonce. */
        void init(byte[] key, byte[] nonce, int nonceLength) {
            for (int d = 0; d < 2; d++) {
                // labels 1/2 client to gateway, 3/4 gateway to client
                streamKey[d] = derive(key, nonce, nonceLength, d == 1 ? 1 : 3);
                macKey[d] = derive(key, nonce, nonceLength, d == 1 ? 2 : 4);
                streamPos[d] = 32;
                block[d] = 0;
                restart(d);
            }
        }

        /** Receiving: adds the bytes to the MAC, then decrypts them. */
        void apply(byte[] data, int off, int len) {
            crypt(0, data, off, len);
        }

        /** Sending: encrypts the bytes, then adds them to the MAC. */
        void update(byte[] data, int off, int len) {
            crypt(1, data, off, len);
        }

        /** The MAC of the record received, at out[off]. */
        void verify(byte[] out, int off) {
            close(0, out, off);
        }

        /** The MAC of the record sent, at out[off]. */
        void finish(byte[] out, int off) {
            close(1, out, off);
        }

        private void crypt(int d, byte[] data, int off, int len) {
            Digest digest = mac[d];
            for (int i = off; i < off + len; i++) {
                if (head[d] < 4) {
                    head[d]++;
                    digest.update(data[i]);
                    continue;
                }
                if (streamPos[d] == 32) {
                    Digest next = new Digest();
                    next.update(streamKey[d], 0, 32);
                    int n = block[d]++;
                    next.update(n >>> 24);
                    next.update(n >>> 16);
                    next.update(n >>> 8);
                    next.update(n);
                    next.digest(stream[d], 0);
                    streamPos[d] = 0;
                }
                if (d == 0) {
                    digest.update(data[i]);
                }
                data[i] ^= stream[d][streamPos[d]++];
                if (d == 1) {
                    digest.update(data[i]);
                }
            }
        }

        private void close(int d, byte[] out, int off) {
            byte[] inner = new byte[32];
            mac[d].digest(inner, 0);
            Digest outer = new Digest();
            for (int i = 0; i < 64; i++) {
                outer.update((i < 32 ? macKey[d][i] : 0) ^ 0x5c);
            }
            outer.update(inner, 0, 32);
            outer.digest(out, off);
            restart(d);
        }

        private void restart(int d) {
            mac[d].reset();
            for (int i = 0; i < 64; i++) {
                mac[d].update((i < 32 ? macKey[d][i] : 0) ^ 0x36);
            }
            head[d] = 0;
        }

        private static byte[] derive(byte[] key, byte[] nonce, int nonceLength, int label) {
            Digest digest = new Digest();
            digest.update(key, 0, key.length);
            digest.update(nonce, 0, nonceLength);
            digest.update(label);
            byte[] result = new byte[32];
            digest.digest(result, 0);
            return result;
        }
    }

    // ---- tables of the DEFLATE decoder in RecordInflater (filled by its first instance)
    static int[] distBase = new int[30];
    static int[] lengthBase = new int[29];

    /**
     * Builds the decoding tree of a canonical Huffman code from its code lengths: node n has its
     * two children at table[n] (bit 0) and table[n + 1] (bit 1); a child is the index of the
     * next node, or a leaf as 0x8000 | symbol.
     */
    static void buildTable(byte[] lengths, int count, short[] table) {
        int[] lengthCount = new int[16];
        for (int i = 0; i < count; i++) {
            lengthCount[lengths[i]]++;
        }
        lengthCount[0] = 0;
        int[] nextCode = new int[16];
        for (int bits = 1, code = 0; bits < 16; bits++) {
            code = code + lengthCount[bits - 1] << 1;
            nextCode[bits] = code;
        }
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        int free = 2;
        for (int symbol = 0; symbol < count; symbol++) {
            int length = lengths[symbol];
            if (length == 0) {
                continue;
            }
            int code = nextCode[length]++;
            int node = 0;
            for (int bit = length - 1; bit > 0; bit--) {
                int slot = node + (code >> bit & 1);
                if (table[slot] == 0) {
                    table[slot] = (short) free;
                    free += 2;
                }
                node = table[slot];
            }
            table[node + (code & 1)] = (short) (0x8000 | symbol);
        }
    }

    /** The buffer size a page header asks for (PageLoader.initFromPage), within free memory. */
    static int bufferSizeFor(int size) {
        long free = Runtime.getRuntime().freeMemory() / 4;
        if (size <= 0) {
            return 1024;
        }
        return free > 1024 && size > free ? (int) free : size;
    }

    /** Commands of the network area: 45081 saves the page on screen. */
    static boolean runNetCommand(int code) {
        if (code == 45081) {
            AppMain canvas = AppMain.instance;
            String saved = canvas == null || canvas.activeWindow == null ? null : savePage(canvas.activeWindow.loader);
            if (canvas != null) {
                canvas.showAlert(-1, saved != null ? text(431) + ": " + saved : text(176) + " (error)", text(saved != null ? 176 : 633));
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the page stream captured while the page was loaded as a saved page file (.omc: u16
     * header length, header, UTF address, UTF title, s32 length, the page stream) in the phone's
     * files, and adds it to the saved pages. Returns the file's address, or null.
     */
    static String savePage(PageLoader page) {
        if (page == null || page.recordBuffer == null || page.recordBuffer.size() == 0) {
            return null;
        }
        try {
            String title = page.getDescription(false);
            String address = page.getUrl();
            if (title == null || title.length() == 0) {
                title = address;
            }
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < title.length() && name.length() < 24; i++) {
                char c = title.charAt(i);
                name.append(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' ? c : '_');
            }
            FileStore store = storeFor(null);
            String folder = "RMS:/";
            if (!(store instanceof RmsFileStore)) {
                String[] roots = store.listRoots();
                if (roots == null || roots.length == 0) {
                    return null;
                }
                folder = roots[0];
            }
            String path = folder + name + "_" + (System.currentTimeMillis() / 1000 % 100000) + ".omc";
            byte[] records = page.recordBuffer.toByteArray();
            ByteStream file = new ByteStream(records.length + 300);
            DataOutputStream out = new DataOutputStream(file);
            byte[] header = "omc1".getBytes();
            out.writeShort(header.length);
            out.write(header);
            out.writeUTF(address == null ? "" : address);
            out.writeUTF(title);
            out.writeInt(records.length);
            out.write(records);
            store.setPath(path);
            if (!store.exists()) {
                store.create();
            }
            if (!store.writeBytes(file.copyBytes())) {
                return null;
            }
            String url = "file:///" + path;
            addSavedPage(url, title);
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- links that leave the program's own pages

    /** Ask before a page outside the program is loaded from a page that set confirmPending. */
    static boolean confirmExternal = true;

    // ---- file manager: stores, listings, file operations, remote accounts ----

    /** The store of "file:///" pages (PageLoader.openPage) and the store of the file browser. */
    static FileStore localFile;
    static FileStore fileInfo;
    /** The local listing (also the storage of the account form's local folder) and the remote one. */
    static FileUtil localFiles;
    static RemoteListing remoteFiles;
    /** The client of the active remote account; null before the first connect. */
    static FtpClient session;
    /** The running file operation; the progress page reads it as sourceItem and targetItem. */
    static FileOperation fileOperation;
    static FileOperation sourceItem;
    static FileOperation targetItem;
    /** Remote accounts: String[16] each (see PageLoader.buildAccountForm); kept with the settings. */
    static Vector accounts;
    static int activeAccount = -1;
    static String remotePath = "/";
    /** The file shown in the text viewer. */
    static String textPath;
    static String selectedLocal;
    static String selectedRemote;
    /**
     * File API of the device, found by detectFileApi: 0 none (files only in "RMS:/"), 1 the older
     * vendor API (FileAccessor), 2 the newer vendor API (FileAccess), 3 JSR-75 (LocalFile).
     */
    static int fileApiVersion = -1;
    /** The store of the listed folder, numbered like fileApiVersion, or 4 for "RMS:/". */
    static int storageMode;
    /** Device family: 0 a generic MIDP device, 4 one that keeps files in RMS only. */
    static int platform;
    static boolean encodePaths;
    static boolean showHidden;
    static boolean readOnly;
    static boolean paging = true;
    static int pageSize = 20;
    /** Word wrap of the text viewer (menu 262 item 53252); off keeps each line of the file on one screen line. */
    static boolean textWrap = true;
    static boolean simpleLists;
    /** The targets of the file menus: the local pane (or a page's link) and the remote pane. */
    static FileTarget linkTarget = new FileTarget(false);
    static FileTarget frameTarget = new FileTarget(true);
    /** Check marks of the file menus: multi-selection (24886) and details in the listings (53258). */
    public static boolean multiSelect;
    public static boolean showDetails;
    /** Order of the listings (menu 280): 0 name, 1 type, 2 size, 3 date (remote), 6 as read. */
    public static int selectedMode;
    /** The sound played from the file manager (26165, 26167). */
    static Player soundPlayer;
    // the copied or cut entries, waiting for paste
    static String[] clipNames;
    static String clipFolder;
    static boolean clipMove;

    /** Finds the device's file API by the connection its connector gives for a file root. */
    static void detectFileApi() {
        fileApiVersion = 0;
        try {
            Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                Connection connection = FakeConnector.open("file:///" + roots.nextElement(), Connector.READ);
                fileApiVersion = connection instanceof com.motorola.io.file.FileConnection ? 2 : connection instanceof com.motorola.io.FileConnection ? 1 : connection instanceof javax.microedition.io.file.FileConnection ? 3 : 0;
                connection.close();
            }
        } catch (Throwable e) {
        }
        platform = fileApiVersion == 0 ? 4 : 0;
    }

    /** A new store of the device's file system, or of RMS where the device has no file API. */
    static FileStore deviceStore() {
        if (fileApiVersion < 0) {
            detectFileApi();
        }
        switch (fileApiVersion) {
            case 3:
                return new LocalFile();
            case 2:
                return new FileAccess();
            case 1:
                return new FileAccessor();
            default:
                return new RmsFileStore();
        }
    }

    /** store when it is of the kind storageMode asks for, else a new store of that kind. */
    static FileStore ensureFile(FileStore store) {
        if (fileApiVersion < 0) {
            detectFileApi();
        }
        int mode = storageMode == 0 ? (fileApiVersion == 0 ? 4 : fileApiVersion) : storageMode;
        int kind = store instanceof RmsFileStore ? 4 : store instanceof LocalFile ? 3 : store instanceof FileAccess ? 2 : store instanceof FileAccessor ? 1 : -1;
        if (kind == mode) {
            return store;
        }
        return mode == 4 ? new RmsFileStore() : deviceStore();
    }

    /** The browser's store for path ("RMS:/" paths are kept in RMS); sets storageMode. */
    static FileStore storeFor(String path) {
        if (fileApiVersion < 0) {
            detectFileApi();
        }
        storageMode = path != null && path.startsWith("RMS:/") || fileApiVersion == 0 ? 4 : fileApiVersion;
        return fileInfo = ensureFile(fileInfo);
    }

    // ---- RMS helpers of RmsFileStore ----

    static void closeRecordStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    static boolean deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String prepareForUtf(String s) {
        return s == null ? "" : s;
    }

    /** path with every "//" made one '/'; clean paths stay as they are. */
    static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        int start = path.startsWith("RMS:/") ? 5 : 0;
        int at;
        while ((at = path.indexOf("//", start)) >= 0) {
            path = path.substring(0, at) + path.substring(at + 1);
        }
        return path;
    }

    /** Sorts the Object[]{store, path} entries from..to-1 of v by path. */
    static void sortEntries(Vector v, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            Object entry = v.elementAt(i);
            String path = (String) ((Object[]) entry)[1];
            int j = i;
            while (j > from && ((String) ((Object[]) v.elementAt(j - 1))[1]).compareTo(path) > 0) {
                v.setElementAt(v.elementAt(j - 1), j);
                j--;
            }
            v.setElementAt(entry, j);
        }
    }

    // ---- listings and pages ----

    /** Makes the local listing exist; it starts at the roots. */
    static void prepareStorage() {
        if (localFiles == null) {
            localFiles = new FileUtil();
        }
    }

    /** A listing entry with its details (53258): the size of a file, and the date of a remote entry. */
    static String entryLabel(String name, boolean remote) {
        StringBuffer label = new StringBuffer(name);
        long size = !FileUtil.isFile(name) ? -1L : remote ? remoteFiles.getSize(name) : localFiles.sizeOf(name);
        if (size >= 0L) {
            label.append("  ").append(formatSize(size));
        }
        if (remote && !name.equals("..")) {
            label.append("  ").append(remoteFiles.getDate(name));
        }
        return label.toString();
    }

    /** A folder as the account form shows it ("file:///c/dl" or "c/dl/") as a listing path ("c/dl/"). */
    static String toLocalPath(String folder) {
        if (folder == null) {
            return "";
        }
        if (folder.startsWith("file:///")) {
            folder = folder.substring(8);
        }
        while (folder.startsWith("/")) {
            folder = folder.substring(1);
        }
        return folder.length() == 0 || folder.endsWith("/") ? folder : folder + "/";
    }

    /**
     * Opens the local listing in the active window as screen: 0 the file manager, 20 the folder
     * chooser of the account form, 1 that of the connection settings, 15 the target of a paste.
     */
    static void openScreen(int screen) {
        prepareStorage();
        if (localFiles.entries == null) {
            localFiles.setLocalDir(localFiles.getPath());
        }
        AppMain.instance.activeWindow.screenId = screen;
        AppMain.instance.openPage(26189);
    }

    /** Makes the remote listing exist; reload reads its folder again from the server. */
    static void loadRemoteListing(boolean reload, boolean quiet) {
        if (remoteFiles == null) {
            remoteFiles = new RemoteListing();
            session = remoteFiles.session;
        }
        if (reload && session.isConnected()) {
            try {
                remoteFiles.load();
            } catch (Exception e) {
                if (!quiet) {
                    AppMain.instance.showAlert(text(63) + " " + e.getMessage());
                }
            }
        }
        if (remoteFiles.entries == null) {
            remoteFiles.entries = new String[0];
        }
    }

    static void showListing(boolean local) {
        if (!local && remoteFiles != null) {
            // the remote folder a new folder goes into
            frameTarget.link = remoteFiles.getPath();
        }
        AppMain.instance.openPage(local ? 26189 : 61441);
    }

    /**
     * Resets the remote side before the account list is shown: disconnect closes the session,
     * else only the remote selection and paging are dropped unless keep.
     */
    static void resetState(boolean disconnect, boolean keep) {
        if (disconnect && session != null) {
            session.disconnect();
        }
        if (!keep && remoteFiles != null) {
            remoteFiles.selected.removeAllElements();
            remoteFiles.multiSelect = false;
            RemoteListing.firstIndex = 0;
        }
    }

    static void showAccounts() {
        AppMain.instance.openPage(61446);
    }

    // the active window shows the remote listing
    private static boolean remotePane() {
        Config window = AppMain.instance.activeWindow;
        return window != null && window.loader != null && parseCode(window.loader.getUrl()) == 61441;
    }

    // the active window shows the local listing
    private static boolean localPane() {
        Config window = AppMain.instance.activeWindow;
        return window != null && window.loader != null && parseCode(window.loader.getUrl()) == 26189;
    }

    // takes the focused entry of the listing shown into its currentEntry
    private static void focus() {
        String name = currentUrl(false);
        if (name == null || name.equals("http://")) {
            name = "";
        }
        if (remotePane()) {
            loadRemoteListing(false, true);
            remoteFiles.currentEntry = name;
        } else if (localFiles != null) {
            localFiles.currentEntry = name;
        }
    }

    /**
     * The file actions of the menus, by command code; false for a code that is not one. Codes:
     * 45084/61455 local files, 45083 remote files (or the accounts), 61472/61473 next and previous
     * page, 24890 mark, 57602/57603 mark all/none, 24886 multi-selection, 24881/24880 copy/cut,
     * 24884 delete, 24883 rename, 24882 new folder in the listed folder, 53261/53260 new folder/file
     * in the focused one, 24887 properties, 26163 open, 24885 use this folder (a chooser's choice,
     * else where copied or cut entries go), 61442 download, 61443 upload, 61453 connect,
     * 61445 disconnect, 61444 reload, 61451 delete account, 53248 save text, 53249 paste into the
     * text, 53252 word wrap on/off, 53274/53275 edit it.
     */
    static boolean runFileCommand(int code) {
        switch (code) {
            case 45084:
                openScreen(0);
                return true;
            case 61455:
                prepareStorage();
                localFiles.reload();
                showListing(true);
                return true;
            case 45083:
                loadRemoteListing(false, true);
                if (session.isConnected()) {
                    showListing(false);
                } else {
                    showAccounts();
                }
                return true;
            case 61472:
            case 61473:
                turnPage(code == 61472);
                return true;
            case 24890:
                focus();
                if (remotePane()) {
                    remoteFiles.toggle(remoteFiles.currentEntry);
                } else if (localFiles != null) {
                    localFiles.toggle(localFiles.currentEntry);
                }
                showListing(!remotePane());
                return true;
            case 57602:
            case 57603:
                if (remotePane()) {
                    remoteFiles.markAll(code == 57602);
                    showListing(false);
                } else if (localFiles != null) {
                    localFiles.markAll(code == 57602);
                    showListing(true);
                }
                return true;
            case 24886:
                if (localFiles != null) {
                    localFiles.setMultiSelect(!localFiles.multiSelect);
                    showListing(true);
                }
                return true;
            case 53253:
            case 53254:
            case 53255:
            case 53256:
            case 53257:
            case 53258:
                if (code == 53258) {
                    showDetails = !showDetails;
                } else {
                    selectedMode = code == 53257 ? 6 : code - 53253;
                }
                if (remotePane()) {
                    remoteFiles.sort();
                    showListing(false);
                } else if (localFiles != null) {
                    localFiles.reload();
                    showListing(true);
                }
                return true;
            case 24880:
            case 24881:
                copyFiles(code == 24880);
                return true;
            case 24884:
                deleteFiles();
                return true;
            case 24883:
                focus();
                AppMain.instance.editText(text(321), remotePane() ? remoteFiles.currentEntry : localFiles.currentEntry, 255, TextField.ANY, RENAME);
                return true;
            case 24882:
            case 53260:
            case 53261:
                focus();
                AppMain.instance.editText(text(code == 24882 ? 200 : code == 53261 ? 573 : 572), "", 255, TextField.ANY, code == 24882 ? LISTED_FOLDER : code == 53261 ? NEW_FOLDER : NEW_FILE);
                return true;
            case 24887:
                focus();
                AppMain.instance.openPage(53262);
                return true;
            case 26163:
            case 26164:
            case 26165:
            case 26167:
                // open as text, as image, as sound, or by its type
                focus();
                prepareStorage();
                linkTarget.address = localFiles.currentEntry;
                openFile(localFiles.currentEntry, code == 26167 ? linkTarget.kind() : code - 26160);
                return true;
            case 26168:
                focus();
                prepareStorage();
                AppMain.instance.activeWindow.openUrl("file:///" + localFiles.getPath() + localFiles.currentEntry, false, true, null, null, null);
                return true;
            case 24885:
                useFolder();
                return true;
            case 61442:
                transfer(true);
                return true;
            case 61443:
                transfer(false);
                return true;
            case 61453:
                connect(AppMain.instance.activeWindow.loader.entryIndexAt(AppMain.instance.activeWindow.selection));
                return true;
            case 61444:
                loadRemoteListing(true, false);
                if (remotePane()) {
                    showListing(false);
                }
                return true;
            case 61445:
                disconnect();
                return true;
            case 61451:
                deleteAccount(AppMain.instance.activeWindow.loader.entryIndexAt(AppMain.instance.activeWindow.selection));
                return true;
            case 53248:
                saveText();
                return true;
            case 53249:
                // paste: the program's clipboard goes to the end of the text
                if (clipboard.length() > 0) {
                    Config shown = AppMain.instance.activeWindow;
                    fileTextEntered(TEXT, (shown.resourceData == null ? "" : new String(shown.resourceData)) + clipboard);
                }
                return true;
            case 53252:
                textWrap = !textWrap;
                AppMain.instance.openPage(30323);
                return true;
            case 53274:
            case 53275:
                // the items of the text menu's Edit
                Config window = AppMain.instance.activeWindow;
                AppMain.instance.editText(FileUtil.fileName(textPath), new String(window.resourceData == null ? new char[0] : window.resourceData), 65535, TextField.ANY, TEXT);
                return true;
            default:
                return false;
        }
    }

    // targets of the text screens of the file actions (AppMain.editText)
    static final Object RENAME = new Object();
    static final Object NEW_FOLDER = new Object();
    static final Object NEW_FILE = new Object();
    static final Object LISTED_FOLDER = new Object();
    static final Object TEXT = new Object();

    /**
     * The text of a file action's text screen came back (null when cancelled); false when target
     * is not one of the file actions.
     */
    static boolean fileTextEntered(Object target, String text) {
        if (target != RENAME && target != NEW_FOLDER && target != NEW_FILE && target != LISTED_FOLDER && target != TEXT) {
            return false;
        }
        if (text == null) {
            return true;
        }
        if (target == TEXT) {
            Config window = AppMain.instance.activeWindow;
            window.resourceData = text.toCharArray();
            window.modified = true;
            AppMain.instance.openPage(30323);
            return true;
        }
        if (!FileUtil.isValidName(text)) {
            AppMain.instance.showAlert(text(392) + ": " + text);
            return true;
        }
        boolean remote = remotePane();
        if (target == RENAME) {
            String[] names = remote ? remoteFiles.targets() : localFiles.targets();
            if (names.length == 0) {
                return true;
            }
            if (FileUtil.isDirectory(names[0]) && !text.endsWith("/")) {
                text = text + "/";
            }
            new FileOperation(remote ? FileOperation.REMOTE_RENAME : FileOperation.RENAME, remote ? remoteFiles.getPath() : localFiles.getPath(), new String[] {names[0]}, text).start();
        } else if (remote) {
            new FileOperation(FileOperation.REMOTE_MKDIR, remoteFiles.getPath(), null, text).start();
        } else {
            // the new entry goes into the focused folder (menu 293 needs one), else the listed one
            String folder = localFiles.getPath() + (target != LISTED_FOLDER && FileUtil.isDirectory(localFiles.currentEntry) ? localFiles.currentEntry : "");
            if (text.endsWith("/")) {
                text = text.substring(0, text.length() - 1);
            }
            if (folder.length() > 0) {
                new FileOperation(target == NEW_FILE ? FileOperation.CREATE : FileOperation.MKDIR, folder, null, text).start();
            }
        }
        return true;
    }

    /**
     * The links of the file pages: an entry of a listing (its name) and "setfac:///<i>" of the
     * account list; false for another URL.
     */
    static boolean runFileCommand(String url) {
        if (url.startsWith("setfac:///")) {
            connect(parseInt(url.substring(10), -1));
            return true;
        }
        if (url.startsWith("file:///") && url.endsWith("/")) {
            // a folder (the link of the report page 17462) is listed in the file manager
            prepareStorage();
            localFiles.setLocalDir(toLocalPath(url));
            openScreen(0);
            return true;
        }
        if ((localPane() || remotePane()) && (url.indexOf(':') < 0 || url.equals("RMS:/"))) {
            openEntry(url);
            return true;
        }
        return false;
    }

    private static void turnPage(boolean next) {
        boolean remote = remotePane();
        int count = remote ? remoteFiles.entries.length : localFiles == null || localFiles.entries == null ? 0 : localFiles.entries.length;
        int first = remote ? RemoteListing.firstIndex : FileUtil.firstIndex;
        first = next ? first + pageSize : first - pageSize;
        if (first >= count) {
            first = count - 1;
        }
        if (first < 0) {
            first = 0;
        }
        if (remote) {
            RemoteListing.firstIndex = first;
        } else {
            FileUtil.firstIndex = first;
        }
        showListing(!remote);
    }

    /**
     * Follows an entry of the listing shown: a folder or ".." is listed; a local page file
     * opens as a page, a local text file in the text viewer; a remote file is downloaded.
     */
    static void openEntry(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (remotePane()) {
            remoteFiles.currentEntry = name;
            if (name.equals("..") || FileUtil.isDirectory(name)) {
                new FileOperation(FileOperation.LIST, remoteFiles.getPath(), null, name).start();
            } else {
                transfer(true);
            }
            return;
        }
        prepareStorage();
        localFiles.currentEntry = name;
        if (localFiles.enter(name)) {
            showListing(true);
            return;
        }
        String lower = name.toLowerCase();
        if (lower.endsWith(".oms") || lower.endsWith(".omc")) {
            // a saved page
            AppMain.instance.activeWindow.openUrl("file:///" + localFiles.getPath() + name, false, true, null, null, null);
        } else {
            openFile(name, FileUtil.isTextType(lower) || FileUtil.isPageType(lower) ? 3 : FileUtil.isImageType(lower) ? 4 : FileUtil.isAudioType(lower) ? 5 : 0);
        }
    }

    /**
     * Opens the file name of the local listing as kind (see FileTarget.kind): 3 in the text
     * viewer, 4 as an image, 5 played as a sound; another kind shows its properties.
     */
    static void openFile(String name, int kind) {
        if (name == null || !FileUtil.isFile(name) || kind < 3 || kind > 5) {
            AppMain.instance.openPage(53262);
            return;
        }
        String path = localFiles.getPath() + name;
        Config window = AppMain.instance.activeWindow;
        FileStore store = storeFor(path);
        store.setPath(path);
        byte[] bytes = store.readBytes();
        store.close();
        if (bytes == null) {
            AppMain.instance.showAlert(text(63) + " " + name);
            return;
        }
        if (kind == 4 || kind == 5) {
            showMedia(name, bytes, kind == 4);
            return;
        }
        try {
            window.resourceData = new String(bytes, "UTF-8").toCharArray();
        } catch (Exception e) {
            window.resourceData = new String(bytes).toCharArray();
        }
        textPath = path;
        window.title = null;
        window.modified = false;
        AppMain.instance.openPage(29811);
    }

    // an image over the listing until it is dismissed, or a sound played (the one before stops)
    private static void showMedia(String name, byte[] bytes, boolean image) {
        try {
            if (image) {
                Alert alert = new Alert(name, null, Image.createImage(bytes, 0, bytes.length), null);
                alert.setTimeout(Alert.FOREVER);
                AppMain.instance.display.setCurrent(alert, AppMain.instance);
                return;
            }
            if (soundPlayer != null) {
                soundPlayer.close();
            }
            String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            type = type.equals("wav") ? "audio/x-wav" : type.startsWith("mid") ? "audio/midi" : type.equals("mp3") ? "audio/mpeg" : "audio/" + type;
            soundPlayer = multime.media.Manager.createPlayer(new ByteArrayInputStream(bytes), type);
            soundPlayer.start();
        } catch (Exception e) {
            AppMain.instance.showAlert(text(63) + " " + name + " " + e.toString());
        }
    }

    /** Writes the text of the viewer back into its file (textPath). */
    static void saveText() {
        Config window = AppMain.instance.activeWindow;
        if (window.resourceData == null || textPath == null) {
            return;
        }
        byte[] bytes;
        try {
            bytes = new String(window.resourceData).getBytes("UTF-8");
        } catch (Exception e) {
            bytes = new String(window.resourceData).getBytes();
        }
        String path = textPath;
        FileStore store = storeFor(path);
        store.setPath(path);
        if (store.writeBytes(bytes)) {
            window.modified = false;
        } else {
            AppMain.instance.showAlert(text(63) + " " + path);
        }
    }

    static void copyFiles(boolean move) {
        focus();
        prepareStorage();
        clipNames = localFiles.targets();
        clipFolder = localFiles.getPath();
        clipMove = move;
    }

    /** Pastes the copied or cut entries into the local folder, or uploads them to the remote one. */
    static void pasteFiles(String folder) {
        if (remotePane()) {
            new FileOperation(FileOperation.UPLOAD, clipFolder, clipNames, folder).start();
        } else if (folder.length() > 0 && !folder.equals(clipFolder)) {
            new FileOperation(clipMove ? FileOperation.MOVE : FileOperation.COPY, clipFolder, clipNames, folder).start();
        }
        if (clipMove) {
            clipNames = null;
        }
    }

    static void deleteFiles() {
        focus();
        if (remotePane()) {
            String[] names = remoteFiles.targets();
            if (names.length > 0) {
                remoteFiles.selected.removeAllElements();
                remoteFiles.multiSelect = false;
                new FileOperation(FileOperation.REMOTE_DELETE, remoteFiles.getPath(), names, null).start();
            }
        } else if (localFiles != null) {
            String[] names = localFiles.targets();
            if (names.length > 0) {
                localFiles.setMultiSelect(false);
                new FileOperation(FileOperation.DELETE, localFiles.getPath(), names, null).start();
            }
        }
    }

    /**
     * The chooser's folder is taken: by the account form (screen 20), the connection settings (1)
     * or the storage setting (STORAGE_SCREEN); else copied or cut entries go into it.
     */
    static void useFolder() {
        Config window = AppMain.instance.activeWindow;
        boolean copied = clipNames != null && clipNames.length > 0;
        if (remotePane()) {
            focus();
            if (copied) {
                pasteFiles(remoteFiles.getPath() + (FileUtil.isDirectory(remoteFiles.currentEntry) ? remoteFiles.currentEntry : ""));
            }
            return;
        }
        prepareStorage();
        focus();
        String folder = localFiles.getPath();
        if (FileUtil.isDirectory(localFiles.currentEntry)) {
            folder = folder + localFiles.currentEntry;
        }
        PageLoader.baseUrl = "file:///" + folder;
        int screen = window.screenId;
        window.screenId = 0;
        if (screen == 20) {
            AppMain.instance.openPage(61450);
        } else if (screen == 1) {
            AppMain.instance.openPage(17457);
        } else if (screen == STORAGE_SCREEN) {
            storagePath = PageLoader.baseUrl;
            PageLoader.baseUrl = null;
            AppMain.instance.openPage(29518);
        } else if (copied) {
            PageLoader.baseUrl = null;
            pasteFiles(folder);
        } else {
            localFiles.setLocalDir(folder);
            showListing(true);
        }
    }

    // downloads the remote selection into the local folder, or uploads the local one
    private static void transfer(boolean download) {
        focus();
        loadRemoteListing(false, true);
        if (!session.isConnected()) {
            showAccounts();
            return;
        }
        prepareStorage();
        String folder = localFolder();
        if (download) {
            String[] names = remoteFiles.targets();
            if (folder.length() == 0) {
                AppMain.instance.showAlert(text(526));
            } else if (names.length > 0) {
                new FileOperation(FileOperation.DOWNLOAD, remoteFiles.getPath(), names, folder).start();
            }
        } else {
            String[] names = localFiles.targets();
            if (names.length > 0) {
                new FileOperation(FileOperation.UPLOAD, localFiles.getPath(), names, remoteFiles.getPath()).start();
            }
        }
    }

    // the local folder of the active account, else the listed local folder
    private static String localFolder() {
        String folder = "";
        if (activeAccount >= 0 && accounts != null && activeAccount < accounts.size()) {
            folder = toLocalPath(((String[]) accounts.elementAt(activeAccount))[12]);
        }
        return folder.length() > 0 ? folder : localFiles.getPath();
    }

    /** Connects with account index and shows its remote folder. */
    static void connect(int index) {
        if (accounts == null || index < 0 || index >= accounts.size()) {
            return;
        }
        loadRemoteListing(false, true);
        session.disconnect();
        activeAccount = index;
        new FileOperation(FileOperation.CONNECT, null, null, null).start();
    }

    static void disconnect() {
        if (session != null) {
            session.disconnect();
        }
        if (remoteFiles != null) {
            remoteFiles.entries = null;
            remoteFiles.selected.removeAllElements();
        }
        showAccounts();
    }

    static void deleteAccount(int index) {
        if (accounts == null || index < 0 || index >= accounts.size()) {
            return;
        }
        if (index == activeAccount && session != null && session.isConnected()) {
            session.disconnect();
        }
        accounts.removeElementAt(index);
        if (activeAccount >= index) {
            activeAccount--;
        }
        dirty = true;
        save();
        showAccounts();
    }

    /**
     * Delete and download ask first: code 100 an entry (520) or a folder with all in it (518) of the list on
     * screen, named by its folder and label, 24884 the file (519) or the marked files
     * (513), 61442 the download of the remote file (512) or the marked ones (523), named with
     * their size. False when there is nothing to ask about.
     */
    static boolean askDelete(int code) {
        Config window = AppMain.instance.activeWindow;
        if (code == 100) {
            PageLoader page = window.loader;
            EntryList list = page == null ? null : page.menuPage ? bookmarks : page.savedPagesShown ? savedPages : null;
            Object[] entry = list == null ? null : list.getEntry(page.entryIndexAt(window.selection));
            if (entry == null) {
                return false;
            }
            askQuestion(EntryList.isFolder(entry) ? 518 : 520, entry[4] + "\0" + entry[1]);
            return true;
        }
        focus();
        String[] names = remotePane() ? remoteFiles.targets() : localFiles == null || code == 61442 ? new String[0] : localFiles.targets();
        if (names.length == 0) {
            return false;
        }
        if (code == 61442) {
            StringBuffer all = new StringBuffer();
            long size = 0L;
            for (int i = 0; i < names.length; i++) {
                all.append(i > 0 ? ", " : "").append(names[i]);
                size += remoteFiles.getSize(names[i]);
            }
            askQuestion(names.length > 1 ? 523 : 512, all.append('\0').append(formatSize(size)).toString());
            return true;
        }
        askQuestion(names.length > 1 ? 513 : 519, names[0]);
        return true;
    }

    /** Asks the question page code (514: a target exists) with names, '\0'-separated. */
    static void askQuestion(int code, String names) {
        AppMain.instance.activeWindow.openUrl(actionUrl(code), false, true, null, names, null);
    }

    /** The active window shows the question page code. */
    static boolean questionShown(int code) {
        Config window = AppMain.instance.activeWindow;
        return window != null && window.loader != null && parseCode(window.loader.getUrl()) == code;
    }

    /** The yes (true) or no of the question asked by the running file operation. */
    static void answerQuestion(boolean yes) {
        if (fileOperation != null) {
            fileOperation.answer(yes ? 1 : 2);
        }
    }

    /** Cancels the running file operation (the back key of its progress page). */
    static void cancelFileOperation() {
        if (fileOperation != null) {
            fileOperation.cancel();
        }
    }

    // ---- built-in pages: alert 592, empty 25207, welcome 72, about 89, help 74/75 ----

    /** A link shown once under the next alert (page 592). */
    static String alertLink;
    static String emptyTitle = "";
    /** Restricted installations show only the notice of page 72. */
    static boolean restricted = false;
    static boolean showServer = true;
    /** Help and feedback are pages of the gateway (the stand-in serves /pages/ and /echo). */
    static String helpUrl = "http://127.0.0.1:8080/pages/index.html";
    static String feedbackUrl = "http://127.0.0.1:8080/echo";
    static boolean smsEnabled = true;
    /** Page 515's "remember" box was ticked: the exit is not asked again. */
    static boolean exitRemembered;
    /** The soft keys were chosen by the user: the exit item asks first (page 522). */
    static boolean customKeys;

    // ---- photo (117) and login (record 42) ----

    /** The photo conversion under way (CloseTask 23), or null. */
    static CloseTask pendingTask;
    static boolean loginDone;
    /** Data to post to "pu:" once the login page (record 42) has run. */
    static byte[] pendingPost;

    // ---- gateway-server probe (page 80) ----

    /** 0 none yet, 1 probing, 2 done (a server answered or none did), 3 the last probe failed. */
    static int probeState = 0;
    static int serverIndex;
    /** Per server of servers: 0 not asked, 1 answered, 2 no answer. */
    static int[] serverStatus = new int[0];

    // ---- feeds and the link service (53269, menus 297, 298, 300, 301) ----

    static boolean linkEnabled = true;
    static boolean linkAvailable = false;
    static boolean linkPending = false;
    static boolean pagedFeeds = true;
    static int feedPageSize = 10;
    static boolean noWrap = false;
    static boolean hasBookmarks = false;
    static int bookmarkCount;
    /** Stored feed items are named syncPrefix + their link id in the link service's store. */
    static String syncPrefix = "RMS:/feeds/";

    // ---- bookmark sync (45085, label 391) ----

    static boolean syncEnabled = true;
    static boolean syncBookmarks = false;
    /** The text that starts the synced entries of a sync page. */
    static final char[] syncMarker = "#bookmarks".toCharArray();
    static long lastSyncTime;
    static boolean entriesChanged;
    static String currentFolder = "/";
    static EntryList store;

    /** The program's own clipboard: items "Copy" (45072, 53273) and page 57344 fill and use it. */
    static String clipboard = "";
    /** Item 61490 (label 333): new finds match case. */
    public static boolean matchCase;

    /** An address on the gateway's own web server (its host and port, over http). */
    static String gatewayPage(String path) {
        int start = connectionUrl.indexOf("://") + 3;
        int end = connectionUrl.indexOf('/', start);
        return new StringBuffer("http://").append(connectionUrl.substring(start, end < 0 ? connectionUrl.length() : end)).append('/').append(path).toString();
    }

    /** After a find: the match is focused (a find "from here" goes on after it), or none was found. */
    static void findDone(Config window, int found) {
        if (found >= 0) {
            window.selection = found;
        } else {
            AppMain.instance.showAlert(-1, format(632, window.searchText), text(175));
        }
    }

    /** The light stays on for the time the settings give, after a key or a page. */
    static void keepLight() {
        if (backlightEnabled && AppMain.instance != null) {
            AppMain.instance.display.flashBacklight(backlightTimeout * 1000);
        }
    }

    /** The remember box of the exit page: checked, the exit is not asked again. */
    static boolean rememberExit(String query, String key) {
        boolean remember = hasFlag(query, key);
        if (remember) {
            askOnExit = false;
            save();
        }
        return remember;
    }

    /**
     * Commands of the built-in pages that build no page of their own; false for a code that is
     * a page (the page opens).
     */
    static boolean runPageCommand(int code) {
        AppMain canvas = AppMain.instance;
        Config window = canvas.activeWindow;
        PageLoader page = window == null ? null : window.loader;
        String address = currentUrl(false);
        switch (code) {
            case 45056:
                canvas.openLink("goto:///");
                return true;
            case 80:
                startProbe();
                return true;
            case 53269:
                // the feed list: the link service starts and takes the items from the gateway
                if (linkEnabled && canvas.linkService == null) {
                    canvas.linkService = new LinkService();
                    canvas.linkService.update();
                }
                return false;
            case 517:
                sendSms();
                return true;
            case 30562:
                if (page != null) {
                    openOutside(page.getAddress());
                }
                return true;
            case 25443:
                System.gc();
                canvas.showAlert(-1, formatSize(Runtime.getRuntime().freeMemory()) + " / " + formatSize(Runtime.getRuntime().totalMemory()), text(180));
                return true;
            case 45082:
                if (page != null) {
                    canvas.showAlert(-1, formatUrl(page.getAddress(), false), text(177));
                }
                return true;
            case 45088:
                smsLink(page == null ? null : page.getAddress());
                return true;
            case 45089:
            case 17459:
            case 61492:
                smsLink(address);
                return true;
            case 45085:
                if (address != null && address.length() > 0 && (page != null && page.feedsShown || address.startsWith("opr"))) {
                    canvas.openLink(address);
                } else {
                    startSync(1);
                }
                return true;
            case 61489:
                if (localPane() && address != null && address.indexOf(':') < 0) {
                    // an entry of the local listing opens in the new window as the listing's own open
                    canvas.dispatch(null, 45086);
                    openEntry(address);
                    return true;
                }
                if (address != null && address.length() > 0) {
                    canvas.dispatch(null, 45086);
                    canvas.activeWindow.openUrl(address, false, true, null, null, null);
                }
                return true;
            case 61491:
                canvas.openPage(77);
                return true;
            case 53270:
            case 53271:
                canvas.feeds.offset = max(0, canvas.feeds.offset + (code == 53270 ? feedPageSize : -feedPageSize));
                canvas.openPage(53269);
                return true;
            case 53277:
                for (int i = 0; i < canvas.feeds.items.size(); i++) {
                    markRead(i);
                }
                canvas.openPage(53269);
                return true;
            case 53276:
                for (int i = canvas.feeds.items.size() - 1; i >= 0; i--) {
                    if (canvas.feeds.readItems.contains(feedKey(i))) {
                        removeFeed(i);
                    }
                }
                canvas.openPage(53269);
                return true;
            case 27698:
                sendBookmarks();
                return true;
            case 45072:
                // Copy (menu 288): the page's address
                clipboard = page == null ? "" : nonNull(page.getAddress());
                return true;
            case 53273:
                // Copy (menu 298): the focused link's address
                clipboard = nonNull(address);
                return true;
            case 43690:
                // Paste (page 57344): the clipboard's address is opened
                canvas.closePage(false, window);
                if (clipboard.length() > 0) {
                    canvas.openLink(clipboard);
                }
                return true;
            case 43691:
                // Copy all (page 57344): the text of the page before it
                canvas.closePage(false, window);
                page = canvas.activeWindow.loader;
                clipboard = page == null ? "" : pageText(page);
                return true;
            case 61490:
                matchCase = !matchCase;
                for (int i = 0; i < canvas.windows.length; i++) {
                    canvas.windows[i].caseSensitive = matchCase;
                }
                return true;
            case 45073:
            case 17465:
                // Downloaded files: the local files, where downloads go
                canvas.openLink(actionUrl(45084));
                return true;
            case 17466:
                // Uploaded files: the remote files, where uploads go
                canvas.openLink(actionUrl(45083));
                return true;
            case 17457:
                // Download in the Options menu of the download page sends the page's form
                if (page == null || parseCode(page.getUrl()) != 17457 && parseCode(page.getUrl()) != 17458) {
                    return false;
                }
                canvas.submitForm();
                return true;
            case 17464:
                // Download: the same page as item 17457 of the tools menu
                canvas.openPage(17457);
                return true;
            case 17469:
                // Queue: the status of the running transfer
                canvas.openPage(17456);
                return true;
            case 17467:
                // Saved forms: offered only when some are kept
                return savedForms != null && !savedForms.isEmpty();
            case 45071:
            case 24888:
            case 17468:
                uploadFile();
                return true;
            case 26160:
                // Open link: the image or sound the focused link points at
                canvas.openLink(linkTarget.address);
                return true;
            case 26161:
                // Open / Play / View / Open attachment: the page's content with the phone's program
                openOutside(address);
                return true;
            case 26162:
                // Save / Save attachment
                return runNetCommand(45081);
            case 45074:
                // the item before Exit on the phones (vendor 3) that can put a program in the
                // background: minimize
                canvas.display.setCurrent(null);
                return true;
            default:
                return false;
        }
    }

    /** The text runs of a page, one line each. */
    static String pageText(PageLoader page) {
        StringBuffer all = new StringBuffer();
        byte[] d = page.data;
        char[] buf = new char[512];
        for (int pos = 0; d != null && pos < d.length; pos += recordLength(d, pos)) {
            if (d[pos] == 84 || d[pos] == 8) {
                all.append(buf, 0, decodeInto(d, pos + 5, readLength(d, pos + 3), buf)).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Upload (45071): the focused local file goes to the gateway's upload address "pu:", as the
     * photo does; without one the local files open to choose it.
     */
    static void uploadFile() {
        String name = nonNull(currentUrl(false));
        if (localFiles == null || !parseCodeIs(26189) || name.length() == 0 || FileUtil.isDirectory(name)) {
            AppMain.instance.openLink(actionUrl(45084));
            return;
        }
        localFile.setPath(localFiles.getPath() + name);
        byte[] data = localFile.readBytes();
        if (data != null) {
            AppMain.instance.activeWindow.openUrl("pu:", false, true, "", name, data);
        }
    }

    private static boolean parseCodeIs(int code) {
        Config window = AppMain.instance.activeWindow;
        return window.loader != null && parseCode(window.loader.getUrl()) == code;
    }

    /** Links with a scheme of the built-in pages; false for another address. */
    static boolean runPageCommand(String url) {
        AppMain canvas = AppMain.instance;
        if (url.startsWith("<imgs>")) {
            // the images of the page: the page again with its images on
            canvas.closePage(true, canvas.activeWindow);
            Config window = canvas.activeWindow;
            window.imagesOn = true;
            window.openUrl(url.substring(6), false, true, null, null, null);
            return true;
        }
        if (url.startsWith("server:")) {
            canvas.openLink(helpUrl.substring(0, helpUrl.lastIndexOf('/') + 1) + url.substring(7) + ".html");
            return true;
        }
        if (url.startsWith("feed:start")) {
            canvas.openLink(actionUrl(53269));
            return true;
        }
        if (url.startsWith("pu:")) {
            if (canvas.camera != null && canvas.camera.photoData != null) {
                canvas.camera.post();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The yes key of a confirmation page (512-525): action is the page's action code, names the
     * names it showed, link the link it named.
     */
    static boolean runConfirmedAction(int action, String names, String link) {
        AppMain canvas = AppMain.instance;
        switch (action) {
            case 4:
                answerQuestion(true);
                return true;
            case 5:
            case 9:
                canvas.exit();
                return true;
            case 11:
            case 12:
                if (link != null) {
                    for (int i = canvas.feeds.items.size() - 1; i >= 0; i--) {
                        if (link.equals(((Object[]) canvas.feeds.items.elementAt(i))[0])) {
                            removeFeed(i);
                        }
                    }
                    if (canvas.linkService != null) {
                        canvas.linkService.remove(link);
                    }
                }
                canvas.openPage(53269);
                return true;
            case 1:
            case 7:
                // delete the marked (1) or named (7) files
                deleteFiles();
                return true;
            case 2:
            case 3:
                // delete the entry of the list
                return runListCommand(100);
            case 6:
            case 10:
                // download the file
                return runFileCommand(61442);
            case 8:
                // clear all entries: the history of every window
                canvas.historyEnabled = false;
                canvas.clearHistory();
                return true;
            default:
                return false;
        }
    }

    /** Opens the address with the phone's own program; the program may have to close first. */
    static void openOutside(String url) {
        try {
            if (AppMain.midlet.platformRequest(url)) {
                AppMain.instance.showAlert(-1, text(390) + " " + formatUrl(url, false), text(389));
            }
        } catch (Exception e) {
            AppMain.instance.showAlert(e.toString());
        }
    }

    // ---- SMS (88, 517) ----

    /** The SMS form with the address as its message. */
    static void smsLink(String url) {
        AppMain canvas = AppMain.instance;
        canvas.smsText = url == null ? "" : formatUrl(url, false);
        canvas.smsStatus = null;
        canvas.openPage(88);
    }

    /**
     * The yes key of page 517: the message goes to the phone's messaging through an sms: URL and
     * the page shows the outcome; once the outcome is shown, yes only closes.
     */
    static void sendSms() {
        AppMain canvas = AppMain.instance;
        if (canvas.smsStatus != null) {
            canvas.smsStatus = null;
            return;
        }
        StringBuffer url = new StringBuffer("sms:").append(canvas.smsNumber);
        if (canvas.smsText != null && canvas.smsText.length() > 0) {
            url.append("?body=").append(urlCode(canvas.smsText, true, true));
        }
        try {
            // the phone's messaging takes it (true: once the program has closed)
            AppMain.midlet.platformRequest(url.toString());
            canvas.smsStatus = format(630, canvas.smsNumber);
            if (vibrate) {
                canvas.display.vibrate(200);
            }
        } catch (Exception e) {
            canvas.smsStatus = format(631, e.toString());
        }
        canvas.openPage(517);
    }

    // ---- server probe (80) ----

    /**
     * Asks each server of servers in turn on a thread of its own while page 80 shows the
     * progress; keeps the one that answers (page 80 picks it) and shows the result.
     */
    static void startProbe() {
        if (probeState == 1) {
            AppMain.instance.openPage(80);
            return;
        }
        serverStatus = new int[servers.length];
        serverIndex = 0;
        probeState = 1;
        AppMain.instance.openPage(80);
        startThread(new Runnable() {
            public void run() {
                boolean found = false;
                for (int i = 0; i < servers.length && probeState == 1; i++) {
                    serverIndex = i;
                    AppMain.instance.openPage(80);
                    serverStatus[i] = answers(servers[i]) ? 1 : 2;
                    found |= serverStatus[i] == 1;
                }
                if (probeState != 1) {
                    return;
                }
                probeState = found ? 2 : 3;
                AppMain.instance.openPage(80);
                if (found) {
                    save();
                }
            }
        });
    }

    /** True when a gateway answers at the address (an HTTP reply of any code, or a socket). */
    static boolean answers(String server) {
        Connection c = null;
        try {
            c = FakeConnector.open(server, Connector.READ_WRITE, true);
            if (c instanceof HttpConnection) {
                return ((HttpConnection) c).getResponseCode() > 0;
            }
            return c != null;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // ---- feeds ----

    /** The read-mark key of feed item i, as page 53269 lists it. */
    static String feedKey(int i) {
        return new StringBuffer().append(i + 1).append('.').append((String) ((Object[]) AppMain.instance.feeds.items.elementAt(i))[0]).toString();
    }

    static void markRead(int i) {
        String key = feedKey(i);
        if (!AppMain.instance.feeds.readItems.contains(key)) {
            AppMain.instance.feeds.readItems.addElement(key);
        }
    }

    static void removeFeed(int i) {
        AppMain.Feeds feeds = AppMain.instance.feeds;
        feeds.readItems.removeElement(feedKey(i));
        feeds.items.removeElementAt(i);
        // the read marks count from 1: the items after the removed one move up
        for (int n = i; n < feeds.items.size(); n++) {
            String old = new StringBuffer().append(n + 2).append('.').append((String) ((Object[]) feeds.items.elementAt(n))[0]).toString();
            if (feeds.readItems.removeElement(old)) {
                feeds.readItems.addElement(feedKey(n));
            }
        }
        if (feeds.offset >= feeds.items.size()) {
            feeds.offset = 0;
        }
    }

    // ---- bookmark sync and send (45085, 27698) ----

    /** The gateway's sync address: the page of synced bookmarks of the user. */
    static String syncUrl() {
        return gatewayPage("sync?u=") + urlCode(userName, true, true);
    }

    /**
     * Loads the sync page through the gateway in a window of its own; the page's entries take
     * the place of the synced bookmarks (PageLoader, while the window is syncing). Mode 1 is the
     * menu item, 2 and 3 the automatic updates (2 also reloads the list on screen).
     */
    static void startSync(int mode) {
        AppMain canvas = AppMain.instance;
        loadBookmarks();
        store = bookmarks;
        lastSyncTime = System.currentTimeMillis();
        Config window = new Config(canvas, 0);
        window.syncing = true;
        window.openUrl(syncUrl(), false, false, null, null, null);
        // the automatic updates go on as background check loads, one a day
        if (mode > 1 && canvas.backgroundTask == null) {
            new BackgroundTask(canvas, syncUrl(), 86400000L).start(60000L);
        }
        if (mode == 2) {
            canvas.openPage(homePage);
        }
    }

    /**
     * Sends the bookmarks to the gateway (record "b4" of the lists) with the user's name and
     * password; the gateway's answer page is shown.
     */
    static void sendBookmarks() {
        loadBookmarks();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            PageLoader.writeRecords(new DataOutputStream(data), "b4", bookmarks.items);
        } catch (Exception e) {
            AppMain.instance.showAlert(e.toString());
            return;
        }
        AppMain.instance.activeWindow.openUrl(syncUrl() + "&p=" + urlCode(userPassword, true, true), false, true, null, null, data.toByteArray());
    }

    /** The start page's address (command 65), which option 65 links to. */
    public static String homeUrl = actionUrl(65);
    /** Saved form values offered by item 17467; none are kept yet. */
    public static Vector savedForms = new Vector();
    public static boolean debugMode = false;
    public static boolean extendedMenu = false;
    public static int fontSizeIndex = 1;
    public static boolean fontSmoothing = true;
    public static boolean highQuality = false;
    public static boolean progressShown;
    public static int renderMode;
    public static long totalMemory = Runtime.getRuntime().totalMemory();
    public static long reservedMemory;
    public static int vendor;
    public static String platformName = nonNull(System.getProperty("microedition.platform"));
    public static boolean wrapTitles;
    public static ConnectionManager connectionManager = new ConnectionManager();

    /** The numbered bookmark (tag 1 entries are the ones a number key opens). */
    static Object[] getMenuItem(int i) {
        return (Object[]) bookmarks.items.elementAt(i);
    }

    /** The anonymous name of a server account is no user of its own. */
    static boolean isReserved(String name) {
        return name.equalsIgnoreCase("anonymous");
    }

    /** The signal after a foreground page has loaded, when sound is on. */
    static void notifyLoaded() {
        if (soundEnabled) {
            AlertType.INFO.playSound(AppMain.instance.display);
        }
    }

    /** The host of an address: what stands between "://" and the next '/', ':' or '?'. */
    static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/:?".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    /** A host as the set-up form shows it: "-" for none. */
    static String formatHost(String host) {
        return host == null || host.length() == 0 ? "-" : host;
    }

    /** A proxy given as host or host:port, as "host:port" (port 80 when none is given), or null when empty. */
    static String parseHost(String host) {
        host = nonNull(host).trim();
        if (host.length() == 0 || host.equals("-")) {
            return null;
        }
        return host.indexOf(':') < 0 ? host + ":80" : host;
    }

    /** Stores a record in a list: a new one (index -1) at the end, otherwise in place of the one at index. */
    static void replaceAt(Vector list, String[] fields, int index) {
        if (index < 0 || index >= list.size()) {
            list.addElement(fields);
        } else {
            list.setElementAt(fields, index);
        }
    }

    static void skipBytes(DataInputStream in, int count) throws IOException {
        in.skipBytes(count);
    }

    static void skipBytes(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException();
                }
                n = 1;
            }
            count -= n;
        }
    }
}
