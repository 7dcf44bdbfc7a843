package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
    private int receivedBytes;
    public int stateCode;
    public Image primaryImage;
    public Image secondaryImage;
    private DataOutputStream dataOut;
    public int position;
    public TimeStampedData[] entries;
    public byte[] rawData;
    private BrowserCanvas canvas;
    public static SharedData sharedData;
    public int securityLevel;
    public Session currentPage;
    public boolean[] flags;
    public boolean ready;
    private TimeStampedData currentEntry;
    private String[] labels;
    public SoftKey leftSoftKey;
    private HttpConnection connection;
    private ContentReader reader;
    public boolean[] selected;
    public int[] offsets;
    public int[] widths;
    public int[] heights;
    public int[] baselines;
    private boolean requestFlag;
    public boolean fullRender;
    public int[] colors;
    private int[] rowStarts;
    private int[] rowEnds;
    public int[] columnStarts;
    private boolean layoutDone;
    public boolean needsRefresh;
    public boolean callDialog;
    public int contentHeight;
    public int textColor;
    private int cursorX;
    private int cursorY;
    private int cursorIndex;
    public int[] lineWidths;
    public int[] lineOffsets;
    private int marginLeft;
    private int marginRight;
    public String title;
    public boolean loaded;
    private String pendingUrl;
    private int viewWidth;
    private int viewHeight;
    public int pageIndex;
    private byte[] buffer;
    public Object[] pageInfo;
    public int loadState;
    public boolean alertPage;
    public int itemCount;
    public int linkId;
    public boolean cancelled = false;
    public int focusIndex;
    public boolean internalPage;
    public String formAction;
    public int selectedIndex;
    private int scrollX;
    private int scrollTop;
    private int scrollMax;
    public boolean customColors;
    public int backgroundColor;
    public int foregroundColor;
    public boolean splashPage;
    public boolean secure;
    public SoftKey rightSoftKey;
    public boolean smsDialog;
    public boolean modified;
    private int linkSpacing;
    public boolean scrollable;
    public int initialSelection;
    public boolean speedDialPage;
    public boolean folderPage;
    public boolean pinned;
    public boolean menuPage;
    public boolean listPage;
    public boolean tablePage = false;
    public boolean editListPage = false;
    public boolean hasForm;
    public boolean checkList;
    public boolean hasImages;
    public boolean hasFrames;
    public boolean hasScripts;
    private boolean preloading;
    public int mode;
    public int[] anchors;
    private short version;
    public byte actionCode;
    public static boolean lowMemory;
    public boolean dirty;
    private static HttpConnection sharedConnection;
    private int totalBytes;
    public ByteArrayOutputStream output;
    public String statusText = "";
    public String linkText;
    public String displayUrl;
    public String telUrl;
    public int defaultFocus;
    public static int pendingIndex;
    public static String[] pendingEntry;

    /**
     * Builds the page for the current URL. An internal command is rendered here on the calling
     * thread. Any other URL is handed to run() on a new thread. A null or empty URL falls back to
     * Session.defaultUrl. Any Throwable raised while building the page is dropped, and no page is
     * shown.
     */
    public final void loadPage(boolean flag) throws IOException {
        requestFlag = flag;
        String url;
        if ((url = getUrl()) == null || url.length() == 0) {
            url = Session.defaultUrl;
        }
        int command = Session.commandFor(url);
        // currentPage.windowIndex must be a valid index into canvas.windows. The slot itself may
        // be null.
        Session window = canvas.windows[currentPage.windowIndex];
        // Kind of page shown in the current window
        int pageKind = -1;
        if (window != null && window.loader != null) {
            // The flags are tested in this order, so a loader with several flags set counts as the
            // first one: table 0, edit list 1, menu 2, folder 3, list 4. Any other page is -1.
            pageKind = window.loader.tablePage ? 0 : window.loader.editListPage ? 1 : window.loader.menuPage ? 2 : window.loader.folderPage ? 3 : window.loader.listPage ? 4 : -1;
        }
        EntryList folder = null;
        // folder is set only for kinds 2 and 3, to the bookmarks or the saved pages. The 257 and
        // 276 menus read folder and expect the current window to show one of these pages.
        if (pageKind == 2) {
            Session.loadBookmarks();
            folder = Session.bookmarks;
        } else if (pageKind == 3) {
            Session.loadSavedPages();
            folder = Session.savedPages;
        }
        // Unsaved bookmark changes are written out before any page is built from them.
        if (Session.bookmarks != null && Session.bookmarks.dirty) {
            Session.saveBookmarks();
        }
        // Fill the page cache once by building the bookmark, speed dial and recent pages
        if (Session.syncEnabled && Session.syncBookmarks && !currentPage.noCache && currentPage.cache == null) {
            currentPage.cache = new Hashtable<>();
            currentPage.cacheKeys = new String[100];
            preloading = true;
            int savedMode = this.mode;
            buildFolderPage(Session.bookmarks, false);
            buildSpeedDialPage();
            buildRecentPage();
            this.mode = savedMode;
            preloading = false;
        }
        // cacheKeys has 100 slots. Once the cache grows past 100 entries it is emptied completely
        // rather than trimmed.
        if (currentPage.cache != null && currentPage.cache.size() > 100) {
            currentPage.cache.clear();
        }
        // Not an internal command: load it on a separate thread
        if (command == -1) {
            // Priority 10 is Thread.MAX_PRIORITY. The state resets and page builders below apply
            // only to internal commands.
            Session.startThread((Runnable) this).setPriority(10);
            return;
        }
        // These are reset before an internal page is built. Each branch below then emits its
        // content through the write and send helpers and calls parseResult to obtain the page.
        currentPage.complete = false;
        fullRender = true;
        modified = false;
        int entryIndex = -1;
        boolean inFrame = false;
        // entryIndex stays -1 when no window or loader is active. Many menu items below are
        // disabled on -1.
        if (canvas.activeWindow != null && canvas.activeWindow.loader != null) {
            entryIndex = canvas.activeWindow.loader.entryIndexAt(canvas.activeWindow.selection);
            inFrame = canvas.inFrame();
        }
        Session page = null;
        try {
            // The start page holds the title entry, the search form, the logo and search engine,
            // the recent entries, and up to the number of speed dials given by Session.limit(3,
            // size).
            if (command == 65) {
                speedDialPage = true;
                addEntry(Session.appTitle, "goto:///");
                sendCommand(Session.getString(589), new StringBuffer().append(Session.searchPrefix).append("0").toString());
                writeByte2(40);
                appendHiddenField(3, "q", "");
                writeByte2(102);
                drawFrame(true, 5, 3);
                int fontHeight = Session.lineHeight(Session.defaultFont, splashPage);
                // The logo is resolved only once; later builds reuse Session.logos[0]. A line
                // height above 16 selects the large variant. If the configured logo fails to load,
                // both ids are set to -1 and the config is flagged as changed, so the load is not
                // retried. The built-in image 70 or 71 is used in its place.
                if (Session.logos[0] == null) {
                    Image image = null;
                    if (Session.smallLogoId != -1) {
                        int logoId = Session.smallLogoId;
                        if (fontHeight > 16) {
                            logoId = Session.largeLogoId;
                        }
                        if ((image = Session.loadImage(logoId)) == null) {
                            Session.largeLogoId = -1;
                            Session.smallLogoId = -1;
                            Session.configState = Session.computeConfigState();
                            Session.configChanged = true;
                        }
                    }
                    if (image == null) {
                        int imageId = 71;
                        if (fontHeight > 16) {
                            imageId = 70;
                        }
                        image = Session.builtInImage(imageId);
                    }
                    Session.logos[0] = image;
                    // The search engine index is only checked against the list here, on the first
                    // build. An index out of range, or a missing list, resets it to 0.
                    if (Session.searchEngines == null || Session.searchEngineIndex >= Session.searchEngines.size()) {
                        Session.searchEngineIndex = 0;
                    }
                }
                writeSearch(-1, false);
                drawFrame(true, 5, 4);
                writeSearch(Session.searchEngineIndex, true);
                writeByte2(118);
                writeByte2(41);
                renderEntries(true);
                if (Session.speedDials != null) {
                    int size = Session.speedDials.size();
                    int shown = Session.limit(3, size);
                    if (size > 0) {
                        writeByte2(118);
                        writeByte2(118);
                        writeByte2(118);
                        sendCommand(new StringBuffer().append(Session.getString(17)).append("...").toString(), Session.commandUrl(45058));
                        // Each speed dial is followed by one 66, and one more follows the whole
                        // group.
                        for (int n = 0; n < shown; n++) {
                            renderEntry(null, (Object[]) Session.speedDials.elementAt(n), false, true, -1, ' ', true);
                            Object o = null;
                            writeByte2(66);
                        }
                        Object o = null;
                        writeByte2(66);
                    }
                }
                page = parseResult();
            } else if (command == 114) {
                page = buildRecentPage();
            } else if (command == 256) {
                startMenu();
                addMenuHeader();
                sendCommandItem(292, 542, false);
                sendCommandItem(272, 163, false);
                sendCommandItem(273, 164, false);
                sendCommandItem(274, 165, false);
                sendCommandItem(275, 37, false);
                addSeparator();
                if (Session.vendor == 3) {
                    sendCommandItem(45074, 181, false);
                }
                sendCommandItem(522, 10, false);
                page = parseResult();
            } else if (command == 292) {
                startMenu();
                sendCommandItem(45056, 42, false);
                addSeparator();
                sendCommandItem(45059, 7, false);
                sendCommandItem(65, 49, false);
                sendCommandItem(45058, 17, false);
                sendCommandItem(45084, 508, false);
                sendCommandItem(45083, 178, false);
                page = parseResult();
            } else if (command == 272) {
                BrowserCanvas.previousMenuShown = BrowserCanvas.menuShown;
                if (!BrowserCanvas.menuShown) {
                    BrowserCanvas.menuShown = true;
                    canvas.repaint();
                }
                startMenu();
                // With fewer than two windows there is nothing to switch to or close, so those
                // items are disabled.
                boolean singleWindow = canvas.windows == null || canvas.windows.length < 2;
                // The sync item needs the canvas to be online and able to sync, and the link to be
                // either unavailable or disabled.
                if (canvas.online && canvas.canSync() && (!Session.linkAvailable || Session.linkAvailable && !Session.linkEnabled)) {
                    sendCommandItem(45085, 391, false);
                    addSeparator();
                }
                // A new window is refused when there is no window array or the count has reached
                // Session.maxWindows.
                sendCommandItem(45086, 166, canvas.windows == null || canvas.windows.length >= Session.maxWindows);
                sendCommandItem(45087, 167, singleWindow);
                sendCommandItem(30579, 168, singleWindow);
                addSeparator();
                sendCommandItem(30561, 169, singleWindow);
                addSeparator();
                sendCommandItem(45092, 170, false);
                Vector vector = canvas.getHistory(canvas.activeWindow);
                // The two halves reduce to one rule. The item is disabled only when there is no
                // history (null or empty) and the canvas is offline. If history exists, or the
                // canvas is online, the item stays enabled.
                sendCommandItem(30568, 171, (vector == null || vector.isEmpty()) && (vector != null && !vector.isEmpty() || !canvas.online));
                page = parseResult();
            } else if (command == 273) {
                startMenu();
                sendCommandItem(83, 33, !canvas.activeWindow.canGoForward());
                sendCommandItem(82, 4, !canvas.activeWindow.canGoBack());
                addSeparator();
                if (canvas.activeWindow != null && canvas.activeWindow.loader != null && !canvas.activeWindow.loader.isInternal()) {
                    sendCommandItem(84, 5, false);
                    sendCommandItem(28786, 172, false);
                    sendCommandItem(77, 48, false);
                    addSeparator();
                }
                sendCommandItem(57600, 527, false);
                sendCommandItem(57601, 528, false);
                page = parseResult();
            } else if (command == 274) {
                startMenu();
                int hasLoader = canvas.activeWindow != null && canvas.activeWindow.loader != null ? 1 : 0;
                startMenu();
                sendCommandItem(288, 173, false);
                sendCommandItem(289, 174, false);
                addSeparator();
                sendCommandItem(45066, 175, false);
                addSeparator();
                if (hasLoader != 0 && !canvas.activeWindow.loader.isInternal()) {
                    sendCommandItem(90, 8, false);
                    addSeparator();
                }
                // The item is enabled only when the link is available or pending, the active
                // window has a loader, and that loader's output holds at least one byte. Every
                // other case yields 0, which disables it.
                sendCommandItem(45081, 176,
                        (!Session.linkAvailable && !Session.linkPending || hasLoader == 0 || canvas.activeWindow.loader.output == null || canvas.activeWindow.loader.output.size() <= 0 ? 0 : 1)
                        == 0);
                sendCommandItem(45082, 177, false);
                page = parseResult();
            } else if (command == 288) {
                startMenu();
                sendCommandItem(17457, 188, false);
                sendCommandItem(45073, 499, false);
                sendCommandItem(45071, 189, false);
                if (Session.extendedMenu) {
                    sendCommandItem(45072, 190, false);
                }
                addSeparator();
                sendCommandItem(45088, 191, false);
                sendCommandItem(45089, 473, false);
                addSeparator();
                // Sending needs both a user name and a password, and the user name must not be
                // reserved.
                sendCommandItem(27698, 192, Session.userName.length() == 0 || Session.password.length() == 0 || Session.isReserved(Session.userName));
                if (canvas.activeWindow != null && canvas.activeWindow.loader != null && !canvas.activeWindow.loader.isInternal()) {
                    sendCommandItem(30562, 193, false);
                }
                page = parseResult();
            } else if (command == 289) {
                startMenu();
                sendCommandItem(45077, 194, false);
                sendCommandItem(45078, 195, false);
                addSeparator();
                // Disabled when no saved index is set, or when it is not below the active loader's
                // row count.
                sendCommandItem(45079, 196, Session.savedIndex == -1 || Session.savedIndex >= canvas.activeWindow.loader.rowStarts.length);
                sendCommandItem(45080, 197, false);
                page = parseResult();
            } else if (command == 262) {
                startMenu();
                sendCommandItem(53248, 176, !canvas.activeWindow.reverseOrder);
                sendCommandItem(53249, 202, false);
                addSeparator();
                sendCommandItem(299, 16, false);
                sendCommandItem(53251, 548, false);
                addSeparator();
                sendCommandItem(53252, 576, false);
                page = parseResult();
            } else if (command == 299) {
                startMenu();
                sendCommandItem(53274, 194, false);
                sendCommandItem(53275, 195, false);
                page = parseResult();
            } else if (command == 21325) {
                startMenu();
                sendCommandItem(29518, 164, false);
                sendCommandItem(29509, 185, false);
                sendCommandItem(29524, 186, false);
                sendCommandItem(29508, 187, false);
                addSeparator();
                sendCommandItem(57344, 511, false);
                page = parseResult();
            } else if (command == 257) {
                startMenu();
                addMenuHeader();
                // An entry counts as editable when the folder path is a single character or the
                // selection is not the first entry. On the bookmarks page it must also pass
                // folder.isEditable.
                boolean editable = folder.path.length() == 1 || entryIndex != 0;
                if (pageKind == 2) {
                    editable &= folder.isEditable(entryIndex);
                }
                PageLoader target;
                int itemCommand;
                int labelId;
                boolean disabled;
                // A read-only folder offers command 25168, which is always enabled. A writable
                // folder offers 45085, which needs an editable selected entry.
                if (folder.readOnly) {
                    target = this;
                    itemCommand = 25168;
                    labelId = 198;
                    disabled = false;
                } else {
                    target = this;
                    itemCommand = 45085;
                    labelId = 472;
                    if (entryIndex == -1 || !editable) {
                        disabled = true;
                    } else {
                        disabled = false;
                    }
                }
                target.sendCommandItem(itemCommand, labelId, disabled);
                addSeparator();
                // Bookmarks use commands 101 and 153, and saved pages use 53266 and 53267, for the
                // same two labels.
                sendCommandItem(pageKind == 2 ? 101 : 53266, pageKind == 2 ? 47 : 160, false);
                if (pageKind == 2) {
                    sendCommandItem(27698, 199, Session.userName.length() == 0 || Session.password.length() == 0);
                }
                sendCommandItem(pageKind == 2 ? 153 : 53267, 200, false);
                addSeparator();
                sendCommandItem(276, 37, false);
                page = parseResult();
            } else if (command == 297 && canvas.linkService != null) {
                startMenu();
                sendCommandItem(300, 472, false);
                addSeparator();
                // The item stays enabled while the selected link is an "opr" address, or while the
                // link service still has pending work.
                sendCommandItem(525, 15,
                        (canvas.activeWindow.loader.linkUrl(canvas.activeWindow.selection) == null || !canvas.activeWindow.loader.linkUrl(canvas.activeWindow.selection).startsWith("opr"))
                        && canvas.linkService.pending.isEmpty());
                page = parseResult();
            } else if (command == 300) {
                startMenu();
                String address;
                // Only an address starting with "opr" is kept. Anything else becomes null and
                // disables the first item.
                if ((address = Session.currentUrl(false)) == null || !address.startsWith("opr")) {
                    address = null;
                }
                sendCommandItem(45085, 544, address == null);
                addSeparator();
                sendCommandItem(61491, 546, false);
                sendCommandItem(61492, 552, false);
                page = parseResult();
            } else if (command == 298) {
                startMenu();
                if (Session.extendedMenu) {
                    sendCommandItem(53273, 190, false);
                }
                addSeparator();
                // The link id is stored on the canvas for later use. It is -1 without an active
                // loader, which disables the item.
                canvas.targetLink = canvas.activeWindow != null && canvas.activeWindow.loader != null ? canvas.activeWindow.loader.linkId : -1;
                sendCommandItem(524, 15, canvas.targetLink == -1);
                page = parseResult();
            } else if (command == 275) {
                startMenu();
                sendCommandItem(45069, 179, false);
                addSeparator();
                sendCommandItem(25443, 180, false);
                if (Session.linkEnabled) {
                    sendCommandItem(53269, 595, false);
                }
                addSeparator();
                sendCommandItem(21325, 9, false);
                addSeparator();
                sendCommandItem(74, 36, false);
                page = parseResult();
            } else if (command == 276) {
                startMenu();
                boolean editable = folder.path.length() == 1 || entryIndex != 0;
                if (pageKind == 2) {
                    editable &= folder.isEditable(entryIndex);
                }
                sendCommandItem(pageKind == 2 ? 102 : 53268, 16, entryIndex == -1 || !editable || folder.locked);
                // The && binds tighter than ||. The item is disabled when nothing is selected, or
                // when the entry is neither editable nor in a locked folder. Line 442 instead
                // disables its item whenever the folder is locked.
                sendCommandItem(25197, 201, entryIndex == -1 || !editable && !folder.locked);
                sendCommandItem(100, 15, entryIndex == -1 || !editable && !folder.locked);
                addSeparator();
                sendCommandItem(25954, 202, folder.clipboard == null || folder.clipboard.isEmpty());
                if (pageKind == 2) {
                    sendCommandItem(26977, 464, false);
                }
                sendCommandItem(26978, 465, false);
                addSeparator();
                sendCommandItem(25203, 204, false);
                page = parseResult();
            } else if (command == 258) {
                startMenu();
                addMenuHeader();
                if (!inFrame) {
                    Session.linkTarget.address = Session.currentUrl(false);
                    if (Session.linkTarget.address == null || Session.linkTarget.address.equals("http://")) {
                        Session.linkTarget.address = "";
                    }
                    if (Session.linkTarget.kind() == 5 || Session.linkTarget.kind() == 4) {
                        sendCommandItem(26160, 337, false);
                        addSeparator();
                    }
                    int labelId = -1;
                    // Page types map to one of four labels. Types 3 and 9 also add the 26162 item.
                    // Any other type adds neither item nor separator.
                    switch (canvas.activeWindow.pageType) {
                        case 1:
                        case 5:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 17:
                        case 20:
                        case 21:
                        case 23:
                            labelId = 338;
                            break;
                        case 3:
                            labelId = 339;
                            sendCommandItem(26162, 340, false);
                            break;
                        case 4:
                            labelId = 341;
                            break;
                        case 6:
                        case 10:
                        case 14:
                        case 16:
                        case 18:
                        case 22:
                        case 24:
                            labelId = 344;
                            break;
                        case 9:
                            // Any non-null attachments array, even an empty one, selects these
                            // labels.
                            if (canvas.activeWindow.attachments != null && canvas.activeWindow.attachments.length >= 0) {
                                labelId = 342;
                                sendCommandItem(26162, 343, false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (labelId != -1) {
                        sendCommandItem(26161, labelId, false);
                        addSeparator();
                    }
                } else {
                    Session.frameTarget.address = Session.currentUrl(false);
                    if (Session.frameTarget.address == null || Session.frameTarget.address.equals("http://")) {
                        Session.frameTarget.address = "";
                    }
                }
                if (!inFrame) {
                    sendCommandItem(277, 345, false);
                }
                sendCommandItem(278, 346, false);
                addSeparator();
                sendCommandItem(279, 472, false);
                sendCommandItem(291, 164, false);
                sendCommandItem(280, 204, false);
                page = parseResult();
            } else if (command == 279) {
                startMenu();
                String address;
                if (!inFrame) {
                    address = Session.linkTarget.address = Session.currentUrl(false);
                } else {
                    address = Session.frameTarget.address = Session.currentUrl(false);
                }
                if (address == null || address.equals("http://")) {
                    address = "";
                }
                sendCommandItem(45085, 544, !Util.isValidUrl(address.toLowerCase()));
                addSeparator();
                sendCommandItem(61489, 545, false);
                sendCommandItem(61490, 333, false);
                addSeparator();
                sendCommandItem(61491, 546, false);
                sendCommandItem(61492, 552, false);
                page = parseResult();
            } else if (command == 280) {
                startMenu();
                sendCommandItem(53253, 558, false);
                sendCommandItem(53254, 559, false);
                sendCommandItem(53255, 560, false);
                if (inFrame) {
                    sendCommandItem(53256, 561, false);
                }
                sendCommandItem(53257, 562, false);
                addSeparator();
                sendCommandItem(53258, 546, false);
                page = parseResult();
            } else if (command == 291) {
                startMenu();
                String name = getCurrentName(inFrame);
                sendCommandItem(24890, 539, false);
                sendCommandItem(57602, 540, false);
                sendCommandItem(57603, 541, false);
                if (!inFrame) {
                    sendCommandItem(24888, 192, !Util.isValidAddress(name));
                }
                // Render modes 1 and 4 leave out the 24886 item.
                if (!inFrame && Session.renderMode != 1 && Session.renderMode != 4) {
                    sendCommandItem(24886, 354, false);
                }
                addSeparator();
                if (inFrame) {
                    sendCommandItem(45083, 178, false);
                } else {
                    sendCommandItem(61455, 508, false);
                }
                if (inFrame) {
                    addSeparator();
                    sendCommandItem(61444, 5, false);
                    sendCommandItem(61445, 510, !Session.frameTarget.isSet());
                }
                page = parseResult();
            } else if (command == 295) {
                startMenu();
                Session.frameTarget.address = Session.currentUrl(false);
                addConnectionItems(entryIndex);
                page = parseResult();
            } else if (command == 294) {
                startMenu();
                if (inFrame) {
                    Session.frameTarget.address = Session.currentUrl(false);
                } else {
                    Session.linkTarget.address = Session.currentUrl(false);
                }
                if (!inFrame) {
                    addSaveItems();
                }
                addSeparator();
                addPathItems(inFrame);
                page = parseResult();
            } else if (command == 277) {
                startMenu();
                if (!inFrame) {
                    addSaveItems();
                }
                page = parseResult();
            } else if (command == 278) {
                startMenu();
                addPathItems(inFrame);
                page = parseResult();
            } else if (command == 293) {
                startMenu();
                String name = getCurrentName(inFrame);
                sendCommandItem(53260, 572, !Util.isValidAddress(name));
                sendCommandItem(53261, 573, !Util.isValidAddress(name));
                page = parseResult();
            } else if (command == 259) {
                startMenu();
                addMenuHeader();
                int dialCount = -1;
                if (Session.speedDials != null) {
                    dialCount = Session.speedDials.size();
                }
                Vector vector = canvas.getHistory(canvas.activeWindow);
                // Same rule as the history item in the window menu: it is disabled only when there
                // is no history and the canvas is offline.
                sendCommandItem(30568, 171, (vector == null || vector.isEmpty()) && (vector != null && !vector.isEmpty() || !canvas.online));
                if (Session.linkEnabled) {
                    sendCommandItem(53269, 595, false);
                }
                addSeparator();
                // dialCount is -1 when there is no speed dial list. The item needs a selection
                // that lies inside the list.
                sendCommandItem(22372, 15, entryIndex == -1 || dialCount < 1 || entryIndex >= dialCount);
                sendCommandItem(515, BrowserCanvas.exitLabel, false);
                page = parseResult();
            } else if (command == 301) {
                startMenu();
                sendCommandItem(53277, 604, false);
                sendCommandItem(53276, 605, false);
                page = parseResult();
            } else if (command == 260) {
                startMenu();
                addMenuHeader();
                sendCommandItem(17457, 188, false);
                sendCommandItem(45071, 189, false);
                page = parseResult();
            } else if (command == 261) {
                startMenu();
                addMenuHeader();
                sendCommandItem(17464, 188, false);
                sendCommandItem(17468, 189, false);
                sendCommandItem(17469, 491, false);
                addSeparator();
                sendCommandItem(17465, 499, false);
                sendCommandItem(17466, 500, false);
                sendCommandItem(17467, 501, Session.savedForms == null || Session.savedForms.isEmpty());
                addSeparator();
                sendCommandItem(17459, 363, false);
                sendCommandItem(45058, 17, Session.recentList == null || Session.recentList.isEmpty());
                page = parseResult();
            } else if (command == 61447) {
                startMenu();
                addMenuHeader();
                addConnectionItems(entryIndex);
                page = parseResult();
            } else if (command == 592) {
                writeHeader(0);
                alertPage = true;
                internalPage = true;
                leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.okKey];
                rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                sendInt(Session.colors[7]);
                sendChunked(canvas.alertTitle, 6);
                Object o = null;
                writeByte2(66);
                sendInt(15132390);
                // Trimming removes leading and trailing line breaks. This stops the loop below
                // from emitting empty lines at either end, and it also keeps the inner skip loop
                // inside the string.
                canvas.alertText = canvas.alertText.trim();
                // Emit the alert text line by line, collapsing runs of line breaks
                int start = 0;
                for (int pos = 0; pos < canvas.alertText.length(); pos++) {
                    if (canvas.alertText.charAt(pos) == '\n' || canvas.alertText.charAt(pos) == '\r') {
                        sendChunked(canvas.alertText.substring(start, pos), 3);
                        writeByte2(66);
                        // The text was trimmed at line 670, so its last character is never a line
                        // break. A run of '\n' and '\r' is therefore always followed by another
                        // character, and this scan cannot run past the end. For example,
                        // "a\r\n\nb" is emitted as "a", one break, then "b".
                        for (; canvas.alertText.charAt(pos) == '\n' || canvas.alertText.charAt(pos) == '\r'; pos++) {}
                        start = pos;
                    }
                }
                sendChunked(canvas.alertText.substring(start), 3);
                // The alert link is shown once and then cleared, so a later alert does not repeat
                // it.
                if (Session.alertLink != null && Session.alertLink.length() > 0) {
                    writeByte2(66);
                    writeByte2(94);
                    writeUtf(Session.alertLink);
                    sendChunked(Session.alertLink, 7);
                    writeByte2(69);
                    Session.alertLink = null;
                }
                page = parseResult();
            } else if (command == 25207) {
                this.mode = 2;
                addEntry(Session.emptyTitle, null);
                page = parseResult();
            } else {
                internalPage = true;
                if (command == 89) {
                    PageLoader self = this;
                    this.mode = 2;
                    self.leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                    self.rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                    self.addEntry(Session.getString(2), null);
                    Object o = null;
                    self.writeByte2(66);
                    self.appendText(Session.resourceBytes(69), 98, 24, 1);
                    self.writeByte2(66);
                    self.writeByte2(86);
                    self.sendChunked(Session.versionString(), 0);
                    self.writeByte2(66);
                    self.writeByte2(86);
                    self.sendChunked("Copyright (c) 2005-2007 ", 0);
                    self.writeField("http://www.vendor.example/", "Example Software ");
                    self.sendChunked(". All rights reserved.", 0);
                    self.writeByte2(66);
                    self.writeByte2(86);
                    self.writeField("server:license", Session.getString(121));
                    self.writeByte2(86);
                    self.writeByte2(66);
                    self.sendChunked(Session.getString(435), 0);
                    // The build info fields are read at fixed offsets: bytes 71 to 75, 10 to 39
                    // and 40 to 70. The array must hold at least 76 bytes. new String uses the
                    // platform default charset.
                    self.sendChunked(new String(Session.buildInfo, 71, 5), 1);
                    self.writeByte2(66);
                    self.sendChunked(Session.getString(436), 0);
                    self.writeField(new String(Session.buildInfo, 10, 30), Session.getString(437));
                    self.writeByte2(66);
                    self.writeField(new String(Session.buildInfo, 40, 31), Session.getString(438));
                    self.writeByte2(66);
                    if (Session.showServer) {
                        self.sendMessage("P", Session.server);
                    }
                    page = self.parseResult();
                } else if (command == 88) {
                    PageLoader self = this;
                    leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.submitKey];
                    self.rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                    String path;
                    Session result;
                    // A non-null path means the form below was submitted. The "t" field written at
                    // line 753 is read back here. The confirmation dialog 517 is opened only for a
                    // number longer than two characters. No page is built in that case.
                    if ((path = Session.encode(self.getPath(), true, false)) != null) {
                        // Form submitted: store the message and send it
                        self.canvas.smsNumber = extractParam(path, "t");
                        self.canvas.smsStatus = null;
                        self.currentPage.dismiss(false);
                        if (self.canvas.smsNumber != null && self.canvas.smsNumber.length() > 2) {
                            self.currentPage.openUrl(Session.commandUrl(517), false, true, Session.commandUrl(517), null, null);
                        }
                        result = null;
                    } else {
                        self.addLocalized(400, 88);
                        StringBuffer buffer = new StringBuffer(0);
                        self.sendChunked(Session.getString(402), 0);
                        Object o = null;
                        self.writeByte2(66);
                        self.sendChunked(buffer.append(Session.getString(105)).append(": ").toString(), 2);
                        self.appendHiddenField(2, "t", Session.orEmpty(self.canvas.smsNumber));
                        self.writeByte2(66);
                        buffer.setLength(0);
                        self.sendChunked(buffer.append(Session.getString(401)).append(": ").toString(), 2);
                        self.appendHiddenField(4, "_s_", Session.orEmpty(self.canvas.smsText));
                        result = self.parseResult();
                    }
                    page = result;
                } else if (command == 74) {
                    PageLoader self = this;
                    customColors = true;
                    self.backgroundColor = Session.colors[10];
                    self.textColor = Session.colors[12];
                    self.leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                    self.rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                    self.addEntry(Session.getString(36), null);
                    self.linkSpacing = 4;
                    self.needsRefresh = true;
                    self.writeField(Session.commandUrl(75), Session.getString(61));
                    Object o = null;
                    self.writeByte2(66);
                    self.writeField(Session.commandUrl(76), Session.getString(30));
                    self.writeByte2(66);
                    if (Session.helpUrl != null && Session.helpUrl.length() > 0) {
                        self.writeField(Session.helpUrl, Session.getString(19));
                        self.writeByte2(66);
                    }
                    if (Session.feedbackUrl != null && Session.feedbackUrl.length() > 0) {
                        new StringBuffer(0);
                        // Shown only when a feedback URL is set. The screen size, memory figure,
                        // vendor, platform, current page, model, font size and render mode are
                        // sent as query parameters. The page URL is encoded and then escaped.
                        self.writeField(new StringBuffer(Session.feedbackUrl).append("?w=").append(BrowserCanvas.screenWidth()).append("&h=").append(BrowserCanvas.screenHeight())
                                .append("&m=").append(Session.freeMemory -= Session.memoryBase).append("&ma=").append(Session.vendor).append("&pl=")
                                .append(Session.encode(Session.platformName, true, true)).append("&url=")
                                .append(Session.escapeUrl(Session.encode(self.currentPage.urlAt(self.currentPage.currentIndex), true, true), false)).append("&mo=")
                                .append(Session.encode(new StringBuffer().append("device.model: ").append(Session.getProperty("device.model"))
                                .toString(), true, true)).append("&mv=").append("v.3.10test3_20080406").append("&fs=")
                                .append(Session.fontSize).append("&rs=").append(Session.renderMode).toString(), Session.getString(79));
                        self.writeByte2(66);
                    }
                    // The SMS entry appears only when SMS is enabled.
                    if (Session.smsEnabled) {
                        self.writeField(Session.commandUrl(88), Session.getString(400));
                        self.writeByte2(66);
                    }
                    self.writeField(Session.commandUrl(89), Session.getString(2));
                    page = self.parseResult();
                } else if (command == 75) {
                    leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                    rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                    addEntry(Session.getString(61), null);
                    addHelpLinks();
                    page = parseResult();
                } else if (command == 76) {
                    page = buildInfoPage();
                } else if (command == 77) {
                    PageLoader self = this;
                    this.mode = 2;
                    self.leftSoftKey = BrowserCanvas.softKeys[0];
                    self.rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                    self.addEntry(Session.getString(48), null);
                    // This page describes the loader of the session's current page, not this
                    // loader. It reads details at indices 1, 2, 5, 6, and, for secure pages, 7 and
                    // 8. Index 8 must then be a non-null String.
                    PageLoader info = self.currentPage.loader;
                    Object[] details = self.currentPage.loader.pageInfo;
                    self.sendCommand(Session.getString(119), null);
                    self.writeField(new StringBuffer().append("<imgs>").append(info.getAddress()).toString(), Session.getString(118));
                    self.sendCommand(Session.getString(73), null);
                    self.sendMessage(Session.getString(87), (String) details[1]);
                    self.sendChunked(new StringBuffer().append(Session.getString(82)).append(": ").toString(), 1);
                    self.appendHiddenField(0, "", self.displayUrl = Session.escapeUrl(info.getAddress(), false));
                    Object o = null;
                    self.writeByte2(66);
                    self.sendChunked(new StringBuffer().append(Session.getString(74)).append(": ").toString(), 1);
                    if (details[2] != null) {
                        self.appendText((byte[]) details[2], 12, 12, 0);
                    } else {
                        self.sendChunked("-", 0);
                    }
                    self.writeByte2(66);
                    self.sendMessage(Session.getString(75),
                            new StringBuffer().append(Session.formatSize((long) info.receivedBytes)).append('/').append(Session.formatSize((long) info.totalBytes))
                            .toString());
                    self.sendMessage(Session.getString(76), new StringBuffer().append(details[5]).append("/").append(details[6]).toString());
                    PageLoader match = self.canvas.findLoader(self.currentPage, info.getUrl(), info.getAddress(), false);
                    self.sendMessage(Session.getString(594),
                            new StringBuffer().append(self.linkId = match != null ? match.linkId : -1).append("(")
                            .append(self.linkText = Session.linkEnabled && match != null ? match.linkText : "").append(")").toString());
                    if (Session.linkEnabled && self.canvas.linkService != null && self.linkText != null && self.linkText.length() > 0) {
                        String label = Session.getString(299);
                        LinkService service = self.canvas.linkService;
                        String key = self.linkText;
                        LinkService sameService = service;
                        service.store.select(new StringBuffer(Session.syncPrefix).append(key).toString());
                        // The stored time is shifted by the configured zone in milliseconds. For
                        // example, +2 hours 30 minutes adds 2 * 3600000 + 30 * 60000 = 9000000.
                        self.sendMessage(label, Session.formatTime(sameService.store.lastModified() + Session.timeZoneHours * 3600000 + Session.timeZoneMinutes * 60000, true));
                    }
                    self.sendCommand(Session.getString(77), null);
                    // Only a security level above 0 lists the security details. Level 0 or below
                    // shows the flag line alone.
                    if (info.securityLevel > 0) {
                        self.addFlagLine(Session.getString(78), true);
                        self.sendMessage(Session.getString(53), (String) details[7]);
                        String note;
                        if ((note = (String) details[8]).length() != 0) {
                            self.sendChunked(note, 0);
                            self.writeByte2(66);
                        }
                    } else {
                        self.addFlagLine(Session.getString(78), false);
                    }
                    page = self.parseResult();
                } else if (command == 97) {
                    Session.bookmarkCursor = null;
                    page = buildFolderPage(Session.bookmarks, false);
                } else if (command == 45059) {
                    Session.bookmarks.expanded = true;
                    page = buildFolderPage(Session.bookmarks, true);
                } else if (command == 90) {
                    page = buildEntryEditor(Session.bookmarks, currentPage.loader.pageInfo, -1);
                } else if (command == 101) {
                    Object[] entry = null;
                    if (currentPage.loader != null && currentPage.selectedEntry != null) {
                        entry = currentPage.selectedEntry;
                    }
                    page = buildEntryEditor(Session.bookmarks, entry, -1);
                } else if (command != 102 && command != 53268) {
                    if (command == 153) {
                        page = buildFolderEditor(Session.bookmarks, null, -1);
                    } else if (command == 27697 && !Session.isReserved(Session.userName)) {
                        // The stored credentials become a new bookmark entry: user name, password,
                        // null, type 0 and path "/". They are then cleared from Session. A
                        // reserved user name never reaches this branch.
                        Object[] entry = {Session.userName, Session.password, null, new Byte((byte) 0), "/"};
                        Session.userName = "";
                        Session.password = "";
                        page = buildEntryEditor(Session.bookmarks, entry, -1);
                    } else if (command == 53265) {
                        page = buildFolderPage(Session.savedPages, false);
                    } else if (command == 53266) {
                        page = buildEntryEditor(Session.savedPages, null, -1);
                    } else if (command == 53267) {
                        page = buildFolderEditor(Session.savedPages, null, -1);
                    } else if (command == 45058) {
                        page = buildSpeedDialPage();
                    } else if (command == 29518) {
                        page = buildHelpPage();
                    } else if (command == 29509) {
                        page = buildKeysPage();
                    } else if (command == 29524) {
                        page = buildTipsPage();
                    } else if (command == 29508) {
                        page = buildVersionPage();
                    } else if (command == 57344) {
                        customColors = true;
                        backgroundColor = Session.colors[10];
                        textColor = Session.colors[12];
                        leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                        rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                        addEntry(Session.getString(511), null);
                        linkSpacing = 4;
                        needsRefresh = true;
                        writeField(Session.commandUrl(43690), Session.getString(202));
                        Object o = null;
                        writeByte2(66);
                        writeField(Session.commandUrl(43691), Session.getString(203));
                        page = parseResult();
                    } else if (command == 28786) {
                        page = buildFindPage();
                    } else if (command == 514) {
                        actionCode = 4;
                        page = buildActionPage();
                    } else if (command == 513) {
                        actionCode = 1;
                        page = buildActionPage();
                    } else if (command == 520) {
                        actionCode = 2;
                        page = buildActionPage();
                    } else if (command == 518) {
                        actionCode = 3;
                        page = buildActionPage();
                    } else if (command == 515) {
                        actionCode = 5;
                        page = buildActionPage();
                    } else if (command == 512) {
                        actionCode = 6;
                        page = buildActionPage();
                    } else if (command == 523) {
                        actionCode = 10;
                        page = buildActionPage();
                    } else if (command == 524) {
                        actionCode = 11;
                        this.linkText = currentPage.loader.linkText;
                        page = buildActionPage();
                    } else if (command == 525 && canvas.linkService != null) {
                        actionCode = 12;
                        this.linkText = currentPage.loader.linkUrl(currentPage.selection);
                        page = buildActionPage();
                    } else if (command == 519) {
                        actionCode = 7;
                        page = buildActionPage();
                    } else if (command == 521) {
                        actionCode = 8;
                        page = buildActionPage();
                    } else if (command == 522 && Session.customKeys) {
                        actionCode = 9;
                        page = buildActionPage();
                    } else if (command == 516) {
                        callDialog = true;
                        leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.yesKey];
                        rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.noKey];
                        addEntry(Session.appTitle, null);
                        // telUrl must have at least four characters. Only a "tel:" URL shows the
                        // number, which is the text after the first ':' (code 58). For example,
                        // "tel:12345" shows "12345".
                        if ("tel:".equals(canvas.activeWindow.loader.telUrl.substring(0, 4))) {
                            telUrl = canvas.activeWindow.loader.telUrl;
                            sendChunked(Session.format(81, canvas.activeWindow.loader.telUrl.substring(canvas.activeWindow.loader.telUrl.indexOf(58) + 1)), 0);
                        } else {
                            sendChunked(Session.getString(88), 0);
                        }
                        page = parseResult();
                    } else if (command == 517) {
                        smsDialog = true;
                        leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.yesKey];
                        rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.noKey];
                        addEntry("SMS", null);
                        sendCommand(new StringBuffer().append(Session.getString(400)).append('?').toString(), null);
                        if (canvas.smsStatus == null) {
                            sendChunked(new StringBuffer().append(canvas.smsNumber).append(':').toString(), 0);
                            sendChunked(canvas.smsText, 0);
                        } else {
                            sendChunked(canvas.smsStatus, 0);
                        }
                        page = parseResult();
                    } else if (command == 45066) {
                        PageLoader self = this;
                        this.mode = 2;
                        self.leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.searchKey];
                        self.rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.menuKey];
                        String query;
                        Session result;
                        // A non-null path means the search form was submitted. The names "S", "C",
                        // "f" and "O" must match the fields written below. "O" must be present,
                        // since its value is compared directly.
                        if ((query = self.getPath()) != null) {
                            // Search form submitted: read its options and run the search
                            self.currentPage.searchText = Session.encode(extractParam(query, "S"), false, false);
                            self.currentPage.matchCase = Session.hasParameter(query, "C");
                            self.currentPage.wholeWord = Session.hasParameter(query, "f");
                            self.currentPage.fromStart = extractParam(query, "O").equals("s");
                            self.currentPage.dismiss(false);
                            if (self.currentPage.searchText.length() > 0) {
                                // An empty search string closes the form without searching.
                                // Otherwise the search starts at 0 or at the position recorded
                                // when the form was shown.
                                self.currentPage.loader.find(self.currentPage.searchText, self.currentPage.fromStart ? 0 : self.currentPage.searchStart, self.currentPage.matchCase, self.currentPage.wholeWord);
                            }
                            result = null;
                        } else {
                            self.addLocalized(175, 45066);
                            self.sendCommand(Session.getString(175), null);
                            self.appendHiddenField(0, "S", self.currentPage.searchText);
                            Object o = null;
                            self.writeByte2(66);
                            self.appendCheckbox("C", 333, self.currentPage.matchCase);
                            self.appendCheckbox("f", 497, self.currentPage.wholeWord);
                            self.sendCommand(Session.getString(334), null);
                            self.appendRadio("O", "c", 335, !self.currentPage.fromStart);
                            self.appendRadio("O", "s", 336, self.currentPage.fromStart);
                            // The search start is the current selection, or the loader's default
                            // focus when nothing is selected.
                            self.currentPage.searchStart = self.currentPage.selection >= 0 ? self.currentPage.selection : self.currentPage.loader.defaultFocus;
                            result = self.parseResult();
                        }
                        page = result;
                    } else if (command == 53251) {
                        page = buildExportPage();
                    } else if (command == 26189) {
                        page = buildAccountPage(true);
                    } else if (command == 61441) {
                        page = buildAccountPage(false);
                    } else if (command == 53262) {
                        page = buildSyncPage();
                    } else if (command == 45069) {
                        page = buildTrafficPage();
                    } else if (command != 25392 && command != 25393) {
                        if (command == 17457) {
                            page = buildPrivacyPage();
                        } else if (command == 17456) {
                            this.listPage = true;
                            page = buildHistoryList(false);
                        } else if (command == 61456) {
                            editListPage = true;
                            page = buildHistoryList(true);
                        } else if (command == 17458) {
                            page = buildPrivacyPage();
                        } else if (command == 17462) {
                            page = buildPasswordsPage();
                        } else if (command == 29811) {
                            // 29811 resets the reverse flag before sorting, while 30323 keeps the
                            // current order.
                            currentPage.reverseOrder = false;
                            page = buildSortedPage((short) 2);
                        } else if (command == 30323) {
                            page = buildSortedPage((short) 2);
                        } else if (command == 61446) {
                            page = buildListPage();
                        } else if (command == 61449) {
                            page = buildEntryForm((String[]) null, -1);
                        } else if (command == 61450) {
                            // A pending entry from Session takes priority. Otherwise the selected
                            // form is used only when the active window shows the list page
                            // (61446). Any lookup failure, such as an index out of range, leaves
                            // the entry null, and a new form is built.
                            if (pendingEntry != null) {
                                page = buildEntryForm(pendingEntry, pendingIndex);
                            } else {
                                String[] entry = null;
                                try {
                                    if (Session.commandFor(canvas.activeWindow.loader.getUrl()) == 61446 && entryIndex != -1) {
                                        entry = (String[]) Session.entryForms.elementAt(entryIndex);
                                    }
                                } catch (Exception ignored) {}
                                page = buildEntryForm(entry, entryIndex);
                            }
                        } else if (command == 53269) {
                            page = buildSyncStatusPage();
                        } else if (command == 72) {
                            this.mode = 2;
                            menuPage = true;
                            splashPage = true;
                            leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.okKey];
                            rightSoftKey = Session.swapSoftKeys ? BrowserCanvas.softKeys[BrowserCanvas.menuKey] : BrowserCanvas.softKeys[BrowserCanvas.exitKey];
                            // In restricted mode both soft keys close, and only the two notice
                            // texts are shown.
                            if (Session.restricted) {
                                leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                                rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                                writeHeader(0);
                                sendHeader(Session.appTitle);
                                sendChunked(Session.getString(141), 0);
                                writeByte2(86);
                                sendChunked(Session.getString(142), 0);
                            } else {
                                writeHeader(0);
                                sendHeader(Session.getString(67));
                                if (Session.probeState == 3) {
                                    sendChunked(Session.getString(136), 1);
                                    writeByte2(86);
                                }
                                sendChunked(Session.getString(139), 0);
                                writeByte2(86);
                                writeByte2(86);
                                sendChunked(Session.getString(140), 12);
                            }
                            page = parseResult();
                        } else if (command == 118) {
                            TimeStampedData list = currentPage.choices;
                            String heading = Session.getString(44);
                            this.mode = 2;
                            // Lists of kind "hk1" get the check-list OK key even when
                            // single-select. Rendering below still follows multiSelect alone.
                            if (!list.multiSelect && !"hk1".equals(list.kind)) {
                                leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.selectKey];
                            } else {
                                checkList = true;
                                leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.okKey];
                            }
                            rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.backKey];
                            // The first checked item becomes the initial selection, and 0 is used
                            // when none is checked.
                            initialSelection = 0;
                            for (int n = 0; n < list.count; n++) {
                                if (list.checked[n]) {
                                    initialSelection = (byte) n;
                                    break;
                                }
                            }
                            needsRefresh = true;
                            customColors = true;
                            backgroundColor = 13421772;
                            textColor = 0;
                            linkSpacing = 4;
                            writeHeader(0);
                            sendHeader(heading);
                            // At most 371 choices are rendered (indices 0 to 370). A missing or
                            // empty label is shown as "-".
                            for (int n = 0; n < list.count && n <= 370; n++) {
                                String label;
                                if ((label = list.labels[n]) == null || label.length() <= 0) {
                                    label = "-";
                                }
                                if (list.multiSelect) {
                                    // Check box item
                                    writeByte2(99);
                                    // The check box carries its index, the raw label and value,
                                    // and the checked state as 1 or 0. The placeholder "-" is used
                                    // only for the visible text.
                                    writeShort((short) n);
                                    writeUtf(list.labels[n]);
                                    writeUtf(list.values[n]);
                                    writeByte2(list.checked[n] ? 1 : 0);
                                    sendChunked(label, 0);
                                    Object o = null;
                                    writeByte2(66);
                                } else {
                                    // Link item that selects the choice
                                    writeByte2(76);
                                    writeUtf(new StringBuffer().append("fcb://").append(list.id).append("/").append(n)
                                            .toString());
                                    sendChunked(label, 0);
                                    writeByte2(69);
                                    Object o = null;
                                    writeByte2(66);
                                }
                            }
                            page = parseResult();
                        } else if (command == 117) {
                            page = buildSettingsPage();
                        } else if (command == 80) {
                            this.mode = 2;
                            menuPage = true;
                            splashPage = true;
                            SoftKey[] keys = BrowserCanvas.softKeys;
                            int probe = Session.probeState - 1;
                            int spare = 0;
                            // Key 17 while the probe state is 1, key 10 otherwise
                            leftSoftKey = keys[((probe | -probe) >>> 31) * -7 + 17];
                            rightSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                            writeHeader(0);
                            sendHeader(Session.getString(67));
                            int found = -1;
                            if (Session.probeState == 1) {
                                writeByte2(86);
                                sendChunked(Session.getString(129), 0);
                                Object o = null;
                                writeByte2(66);
                                sendChunked(Session.getString(130), 0);
                                writeByte2(66);
                                writeByte2(86);
                                writeByte2(66);
                                writeByte2(86);
                                writeByte2(86);
                                // -1 + (serverIndex + 1) is just serverIndex, so the text reads
                                // as, for example, "0/3" for the first of three servers.
                                sendChunked(Session.format(131,
                                        new StringBuffer().append(-1 + (Session.serverIndex + 1)).append("/").append(Session.servers.length)
                                        .toString()), 12);
                            } else if (Session.probeState == 2) {
                                // The loop does not stop early, so the last server with status 1
                                // is chosen.
                                for (int n = 0; n < Session.serverStatus.length; n++) {
                                    if (Session.serverStatus[n] == 1) {
                                        found = n;
                                    }
                                }
                                if (found > -1) {
                                    Session.server = Session.servers[found];
                                    writeByte2(86);
                                    sendChunked(Session.getString(132), 1);
                                    Object o = null;
                                    writeByte2(66);
                                    writeByte2(86);
                                    sendChunked(Session.getString(133), 0);
                                    writeByte2(86);
                                    sendCommand(Session.getString(61), null);
                                    addHelpLinks();
                                } else {
                                    // When no server answered, both keys close and the existing
                                    // server is kept. An unset server falls back to servers[2], so
                                    // at least three servers must be configured.
                                    leftSoftKey = BrowserCanvas.softKeys[BrowserCanvas.closeKey];
                                    rightSoftKey = Session.swapSoftKeys ? BrowserCanvas.softKeys[BrowserCanvas.okKey] : BrowserCanvas.softKeys[BrowserCanvas.exitKey];
                                    if (Session.server == null || Session.server.length() == 0) {
                                        Session.server = Session.servers[2];
                                    }
                                }
                            } else {
                                writeByte2(86);
                                sendChunked(Session.getString(134), 1);
                                writeByte2(66);
                                writeByte2(86);
                                sendChunked(Session.format(135, Session.helpUrl), 0);
                                // Settings are saved only in probe states other than 1 and 2.
                                Session.saveSettings();
                            }
                            page = parseResult();
                        }
                    } else {
                        // Reset the traffic counters; 25393 also clears the total
                        if (command == 25393) {
                            Session.totalTraffic = 0L;
                        }
                        Session.sentTraffic = 0L;
                        Session.receivedTraffic = 0L;
                        Session.sessionSent = 0L;
                        Session.sessionReceived = 0L;
                        Session.saveSettings();
                        page = buildTrafficPage();
                    }
                } else {
                    // An entryType of -1 means the type is not yet known. Only then is the
                    // selected entry read, its type detected and its title (index 1) remembered.
                    // Otherwise the editor receives a null entry.
                    EntryList list = command == 102 ? Session.bookmarks : Session.savedPages;
                    Object[] entry = null;
                    if (list.entryType == -1) {
                        entry = list.getEntry(entryIndex);
                        list.entryType = detectType(entry);
                        if (command == 102) {
                            Session.lastBookmarkTitle = (String) entry[1];
                        } else {
                            Session.lastSavedTitle = (String) entry[1];
                        }
                    }
                    // Type 4 entries, and lists in folder mode, open the folder editor instead of
                    // the entry editor.
                    if (list.entryType != 4 && !list.folderMode) {
                        page = buildEntryEditor(list, entry, entryIndex);
                    } else {
                        page = buildFolderEditor(list, entry, entryIndex);
                    }
                }
            }
            // Showing the page is where memory is most likely to run out. On OutOfMemoryError the
            // load state is set to 9, and the window is closed before resources and state are
            // released and a collection is requested.
            try {
                showPage(page, fullRender, false);
                return;
            } catch (OutOfMemoryError oom) {
                setLoadState(9);
                canvas.closeWindow(currentPage);
                releaseResources();
                resetState();
                System.gc();
                return;
            }
        } catch (Throwable error) {
            return;
        }
    }
}
