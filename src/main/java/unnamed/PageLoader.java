package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import multime.media.Manager;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;
import multime.io.FakeConnector;
/**
 * Implements Runnable so a loader can run on its own thread. Each instance holds the state of one
 * load, while every static field is shared by all instances and threads.
 */
public final class PageLoader implements Runnable {
   private int receivedBytes;
   public int contentLength;
   public Image logoImage;
   public Image background;
   private DataOutputStream out; // Stream para escribir al buffer
   public int page;
   public PageItem[] items;
   public byte[] data;
   private AppMain canvas; // Canvas principal (UI)
   /**
    * Static, so this one buffer is created once and shared by every loader instance.
    */
   public static ByteStream sharedBuffer;
   public int securityLevel;
   public Config currentPage; // Página actual
   public boolean[] expanded;
   public boolean loadCancelled; // True si la carga fue cancelada
   private PageItem pendingImage;
   private long startTime;
   private String[] labels;
   public SoftKeyCommand theme;
   private HttpConnection connection; // Conexión HTTP POST
   private int blockNumber;
   private InputStream input;
   private RecordInflater dataSource;
   public boolean[] enabledFlags;
   public int[] lineOffsets;
   public int[] lineHeights;
   public int[] lineIndents;
   private int lastBlock; // Último índice de rango válido
   public int[] lineBottoms;
   private boolean requestFlag;
   private boolean numberedBlock;
   public boolean isLoading;
   public int[] blockStart;
   private int[] imageOffsets;
   private int[] linkStack;
   private byte[] iconData;
   public Image[] imageCache;
   private int[] labelLines;
   public int[] blockEnd;
   private boolean blockOpen;
   public int flagCount;
   private boolean dirty;
   private boolean styleWritten;
   private boolean needsRefresh;
   public boolean overflowed;
   /** The page's soft key acts on it: the call question (516) calls telUrl, a page key (record 64, style 3) opens linkText. */
   public boolean callDialog;
   public boolean active;
   public int lastLine;
   public int textColor;
   private ByteStream buffer; // Bytes de la página
   private int imageCapacity;
   private int builtInFontBase;
   private int fontCount;
   private int currentFont;
   private int currentColor;
   public int[] linkLines;
   public int[] entryStarts;
   public int[] entryFirstLines;
   private int lineWidth;
   private int indentWidth;
   private int alignMode;
   private int anchorLine;
   public String currentUrl;
   private int count; // Total de entries
   public boolean hasFocus;
   public int[] linkOffsets;
   private String formAction;
   private int itemCount;
   private int markedLine;
   public int progressTarget;
   private byte[] copyBuffer;
   public Object[] arguments;
   public int state;
   public boolean alertPage;
   public int entryCount;
   public int linkId;
   public boolean enabledFlag = false;
   public int total;
   public boolean internalPage;
   public String commandText;
   private int encodingId;
   private int formIndex;
   public int imageCount;
   private int lastImageIndex;
   private int shownProgress;
   private int linkSlot;
   private int anchorCount;
   public String fragment;
   public boolean customColors;
   public int foregroundColor;
   private int backgroundColor;
   public int authLevel;
   public boolean compactText;
   public boolean allowCache;
   public SoftKeyCommand activeTab;
   public boolean smsDialog;
   public boolean cancelled;
   private int available;
   public int maxLineWidth;
   private int linkSpacing;
   public boolean autoRetry;
   private int linkDepth;
   public int requestMode;
   public boolean dropRequested;
   public boolean savedPagesShown;
   public boolean feedsShown;
   public boolean menuPage;
   public boolean listPage;
   public boolean localFilesShown = false;
   public boolean remoteFilesShown = false;
   public boolean compactMode;
   public boolean bodyLoaded;
   public boolean frozen;
   public boolean headerLoaded;
   public boolean localPage; // True si la página se lee de un archivo local
   public boolean ready;
   private boolean syncStarted = false;
   private boolean urlVerified = false;
   private boolean folderCreated = false;
   public boolean cancelPending;
   private boolean progressShown;
   private boolean dialogShown;
   public int mode;
   private int errorCode; // Código de error de la última carga
   private int responseCode; // Código de respuesta HTTP
   private StringBuffer commandBuffer; // Parámetros de la petición
   private Vector pendingEntries;
   public Font[] fonts;
   public int[] fontColors;
   private int[] alignments;
   private String entryName = "";
   private byte[] entryData = null;
   private boolean entrySplit = false;
   private short insertIndex;
   public byte actionCode;
   /**
    * Static, so a single flag covers all loaders rather than one per instance.
    */
   public static boolean busy;
   public boolean cameraActive;
   private boolean networkLoad;
    // Cola compartida de cargadores en espera
   public static Vector activeLoaders;
    // Conexión estática reutilizable
   private static HttpConnection sharedConnection;
   private static DataInputStream sharedInput;
   private int totalBytes;
   private boolean skipLinkEnd = false;
   public ByteArrayOutputStream recordBuffer; // Registros crudos para persistencia
   public String contentType = "";
   public String linkText;
   public String displayUrl;
   public String telUrl;
   public int defaultFocus;
   private boolean drained;
   public static boolean editing;
   /**
    * Static, so the count is shared across the class rather than held per loader.
    */
   public static int editIndex;
   public static String baseUrl;
   public static String[] editingFields;

   static {
      // Runs first during class initialization, before any static field below is assigned.
      MultiME.classLoaded("cx");
      // One buffer is created here for the whole class, so every loader sees the same ByteStream.
      sharedBuffer = new ByteStream();
      // Starts empty rather than null, so the list can be used without a null check.
      activeLoaders = new Vector<>();
      // Shared connection and input start unset; code reading them must handle null until they are
      // assigned.
      sharedConnection = null;
      sharedInput = null;
      // Stays null until cookies are stored, so readers must treat null as having no cookies.
      editingFields = null;
   }

    /**
     * Builds the page for the current URL. An internal command is rendered here on the calling
     * thread. Any other URL is handed to run() on a new thread. A null or empty URL falls back to
     * Config.defaultUrl. Any Throwable raised while building the page is dropped, and no page is
     * shown.
     */
    public final void loadPage(boolean flag) throws IOException {
        requestFlag = flag;
        String url;
        if ((url = getUrl()) == null || url.length() == 0) {
            url = Config.defaultUrl;
        }
        int command = Config.parseCode(url);
        // currentPage.windowIndex must be a valid index into canvas.windows. The slot itself may
        // be null.
        Config window = canvas.windows[currentPage.windowIndex];
        // Kind of page shown in the current window
        int pageKind = -1;
        if (window != null && window.loader != null) {
            // The flags are tested in this order, so a loader with several flags set counts as the
            // first one: table 0, edit list 1, menu 2, folder 3, list 4. Any other page is -1.
            pageKind = window.loader.localFilesShown ? 0 : window.loader.remoteFilesShown ? 1 : window.loader.menuPage ? 2 : window.loader.savedPagesShown ? 3 : window.loader.listPage ? 4 : -1;
        }
        EntryList folder = null;
        // folder is set only for kinds 2 and 3, to the bookmarks or the saved pages. The 257 and
        // 276 menus read folder and expect the current window to show one of these pages.
        if (pageKind == 2) {
            Config.loadBookmarks();
            folder = Config.bookmarks;
        } else if (pageKind == 3) {
            Config.loadSavedPages();
            folder = Config.savedPages;
        }
        // Unsaved bookmark changes are written out before any page is built from them.
        if (Config.bookmarks != null && Config.bookmarks.modified) {
            Config.saveBookmarks();
        }
        // Fill the page cache once by building the bookmark, speed dial and recent pages
        if (Config.syncEnabled && Config.syncBookmarks && !currentPage.noCache && currentPage.cache == null) {
            currentPage.cache = new Hashtable<>();
            currentPage.imageKeys = new String[100];
            cancelPending = true;
            int savedMode = this.mode;
            buildEntryList(Config.bookmarks, false);
            buildRecentPage();
            buildSearchPage();
            this.mode = savedMode;
            cancelPending = false;
        }
        // imageKeys has 100 slots. Once the cache grows past 100 entries it is emptied completely
        // rather than trimmed.
        if (currentPage.cache != null && currentPage.cache.size() > 100) {
            currentPage.cache.clear();
        }
        // Not an internal command: load it on a separate thread
        if (command == -1) {
            // The state resets and page builders below apply only to internal commands.
            if (!currentPage.backgroundCheck) {
                AppMain.progress.setMessage(getUrl());
                AppMain.progress.show(true, currentPage);
            }
            Config.startThread(this).setPriority(Thread.MAX_PRIORITY);
            return;
        }
        // These are reset before an internal page is built. Each branch below then emits its
        // content through the write and send helpers and calls parseResult to obtain the page.
        currentPage.complete = false;
        isLoading = true;
        cancelled = false;
        int entryIndex = -1;
        boolean inFrame = false;
        // entryIndex stays -1 when no window or loader is active. Many menu items below are
        // disabled on -1.
        if (canvas.activeWindow != null && canvas.activeWindow.loader != null) {
            entryIndex = canvas.activeWindow.loader.entryIndexAt(canvas.activeWindow.selection);
            inFrame = canvas.inFrame();
        }
        Config page = null;
        try {
            // The start page holds the title entry, the search form, the logo and search engine,
            // the recent entries, and up to the number of speed dials given by Config.min(3,
            // size).
            if (command == 65) {
                dropRequested = true;
                addEntry(Config.appTitle, "goto:///");
                writeHeading(Config.text(589), new StringBuffer().append(Config.sectionPrefix).append("0").toString());
                writeByte(40);
                appendTextField(3, "q", "");
                writeByte(102);
                drawFrame(true, 5, 3);
                int fontHeight = Config.lineHeight(Config.defaultFont, compactText);
                // The logo is resolved only once; later builds reuse Config.previewImages[0]. A line
                // height above 16 selects the large variant. If the configured logo fails to load,
                // both ids are set to -1 and the config is flagged as changed, so the load is not
                // retried. The built-in image 70 or 71 is used in its place.
                if (Config.previewImages[0] == null) {
                    Image image = null;
                    if (Config.smallLogoId != -1) {
                        int logoId = Config.smallLogoId;
                        if (fontHeight > 16) {
                            logoId = Config.largeLogoId;
                        }
                        if ((image = Config.loadImage(logoId)) == null) {
                            Config.largeLogoId = -1;
                            Config.smallLogoId = -1;
                            Config.configState = Config.computeConfigState();
                            Config.configChanged = true;
                        }
                    }
                    if (image == null) {
                        int imageId = 71;
                        if (fontHeight > 16) {
                            imageId = 70;
                        }
                        image = Config.builtInImage(imageId);
                    }
                    Config.previewImages[0] = image;
                    // The search engine index is only checked against the list here, on the first
                    // build. An index out of range, or a missing list, resets it to 0.
                    if (Config.searchEngines == null || Config.searchEngineIndex >= Config.searchEngines.size()) {
                        Config.searchEngineIndex = 0;
                    }
                }
                writeSearch(-1, false);
                drawFrame(true, 5, 4);
                writeSearch(Config.searchEngineIndex, true);
                writeByte(118);
                writeByte(41);
                renderBookmarks(true);
                if (Config.speedDials != null) {
                    int size = Config.speedDials.size();
                    int shown = Config.min(3, size);
                    if (size > 0) {
                        writeByte(118);
                        writeByte(118);
                        writeByte(118);
                        writeHeading(new StringBuffer().append(Config.text(17)).append("...").toString(), Config.actionUrl(45058));
                        // Each speed dial is followed by one 66, and one more follows the whole
                        // group.
                        for (int n = 0; n < shown; n++) {
                            renderEntry(null, (Object[]) Config.speedDials.elementAt(n), false, true, -1, ' ', true);
                            writeByte(66);
                        }
                        writeByte(66);
                    }
                }
                page = parseResult();
            } else if (command == 114) {
                page = buildSearchPage();
            } else if (command == 256) {
                setupSettingsPage();
                writeFileItem();
                writeOption(292, 542, false);
                writeOption(272, 163, false);
                writeOption(273, 164, false);
                writeOption(274, 165, false);
                writeOption(275, 37, false);
                writeSeparator();
                if (Config.vendor == 3) {
                    writeOption(45074, 181, false);
                }
                writeOption(522, 10, false);
                page = parseResult();
            } else if (command == 292) {
                setupSettingsPage();
                writeOption(45056, 42, false);
                writeSeparator();
                writeOption(45059, 7, false);
                writeOption(65, 49, false);
                writeOption(45058, 17, false);
                writeOption(53265, 431, false);
                writeOption(45084, 508, false);
                writeOption(45083, 178, false);
                page = parseResult();
            } else if (command == 272) {
                AppMain.previousMenuShown = AppMain.menuShown;
                if (!AppMain.menuShown) {
                    AppMain.menuShown = true;
                    canvas.repaint();
                }
                setupSettingsPage();
                // With fewer than two windows there is nothing to switch to or close, so those
                // items are disabled.
                boolean singleWindow = canvas.windows == null || canvas.windows.length < 2;
                // The sync item needs the canvas to be online and able to sync, and the link to be
                // either unavailable or disabled.
                if (!Config.offlineMode && canvas.canSync() && (!Config.linkAvailable || Config.linkAvailable && !Config.linkEnabled)) {
                    writeOption(45085, 391, false);
                    writeSeparator();
                }
                // A new window is refused when there is no window array or the count has reached
                // Config.maxWindows.
                writeOption(45086, 166, canvas.windows == null || canvas.windows.length >= Config.maxWindows);
                writeOption(45087, 167, singleWindow);
                writeOption(30579, 168, singleWindow);
                writeSeparator();
                writeOption(30561, 169, singleWindow);
                writeSeparator();
                writeOption(45092, 170, false);
                Vector vector = canvas.getHistory(canvas.activeWindow);
                // The two halves reduce to one rule. The item is disabled only when there is no
                // history (null or empty) and the canvas is offline. If history exists, or the
                // canvas is online, the item stays enabled.
                writeOption(30568, 171, (vector == null || vector.isEmpty()) && (vector != null && !vector.isEmpty() || Config.offlineMode));
                page = parseResult();
            } else if (command == 273) {
                setupSettingsPage();
                writeOption(83, 33, !canvas.activeWindow.canGoForward());
                writeOption(82, 4, !canvas.activeWindow.canGoBack());
                writeSeparator();
                if (canvas.activeWindow != null && canvas.activeWindow.loader != null && !canvas.activeWindow.loader.isInternal()) {
                    writeOption(84, 5, false);
                    writeOption(28786, 172, false);
                    writeOption(77, 48, false);
                    writeSeparator();
                }
                writeOption(57600, 527, false);
                writeOption(57601, 528, false);
                page = parseResult();
            } else if (command == 274) {
                setupSettingsPage();
                boolean hasLoader = canvas.activeWindow != null && canvas.activeWindow.loader != null;
                setupSettingsPage();
                writeOption(288, 173, false);
                writeOption(289, 174, false);
                writeSeparator();
                writeOption(45066, 175, false);
                writeSeparator();
                if (hasLoader && !canvas.activeWindow.loader.isInternal()) {
                    writeOption(90, 8, false);
                    writeSeparator();
                }
                // The item is enabled only when the link is available or pending, the active
                // window has a loader, and that loader's output holds at least one byte. Every
                // other case disables it.
                writeOption(45081, 176,
                        !Config.linkAvailable && !Config.linkPending || !hasLoader || canvas.activeWindow.loader.recordBuffer == null || canvas.activeWindow.loader.recordBuffer.size() <= 0);
                writeOption(45082, 177, false);
                page = parseResult();
            } else if (command == 288) {
                setupSettingsPage();
                writeOption(17457, 188, false);
                writeOption(45073, 499, false);
                writeOption(45071, 189, false);
                if (Config.extendedMenu) {
                    writeOption(45072, 190, false);
                }
                writeSeparator();
                writeOption(45088, 191, false);
                writeOption(45089, 473, false);
                writeSeparator();
                // Sending needs both a user name and a password, and the user name must not be
                // reserved.
                writeOption(27698, 192, Config.userName.length() == 0 || Config.userPassword.length() == 0 || Config.isReserved(Config.userName));
                if (canvas.activeWindow != null && canvas.activeWindow.loader != null && !canvas.activeWindow.loader.isInternal()) {
                    writeOption(30562, 193, false);
                }
                page = parseResult();
            } else if (command == 289) {
                setupSettingsPage();
                writeOption(45077, 194, false);
                writeOption(45078, 195, false);
                writeSeparator();
                // Disabled when no saved index is set, or when it is not below the active loader's
                // row count.
                writeOption(45079, 196, Config.savedIndex == -1 || Config.savedIndex >= canvas.activeWindow.loader.imageOffsets.length);
                writeOption(45080, 197, false);
                page = parseResult();
            } else if (command == 262) {
                setupSettingsPage();
                writeOption(53248, 176, !canvas.activeWindow.modified);
                writeOption(53249, 202, false);
                writeSeparator();
                writeOption(299, 16, false);
                writeOption(53251, 548, false);
                writeSeparator();
                writeOption(53252, 576, false);
                page = parseResult();
            } else if (command == 299) {
                setupSettingsPage();
                writeOption(53274, 194, false);
                writeOption(53275, 195, false);
                page = parseResult();
            } else if (command == 21325) {
                setupSettingsPage();
                writeOption(29518, 164, false);
                writeOption(29509, 185, false);
                writeOption(29524, 186, false);
                writeOption(29508, 187, false);
                writeSeparator();
                writeOption(57344, 511, false);
                page = parseResult();
            } else if (command == 257) {
                setupSettingsPage();
                writeFileItem();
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
                target.writeOption(itemCommand, labelId, disabled);
                writeSeparator();
                // Bookmarks use commands 101 and 153, and saved pages use 53266 and 53267, for the
                // same two labels.
                writeOption(pageKind == 2 ? 101 : 53266, pageKind == 2 ? 47 : 160, false);
                if (pageKind == 2) {
                    writeOption(27698, 199, Config.userName.length() == 0 || Config.userPassword.length() == 0);
                }
                writeOption(pageKind == 2 ? 153 : 53267, 200, false);
                writeSeparator();
                writeOption(276, 37, false);
                page = parseResult();
            } else if (command == 297 && canvas.linkService != null) {
                setupSettingsPage();
                writeOption(300, 472, false);
                writeSeparator();
                // The item stays enabled while the selected link is an "opr" address, or while the
                // link service still has pending work.
                writeOption(525, 15,
                        (canvas.activeWindow.loader.linkUrl(canvas.activeWindow.selection) == null || !canvas.activeWindow.loader.linkUrl(canvas.activeWindow.selection).startsWith("opr"))
                        && canvas.linkService.pending.isEmpty());
                page = parseResult();
            } else if (command == 300) {
                setupSettingsPage();
                String address;
                // Only an address starting with "opr" is kept. Anything else becomes null and
                // disables the first item.
                if ((address = Config.currentUrl(false)) == null || !address.startsWith("opr")) {
                    address = null;
                }
                writeOption(45085, 544, address == null);
                writeSeparator();
                writeOption(61491, 546, false);
                writeOption(61492, 552, false);
                page = parseResult();
            } else if (command == 298) {
                setupSettingsPage();
                if (Config.extendedMenu) {
                    writeOption(53273, 190, false);
                }
                writeSeparator();
                // The link id is stored on the canvas for later use. It is -1 without an active
                // loader, which disables the item.
                canvas.targetLink = canvas.activeWindow != null && canvas.activeWindow.loader != null ? canvas.activeWindow.loader.linkId : -1;
                writeOption(524, 15, canvas.targetLink == -1);
                page = parseResult();
            } else if (command == 275) {
                setupSettingsPage();
                writeOption(45069, 179, false);
                writeSeparator();
                writeOption(25443, 180, false);
                if (Config.linkEnabled) {
                    writeOption(53269, 595, false);
                }
                writeSeparator();
                writeOption(21325, 9, false);
                writeSeparator();
                writeOption(74, 36, false);
                page = parseResult();
            } else if (command == 276) {
                setupSettingsPage();
                // The edit item reads the selected entry anew.
                folder.entryType = -1;
                boolean editable = folder.path.length() == 1 || entryIndex != 0;
                if (pageKind == 2) {
                    editable &= folder.isEditable(entryIndex);
                }
                writeOption(pageKind == 2 ? 102 : 53268, 16, entryIndex == -1 || !editable || folder.locked);
                // The && binds tighter than ||. The item is disabled when nothing is selected, or
                // when the entry is neither editable nor in a locked folder. Line 442 instead
                // disables its item whenever the folder is locked.
                writeOption(25197, 201, entryIndex == -1 || !editable && !folder.locked);
                writeOption(100, 15, entryIndex == -1 || !editable && !folder.locked);
                writeSeparator();
                writeOption(25954, 202, folder.clipboard == null || folder.clipboard.isEmpty());
                if (pageKind == 2) {
                    writeOption(26977, 464, false);
                }
                writeOption(26978, 465, false);
                writeSeparator();
                writeOption(25203, 204, false);
                page = parseResult();
            } else if (command == 258) {
                setupSettingsPage();
                writeFileItem();
                if (!inFrame) {
                    Config.linkTarget.address = Config.currentUrl(false);
                    if (Config.linkTarget.address == null || Config.linkTarget.address.equals("http://")) {
                        Config.linkTarget.address = "";
                    }
                    if (Config.linkTarget.kind() == 5 || Config.linkTarget.kind() == 4) {
                        writeOption(26160, 337, false);
                        writeSeparator();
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
                            writeOption(26162, 340, false);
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
                                writeOption(26162, 343, false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (labelId != -1) {
                        writeOption(26161, labelId, false);
                        writeSeparator();
                    }
                } else {
                    Config.frameTarget.address = Config.currentUrl(false);
                    if (Config.frameTarget.address == null || Config.frameTarget.address.equals("http://")) {
                        Config.frameTarget.address = "";
                    }
                }
                if (!inFrame) {
                    writeOption(277, 345, false);
                }
                writeOption(278, 346, false);
                writeSeparator();
                writeOption(279, 472, false);
                writeOption(291, 164, false);
                writeOption(280, 204, false);
                page = parseResult();
            } else if (command == 279) {
                setupSettingsPage();
                String address;
                if (!inFrame) {
                    address = Config.linkTarget.address = Config.currentUrl(false);
                } else {
                    address = Config.frameTarget.address = Config.currentUrl(false);
                }
                if (address == null || address.equals("http://")) {
                    address = "";
                }
                writeOption(45085, 544, !FileUtil.isValidUrl(address.toLowerCase()));
                writeSeparator();
                writeOption(61489, 545, false);
                writeOption(61490, 333, false);
                writeSeparator();
                writeOption(61491, 546, false);
                writeOption(61492, 552, false);
                page = parseResult();
            } else if (command == 280) {
                setupSettingsPage();
                writeOption(53253, 558, false);
                writeOption(53254, 559, false);
                writeOption(53255, 560, false);
                if (inFrame) {
                    writeOption(53256, 561, false);
                }
                writeOption(53257, 562, false);
                writeSeparator();
                writeOption(53258, 546, false);
                page = parseResult();
            } else if (command == 291) {
                setupSettingsPage();
                String name = getCurrentName(inFrame);
                writeOption(24890, 539, false);
                writeOption(57602, 540, false);
                writeOption(57603, 541, false);
                if (!inFrame) {
                    writeOption(24888, 192, !FileUtil.isValidName(name));
                }
                // Render modes 1 and 4 leave out the 24886 item.
                if (!inFrame && Config.renderMode != 1 && Config.renderMode != 4) {
                    writeOption(24886, 354, false);
                }
                writeSeparator();
                if (inFrame) {
                    writeOption(45083, 178, false);
                } else {
                    writeOption(61455, 508, false);
                }
                if (inFrame) {
                    writeSeparator();
                    writeOption(61444, 5, false);
                    writeOption(61445, 510, !Config.frameTarget.isAvailable());
                }
                page = parseResult();
            } else if (command == 295) {
                setupSettingsPage();
                Config.frameTarget.address = Config.currentUrl(false);
                addConnectionItems(entryIndex);
                page = parseResult();
            } else if (command == 294) {
                setupSettingsPage();
                if (inFrame) {
                    Config.frameTarget.address = Config.currentUrl(false);
                } else {
                    Config.linkTarget.address = Config.currentUrl(false);
                }
                if (!inFrame) {
                    addFileItems();
                }
                writeSeparator();
                addPathItems(inFrame);
                page = parseResult();
            } else if (command == 277) {
                setupSettingsPage();
                if (!inFrame) {
                    addFileItems();
                }
                page = parseResult();
            } else if (command == 278) {
                setupSettingsPage();
                addPathItems(inFrame);
                page = parseResult();
            } else if (command == 293) {
                setupSettingsPage();
                String name = getCurrentName(inFrame);
                writeOption(53260, 572, !FileUtil.isValidName(name));
                writeOption(53261, 573, !FileUtil.isValidName(name));
                page = parseResult();
            } else if (command == 259) {
                setupSettingsPage();
                writeFileItem();
                int dialCount = -1;
                if (Config.speedDials != null) {
                    dialCount = Config.speedDials.size();
                }
                Vector vector = canvas.getHistory(canvas.activeWindow);
                // Same rule as the history item in the window menu: it is disabled only when there
                // is no history and the canvas is offline.
                writeOption(30568, 171, (vector == null || vector.isEmpty()) && (vector != null && !vector.isEmpty() || Config.offlineMode));
                if (Config.linkEnabled) {
                    writeOption(53269, 595, false);
                }
                writeSeparator();
                // dialCount is -1 when there is no speed dial list. The item needs a selection
                // that lies inside the list.
                writeOption(22372, 15, entryIndex == -1 || dialCount < 1 || entryIndex >= dialCount);
                writeOption(515, AppMain.exitLabel, false);
                page = parseResult();
            } else if (command == 301) {
                setupSettingsPage();
                writeOption(53277, 604, false);
                writeOption(53276, 605, false);
                page = parseResult();
            } else if (command == 260) {
                setupSettingsPage();
                writeFileItem();
                writeOption(17457, 188, false);
                writeOption(45071, 189, false);
                page = parseResult();
            } else if (command == 261) {
                setupSettingsPage();
                writeFileItem();
                writeOption(17464, 188, false);
                writeOption(17468, 189, false);
                writeOption(17469, 491, false);
                writeSeparator();
                writeOption(17465, 499, false);
                writeOption(17466, 500, false);
                writeOption(17467, 501, Config.savedForms == null || Config.savedForms.isEmpty());
                writeSeparator();
                writeOption(17459, 363, false);
                writeOption(45058, 17, Config.recentList == null || Config.recentList.isEmpty());
                page = parseResult();
            } else if (command == 61447) {
                setupSettingsPage();
                writeFileItem();
                addConnectionItems(entryIndex);
                page = parseResult();
            } else if (command == 592) {
                writeHeader(0);
                alertPage = true;
                internalPage = true;
                theme = AppMain.softKeys[AppMain.okKey];
                activeTab = AppMain.softKeys[AppMain.backKey];
                writeBackground(Config.colors[7]);
                writeText(canvas.alertTitle, 6);
                writeByte(66);
                writeBackground(15132390);
                // Trimming removes leading and trailing line breaks. This stops the loop below
                // from emitting empty lines at either end, and it also keeps the inner skip loop
                // inside the string.
                canvas.alertText = canvas.alertText.trim();
                // Emit the alert text line by line, collapsing runs of line breaks
                int start = 0;
                for (int pos = 0; pos < canvas.alertText.length(); pos++) {
                    if (canvas.alertText.charAt(pos) == '\n' || canvas.alertText.charAt(pos) == '\r') {
                        writeText(canvas.alertText.substring(start, pos), 3);
                        writeByte(66);
                        // The text was trimmed above, so its last character is never a line
                        // break. A run of '\n' and '\r' is therefore always followed by another
                        // character, and this scan cannot run past the end. For example,
                        // "a\r\n\nb" is emitted as "a", one break, then "b".
                        for (; canvas.alertText.charAt(pos) == '\n' || canvas.alertText.charAt(pos) == '\r'; pos++) {}
                        start = pos;
                    }
                }
                writeText(canvas.alertText.substring(start), 3);
                // The alert link is shown once and then cleared, so a later alert does not repeat
                // it.
                if (Config.alertLink != null && Config.alertLink.length() > 0) {
                    writeByte(66);
                    writeByte(94);
                    writeString(Config.alertLink);
                    writeText(Config.alertLink, 7);
                    writeByte(69);
                    Config.alertLink = null;
                }
                page = parseResult();
            } else if (command == 25207) {
                this.mode = 2;
                addEntry(Config.emptyTitle, null);
                page = parseResult();
            } else {
                internalPage = true;
                if (command == 89) {
                    this.mode = 2;
                    this.theme = AppMain.softKeys[AppMain.closeKey];
                    this.activeTab = AppMain.softKeys[AppMain.backKey];
                    this.addEntry(Config.text(2), null);
                    this.writeByte(66);
                    this.writeImageData(Config.resourceBytes(69), 98, 24, 1);
                    this.writeByte(66);
                    this.writeByte(86);
                    this.writeText(Config.versionString(), 0);
                    this.writeByte(66);
                    this.writeByte(86);
                    this.writeText("Copyright (c) 2005-2007 ", 0);
                    this.writeField("http://www.vendor.example/", "Example Software ");
                    this.writeText(". All rights reserved.", 0);
                    this.writeByte(66);
                    this.writeByte(86);
                    this.writeField("server:license", Config.text(121));
                    this.writeByte(86);
                    this.writeByte(66);
                    this.writeText(Config.text(435), 0);
                    // The build info fields are read at fixed offsets: bytes 71 to 75, 10 to 39
                    // and 40 to 70. The array must hold at least 76 bytes. new String uses the
                    // platform default charset.
                    this.writeText(new String(Config.buildInfo, 71, 5), 1);
                    this.writeByte(66);
                    this.writeText(Config.text(436), 0);
                    this.writeField(new String(Config.buildInfo, 10, 30), Config.text(437));
                    this.writeByte(66);
                    this.writeField(new String(Config.buildInfo, 40, 31), Config.text(438));
                    this.writeByte(66);
                    if (Config.showServer) {
                        this.writeLabeledValue("P", Config.connectionUrl);
                    }
                    page = this.parseResult();
                } else if (command == 88) {
                    theme = AppMain.softKeys[AppMain.submitKey];
                    this.activeTab = AppMain.softKeys[AppMain.backKey];
                    String path;
                    Config result;
                    // A non-null path means the form below was submitted. The "t" field written
                    // below is read back here. The confirmation dialog 517 is opened only for a
                    // number longer than two characters. No page is built in that case.
                    if ((path = Config.urlCode(this.getPath(), true, false)) != null) {
                        // Form submitted: store the message and send it
                        this.canvas.smsNumber = getQueryParam(path, "t");
                        this.canvas.smsText = getQueryParam(path, "_s_");
                        this.canvas.smsStatus = null;
                        this.currentPage.refresh(false);
                        if (this.canvas.smsNumber != null && this.canvas.smsNumber.length() > 2) {
                            this.currentPage.openUrl(Config.actionUrl(517), false, true, Config.actionUrl(517), null, null);
                        }
                        result = null;
                    } else {
                        this.addLocalized(400, 88);
                        StringBuffer buffer = new StringBuffer(0);
                        this.writeText(Config.text(402), 0);
                        this.writeByte(66);
                        this.writeText(buffer.append(Config.text(105)).append(": ").toString(), 2);
                        this.appendTextField(2, "t", Config.nonNull(this.canvas.smsNumber));
                        this.writeByte(66);
                        buffer.setLength(0);
                        this.writeText(buffer.append(Config.text(401)).append(": ").toString(), 2);
                        this.appendTextField(4, "_s_", Config.nonNull(this.canvas.smsText));
                        result = this.parseResult();
                    }
                    page = result;
                } else if (command == 74) {
                    customColors = true;
                    this.backgroundColor = Config.colors[10];
                    this.textColor = Config.colors[12];
                    this.theme = AppMain.softKeys[AppMain.closeKey];
                    this.activeTab = AppMain.softKeys[AppMain.backKey];
                    this.addEntry(Config.text(36), null);
                    this.linkSpacing = 4;
                    this.needsRefresh = true;
                    this.writeField(Config.actionUrl(75), Config.text(61));
                    this.writeByte(66);
                    this.writeField(Config.actionUrl(76), Config.text(30));
                    this.writeByte(66);
                    if (Config.helpUrl != null && Config.helpUrl.length() > 0) {
                        this.writeField(Config.helpUrl, Config.text(19));
                        this.writeByte(66);
                    }
                    if (Config.feedbackUrl != null && Config.feedbackUrl.length() > 0) {
                        // Shown only when a feedback URL is set. The screen size, memory figure,
                        // vendor, platform, current page, model, font size and render mode are
                        // sent as query parameters. The page URL is encoded and then escaped.
                        this.writeField(new StringBuffer(Config.feedbackUrl).append("?w=").append(AppMain.screenWidth()).append("&h=").append(AppMain.screenHeight())
                                .append("&m=").append(Config.totalMemory -= Config.reservedMemory).append("&ma=").append(Config.vendor).append("&pl=")
                                .append(Config.urlCode(Config.platformName, true, true)).append("&url=")
                                .append(Config.formatUrl(Config.urlCode(this.currentPage.urlAt(this.currentPage.currentIndex), true, true), false)).append("&mo=")
                                .append(Config.urlCode(new StringBuffer().append("device.model: ").append(Config.systemProperty("device.model"))
                                .toString(), true, true)).append("&mv=").append("v.3.10test3_20080406").append("&fs=")
                                .append(Config.fontSize).append("&rs=").append(Config.renderMode).toString(), Config.text(79));
                        this.writeByte(66);
                    }
                    // The SMS entry appears only when SMS is enabled.
                    if (Config.smsEnabled) {
                        this.writeField(Config.actionUrl(88), Config.text(400));
                        this.writeByte(66);
                    }
                    this.writeField(Config.actionUrl(89), Config.text(2));
                    page = this.parseResult();
                } else if (command == 75) {
                    theme = AppMain.softKeys[AppMain.closeKey];
                    activeTab = AppMain.softKeys[AppMain.backKey];
                    addEntry(Config.text(61), null);
                    addHelpLinks();
                    page = parseResult();
                } else if (command == 76) {
                    page = buildPage();
                } else if (command == 77) {
                    this.mode = 2;
                    this.theme = AppMain.softKeys[AppMain.optionsKey];
                    this.activeTab = AppMain.softKeys[AppMain.backKey];
                    this.addEntry(Config.text(48), null);
                    // This page describes the loader of the session's current page, not this
                    // loader. It reads details at indices 1, 2, 5, 6, and, for secure pages, 7 and
                    // 8. Index 8 must then be a non-null String.
                    PageLoader info = this.currentPage.loader;
                    Object[] details = this.currentPage.loader.arguments;
                    this.writeHeading(Config.text(119), null);
                    this.writeField(new StringBuffer().append("<imgs>").append(info.getAddress()).toString(), Config.text(118));
                    this.writeHeading(Config.text(73), null);
                    this.writeLabeledValue(Config.text(87), (String) details[1]);
                    this.writeText(new StringBuffer().append(Config.text(82)).append(": ").toString(), 1);
                    this.appendTextField(0, "", this.displayUrl = Config.formatUrl(info.getAddress(), false));
                    this.writeByte(66);
                    this.writeText(new StringBuffer().append(Config.text(74)).append(": ").toString(), 1);
                    if (details[2] != null) {
                        this.writeImageData((byte[]) details[2], 12, 12, 0);
                    } else {
                        this.writeText("-", 0);
                    }
                    this.writeByte(66);
                    this.writeLabeledValue(Config.text(75),
                            new StringBuffer().append(Config.formatSize((long) info.receivedBytes)).append('/').append(Config.formatSize((long) info.totalBytes))
                            .toString());
                    this.writeLabeledValue(Config.text(76), new StringBuffer().append(details[5]).append("/").append(details[6]).toString());
                    PageLoader match = this.canvas.findLoader(this.currentPage, info.getUrl(), info.getAddress(), false);
                    this.writeLabeledValue(Config.text(594),
                            new StringBuffer().append(this.linkId = match != null ? match.linkId : -1).append("(")
                            .append(this.linkText = Config.linkEnabled && match != null ? match.linkText : "").append(")").toString());
                    if (Config.linkEnabled && this.canvas.linkService != null && this.linkText != null && this.linkText.length() > 0) {
                        String label = Config.text(299);
                        LinkService service = this.canvas.linkService;
                        String key = this.linkText;
                        service.store.setPath(new StringBuffer(Config.syncPrefix).append(key).toString());
                        // The stored time is shifted by the configured zone in milliseconds. For
                        // example, +2 hours 30 minutes adds 2 * 3600000 + 30 * 60000 = 9000000.
                        this.writeLabeledValue(label, Config.formatTime(service.store.lastModified() + Config.timeZoneHours * 3600000 + Config.timeZoneMinutes * 60000, true));
                    }
                    this.writeHeading(Config.text(77), null);
                    // Only a security level above 0 lists the security details. Level 0 or below
                    // shows the flag line alone.
                    if (info.securityLevel > 0) {
                        this.writeFlag(Config.text(78), true);
                        this.writeLabeledValue(Config.text(53), (String) details[7]);
                        String note;
                        if ((note = (String) details[8]).length() != 0) {
                            this.writeText(note, 0);
                            this.writeByte(66);
                        }
                    } else {
                        this.writeFlag(Config.text(78), false);
                    }
                    page = this.parseResult();
                } else if (command == 97) {
                    Config.bookmarkCursor = null;
                    page = buildEntryList(Config.bookmarks, false);
                } else if (command == 45059) {
                    Config.bookmarks.expanded = true;
                    page = buildEntryList(Config.bookmarks, true);
                } else if (command == 90) {
                    page = buildEntryForm(Config.bookmarks, currentPage.loader.arguments, -1);
                } else if (command == 101) {
                    Object[] entry = null;
                    if (currentPage.loader != null && currentPage.selectedEntry != null) {
                        entry = currentPage.selectedEntry;
                    }
                    page = buildEntryForm(Config.bookmarks, entry, -1);
                } else if (command != 102 && command != 53268) {
                    if (command == 153) {
                        page = buildFolderForm(Config.bookmarks, null, -1);
                    } else if (command == 27697 && !Config.isReserved(Config.userName)) {
                        // The stored credentials become a new bookmark entry: user name, password,
                        // null, type 0 and path "/". They are then cleared. A
                        // reserved user name never reaches this branch.
                        Object[] entry = {Config.userName, Config.userPassword, null, new Byte((byte) 0), "/"};
                        Config.userName = "";
                        Config.userPassword = "";
                        page = buildEntryForm(Config.bookmarks, entry, -1);
                    } else if (command == 53265) {
                        page = buildEntryList(Config.savedPages, false);
                    } else if (command == 53266) {
                        page = buildEntryForm(Config.savedPages, null, -1);
                    } else if (command == 53267) {
                        page = buildFolderForm(Config.savedPages, null, -1);
                    } else if (command == 45058) {
                        page = buildRecentPage();
                    } else if (command == 29518) {
                        page = buildSettingsScreen();
                    } else if (command == 29509) {
                        page = buildConfigScreen();
                    } else if (command == 29524) {
                        page = buildCacheScreen();
                    } else if (command == Config.ENGINE_FORM) {
                        page = buildEngineForm();
                    } else if (command == 29508) {
                        page = loadSettings();
                    } else if (command == 57344) {
                        customColors = true;
                        backgroundColor = Config.colors[10];
                        textColor = Config.colors[12];
                        theme = AppMain.softKeys[AppMain.closeKey];
                        activeTab = AppMain.softKeys[AppMain.backKey];
                        addEntry(Config.text(511), null);
                        linkSpacing = 4;
                        needsRefresh = true;
                        writeField(Config.actionUrl(43690), Config.text(202));
                        writeByte(66);
                        writeField(Config.actionUrl(43691), Config.text(203));
                        page = parseResult();
                    } else if (command == 28786) {
                        page = loadDurationMenu();
                    } else if (command == 514) {
                        actionCode = 4;
                        page = showErrorPage();
                    } else if (command == 513) {
                        actionCode = 1;
                        page = showErrorPage();
                    } else if (command == 520) {
                        actionCode = 2;
                        page = showErrorPage();
                    } else if (command == 518) {
                        actionCode = 3;
                        page = showErrorPage();
                    } else if (command == 515) {
                        actionCode = 5;
                        page = showErrorPage();
                    } else if (command == 512) {
                        actionCode = 6;
                        page = showErrorPage();
                    } else if (command == 523) {
                        actionCode = 10;
                        page = showErrorPage();
                    } else if (command == 524) {
                        actionCode = 11;
                        this.linkText = currentPage.loader.linkText;
                        page = showErrorPage();
                    } else if (command == 525 && canvas.linkService != null) {
                        actionCode = 12;
                        this.linkText = currentPage.loader.linkUrl(currentPage.selection);
                        page = showErrorPage();
                    } else if (command == 519) {
                        actionCode = 7;
                        page = showErrorPage();
                    } else if (command == 521) {
                        actionCode = 8;
                        page = showErrorPage();
                    } else if (command == 522 && Config.customKeys) {
                        actionCode = 9;
                        page = showErrorPage();
                    } else if (command == 516) {
                        callDialog = true;
                        theme = AppMain.softKeys[AppMain.yesKey];
                        activeTab = AppMain.softKeys[AppMain.noKey];
                        addEntry(Config.appTitle, null);
                        // telUrl must have at least four characters. Only a "tel:" URL shows the
                        // number, which is the text after the first ':' (code 58). For example,
                        // "tel:12345" shows "12345".
                        if ("tel:".equals(canvas.activeWindow.loader.telUrl.substring(0, 4))) {
                            telUrl = canvas.activeWindow.loader.telUrl;
                            writeText(Config.format(81, canvas.activeWindow.loader.telUrl.substring(canvas.activeWindow.loader.telUrl.indexOf(58) + 1)), 0);
                        } else {
                            writeText(Config.text(88), 0);
                        }
                        page = parseResult();
                    } else if (command == 517) {
                        smsDialog = true;
                        theme = AppMain.softKeys[AppMain.yesKey];
                        activeTab = AppMain.softKeys[AppMain.noKey];
                        addEntry("SMS", null);
                        writeHeading(new StringBuffer().append(Config.text(400)).append('?').toString(), null);
                        if (canvas.smsStatus == null) {
                            writeText(new StringBuffer().append(canvas.smsNumber).append(':').toString(), 0);
                            writeText(canvas.smsText, 0);
                        } else {
                            writeText(canvas.smsStatus, 0);
                        }
                        page = parseResult();
                    } else if (command == 45066) {
                        this.mode = 2;
                        this.theme = AppMain.softKeys[AppMain.findKey];
                        this.activeTab = AppMain.softKeys[AppMain.menuKey];
                        String query;
                        Config result;
                        // A non-null path means the search form was submitted. The names "S", "C",
                        // "f" and "O" must match the fields written below. "O" must be present,
                        // since its value is compared directly.
                        if ((query = this.getPath()) != null) {
                            // Search form submitted: read its options and run the search
                            this.currentPage.searchText = Config.urlCode(getQueryParam(query, "S"), false, false);
                            this.currentPage.caseSensitive = Config.hasFlag(query, "C");
                            this.currentPage.wholeWord = Config.hasFlag(query, "f");
                            this.currentPage.fromStart = getQueryParam(query, "O").equals("s");
                            this.currentPage.refresh(false);
                            if (this.currentPage.searchText.length() > 0) {
                                // An empty search string closes the form without searching.
                                // Otherwise the search starts at 0 or at the position recorded
                                // when the form was shown.
                                if (!this.currentPage.loader.findText(this.currentPage.searchText, this.currentPage.fromStart ? 0 : this.currentPage.cursorOffset, this.currentPage.caseSensitive, this.currentPage.wholeWord)) {
                                    Config.findDone(this.currentPage, -1);
                                }
                            }
                            result = null;
                        } else {
                            this.addLocalized(175, 45066);
                            this.writeHeading(Config.text(175), null);
                            this.appendTextField(0, "S", this.currentPage.searchText);
                            this.writeByte(66);
                            this.appendCheckbox("C", 333, this.currentPage.caseSensitive);
                            this.appendCheckbox("f", 497, this.currentPage.wholeWord);
                            this.writeHeading(Config.text(334), null);
                            this.appendRadioButton("O", "c", 335, !this.currentPage.fromStart);
                            this.appendRadioButton("O", "s", 336, this.currentPage.fromStart);
                            // The search starts after the current selection (a match found before
                            // is focused), or at the loader's default focus when nothing is selected.
                            this.currentPage.cursorOffset = this.currentPage.selection >= 0 ? this.currentPage.selection + 1 : this.currentPage.loader.defaultFocus;
                            result = this.parseResult();
                        }
                        page = result;
                    } else if (command == 53251) {
                        page = loadSearchMenu();
                    } else if (command == 26189) {
                        page = renderDirectory(true);
                    } else if (command == 61441) {
                        page = renderDirectory(false);
                    } else if (command == 53262) {
                        page = renderFileInfo();
                    } else if (command == 45069) {
                        page = renderSystemInfo();
                    } else if (command != 25392 && command != 25393) {
                        if (command == 17457) {
                            page = renderSettings();
                        } else if (command == 17456) {
                            this.listPage = true;
                            page = renderStatus(false);
                        } else if (command == 61456) {
                            remoteFilesShown = true;
                            page = renderStatus(true);
                        } else if (command == 17458) {
                            page = renderSettings();
                        } else if (command == 17462) {
                            page = renderLines();
                        } else if (command == 29811) {
                            // 29811 (a file just read) clears the modified flag, while 30323 (after
                            // an edit) keeps it.
                            currentPage.modified = false;
                            page = encodeResource((short) 2);
                        } else if (command == 30323) {
                            page = encodeResource((short) 2);
                        } else if (command == 61446) {
                            page = buildHomePage();
                        } else if (command == 61449 || command == 61448) {
                            // 61448 is the address the account form is sent to
                            page = buildAccountForm((String[]) null, -1);
                        } else if (command == 61450) {
                            // A pending entry (editingFields) takes priority. Otherwise the selected
                            // form is used only when the active window shows the list page
                            // (61446). Any lookup failure, such as an index out of range, leaves
                            // the entry null, and a new form is built.
                            if (editingFields != null) {
                                page = buildAccountForm(editingFields, editIndex);
                            } else {
                                String[] entry = null;
                                try {
                                    if (Config.parseCode(canvas.activeWindow.loader.getUrl()) == 61446 && entryIndex != -1) {
                                        entry = (String[]) Config.accounts.elementAt(entryIndex);
                                    }
                                } catch (Exception ignored) {}
                                page = buildAccountForm(entry, entryIndex);
                            }
                        } else if (command == 53269) {
                            page = buildFeedList();
                        } else if (command == 72) {
                            this.mode = 2;
                            menuPage = true;
                            compactText = true;
                            theme = AppMain.softKeys[AppMain.okKey];
                            activeTab = Config.swapSoftKeys ? AppMain.softKeys[AppMain.menuKey] : AppMain.softKeys[AppMain.exitKey];
                            // In restricted mode both soft keys close, and only the two notice
                            // texts are shown.
                            if (Config.restricted) {
                                theme = AppMain.softKeys[AppMain.closeKey];
                                activeTab = AppMain.softKeys[AppMain.closeKey];
                                writeHeader(0);
                                writeTitle(Config.appTitle);
                                writeText(Config.text(141), 0);
                                writeByte(86);
                                writeText(Config.text(142), 0);
                            } else {
                                writeHeader(0);
                                writeTitle(Config.text(67));
                                if (Config.probeState == 3) {
                                    writeText(Config.text(136), 1);
                                    writeByte(86);
                                }
                                writeText(Config.text(139), 0);
                                writeByte(86);
                                writeByte(86);
                                writeText(Config.text(140), 12);
                            }
                            page = parseResult();
                        } else if (command == 118) {
                            PageItem list = currentPage.choices;
                            String heading = Config.text(44);
                            this.mode = 2;
                            // Lists of kind "hk1" get the check-list OK key even when
                            // single-select. Rendering below still follows multiSelect alone.
                            if (!list.multiSelect && !"hk1".equals(list.kind)) {
                                theme = AppMain.softKeys[AppMain.selectKey];
                            } else {
                                frozen = true;
                                theme = AppMain.softKeys[AppMain.okKey];
                            }
                            activeTab = AppMain.softKeys[AppMain.backKey];
                            // The first checked item becomes the initial selection, and 0 is used
                            // when none is checked.
                            requestMode = 0;
                            for (int n = 0; n < list.optionCount; n++) {
                                if (list.selected[n]) {
                                    requestMode = (byte) n;
                                    break;
                                }
                            }
                            needsRefresh = true;
                            customColors = true;
                            backgroundColor = 13421772;
                            textColor = 0;
                            linkSpacing = 4;
                            writeHeader(0);
                            writeTitle(heading);
                            // At most 371 choices are rendered (indices 0 to 370). A missing or
                            // empty label is shown as "-".
                            for (int n = 0; n < list.optionCount && n <= 370; n++) {
                                String label;
                                if ((label = list.labels[n]) == null || label.length() <= 0) {
                                    label = "-";
                                }
                                if (list.multiSelect) {
                                    // Check box item
                                    writeByte(99);
                                    // The check box carries its index, the raw label and value,
                                    // and the checked state as 1 or 0. The placeholder "-" is used
                                    // only for the visible text.
                                    writeShort((short) n);
                                    writeString(list.labels[n]);
                                    writeString(list.values[n]);
                                    writeByte(list.selected[n] ? 1 : 0);
                                    writeText(label, 0);
                                    writeByte(66);
                                } else {
                                    // Link item that selects the choice
                                    writeByte(76);
                                    writeString(new StringBuffer().append("fcb://").append(list.id).append("/").append(n)
                                            .toString());
                                    writeText(label, 0);
                                    writeByte(69);
                                    writeByte(66);
                                }
                            }
                            page = parseResult();
                        } else if (command == 117) {
                            page = buildPhotoPage();
                        } else if (command == 80) {
                            this.mode = 2;
                            menuPage = true;
                            compactText = true;
                            theme = AppMain.softKeys[Config.probeState == 1 ? AppMain.cancelKey : AppMain.continueKey];
                            activeTab = AppMain.softKeys[AppMain.closeKey];
                            writeHeader(0);
                            writeTitle(Config.text(67));
                            int found = -1;
                            if (Config.probeState == 1) {
                                writeByte(86);
                                writeText(Config.text(129), 0);
                                writeByte(66);
                                writeText(Config.text(130), 0);
                                writeByte(66);
                                writeByte(86);
                                writeByte(66);
                                writeByte(86);
                                writeByte(86);
                                // The text reads as, for example, "0/3" for the first of three servers.
                                writeText(Config.format(131,
                                        new StringBuffer().append(Config.serverIndex).append("/").append(Config.servers.length)
                                        .toString()), 12);
                            } else if (Config.probeState == 2) {
                                // The loop does not stop early, so the last server with status 1
                                // is chosen.
                                for (int n = 0; n < Config.serverStatus.length; n++) {
                                    if (Config.serverStatus[n] == 1) {
                                        found = n;
                                    }
                                }
                                if (found > -1) {
                                    Config.connectionUrl = Config.servers[found];
                                    writeByte(86);
                                    writeText(Config.text(132), 1);
                                    writeByte(66);
                                    writeByte(86);
                                    writeText(Config.text(133), 0);
                                    writeByte(86);
                                    writeHeading(Config.text(61), null);
                                    addHelpLinks();
                                } else {
                                    // When no server answered, both keys close and the existing
                                    // server is kept. An unset server falls back to servers[2], so
                                    // at least three servers must be configured.
                                    theme = AppMain.softKeys[AppMain.closeKey];
                                    activeTab = Config.swapSoftKeys ? AppMain.softKeys[AppMain.okKey] : AppMain.softKeys[AppMain.exitKey];
                                    if (Config.connectionUrl == null || Config.connectionUrl.length() == 0) {
                                        Config.connectionUrl = Config.servers[2];
                                    }
                                }
                            } else {
                                writeByte(86);
                                writeText(Config.text(134), 1);
                                writeByte(66);
                                writeByte(86);
                                writeText(Config.format(135, Config.helpUrl), 0);
                                // Settings are saved only in probe states other than 1 and 2.
                                Config.save();
                            }
                            page = parseResult();
                        }
                    } else {
                        // Reset the traffic counters; 25393 also clears the total
                        if (command == 25393) {
                            Config.totalTraffic = 0L;
                        }
                        Config.sentTraffic = 0L;
                        Config.receivedTraffic = 0L;
                        Config.bytesSent = 0L;
                        Config.bytesReceived = 0L;
                        Config.save();
                        page = renderSystemInfo();
                    }
                } else {
                    // An entryType of -1 means the type is not yet known. Only then is the
                    // selected entry read, its type detected and its title (index 1) remembered.
                    // Otherwise the editor receives a null entry.
                    EntryList list = command == 102 ? Config.bookmarks : Config.savedPages;
                    Object[] entry = null;
                    if (list.entryType == -1) {
                        entry = list.getEntry(entryIndex);
                        list.entryType = tagOf(entry);
                        if (command == 102) {
                            Config.lastBookmarkTitle = (String) entry[1];
                        } else {
                            Config.lastSavedTitle = (String) entry[1];
                        }
                    }
                    // Type 4 entries, and lists in folder mode, open the folder editor instead of
                    // the entry editor.
                    if (list.entryType != 4 && !list.folderMode) {
                        page = buildEntryForm(list, entry, entryIndex);
                    } else {
                        page = buildFolderForm(list, entry, entryIndex);
                    }
                }
            }
            // Showing the page is where memory is most likely to run out. On OutOfMemoryError the
            // load state is set to 9, and the window is closed before resources and state are
            // released and a collection is requested.
            try {
                showPage(page, isLoading, false);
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

    private void addLocalized(final int titleIndex, final int idIndex) {
        this.addEntry(Config.text(titleIndex), Config.actionUrl(idIndex));
    }
    
    private void addEntry(final String label, final String value) {
        this.writeHeader(0);
        this.writeTitle(Config.nonNull(label));
        // With a null value only the header and encoded label are written.
        if (value != null) {
            this.writeByte(70);
            this.writeString(value);
            this.writeByte(0);
            this.writeString("");
        }
    }
    
    private static String getCurrentName(final boolean pageMode) {
        final String currentName = pageMode ? Config.frameTarget.address : Config.linkTarget.address;
        // A null name and the parent entry ".." both give "".
        if (currentName == null || currentName.equals("..")) {
            return "";
        }
        return currentName.toLowerCase();
    }
    
    private void addFileItems() throws IOException {
        final String lowerCase = Config.linkTarget.address.toLowerCase();
        final boolean known = FileUtil.isKnownType(lowerCase);
        this.writeOption(26163, 347, !known);
        this.writeOption(26164, 348, !known);
        this.writeOption(26165, 349, !known);
        this.writeSeparator();
        // An unknown type gets true as the last argument of every item; this one also gets it for
        // a known type that is not image, audio or text.
        this.writeOption(26167, 351, !known || (!FileUtil.isImageType(lowerCase) && !FileUtil.isAudioType(lowerCase) && !FileUtil.isTextType(lowerCase)));
        this.writeOption(26168, 352, !known || (!lowerCase.endsWith(".oms") && !lowerCase.endsWith(".omc")));
        // Storage mode 4 leaves this item out.
        if (Config.storageMode != 4) {
            this.writeOption(45071, 353, !known);
        }
    }
    
    private void addConnectionItems(final int entryIndex) throws IOException {
        this.writeOption(61453, 531, entryIndex == -1);
        this.writeOption(61445, 510, !Config.frameTarget.isAvailable());
        this.writeSeparator();
        this.writeOption(61449, 160, false);
        this.writeOption(61450, 16, entryIndex == -1);
        this.writeOption(61451, 15, entryIndex == -1);
    }
    
    private void addPathItems(final boolean pageMode) throws IOException {
        final String current = pageMode ? Config.frameTarget.address : Config.linkTarget.address;
        final boolean directory = FileUtil.isDirectory(current == null ? "" : current.toLowerCase());
        final boolean unreadable = !directory && (pageMode ? (!Config.frameTarget.readable) : (!Config.linkTarget.openable));
        if (pageMode) {
            this.writeOption(61442, 188, unreadable || Config.readOnly);
        }
        else {
            this.writeOption(24880, 201, unreadable);
        }
        if (!pageMode) {
            this.writeOption(24881, 190, Config.storageMode == 4 || unreadable);
        }
        if (!this.canvas.simpleMode) {
            this.writeOption(24882, 200, pageMode ? (!Config.frameTarget.isAvailable() || Config.frameTarget.link == null) : (Config.storageMode == 1));
        }
        if (!pageMode && !this.canvas.simpleMode) {
            this.writeOption(24883, 321, false);
        }
        this.writeOption(24884, 15, unreadable);
        this.writeOption(24885, 323, !directory);
        this.writeOption(24887, 274, unreadable);
        if (!pageMode) {
            if (!this.canvas.simpleMode) {
                this.writeSeparator();
                this.writeOption(293, 571, !directory);
            }
            if (Config.frameTarget != null && Config.frameTarget.isAvailable()) {
                this.writeSeparator();
                this.writeOption(61443, 509, unreadable || Config.readOnly);
            }
        }
    }
    
    /**
     * Bit 0x2 asks for bold unless Config.noBold is set. Bit 0x10 wins over 0x20 for alignment. 64
     * and 1 are Font.FACE_PROPORTIONAL and Font.STYLE_BOLD.
     */
    private void setFont(final int flags, final int color, final int index) {
        this.fontColors[index] = color;
        int style = 0;
        if ((flags & 0x2) != 0x0 && !Config.noBold) {
            style = 1;
        }
        this.alignments[index] = 0;
        if ((flags & 0x10) != 0x0) {
            this.alignments[index] = 1;
        }
        else if ((flags & 0x20) != 0x0) {
            this.alignments[index] = 2;
        }
        this.fonts[index] = Font.getFont(64, style, Config.fontSize);
    }
    
    private void appendSystemProperty(final int paramId, final String key) {
        final String value = Config.systemProperty(key);
        if (value != null && value.length() != 0) {
            this.appendParam(paramId, value);
        }
    }
    
    public final void loadAllImages() {
        for (int i = 0; i < this.imageCount; ++i) {
            this.getImage(i);
        }
    }
    
    public PageLoader(final AppMain canvas, final Config currentPage, final String url, final String currentUrl, final String path, final byte[] rawData, final boolean record) {
        // A record buffer is created only when requested and the URL is not already cached.
        if (record && Config.parseCode(url) == -1) {
            this.recordBuffer = new ByteArrayOutputStream();
        }
        this.headerLoaded = false;
        this.bodyLoaded = false;
        this.frozen = false;
        this.localPage = false;
        this.linkId = -1;
        this.enabledFlag = false;
        this.actionCode = 0;
        this.lastBlock = -1;
        this.currentFont = -1;
        this.currentColor = -1;
        this.copyBuffer = new byte[1536];
        this.arguments = new Object[14];
        this.anchorLine = -1;
        this.total = -1;
        this.linkDepth = -1;
        this.linkStack = new int[20];
        if (record) {
            this.initFontTable(13);
        }
        this.initFontTable(13);
        this.canvas = canvas;
        this.currentPage = currentPage;
        this.currentUrl = currentUrl;
        this.cancelled = true;
        // Argument slots: 0 holds the URL, 3 the path, 13 the raw data read back by getData.
        this.arguments[0] = url;
        this.arguments[3] = path;
        this.arguments[13] = rawData;
        // Usable text width: with width 240, margins 4 and 4 and a scrollbar of 6, available is
        // 226.
        this.available = (currentPage.width - currentPage.leftMargin - currentPage.rightMargin - Config.scrollbarWidth);
    }
    
    public final byte[] getData() {
        return (byte[])this.arguments[13];
    }
    
    /**
     * Only the first call acts, because loadCancelled stays set. Streams are closed only in states 1, 2
     * and 3.
     */
    public final void cancel() {
        if (!this.loadCancelled) {
            this.loadCancelled = true;
            if (this.state == 2 || this.state == 1 || this.state == 3) {
                this.closeStreams();
            }
            this.setLoadState(10);
        }
    }
    
    public final String getSourceName() {
        return (String)this.arguments[4];
    }
    
    public final boolean isLoadable() {
        return !this.isCached() && Config.connected;
    }
    
    public final String getUrl() {
        return (String)this.arguments[0];
    }
    
    public final void run() {
        try {
            if (this.loadCancelled) {
                return;
            }
            // With no connection or no session, a background check cancels quietly; a foreground
            // load goes on with mode 2.
            if (!Config.connected || Config.sessionData == null || Config.sessionData[1] == null) {
                if (this.currentPage.backgroundCheck) {
                    this.currentPage.backgroundCheck = false;
                    this.cancel();
                    return;
                }
                this.mode = 2;
            }
            this.headerLoaded = true;
            Config.progressShown = false;
            Config page;
            int n = 0;
            // n is 0, 1 or 2, one for a socket connection mode and one for the proxy, and is
            // passed for two arguments of openPage.
            if (Config.connectionUrl.startsWith("socket")) {
                ++n;
            }
            if (Config.proxyEnabled) {
                ++n;
            }
            // For an external URL awaiting confirmation, a local confirmation page is built into
            // the buffer instead of opening the URL.
            if (this.currentPage.confirmPending && Config.confirmExternal && !Config.isLocalUrl(this.getUrl())) {
                this.drained = false;
                this.currentPage.selection = -1;
                this.currentPage.selectionEnd = -1;
                this.currentPage.focusStart = -1;
                this.currentPage.focusEnd = -1;
                final String url = Config.formatUrl(this.getFullUrl(false), false);
                this.enabledFlag = true;
                this.addEntry(Config.text(389), null);
                this.initFontTable(13);
                this.writeBackground(Config.colors[7]);
                this.writeText(Config.text(389), 6);
                this.writeByte(66);
                this.writeBackground(15132390);
                this.writeText(Config.text(390), 3);
                this.writeByte(66);
                this.appendLink(url, url, 8);
                page = this.parseResult();
            }
            else {
                this.drained = true;
                page = this.openPage(this.getUrl(), n, n, true, Config.connectionUrl);
            }
            this.currentPage.confirmPending = false;
            // A null page is turned into an exception so the catch reports the failure and
            // cancels.
            if (page == null) {
                throw new Exception();
            }
            this.showPage(page, false, false);
            // Vibration happens only for a foreground load that was neither cancelled nor marked
            // pending cancel.
            if (Config.vibrateOnLoad && this.networkLoad && !this.loadCancelled && !this.currentPage.backgroundCheck && !this.cancelPending) {
                this.canvas.display.vibrate(500);
                Config.notifyLoaded();
            }
            this.networkLoad = false;
        }
        catch (Throwable t) {
            // Out of memory sets state 9 and reports error 1, then still goes through the general
            // handling below.
            if (t instanceof OutOfMemoryError) {
                this.setLoadState(9);
                if (!this.currentPage.backgroundCheck) {
                    this.canvas.reportError(1, this.currentPage);
                }
            }
            this.canvas.repaint();
            final boolean check = this.currentPage.backgroundCheck;
            if (check) {
                NetworkState.accessDenied = (t instanceof SecurityException);
                // Moves the last check time 324,000,000 ms (90 hours) back, and shows nothing.
                Config.lastTime = System.currentTimeMillis() - 324000000L;
                this.currentPage.backgroundCheck = false;
            }
            if (!this.loadCancelled && !check) {
                final StringBuffer sb = new StringBuffer();
                // The suffix is "(error: code.sub.i)", where i is the index of ':' in the
                // connection mode, or -1. Code 2, sub 5 and mode "socket" give "(error: 2.5.-1)".
                final String suffix = sb.append("(error: ").append(this.errorCode).append(".").append(this.responseCode).append(".").append(Config.connectionUrl.indexOf(":")).append(")").toString();
                // The buffer is cleared and reused for the alert text; the suffix is already
                // copied into suffix.
                sb.setLength(0);
                switch (this.errorCode) {
                    // Code 0 shows an alert only for the cancel signal; any other throwable is
                    // silent, as is code 8.
                    case 0: {
                        if (t == Config.cancelSignal) {
                            this.canvas.showAlert(sb.append(Config.text(143)).toString());
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.canvas.showAlert(sb.append(Config.text(39)).append(" ").append(suffix).toString());
                        break;
                    }
                    case 2: {
                        this.canvas.showAlert(sb.append(Config.text(64)).append(" ").append(suffix).toString());
                        break;
                    }
                    case 18: {
                        Config.clearSession();
                        Config.runTask(new CloseTask(this.canvas, 9));
                        break;
                    }
                    case 19: {
                        this.canvas.showAlert(sb.append(Config.text(34)).append(" ").append(suffix).toString());
                        break;
                    }
                    case 8: {
                        break;
                    }
                    default: {
                        this.canvas.showAlert(sb.append(Config.getStringOrDefault(100, new StringBuffer().append(Config.text(37)).append(" > ").append(Config.text(9)).toString())).append(" ").append(suffix).toString());
                        break;
                    }
                }
            }
            this.cancel();
        }
        finally {
            // This runs on every exit, including the early returns, so the loader always leaves
            // the queue and the page never stays marked as loading.
            this.currentPage.stopProgress();
            this.headerLoaded = false;
            // A cancel during the load sets state 10 first, but later steps may change the state,
            // so it is applied again here.
            if (this.loadCancelled) {
                this.setLoadState(10);
            }
            releaseLoader(this);
            this.currentPage.loading = false;
            this.cancelPending = false;
        }
    }
    
    // Removes the finished loader and starts the next queued one, if any.
    public static void releaseLoader(final PageLoader loader) {
        // The loader is removed first, then the head of the queue is taken and started. When the
        // queue is empty, firstElement throws and the catch ends the call, so nothing starts. The
        // lock keeps removal and hand-off atomic against other threads touching the queue.
        try {
            synchronized (PageLoader.activeLoaders) {
                PageLoader.activeLoaders.removeElement(loader);
                final PageLoader next = (PageLoader)PageLoader.activeLoaders.firstElement();
                PageLoader.activeLoaders.removeElement(next);
                Config.startLoader(next);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * lineBottoms[i] holds the running total of lineHeights over visible lines up to i. With
     * lineHeights {10, 20, 5} and line 1 hidden, lineBottoms becomes {10, 10, 15} and contentLength
     * 15. lastLine must be a valid index.
     */
    private void computeOffsets() {
        int bottom = 0;
        for (int i = 0; i <= this.lastLine; ++i) {
            if (this.isVisible(i)) {
                bottom += this.lineHeights[i];
            }
            this.lineBottoms[i] = bottom;
        }
        this.contentLength = this.lineBottoms[this.lastLine];
        this.data = this.buffer.copyBytes();
        if (this.currentPage != null && this.currentPage.positionMode == 3) {
            this.currentPage.position = this.markedLine;
        }
        else if (this.currentPage != null && this.currentPage.positionMode == 2) {
            this.currentPage.position = this.anchorLine;
        }
        if (this.canvas != null) {
            this.canvas.pageUpdated(this.currentPage);
        }
        this.startTime = System.currentTimeMillis();
    }
    
    public final Image getThumbnail() {
        // Both 12x12 images are built once, on first call, from the same icon data (144 = 12 x 12
        // pixels).
        if (this.logoImage == null && this.iconData != null) {
            this.background = Image.createRGBImage(this.canvas.decodeIcon(this.iconData, 144, false), 12, 12, false);
            this.logoImage = Image.createRGBImage(this.canvas.decodeIcon(this.iconData, 144, true), 12, 12, false);
        }
        return this.logoImage;
    }
    
    /**
     * Only caches longer than 10 entries are trimmed. Half the slots are cleared, starting a
     * quarter of the length past lastImageIndex and wrapping. With length 20 and index 3, slots 8
     * to 17 are cleared; with index 17, the start 22 is out of range and clearing runs from 0 to
     * 9.
     */
    public final void clearIcons() {
        if (this.imageCache != null && this.imageCache.length > 10) {
            int start;
            if ((start = this.lastImageIndex + (this.imageCache.length / 2 / 2)) >= this.imageCache.length) {
                start = 0;
            }
            for (int i = start; i < start + this.imageCache.length / 2; ++i) {
                this.imageCache[i % this.imageCache.length] = null;
            }
        }
    }
    
    public final String getDisplayUrl() {
        return Config.formatUrl((this.commandText == null || this.commandText.length() <= 0) ? this.getUrl() : this.commandText, false);
    }
    
    public final String getPath() {
        return (String)this.arguments[3];
    }
    
    public final String getFullUrl(final boolean withFragment) {
        String url = this.getUrl();
        if (!withFragment && url != null && url.indexOf('#') != -1) {
            url = url.substring(0, url.indexOf('#'));
        }
        if (withFragment && this.fragment != null && url != null && url.indexOf('#') == -1) {
            url = url + "#" + this.fragment;
        }
        final String path = this.getPath();
        if (url != null && path != null) {
            if (!url.endsWith("/") && !path.startsWith("/")) {
                url += "/";
            }
            return url + path;
        }
        return url;
    }
    
    public final void closeStreams() {
        // a background check tells only of its cancel; it fails and finishes quietly
        if (this.currentPage.backgroundCheck && this.loadCancelled) {
            this.currentPage.backgroundCheck = false;
            this.canvas.showMessage(-1, Config.text(522), null);
        }
        final CloseTask closeTask = new CloseTask(this.canvas, 20);
        closeTask.resources.addElement(this.input);
        closeTask.resources.addElement(this.dataSource);
        closeTask.resources.addElement(this.connection);
        Config.runTask(closeTask);
        this.currentPage.stopProgress();
    }
    
    public static void closeStaticStreams() {
        final CloseTask closeTask = new CloseTask(AppMain.instance, 20);
        // The fields are cleared after queueing their close, so later use starts from null.
        closeTask.resources.addElement(PageLoader.sharedInput);
        closeTask.resources.addElement(PageLoader.sharedConnection);
        Config.runTask(closeTask);
        PageLoader.sharedInput = null;
        PageLoader.sharedConnection = null;
    }
    
    public final String getDescription(final boolean withCount) {
        String title = (String)this.arguments[1];
        // The " (5/6)" suffix appears only when slot 6 exceeds 1. Slots 2 and 3 give "Title
        // (2/3)". Slot 6 must hold a Short.
        if (withCount && this.arguments[6] != null && ((Short)this.arguments[6]).shortValue() > 1 && this.arguments[1] != null) {
            title = title + " (" + this.arguments[5] + "/" + this.arguments[6] + ")";
        }
        return title;
    }
    
    public final boolean isCached() {
        final String resolved = Config.resolveUrl(this.getUrl());
        final String source = this.getSourceName();
        // Null values become "" so the prefix checks below cannot throw.
        final String url = (resolved != null) ? resolved : "";
        final String sourceName = (source != null) ? source : "";
        // A URL or source with one of these prefixes counts as cached, as does a slot 5 value of
        // -1.
        return this.isLoading || Config.parseCode(this.commandText) != -1 || Config.parseCode(url) != -1 || url.startsWith("se:") || url.startsWith("sk:") || url.startsWith("<imgs>") || url.startsWith("eula:") || url.startsWith("pu:") || url.startsWith("feed:") || sourceName.startsWith("se:") || sourceName.startsWith("sk:") || sourceName.startsWith("<imgs>") || sourceName.startsWith("eula:") || sourceName.startsWith("pu:") || sourceName.startsWith("feed:") || (this.arguments != null && this.arguments[5] != null && ((Short)this.arguments[5]).shortValue() == -1);
    }
    
    public final int getProgressValue() {
        // States 3 and 5 report a fixed 4375, state 6 the live progress value, any other state 0.
        if (this.state == 3 || this.state == 5) {
            return 4375;
        }
        if (this.state == 6) {
            return this.receivedBytes;
        }
        return 0;
    }
    
    /**
     * Bytes 66 and 81 are written before parsing, so they end up in the parsed data.
     */
    private Config parseResult() {
        this.writeByte(66);
        this.writeByte(81);
        return new Config(new ByteArrayInputStream(this.buffer.copyBytes(), 0, this.buffer.size()));
    }
    
    private void finishSession(final Config page) {
        page.pageType = 86;
        page.cacheable = false;
        this.showPage(page, false, false);
    }

   public final void showPage(Config page, boolean loading, boolean restore) {
      boolean completed = false;

      try {
         if (!restore) {
            this.isLoading = loading;
         }

         if (page == null) {
            this.cancel();
            return;
         }

         int cont = 0;

         do {
            if (cont != 0) {
               page.advance();
               if (this.localPage && page.pageUrl != null && page.pageUrl.length() > 0) {
                  this.arguments[0] = page.pageUrl;
               }

               if (!this.currentPage.finished) {
                  this.commandText = page.pageUrl;
               } else {
                  this.commandText = null;
               }

               if (this.commandText != null && this.commandText.length() > 0) {
                  this.arguments[4] = this.arguments[0];
                  this.arguments[0] = this.commandText;
                  this.arguments[3] = null;
               }

               if (!this.bodyLoaded) {
                  this.setLoadState(5);
               }

               if (page.pendingCount == 0) {
                  this.cancelled = false;
               }

               String title = this.commandText;
               if (title != null) {
                  int hashIndex = title.indexOf('#');
                  if (hashIndex != -1 && title.length() > hashIndex + 1) {
                     this.fragment = title.substring(hashIndex + 1);
                  }
               }

               boolean initialized = false;
               this.receivedBytes = page.stateCode;
               if (!this.isLoading && !this.enabledFlag) {
                  this.ensureFreeMemory(this.bodyLoaded ? page.bufferSize : page.bufferSize << 1);
                  this.totalBytes = page.bufferSize;
               }

               if (!this.isLoading && !this.bodyLoaded) {
                  this.setLoadState(6);
               }

               for (int retries = 0; retries <= 3 && !(initialized = this.initFromPage(page)); retries++) {
                  this.releaseData();
                  this.canvas.prepareRetry(retries, this.currentPage);
               }

               if (!initialized) {
                  throw new OutOfMemoryError();
               }

               if (!this.bodyLoaded) {
                  this.canvas.prepare(this.currentPage);
                  this.startTime = System.currentTimeMillis();
               }

               if (!this.hasFocus && !this.alertPage && !this.dropRequested) {
                  this.processPage(page);
               }

               // set when loading is stopped while records are read; the page is then left unfinished
               boolean stopped = false;

               while (page.hasMore) {
                  try {
                     page.step();
                     if (this.loadCancelled) {
                        stopped = true;
                        break;
                     }
                  } catch (Exception e) {
                     if (!this.loadCancelled) {
                        if (e instanceof EOFException) {
                           this.canvas.showAlert(Config.text(40) + "/" + e);
                        } else {
                           this.canvas.showAlert(Config.text(41) + "/" + e);
                        }
                     }
                     break;
                  } catch (OutOfMemoryError e) {
                     this.setLoadState(9);
                     break;
                  }

                  if (page.textPending && page.type == 84) {
                     this.arguments[1] = new String(page.chars, 0, page.charCount);
                     if (Config.showTitle && this.canvas.activeWindow == this.currentPage) {
                        this.canvas.setTitle((String)this.arguments[1]);
                     }
                  } else if (page.type == 110) {
                     DataInput reader = page.input;

                     try {
                        String name = reader.readUTF();
                        byte flag = reader.readByte();
                        byte[] bytes = new byte[reader.readUnsignedShort()];
                        reader.readFully(bytes, 0, bytes.length);
                        Config.checksumA = Config.updateChecksum(Config.checksumA, bytes, "b", false);
                        if (Config.checksumA == -1) {
                           this.canvas.showAlert(Config.text(147));
                        } else {
                           Config.sessionName = name;
                           Config.sessionFlag = flag;
                           Config.save();
                           this.canvas.refresh();
                           this.canvas.layout();
                           this.canvas.repaint();
                           this.canvas.notifyReady();
                        }
                     } catch (Exception e) {
                     }
                  } else if (page.type == 119) {
                     DataInput reader = page.input;

                     try {
                        String name = reader.readUTF();
                        byte flag = reader.readByte();
                        byte[] bytes = new byte[reader.readUnsignedShort()];
                        reader.readFully(bytes, 0, bytes.length);
                        Config.checksumB = Config.updateChecksum(Config.checksumB, bytes, "b", false);
                        int length = reader.readUnsignedShort();
                        if (length > bytes.length) {
                           bytes = new byte[length];
                        }

                        reader.readFully(bytes, 0, length);
                        Config.checksumC = Config.updateChecksum(Config.checksumC, bytes, "b", false);
                        if (Config.checksumC == -1 || Config.checksumB == -1) {
                           throw new Exception();
                        }

                        Config.pendingName = name;
                        Config.pendingFlag = flag;
                        Config.save();
                        Config.savePending = false;
                        Config.previewImages[0] = null;
                     } catch (Exception e) {
                     }
                  } else if (page.type == 126) {
                     this.canvas.needsRepaint = true;
                     this.currentPage.textPending = true;
                     this.currentPage.setDone(false);
                  } else if (page.type != 0) {
                     try {
                        this.handleToken(page);
                     } catch (OutOfMemoryError e) {
                        this.canvas.prepareRetry(0, this.currentPage);
                        this.setLoadState(9);
                        break;
                     }

                     if (System.currentTimeMillis() - this.startTime > 500L && !this.isLoading && !this.localFilesShown) {
                        this.computeOffsets();
                        this.startTime = System.currentTimeMillis();
                     }
                  }
               }

               if (!stopped) {
                  if (!this.hasFocus) {
                     this.processPage(page);
                  }

                  this.computeOffsets();
                  this.lineOffsets[this.lastLine + 1] = this.buffer.size();
                  this.buffer = null;
                  int code = Config.parseCode(this.getUrl());
                  if ((Config.fileText.length() > 0 && code == 26189 || Config.urlText.length() > 0 && code == 61441) && code != 53262 || Config.inputText.length() > 0 && code == 97 || code == 45059 || Config.filterText.length() > 0 && code == 53265 || Config.queryText.length() > 0 && code == 53269) {
                     PageLoader view = this.currentPage.loader;
                     String searchTerm;
                     if (this.localFilesShown) {
                        searchTerm = Config.fileText;
                     } else if (this.remoteFilesShown) {
                        searchTerm = Config.urlText;
                     } else if (this.feedsShown) {
                        searchTerm = Config.queryText;
                     } else if (this.menuPage) {
                        searchTerm = Config.endsWithSlash(Config.inputText, '/') ? Config.inputText.substring(0, Config.inputText.length() - 1) : Config.inputText;
                     } else {
                        searchTerm = Config.endsWithSlash(Config.filterText, '/') ? Config.filterText.substring(0, Config.filterText.length() - 1) : Config.filterText;
                     }

                     view.findText(searchTerm, 0, true, true);
                     this.currentPage.scrollTo(0, this.currentPage.maxOffset >> 1, true);
                     if (this.localFilesShown) {
                        Config.fileText = "";
                     } else if (this.menuPage) {
                        Config.inputText = "";
                     } else if (this.savedPagesShown) {
                        Config.filterText = "";
                     } else if (this.remoteFilesShown) {
                        Config.urlText = "";
                     } else if (code == 53269) {
                        Config.queryText = "";
                     }

                     this.canvas.activeWindow.repaintPending = true;
                     this.canvas.repaint();
                  }

                  if (this.currentPage.loader.contentLength <= this.currentPage.maxOffset) {
                     this.currentPage.stateCode = 0;
                  }

                  if (!this.currentPage.finished && !this.compactMode) {
                     this.setLoadState(8);
                     if (!this.isLoading) {
                        if (Config.useDescription || Config.useLabels) {
                           this.contentType = this.getDescription(true);
                        }

                        if (!this.localPage) {
                           Config.dirty = true;
                        }
                     }
                  }
               }
               break;
            }

            page.step();
            switch(page.type) {
            case 48:
               this.progressTarget = page.count * 10;
               break;
            case 50:
            case 51:
               cont = 1;
            }
         } while (!this.loadCancelled);

         completed = true;
         if (this.loadCancelled) {
            return;
         }

         this.currentPage.onLoaded();
         return;
      } catch (Throwable error) {
         if (error instanceof OutOfMemoryError) {
            Config.freeMemory();
            throw (OutOfMemoryError)error;
         }

         if (restore) {
            return;
         }

         if (this.currentPage.finished || this.loadCancelled) {
            return;
         }

         this.canvas.showAlert((new StringBuffer(Config.text(63))).append(" b:").append(error).toString());
         if (error instanceof IOException && error.getMessage() != null && error.getMessage().indexOf("SymbianOS") != -1) {
            this.run();
            return;
         }

         this.cancel();
         return;
      } finally {
         if (!restore) {
            if (this.currentPage.finished) {
               EntryList.exitFlag = Config.exitFlag;
               this.currentPage.backgroundCheck = false;
               this.cancel();
               if (!Config.exitFlag && completed) {
                  Config.lastTime = System.currentTimeMillis();
                  Config.save();
                  Config.finish();
               }

               if (!Config.exitFlag && !this.syncStarted) {
                  Config.lastTime = System.currentTimeMillis() - 324000000L;
               }
            } else if (this.cancelPending) {
               this.cancel();
               if (!this.dialogShown && this.canvas.display.getCurrent() instanceof Dialog && ((Dialog)this.canvas.display.getCurrent()).kind == 1) {
                  ((Dialog)this.canvas.display.getCurrent()).setMessage("");
               }

               this.dialogShown = false;
            }

            this.closeStreams();
         } else {
            this.canvas.restorePage(true, this.currentPage);
         }

         this.canvas.finishLoad();
      }

   }

   private void appendParam(int paramId, String value) {
      if (value != null && value.length() != 0) {
         if (this.commandBuffer == null) {
            this.commandBuffer = new StringBuffer();
         }

         this.commandBuffer.append((char)paramId).append('=').append(value).append('\u0000');
      }
   }

   public final int getWaitTime() {
      if (this.state != 3 && this.state != 5) {
         if (this.state == 6) {
            if (this.input instanceof MuxChannel) {
               return ((MuxChannel)this.input).bytesRead;
            } else {
               return this.dataSource != null ? this.dataSource.bytesRead : 0;
            }
         } else {
            return 0;
         }
      } else {
         if (this.shownProgress < this.progressTarget) {
            this.shownProgress += (this.progressTarget - this.shownProgress) / 5;
         }

         if (this.shownProgress < 1000) {
            this.shownProgress += 4;
         }

         return Config.scale(this.shownProgress, 1000) + 250;
      }
   }

   private void writeField(String name, String value) {
      this.writeByte(76);
      this.writeString(name);
      this.writeText(value, 7);
      this.writeByte(69);
   }

   private void writeSearch(int id, boolean closeTag) {
      this.writeByte(70);
      this.writeString("search:///" + id);
      this.writeByte(0);
      this.writeString("");
      if (closeTag) {
         this.writeByte(62);
      }

      this.appendTextField(4, "q", "");
      if (id != -1) {
         this.writeByte(37);
         this.writeString("q");
         this.writeString("");
      }

      this.writeByte(102);
   }

   private void writeHeader(int highlightId) {
      try {
         String activeUrl;
         int code = Config.parseCode(activeUrl = Config.urlCode(this.getUrl(), false, true));
         this.buffer = new ByteStream(Config.bufferCapacity(6000));
         this.out = new DataOutputStream(this.buffer);
         this.out.write(285);
         this.out.write(51);
         this.out.writeInt(10000);
         this.out.writeInt(3000);
         if (highlightId == -1) {
            this.out.writeShort(30);
            this.out.writeShort(0);
            this.out.writeShort(0);
            this.out.writeShort(20);
            this.out.writeShort(3000);
            this.out.writeInt(15000);
            this.out.writeShort(20);
         } else {
            int visibleRows = 30;
            int totalRows = 180;
            if ((code == 45059 || code == 97) && Config.bookmarks != null && Config.bookmarks.items != null) {
               totalRows = visibleRows = Config.bookmarks.items.size();
            } else if (code == 53265 && Config.savedPages != null && Config.savedPages.items != null) {
               totalRows = visibleRows = Config.savedPages.items.size();
            } else if (code == 45058 && Config.speedDials != null && Config.speedDials.size() > 30) {
               totalRows = visibleRows = Config.speedDials.size();
            } else if (code == 53269) {
               int entryCount;
               if (Config.hasBookmarks) {
                  entryCount = Config.bookmarkCount;
               } else {
                  entryCount = this.canvas.feeds.items.size();
               }

               totalRows = visibleRows = (entryCount << 1) + 20;
            }

            this.out.writeShort(visibleRows);
            this.out.writeShort(5);
            this.out.writeShort(20);
            this.out.writeShort(visibleRows);
            this.out.writeShort(3000);
            this.out.writeInt(15000);
            this.out.writeShort(highlightId != 0 ? highlightId : totalRows + 20);
         }

         this.out.writeShort(1);
         this.out.writeShort(1);
         this.out.writeShort(0);
         this.out.writeShort(0);
         this.out.writeShort(0);
         int requestType = 2;
         if (activeUrl.equals(Config.homeUrl)) {
            if (this.currentPage.pendingRequests <= 0 && this.requestMode <= 0 && Config.debugMode) {
               this.requestMode = 1;
            }
         } else if (code == 29518 || code == 45069 || code == 25392 || code == 25393) {
            requestType = 1;
         }

         this.out.write(this.requestMode);
         this.out.writeShort(0);
         this.out.writeShort(requestType);
         this.out.writeShort(0);
      } catch (Throwable undeclared$) {
         throw rethrow(undeclared$);
      }
   }

   private void writeDrawCommand(int cmdType, int x, int y, int style, int size) {
      try {
         this.out.write(75);
         this.out.writeShort(x);
         this.out.writeShort(y);
         this.out.writeShort(size + cmdType - 100);
         this.out.writeByte(style);
      } catch (Throwable undeclared$) {
         throw rethrow(undeclared$);
      }
   }

   private void writeImageData(byte[] imgData, int width, int height, int flags) {
      try {
         this.out.write(73);
         this.out.writeShort(width);
         this.out.writeShort(height);
         this.out.writeShort(imgData.length);
         this.out.writeShort(0);
         this.out.writeByte(flags);
         this.out.write(imgData);
      } catch (Throwable undeclared$) {
         throw rethrow(undeclared$);
      }
   }

   public final Image getImage(int imgId) {
      this.lastImageIndex = imgId;
      if (imgId >= 32764) {
         return Config.previewImages[imgId - 32764];
      } else {
         if (imgId >= 32664 && this.currentPage.cache != null) {
            return (Image)this.currentPage.cache.get(this.currentPage.imageKeys[imgId - 32664]);
         } else if (imgId >= 32566) {
            return Config.systemImages[imgId - 32566];
         } else if (imgId >= 0 && imgId < this.imageCapacity) {
            if (this.imageCache == null) {
               this.imageCache = new Image[this.imageCapacity];
            }

            if (this.imageCache[imgId] != null) {
               return this.imageCache[imgId];
            } else {
               try {
                  int len = Config.readIntAt(this.data, this.imageOffsets[imgId] + 1 + 7);
                  int offset = this.imageOffsets[imgId] + 1 + 7 + 4;
                  if (offset < 0 || len < 1 || offset + len > this.data.length) {
                     return null;
                  }

                  this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                  if (this.imageCache[imgId] == null || this.imageCache[imgId].getHeight() == 0) {
                     this.canvas.attach(null, true);
                     this.imageCache = new Image[this.imageCapacity];
                     System.gc();
                     this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                     if (this.imageCache[imgId] == null || this.imageCache[imgId].getHeight() == 0) {
                        this.canvas.restore(this.currentPage);
                        this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                     }
                  }
               } catch (OutOfMemoryError e) {
                  this.clearIcons();
                  this.canvas.attach(this, true);
                  this.canvas.prepareRetry(0, this.currentPage);
               } catch (Throwable e) {
                  return null;
               }

               return this.imageCache[imgId];
            }
         } else {
            return null;
         }
      }
   }

   private boolean needsFlush(int cmdLength, int height) throws IOException {
      boolean flushNeeded = cmdLength > 38 || height > 38;
      if (this.lineWidth + height > this.available || flushNeeded) {
         this.endLine();
      }

      return flushNeeded;
   }

   private void drawFrame(boolean active, int topBorder, int bottomBorder) {
      for (int i = 0; i < topBorder; i++) {
         this.writeByte(118);
      }

      if (active) {
         this.writeByte(66);
         this.writeBackground(14606046);
         this.writeByte(118);
         this.writeByte(66);
         this.writeBackground(9737364);
         this.writeByte(118);
         this.writeByte(66);
         this.writeBackground(15658734);
         this.writeByte(118);
      } else {
         this.writeByte(66);
         this.writeBackground(11842740);
         this.writeByte(118);
         this.writeByte(66);
         this.writeBackground(14606046);
         this.writeByte(118);
         this.writeByte(66);
         this.writeBackground(15658734);
         this.writeByte(118);
      }

      this.writeBackground(16777215);

      for (int i = 0; i < bottomBorder; i++) {
         this.writeByte(118);
      }

   }

   private void markForm(boolean open) throws IOException {
      if (open && this.formAction != null) {
         this.out.write(70);
         this.out.writeUTF(this.formAction);
         this.out.write(this.encodingId);
      } else if (!open && this.formAction != null) {
         this.out.write(102);
         this.formAction = null;
      }

   }

   private Config showErrorPage() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.yesKey];
      this.activeTab = AppMain.softKeys[AppMain.noKey];
      this.writeHeader(0);
      String errorDetails;
      if ((errorDetails = this.getPath()) != null && this.actionCode == 5) {
         Config.exitRemembered = Config.rememberExit(errorDetails, "r");
         return null;
      } else {
         byte actionType = this.actionCode;
         if (actionType == 1) {
            this.writeTitle(Config.text(361));
            this.writeHeading(Config.text(15) + ' ' + Config.text(362), null);
         } else if (actionType != 2 && actionType != 3) {
            if (actionType == 4) {
               this.writeTitle(Config.text(56));
               this.writeHeading(Config.text(386), null);
               this.writeText(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
               this.writeByte(66);
               this.writeText(errorDetails.substring(errorDetails.indexOf(0) + 1), 8);
            } else if (actionType == 5) {
               this.writeTitle(Config.text(56));
               this.writeHeading(Config.text(57), null);
               this.appendCheckbox("r", 70, false);
            } else if (actionType != 6 && actionType != 10) {
               if (actionType == 7) {
                  this.writeTitle(Config.text(361));
                  this.writeHeading(Config.text(15) + "? ", null);
                  this.writeText(errorDetails, 1);
               } else if (actionType == 8) {
                  this.writeTitle(Config.text(361));
                  this.writeHeading(Config.text(550), null);
               } else if (actionType == 9) {
                  this.writeTitle(Config.text(361));
                  this.writeHeading(Config.text(554), null);
               } else if (actionType == 11 || actionType == 12) {
                  this.writeTitle(Config.text(361));
                  this.writeHeading(Config.text(15) + "? ", null);
               }
            } else {
               this.writeTitle(Config.text(27));
               this.writeHeading(Config.text(28), null);
               this.writeText(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
               this.writeByte(66);
               this.writeText(errorDetails.substring(errorDetails.indexOf(0) + 1), 8);
            }
         } else {
            this.writeTitle(Config.text(361));
            this.writeHeading(Config.text(15) + "? ", null);
            this.writeText(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
            this.writeText(errorDetails.substring(errorDetails.indexOf(0) + 1), 1);
         }

         return this.parseResult();
      }
   }

    private void writeText(String text, int style) {
        try {
            if (text == null)
                text = "";
            // long texts are written in chunks of 512 characters
            while (text.length() > 512) {
                writeText(text.substring(0, 512), style);
                text = text.substring(512);
            }
            out.write(89);
            // out.write keeps only the low 8 bits, so style plus builtInFontBase must stay within
            // 0..255.
            out.write(style + builtInFontBase);
            out.write(84);
            out.writeUTF(text);
        } catch (Throwable e) {
            // The throw lets the compiler treat the method as ending here, so helpers need no
            // throws clause for IOException.
            throw rethrow(e);
        }
    }

    private void writeTitle(String hdr) {
        try {
            writeByte(43);
            out.write(84);
            out.writeUTF(hdr);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeBackground(int color) {
        try {
            out.write(68);
            out.writeInt(color);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeByte(int b) {
        try {
            out.write(b);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeFlag(String label, boolean simple) {
        writeLabeledValue(label, simple ? Config.text(11) : Config.text(12));
    }

    private void writeShort(int s) {
        try {
            out.writeShort(s);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeString(String text) {
        try {
            out.writeUTF(text);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeGap(int param) throws IOException {
        writeByte(122);
        out.writeShort(param);
    }

    private Config buildEntryForm(EntryList list, Object[] entry, int index) {
        list.editing = false;
        list.editName = "";
        list.modified = false;

        int i;
        boolean bookmark;
        if (bookmark = list == Config.bookmarks)
            menuPage = true;
        else if (list == Config.savedPages)
            savedPagesShown = true;
        mode = 2;

        theme = AppMain.softKeys[AppMain.saveKey];
        activeTab = AppMain.softKeys[AppMain.backKey];

        String url;
        // A non-null path means the form was submitted. The entry is stored and saved and null is
        // returned, so no page is built.
        if ((url = getPath()) != null) {
            String id = getQueryParam(url, "i");
            String name = getQueryParam(url, "t");
            String path = getQueryParam(url, "u");
            boolean paging = Config.hasFlag(url, "f");
            if (path != null && path.length() != 0) {
                path = Config.urlCode(path, bookmark, false);
                if (bookmark)
                    path = Config.normalizeUrl(path);
                if (name == null || name.length() == 0) {
                    // without a title, the quoted start of the address is shown
                    int len = Config.min(32, path.length());
                    // Example: a 40-character address gives a quote, its first 32 characters with
                    // control characters dropped, "..." and a closing quote.
                    StringBuffer buf = new StringBuffer(len + 2);
                    buf.append('"');
                    for (i = 0; i < len; i++)
                        if (path.charAt(i) > '\u001f')
                            buf.append(path.charAt(i));
                    if (path.length() > 32)
                        buf.append("...");
                    buf.append('"');
                    name = buf.toString();
                } else {
                    name = Config.urlCode(name, true, false);
                }
                Object[] newEntry;
                (newEntry = new Object[5])[0] = path;
                newEntry[1] = name;
                newEntry[2] = bookmark ? Config.pendingBytes : null;
                newEntry[3] = new Byte((byte) ((bookmark && paging) ? 1 : 0));
                newEntry[4] = list.path;
                // Cleared once taken so the bytes attach to this entry only.
                Config.pendingBytes = null;
                if (id != null)
                    list.insert(list.items, newEntry, Integer.parseInt(id));
                else
                    list.items.addElement(newEntry);
            }

            if (bookmark)
                Config.saveBookmarks();
            else
                Config.saveSavedPages();
            list.selection = -1;
            currentPage.refresh(false);
            return null;
        }

        String name = (entry != null && entry[1] != null) ? (String) entry[1] : "";
        String path = bookmark
                ? ((entry != null && entry[0] != null) ? Config.formatUrl((String) entry[0], false) : "www.")
                : ((entry != null) ? Config.localPath((String) entry[0]) : "");
        byte[] entryBytes = (bookmark && entry != null && entry[2] != null)
                ? (byte[]) entry[2]
                : null;
        // The checkbox state is read from the entry only when an existing entry is edited.
        boolean checked = (bookmark && entry != null && entry[3] != null && index != -1)
                ? matchesTag(entry, 1)
                : false;

        if (bookmark)
            addLocalized(86, 101);
        else
            addLocalized(431, 53266);
        writeHeading(Config.text(87), null);
        // The old position travels as the "i" value so the submission replaces the entry instead
        // of appending a copy.
        if (index != -1) {
            writeByte(104);
            writeString("i");
            writeString(String.valueOf(index));
        }
        appendTextField(4, "t", name);
        if (!bookmark) {
            writeHeading(Config.text(431), null);
            writeByte(120);
            writeByte(0);
        } else {
            // Only an address that passes isValidUrl goes out under tag 104 like the "i" value.
            // Any other address gets a heading and a field written with tag 120, type 3.
            if (!Config.isValidUrl(path)) {
                writeHeading(Config.text(82), null);
                writeByte(120);
                writeByte(3);
            } else {
                writeByte(104);
            }
        }
        writeString("u");
        writeString(path);
        if (bookmark) {
            writeByte(66);
            writeByte(86);
            writeText(Config.text(89) + ": ", 1);
            writeByte(99);
            writeShort(0);
            writeString("f");
            writeString("1");
            writeByte(checked ? 1 : 0);
            writeByte(102);
            writeByte(66);
            writeByte(86);
            writeText(Config.text(25), 4);
            writeByte(66);
            writeByte(86);
        }
        // The entry's bytes are held in pendingBytes while the form is open, so the submission
        // can store them again.
        Config.pendingBytes = entryBytes;
        return parseResult();
    }

    private Config buildFolderForm(EntryList item, Object[] entry, int entryIndex) {
        int q = 0;
        boolean isBookmarks;
        if (isBookmarks = item == Config.bookmarks)
            menuPage = true;
        else if (item == Config.savedPages)
            savedPagesShown = true;

        mode = 2;
        theme = AppMain.softKeys[AppMain.saveKey];
        activeTab = AppMain.softKeys[AppMain.backKey];

        String url;
        if ((url = getPath()) != null) {
            String id = getQueryParam(url, "i");
            String name = getQueryParam(url, "t");
            if ((name = Config.urlCode(name, true, false)) == null || name.length() == 0)
                name = Config.text(107);
            // '/' becomes '-' because folder paths are joined as item.path + title.
            String title = Config.sanitize(name.replace('/', '-'));
            Object[] folder;
            (folder = new Object[5])[q++] = Config.actionUrl(26210);
            folder[q++] = title;
            folder[q++] = null;
            folder[q++] = new Byte((byte) 4);
            folder[q] = item.path;

            if (isBookmarks && Config.bookmarks == null)
                Config.loadBookmarks();
            else
                Config.loadSavedPages();
            // A duplicate bookmark folder name under the same parent is made unique. The entry's
            // own index is passed, so keeping its old name is allowed.
            if (isBookmarks && EntryList.contains(item.items, (String) folder[1], (String) folder[4], item.entryIndex(Config.parseInt(id, -1)))) {
                folder[1] = item.uniqueName((String) folder[1], (String) folder[4], false);
            }

            if (id != null) {
                item.insert(item.items, folder, Config.parseInt(id, -1));
                // editName still holds the name the form was opened with, so contents move from
                // the old folder path to the new one.
                item.renameFolder(item.path + item.editName, item.path + title);
            } else {
                item.items.addElement(folder);
            }

            if (isBookmarks)
                Config.saveBookmarks();
            else
                Config.saveSavedPages();
            item.editing = false;
            item.selection = -1;
            item.editName = "";
            currentPage.refresh(false);
            return null;
        }

        addEntry(item.getTitle(), Config.actionUrl(isBookmarks ? 153 : 53267));
        String currentName = (entry != null && entry[1] != null) ? (String) entry[1] : "";
        writeHeading(Config.text(87), null);
        if (entryIndex != -1) {
            writeByte(104);
            writeString("i");
            writeString(String.valueOf(entryIndex));
        }
        appendTextField(4, "t", Config.stripSlash(currentName));
        // Remembered for the rename in the submitted branch.
        item.editName = currentName;
        item.editing = true;
        return parseResult();
    }

    private Config buildEntryList(EntryList group, boolean force) throws IOException {
        // A forced rebuild during a refresh keeps the current layout mode.
        if (!force || !Config.refreshing)
            mode = 2;

        // A null group falls back to the bookmarks.
        if (group == null || group == Config.bookmarks) {
            Config.loadBookmarks();
            group = Config.bookmarks;
        } else if (group == Config.savedPages) {
            Config.loadSavedPages();
            savedPagesShown = true;
        }

        // On a reused rebuild, the view state set on the first build is kept.
        if (!cancelPending) {
            menuPage = group == Config.bookmarks;
            if (group.serverFolders == null)
                group.serverFolders = new Vector(0);
            customColors = true;
            backgroundColor = Config.colors[10];
            textColor = Config.colors[12];
            // restoreScroll is one-shot. The position is taken only from a live document.
            if (group.restoreScroll && group == Config.bookmarks) {
                group.restoreScroll = false;
                if (currentPage.activeDocument != null && !currentPage.activeDocument.isDisposed())
                    currentPage.restorePosition = currentPage.activeDocument.position;
                else
                    currentPage.restorePosition = null;
            }
            theme = AppMain.softKeys[AppMain.optionsKey];
            activeTab = AppMain.softKeys[AppMain.backKey];
        }

        if (group == null)
            return null;

        String[] lastFolder;
        // The last opened folder is restored only if the bookmarks still contain it.
        if (group == Config.bookmarks && Config.restorePending && Config.lastPath != null && Config.lastPath.length() > 0 &&
                EntryList.contains(group.items, (lastFolder = EntryList.splitPath(Config.lastPath))[1], lastFolder[0], -1)) {
            group.path = Config.lastPath;
            // The pending flag survives a reused rebuild, so the first full build still sees it.
            if (!cancelPending)
                Config.restorePending = false;
        }
        writeHeader(0);
        writeTitle(group.getTitle());
        // The visible list is rebuilt from scratch on every build.
        group.visible = new Vector(0);
        group.showParent = true;
        group.loaded = true;

        if (group == Config.bookmarks)
            renderBookmarks(false);
        else if (group == Config.savedPages)
            renderSavedPages();

        // built anew on return from its forms, also when it was empty
        needsRefresh = true;
        return parseResult();
    }

    private void writeTextOffset(int offset) throws IOException {
        out.write(12);
        out.writeInt(offset);
    }

    private void writeHeading(String text, String link) {
        writeByte(86);
        writeByte(66);
        // With a link target, the heading text is wrapped between a 76 link record and a closing
        // 69.
        if (link != null) {
            writeByte(160);
            writeByte(76);
            writeString(link);
            writeText(text, 8);
            writeByte(69);
        } else {
            writeText(text, 1);
        }
        drawFrame(false, 0, 2);
    }

    private void writeLabeledValue(String label, String value) {
        writeText(label + ": ", 1);
        writeText(value, 0);
        writeByte(66);
    }

    private void writeLabeledLines(String label, String value, boolean centered) {
        writeText(label + ":", centered ? 12 : 0);
        writeByte(66);
        writeText(value, 1);
        writeByte(66);
    }

    private void writeAbout() {
        writeText(Config.text(68) + " " + Config.text(69), 0);
        writeByte(86);
        writeText(Config.text(55), 0);
        writeByte(86);
        writeText(Config.format(66, Config.appVersion), 0);
    }

    private void writeMenuItem(int index, int id, String label, boolean selected) {
        if (id != 0)
            label = Config.text(id);

        // A selected item shows only its index character, or a space for -1. The label is cut to
        // the width left after the scrollbar, both margins and the index text.
        if (selected)
            writeText(index != -1 ? ((char) index) + "" : " ", 10);
        else
            writeText('*' + ", " + ((char) index) + ": ", 3);

        // The label is measured with the style 9 font it is drawn with.
        writeText(selected ? Config.truncate(fonts[9 + builtInFontBase], label,
                currentPage.width - Config.scrollbarWidth -
                        currentPage.leftMargin - currentPage.rightMargin -
                        fonts[10 + builtInFontBase].stringWidth((char) index + " "),
                compactText, null) : label, selected ? 9 : 0);

        writeByte(66);
    }

    private void writeOption(int action, int textId, boolean disabled) {
        int i = Config.iconTable.length;
        int icon;
        // look up the icon slot of this message, 95 when there is none
        while (true) {
            i--;
            if (i < Config.iconCount) {
                icon = 95;
                break;
            }
            if (textId == Config.iconTable[i] && Config.iconTable[i - Config.iconCount] != 0) {
                icon = i - Config.iconCount;
                break;
            }
        }
        // The slot is sent offset by 128 in one byte, so the 95 fallback goes out as 223.
        writeByte(icon + 128);

        // Only an enabled option is a link, so only then is the closing 69 written.
        if (!disabled) {
            writeByte(76);
            // Action 65 links to homeUrl instead of a numbered link.
            writeString(action == 65 ? Config.homeUrl : Config.actionUrl(action));
        }

        // Type 24889 draws an icon instead of text.
        if (action != 24889)
            writeText(Config.text(textId), disabled ? 5 : 2);
        else
            writeDrawCommand(7, 12, 12, 32, 32666);

        switch (action) {
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 291:
            case 292:
            case 299:
            case 300:
                writeDrawCommand(21, 4, 7, 20, 32666);
                writeDrawCommand(22, 4, 7, 24, 32666);
                break;
            case 288:
            case 289:
            case 293:
            case 21325:
                writeDrawCommand(21, 4, 7, 68, 32666);
                writeDrawCommand(22, 4, 7, 72, 32666);
                break;
            case 24886:
                if (Config.multiSelect)
                    writeCheckMark();
                break;
            case 30568:
                if (canvas.historyEnabled)
                    writeCheckMark();
                break;
            case 45092:
                if (AppMain.showTabs)
                    writeCheckMark();
                break;
            case 53253:
                if (Config.selectedMode == 0)
                    writeCheckMark();
                break;
            case 53254:
                if (Config.selectedMode == 1)
                    writeCheckMark();
                break;
            case 53255:
                if (Config.selectedMode == 2)
                    writeCheckMark();
                break;
            case 53256:
                if (Config.selectedMode == 3)
                    writeCheckMark();
                break;
            case 53257:
                if (Config.selectedMode == 6)
                    writeCheckMark();
                break;
            case 53258:
                if (Config.showDetails)
                    writeCheckMark();
                break;
            case 61490:
                if (Config.matchCase)
                    writeCheckMark();
                break;
            default:
                break;
        }
        if (!disabled)
            writeByte(69);

        writeByte(66);
    }

    private void writeCheckMark() {
        writeDrawCommand(23, 5, 5, 132, 32666);
        writeDrawCommand(24, 5, 5, 136, 32666);
    }

    private void writeFileItem() throws IOException {
        if (FileUtil.currentFile != null) {
            writeOption(24889, 112, false);
            writeSeparator();
        }
    }

    private void writeSeparator() throws IOException {
        writeByte(82);
        out.writeInt(11184810);
    }

    private void setupSettingsPage() {
        writeHeader(-1);
        mode = 2;
        customColors = true;
        compactText = true;
        hasFocus = true;
        backgroundColor = Config.colors[7];
        textColor = Config.colors[9];
        linkSpacing = 2;
        allowCache = true;
        needsRefresh = true;
        writeBackground(15132390);
    }

    private Config buildSearchPage() throws IOException {
        if (!cancelPending) {
            requestMode = (byte) Config.fontSizeIndex;
            theme = AppMain.softKeys[AppMain.selectKey];
            activeTab = AppMain.softKeys[AppMain.backKey];
            customColors = true;
            needsRefresh = true;
            backgroundColor = 13421772;
            textColor = 0;
            linkSpacing = 4;
        }

        writeHeader(0);
        writeTitle(Config.text(44));
        for (int i = 0; i < Config.searchEngines.size(); i++)
            writeItem("setsrh:///" + i, (String) Config.searchEngineField(i, 1), -1, (byte[]) Config.searchEngineField(i, 2), -1, true, 0, false);

        writeByte(66);
        writeByte(86);
        writeField("se:", Config.text(114));
        return parseResult();
    }

    /**
     * The form of link "se:": name ("t") and query address ("u") of each engine, and an empty
     * pair for a new one. On submit an engine without both is removed (the last one stays).
     */
    private Config buildEngineForm() {
        mode = 2;
        theme = AppMain.softKeys[AppMain.saveKey];
        activeTab = AppMain.softKeys[AppMain.backKey];
        Config.loadSearchEngines();
        int count = Config.searchEngines.size();
        String path;
        if ((path = getPath()) != null) {
            Vector engines = new Vector();
            for (int i = 0; i <= count; i++) {
                String name = Config.nonNull(Config.urlCode(getQueryParam(path, "t" + i), true, false)).trim();
                String address = Config.nonNull(Config.urlCode(getQueryParam(path, "u" + i), true, false)).trim();
                if (name.length() > 0 && address.length() > 0 && !address.equals("http://")) {
                    Object[] engine = i < count ? (Object[]) Config.searchEngines.elementAt(i) : new Object[] {null, null, null, "UTF-8", "/"};
                    engine[0] = address;
                    engine[1] = name;
                    engines.addElement(engine);
                }
            }
            Config.savedEntries = engines;
            Config.commitEntries();
            currentPage.refresh(false);
            return null;
        }
        addEntry(Config.text(114), Config.actionUrl(Config.ENGINE_FORM));
        for (int i = 0; i <= count; i++) {
            writeHeading(Config.text(87), null);
            appendTextField(4, "t" + i, i < count ? (String) Config.searchEngineField(i, 1) : "");
            writeHeading(Config.text(82), null);
            appendTextField(3, "u" + i, i < count ? (String) Config.searchEngineField(i, 0) : "http://");
            writeByte(66);
            writeByte(86);
        }
        return parseResult();
    }

    private Config buildRecentPage() throws IOException {
        if (!Config.refreshing)
            mode = 2;
        if (!cancelPending) {
            theme = AppMain.softKeys[AppMain.optionsKey];
            activeTab = AppMain.softKeys[AppMain.backKey];
            needsRefresh = true;
        }

        addLocalized(17, 45058);
        if (this.currentPage != null) {
            // The mode is set before the entries are written, and entries are written only when a
            // current page exists.
            this.currentPage.mode = 3;
            int size = Config.speedDials.size();
            Object[] item;
            for (int j = 0; j < size; j++) {
                item = (Object[]) Config.speedDials.elementAt(j);
                renderEntry(null, item, true, false, -1, ' ', true);
                writeByte(66);
            }
        }

        return parseResult();
    }

    private Config buildPhotoPage() {
        try {
            mode = 2;
            cameraActive = true;
            canvas.cameraMode = true;
            theme = AppMain.softKeys[AppMain.captureKey];
            activeTab = AppMain.softKeys[AppMain.backKey];

            writeHeader(0);

            if (canvas.camera == null)
                canvas.camera = new CameraView(canvas, new PageItem(85, "photo", "", "pu:", 0, 0, 0));
            // With no photo and a capture handler, the page shows the live viewfinder; otherwise
            // it shows the captured result.
            if (canvas.camera.photoData == null && (canvas.capture.captureHandler != null)) {
                writeTitle(Config.text(125));
                canvas.repaint();

                try {
                    CameraView view = canvas.camera;
                    // A pending camera id is used once and then reset to 0; -1 is used when none
                    // is pending.
                    if (AppMain.cameraId != 0) {
                        CameraView.cameraId = AppMain.cameraId;
                        AppMain.instance.capture.pendingCamera = 0;
                        AppMain.cameraId = 0;
                        AppMain.instance.updateLayout();
                    } else
                        CameraView.cameraId = -1;

                    // Any previous player is released before a new capture player is made.
                    view.release();

                    try {
                        view.player = Manager.createPlayer("capture://image");
                    } catch (Exception e) {
                        view.player = Manager.createPlayer("capture://video");
                    }
                    view.player.realize();

                    if ((view.videoControl = (VideoControl) view.player.getControl("javax.microedition.media.control.VideoControl")) != null) {
                        if (AppMain.separateCameraScreen)
                            view.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, view);
                        else
                            view.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppMain.instance);
                    }

                    int width = view.videoControl.getDisplayWidth();
                    int height = view.videoControl.getDisplayHeight();

                    int fitWidth = AppMain.instance.getWidth();
                    int fitHeight = AppMain.instance.getHeight() - AppMain.instance.bottomBarHeight -
                            (Config.topBarVisible ? AppMain.instance.topBarHeight : 0);
                    if (!AppMain.fixedVideoSize) {
                        // A reported size of 0 is replaced by 640x480 before scaling.
                        if (width == 0)
                            width = 640;
                        if (height == 0)
                            height = 480;
                        // When the scaled height still fits, landscape video takes the full width;
                        // otherwise it takes the full height. Example: 640x480 video, fitWidth
                        // 240, fitHeight 280 gives 240x180, later placed 50 pixels below the top
                        // bar.
                        if (width > height && fitWidth * height / width <= fitHeight)
                            view.videoControl.setDisplaySize(fitWidth, fitWidth * height / width);
                        else
                            view.videoControl.setDisplaySize(fitHeight * width / height, fitHeight);
                        // Read back because the player may apply a size other than the one
                        // requested.
                        width = view.videoControl.getDisplayWidth();
                        height = view.videoControl.getDisplayHeight();
                    }
                    view.videoControl.setDisplayLocation((fitWidth - width) >> 1, (Config.topBarVisible ? AppMain.instance.topBarHeight : 0) + ((fitHeight - height) >> 1));
                    view.player.start();
                    view.videoControl.setVisible(true);
                    if (AppMain.separateCameraScreen)
                        AppMain.instance.display.setCurrent(view);
                } catch (Exception e) {
                    // Any failure drops the camera, closes the page and shows the error, so no
                    // half-set-up player is kept.
                    canvas.camera.release();
                    canvas.camera = null;
                    currentPage.refresh(false);
                    canvas.showAlert(e.getMessage());
                    return null;
                }
            } else {
                writeTitle(Config.text(126));

                if (Config.previewImages[2] == null && Config.pendingTask == null) {
                    // data that is not PNG is not decoded here
                    if (canvas.camera.photoData == null || (canvas.camera.photoData[0] != -119)) {
                        // pendingTask stops a second CloseTask from being scheduled while one is
                        // pending.
                        Config.runTask(Config.pendingTask = new CloseTask(canvas, 23));
                        writeByte(86);
                        writeText(Config.text(128), 0);
                        return parseResult();
                    }
                    try {
                        Config.previewImages[2] = Image.createImage(canvas.camera.photoData, 0, canvas.camera.photoData.length);
                    } catch (Exception e) {
                        // the page is shown without a preview
                    }
                }

                if (Config.previewImages[2] != null) {
                    int w = Config.previewImages[2].getWidth();
                    int h = Config.previewImages[2].getHeight();
                    out.write(75);
                    out.writeShort(w);
                    out.writeShort(h);
                    out.writeShort(32766);
                    out.writeByte(1);
                } else {
                    writeByte(86);
                    writeText("[" + Config.text(127) + "]", 12);
                    writeByte(86);
                }
                // A photoWidth of 0 leaves the dimensions out; with no photo data there is no size.
                if (canvas.camera.photoData != null)
                    writeText(Config.formatSize(canvas.camera.photoData.length) +
                            ((canvas.camera.photoWidth == 0) ? "" : (", " + canvas.camera.photoWidth + "x" + canvas.camera.photoHeight)), 12);
                writeByte(66);
                Config.pendingTask = null;
            }
            writeByte(66);
            return parseResult();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writePendingStyle() throws IOException {
        if (currentFont != -1 && !styleWritten) {
            // A style up to 255 goes out as tag 89 with one byte, a larger one as tag 121 with a
            // short. It is written once until styleWritten is cleared, and -1 means no pending
            // style.
            if (currentFont <= 255) {
                out.write(89);
                out.writeByte(currentFont);
            } else {
                out.write(121);
                out.writeShort(currentFont);
            }
            styleWritten = true;
        }
    }

    /**
     * Crea la tabla de fuentes con las 13 fuentes predefinidas a partir del
     * índice base.
     */
    private void initFontTable(int size) {
        // Uses builtInFontBase as the base index, so the slots below it are left for page fonts.
        fontColors = new int[size];
        alignments = new int[size];
        fonts = new Font[size];
        setFont(0, 0, builtInFontBase);
        setFont(2, 0, 1 + builtInFontBase);
        setFont(0, 0, 2 + builtInFontBase);
        setFont(2, 0, 3 + builtInFontBase);
        setFont(0, 8421504, 4 + builtInFontBase);
        setFont(0, 10066329, 5 + builtInFontBase);
        setFont(2, 16777215, 6 + builtInFontBase);
        setFont(0, 18858, 7 + builtInFontBase);
        setFont(2, 18858, 8 + builtInFontBase);
        setFont(0, 16777215, 9 + builtInFontBase);
        setFont(2, 16711680, 10 + builtInFontBase);
        setFont(2, 56576, 11 + builtInFontBase);
        setFont(18, 0, 12 + builtInFontBase);
    }

    /**
     * Carga una página desde el gateway o desde un archivo local.
     *
     * @param url URL de página a cargar
     * @param retries número de reintentos
     * @param fallback reintentos a usar si el servidor pide repetir la petición
     * @param isMainPage true si se debe informar el estado de carga
     * @param gateway dirección del gateway
     * @return la página cargada o null si hubo error o se canceló
     */
    public final Config openPage(String url, int retries, int fallback, boolean isMainPage, String gateway) {
        CloseTask closeTask = new CloseTask(canvas, 11);
        try {
            String path = Config.normalizeUrl(url, false);
            boolean useFakeUrl = currentPage.fakeUrl;
            if (path.startsWith("file:///")) {
                // Cargar archivo local
                localPage = true;
                (Config.localFile = Config.ensureFile(Config.localFile)).setPath(path.substring(8));
            }
            Config newPage = null;
            if (!localPage) {
                networkLoad = true;
                if (!Config.rawMode) {
                    if (isMainPage) {
                        setLoadState(12);
                    }
                    Config.prepareConnection();
                    if (loadCancelled) {
                        return null;
                    }
                }
                // The keep-alive connection is static and shared by every loader. It is opened
                // only when either half is missing. Failures are swallowed, and the page load goes
                // on without it.
                if (Config.keepConnection && (sharedConnection == null || sharedInput == null)) {
                    try {
                        sharedInput = (sharedConnection = (HttpConnection) FakeConnector.open(Config.pingUrl,
                                Connector.READ_WRITE, Config.connectTimeouts)).openDataInputStream();
                        // Traffic counters use estimates here: URL length plus 220 bytes sent and
                        // 150 received. A 30-char ping URL counts 250 bytes sent.
                        int requestSize = Config.pingUrl.length() + 220;
                        Config.bytesSent += requestSize;
                        Config.totalTraffic += requestSize;
                        Config.bytesReceived += 150L;
                        Config.totalTraffic += 150L;
                    } catch (Exception e) {
                        closeStaticStreams();
                    }
                }
                // Only calls with retries >= 0 run the warm-up. The task runs twice, each time
                // followed by waits of up to 30 s and 5 s on connectLock. That lock is notified
                // once an HTTP connection opens below.
                if (Config.preconnect && !Config.connectedOnce && retries >= 0) {
                    CloseTask warmUpTask;
                    Config.runTask(warmUpTask = new CloseTask(canvas, 25));
                    Config.waitOn(Config.connectLock, 30000);
                    Config.waitOn(Config.connectLock, 5000);
                    Config.runTask(warmUpTask);
                    Config.waitOn(Config.connectLock, 30000);
                    Config.waitOn(Config.connectLock, 5000);
                }

                // This is a 240000 ms (4 minute) watchdog, scheduled only in compressed mode with
                // no upload data. It is cancelled when this call ends, however it ends.
                if (!Config.rawMode && getData() == null) {
                    canvas.timer.schedule(closeTask, 240000L);
                }

                if (isMainPage) {
                    setLoadState(1);
                }

                // The loader first removes any earlier copy of itself, then appends itself, so it
                // sits in the queue once, at the tail. With an empty queue it proceeds at once.
                // Otherwise it polls every 400 ms until some other code removes it from the
                // vector.
                if (!Config.rawMode) {
                    // Remover de la cola y volver a encolarse
                    synchronized (activeLoaders) {
                        activeLoaders.removeElement(this);
                    }

                    if (activeLoaders.isEmpty()) {
                        // No hay nadie adelante, procede directamente
                        synchronized (activeLoaders) {
                            activeLoaders.addElement(this);
                        }
                    } else {
                        synchronized (activeLoaders) {
                            activeLoaders.addElement(this);
                        }

                        // Esperar a que los anteriores terminen
                        while (activeLoaders.contains(this)) {
                            // A cancel during the wait takes the loader out of the queue itself,
                            // so it does not block the loaders behind it.
                            if (loadCancelled) {
                                activeLoaders.removeElement(this);
                                return null;
                            }
                            // Layout, paint and the indicator repaint keep the screen alive during
                            // the wait. The repainted strip is the width and height of icons[13],
                            // starting at the indicator's x.
                            canvas.layoutPage(true, currentPage);
                            canvas.paintPage(false, currentPage);
                            Config.waitOn(this, 400);
                            canvas.repaintRegion(AppMain.getIndicatorX(), 0,
                                    AppMain.getIndicatorX() + Config.systemImages[13].getWidth(),
                                    Config.systemImages[13].getHeight());
                        }
                    }
                }

                boolean isStreamingPort = gateway.startsWith("socket://") || gateway.startsWith("ssl://");

                if (!isStreamingPort) {
                    String connectUrl = gateway;

                    // Agregar la URL destino a la dirección del gateway
                    if (Config.proxyMode && !useFakeUrl) {
                        String queryParams = getPath();
                        String encodedUrl;
                        int protocolIndex = (encodedUrl = Config.urlCode(url, false, true)).indexOf("https://");
                        int hostEnd = encodedUrl.indexOf('/', protocolIndex + 8);

                        StringBuffer encodedSB = new StringBuffer(encodedUrl);
                        if (queryParams != null && queryParams.length() > 0 && protocolIndex == -1) {
                            encodedSB.append('?').append(queryParams);
                        }
                        if (protocolIndex != -1 && hostEnd != -1) {
                            encodedSB.delete(hostEnd, encodedSB.length());
                        }

                        // Quitar caracteres no imprimibles y, en los parámetros
                        // agregados, los valores que contienen un punto
                        boolean inKey = false;
                        boolean hasDot = false;
                        // Scanning runs from the end so that deleteCharAt never shifts characters
                        // still to be visited. Anything outside '!'..'~' (spaces, control and
                        // non-ASCII chars) is removed wherever it is.
                        for (int charIndex = encodedSB.length() - 1; charIndex > -1; charIndex--) {
                            char chr;
                            if ((chr = encodedSB.charAt(charIndex)) >= '!' && chr <= '~') {
                                // Because the scan is backwards, a '.' in a value is seen before
                                // its '='. From that '=' leftwards, the '=' and the key are
                                // dropped until an '&' resets both flags. The '&' itself is never
                                // dropped.
                                if (chr == '=') {
                                    inKey = true;
                                } else if (chr == '&') {
                                    hasDot = false;
                                    inKey = false;
                                }
                                if (chr == '.') {
                                    hasDot = true;
                                }
                                // Only indexes past the encoded URL's length are candidates, i.e.
                                // the appended query after the '?'. The '?' sits exactly at that
                                // length and is kept.
                                if (charIndex > encodedUrl.length() && inKey && hasDot) {
                                    encodedSB.deleteCharAt(charIndex);
                                }
                            } else {
                                encodedSB.deleteCharAt(charIndex);
                            }
                        }
                        // Truncar a 127 chars máximo
                        encodedSB.setLength(127);

                        String cleaned = encodedSB.toString().trim();

                        connectUrl = new StringBuffer().append(connectUrl).append(cleaned).toString();
                    }

                    // Each failure kind leaves its own errorCode: 1 security, 2 not found, 16 I/O,
                    // 3 bad argument, 4 anything else. Only code 3 is retried. The retry restores
                    // fakeUrl so the next attempt sees the same value.
                    try {
                        connection = (HttpConnection) FakeConnector.open(connectUrl,
                                Connector.READ_WRITE, Config.connectTimeouts);
                        // This wakes the warm-up waits on connectLock.
                        Config.notifyOn(Config.connectLock);
                        int urlLength = connectUrl.length();
                        Config.bytesSent += urlLength;
                        Config.totalTraffic += urlLength;
                    } catch (SecurityException se) {
                        errorCode = 1;
                        throw se;
                    } catch (ConnectionNotFoundException cnf) {
                        errorCode = 2;
                        throw cnf;
                    } catch (IOException ie) {
                        errorCode = 16;
                        throw ie;
                    } catch (IllegalArgumentException iae) {
                        errorCode = 3;
                        if (retries > 0) {
                            closeStreams();
                            currentPage.fakeUrl = useFakeUrl;
                            return openPage(url, retries - 1, fallback, isMainPage, gateway);
                        }
                        throw iae;
                    } catch (Throwable e) {
                        errorCode = 4;
                        return null;
                    }
                }

                // This is cleared after any recursive retry above, so the parameter list is
                // rebuilt from nothing for this request.
                commandBuffer = null;

                try {
                    if (!isStreamingPort) {
                        connection.setRequestMethod("POST");
                    }
                } catch (IOException ie) {
                    errorCode = 6;
                    throw ie;
                }

                try {
                    if (Config.forceJpeg || !Config.imageSupport) {
                        appendParam(107, "image/jpeg");
                    }

                    if (!isStreamingPort) {
                        connection.setRequestProperty("Content-Type", "application/xml");
                        // Each request header is counted as an estimated 30 bytes.
                        Config.bytesSent += 30L;
                        Config.totalTraffic += 30L;

                        if (Config.proxyMode) {
                            connection.setRequestProperty("X-OperaMini-URL", url);
                            appendParam(86, "1");
                            Config.bytesSent += 30L;
                            Config.totalTraffic += 30L;
                        }
                    }

                    if (requestFlag) {
                        appendParam(120, "1");
                    } else {
                        appendParam(120, "0");
                    }

                    appendParam(90, "1");

                    appendParam(111, String.valueOf(285));

                    appendParam(117, Config.urlCode(
                        new StringBuffer()
                            .append("/obml/")
                            .append(url)
                            .append(useFakeUrl ? new StringBuffer().append("?").append(url).toString() : "")
                            .toString(),
                        false, true));

                    appendParam(113, Config.clientId);
                    appendParam(118, Config.sessionName);
                    appendParam(105, Config.codeString());
                    appendParam(115, String.valueOf(Config.settingsVersion));
                    appendParam(71, Config.languageCode);

                    if (Config.secureMode) {
                        appendParam(72, "1");
                    }

                    if (Config.lowColor) {
                        appendParam(109, "1");
                    }

                    // Propiedades del sistema
                    appendSystemProperty(65, "microedition.configuration");
                    appendSystemProperty(66, "microedition.profiles");
                    appendSystemProperty(67, "microedition.platform");
                    appendSystemProperty(68, "microedition.locale");
                    appendSystemProperty(69, "microedition.encoding");

                    // Datos de pantalla y memoria
                    appendParam(100, new StringBuffer(55)
                        .append("w:").append(canvas.customWidth != 0 ? canvas.customWidth : AppMain.screenWidth()).append(";")
                        .append("h:").append(canvas.customHeight != 0 ? canvas.customHeight : AppMain.screenHeight()).append(";")
                        .append("c:").append(canvas.display.numColors()).append(";")
                        .append("m:").append(Config.totalMemory - Config.reservedMemory).append(";")
                        .append("i:").append(currentPage.imagesOn || currentPage.fakeUrl ? 1 : 2).append(";")
                        .append("q:").append(currentPage.imagesOn && Config.highColor || currentPage.fakeUrl ? 1 : 0).append(";")
                        .append("f:").append(Config.antialias ? 1 : 0).append(";")
                        .append("l:").append(canvas.display.numAlphaLevels()).append(";")
                        .append("F:").append(AppMain.fullScreen ? 1 : 0)
                            .toString());

                    if (!Config.rawMode && retries >= 0) {
                        appendParam(99, Config.getStoredValue(1));
                    }

                    appendParam(104, Config.getStoredValue(0));
                    appendParam(97, Config.getStoredValue(2));
                    appendParam(102, currentUrl);
                    appendParam(106, getPath());

                    appendParam(103, "1");

                    appendParam(98, "mod3.10test3");

                    appendParam(121, Config.clientId);
                    appendParam(116, String.valueOf(Config.variant));

                    appendParam(119, new StringBuffer(Config.loadedOnce ? "1" : "0")
                        .append(";")
                        .append(Config.connectedOnce ? "1" : "0")
                            .toString());

                    // resetPending is one-shot: it is cleared as soon as it has been sent once.
                    if (Config.resetPending) {
                        appendParam(114, "1");
                        Config.resetPending = false;
                    }

                    appendParam(101, "def");

                    if (Config.debugMode || Config.debugLevel != -1) {
                        appendParam(75, "1");
                    }

                    if (!Config.inlineUpload) {
                        appendParam(108, "1");
                    }

                    // Traffic is counted on the uncompressed parameter length.
                    int length = commandBuffer.length();
                    Config.bytesSent += length;
                    Config.totalTraffic += length;

                } catch (IOException ie) {
                    errorCode = 7;
                    throw ie;
                }

                // Verificar cancelación tras armar los parámetros
                if (loadCancelled) {
                    return null;
                }

                // getBytes() uses the platform default encoding.
                byte[] requestBytes = commandBuffer.toString().getBytes();
                commandBuffer = null;

                byte[] uploadData = getData();
                if (uploadData != null) {
                    // Data is appended after the parameters when inline upload is on or an earlier
                    // upload is still pending. Otherwise it is kept in pendingUpload, and
                    // arguments[13] is cleared.
                    if (Config.inlineUpload || Config.pendingUpload != null) {
                        // Agregar los datos a continuación de los parámetros
                        byte[] merged = new byte[requestBytes.length + uploadData.length];
                        System.arraycopy(requestBytes, 0, merged, 0, requestBytes.length);
                        System.arraycopy(uploadData, 0, merged, requestBytes.length, uploadData.length);
                        requestBytes = merged;
                    } else {
                        // Guardar los datos para enviarlos aparte
                        Config.pendingUpload = uploadData;
                        arguments[13] = null;
                    }
                }

                if (!isStreamingPort) {
                    try {
                        DataOutputStream dos;
                        (dos = connection.openDataOutputStream()).writeByte(0);

                        if (Config.rawMode) {
                            // Enviar sin comprimir
                            dos.writeByte(0);
                            dos.write(requestBytes);
                            Config.bytesSent += requestBytes.length;
                            Config.totalTraffic += requestBytes.length;
                        } else {
                            dos.writeByte(1);
                            DataOutputStream gzipOut;
                            if ((gzipOut = Config.wrapOutput(dos)) != null) {
                                gzipOut.write(requestBytes);
                            }
                            Config.flushOutput(false);
                        }
                        dos.close();

                    } catch (Exception exc) {
                        // With no retries left, a write failure is not thrown; execution goes on
                        // to read a response.
                        errorCode = 3;
                        if (retries > 0) {
                            closeStreams();
                            return openPage(url, retries - 1, fallback, isMainPage, gateway);
                        }
                    }
                }

                try {
                    if (!isStreamingPort) {
                        input = connection.openInputStream();
                    } else {
                        input = new MuxChannel();
                        ((MuxChannel) input).open(requestBytes, gateway, this,
                            !currentPage.fakeUrl && !cancelPending, true);
                    }
                } catch (InterruptedIOException ex) {
                    errorCode = 8;
                    closeStreams();
                    return null;
                } catch (Exception exc) {
                    errorCode = 3;
                    if (retries > 0) {
                        closeStreams();
                        currentPage.fakeUrl = useFakeUrl;
                        return openPage(url, retries - 1, fallback, isMainPage, gateway);
                    }
                    if (retries < 0) {
                        closeStreams();
                        return null;
                    }
                }

                if (!isStreamingPort) {
                    try {
                        responseCode = connection.getResponseCode();
                        Config.bytesReceived += 100L;
                        Config.totalTraffic += 100L;
                    } catch (IOException ie) {
                        errorCode = 9;
                        throw ie;
                    }
                }

                if (responseCode == 502) {
                    errorCode = 18;
                    throw new IOException();
                }
                // At most 127 bytes of the 403 body become errorMessage. Content-Length 300 reads
                // 127 bytes. Content-Length 40 reads 40, and trim() drops the unused zero bytes.
                if (responseCode == 403) {
                    errorCode = 19;
                    int remaining = (int) connection.getLength();
                    if (input != null && remaining > 0) {
                        byte[] errorResponse = new byte[127];
                        new DataInputStream(input).readFully(errorResponse, 0,
                            Config.min(remaining, 127));
                        Config.errorMessage = new String(errorResponse).trim();
                    }
                    throw new IOException();
                }

                try {
                    if (loadCancelled) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(2);
                    }

                    try {
                        if (isStreamingPort) {
                            newPage = new Config(input);
                        } else {
                            dataSource = new RecordInflater(this,
                                input, !currentPage.fakeUrl && !cancelPending, true);

                            // El servidor pide repetir la petición
                            if (!Config.rawMode && dataSource.readHeaderRecord()) {
                                closeStreams();
                                if (fallback < 0) {
                                    throw Config.restartSignal;
                                }
                                currentPage.fakeUrl = useFakeUrl;
                                return openPage(url, fallback, -1, isMainPage, gateway);
                            }

                            newPage = new Config(dataSource);
                        }
                    } catch (Exception ex) {
                        errorCode = 3;
                        // restartSignal is also caught here. With retries left it is retried like
                        // any other failure, and it is rethrown only once retries are used up.
                        if (retries > 0) {
                            closeStreams();
                            currentPage.fakeUrl = useFakeUrl;
                            return openPage(url, retries - 1, fallback, isMainPage, gateway);
                        }
                        if (ex == Config.restartSignal) {
                            throw Config.restartSignal;
                        }
                    }

                    // This is also reached when parsing failed with no retries left, and then
                    // newPage is null.
                    Config.connectedOnce = true;
                    Config.connected = true;
                    Config.loadedOnce = true;

                    if (loadCancelled) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(3);
                    }
                    return newPage;
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    // The errorCode is appended to the message. A message "x" with code 9 becomes
                    // "x9", and a null message gives "null9".
                    throw new Exception(msg + errorCode);
                } finally {
                    closeTask.cancel();
                }
            }
            // Carga desde archivo local
            try {
                try {
                    if (loadCancelled) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(2);
                    }

                    byte[] recordData;
                    // .omc layout: a short header length, the header bytes, two UTF strings, an
                    // int data length, then the record data. Only the data is used.
                    if (path.toLowerCase().endsWith(".omc")) {
                        // Saltar la cabecera y los dos textos antes de los datos
                        DataInputStream fileStream;
                        byte[] header = new byte[(fileStream = new DataInputStream(Config.localFile.openInputStream())).readShort()];
                        fileStream.readFully(header);
                        fileStream.readUTF();
                        fileStream.readUTF();
                        recordData = new byte[fileStream.readInt()];
                        fileStream.readFully(recordData);
                        fileStream.close();
                    } else {
                        recordData = Config.localFile.readBytes();
                    }

                    newPage = new Config(new ByteArrayInputStream(recordData));

                    if (Config.recordPages) {
                        // recordBuffer must be non-null whenever recordPages is set.
                        recordBuffer.write(recordData);
                    }

                    if (!loadCancelled) {
                        if (isMainPage) {
                            setLoadState(3);
                        }
                        return newPage;
                    }
                    return null;

                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    throw new Exception(msg + errorCode);
                }
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        } finally {
            closeTask.cancel();
        }
    }

    /**
     * Agrega una entry que empieza en el offset dado, ampliando los arrays de a 10 si hace
     * falta.
     */
    private void addEntry(int offset) {
        // All four arrays grow together by 10 so they keep the same length. count is cast to
        // short, so it wraps past 32767.
        if (count >= entryStarts.length) {
            entryStarts = Config.grow(entryStarts, entryStarts.length + 10);
            entryFirstLines = Config.grow(entryFirstLines, entryFirstLines.length + 10);
            linkLines = Config.grow(linkLines, linkLines.length + 10);
            linkOffsets = Config.grow(linkOffsets, linkOffsets.length + 10);
        }
        entryStarts[count] = offset;
        entryFirstLines[count] = lastLine;
        linkLines[count] = lastLine;
        linkSlot = count;
        count = (short) (count + 1);
    }

    /**
     * Busca el valor asociado a una etiqueta.
     *
     * @return el valor, o -1 si no se encuentra
     */
    public final int findLabelId(String label) {
        // Returns the id of the first matching label. Every labels element must be non-null once
        // both tables are set.
        if (label != null && label.length() > 0 && labels != null && labelLines != null) {
            for (int idx = 0; idx < labels.length; idx++) {
                if (labels[idx].equals(label)) {
                    return labelLines[idx];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Libera los datos de la página.
     */
    public final void releaseData() {
        // expanded and enabledFlags are nulled so that the next initFromPage allocates them
        // again. entryStarts, lineIndents, blockStart and blockEnd are kept.
        buffer = null;
        out = null;
        linkOffsets = null;
        entryFirstLines = null;
        linkLines = null;
        labels = null;
        labelLines = null;
        items = null;
        imageCache = null;
        imageOffsets = null;
        lineOffsets = null;
        lineHeights = null;
        lineBottoms = null;
        expanded = null;
        enabledFlags = null;
        System.gc();
    }

    public final void setLoadState(int loadState) {
        // States 1 and 10 always pass. Other states are dropped for a fake-URL page or while a
        // cancel is pending.
        if (!currentPage.fakeUrl && !cancelPending || loadState == 1 || loadState == 10) {
            this.state = loadState;
            if (currentPage != null) {
                currentPage.onLoadStateChanged(this);
            }
        }
    }

    public final int getEndLineAt(int index) {
        // Returns -1 for an index that is negative or not below count.
        if (index < count && index >= 0) {
            return linkLines[index];
        }
        return -1;
    }

    public final int getStartLineAt(int index) {
        if (index < count && index >= 0) {
            return entryFirstLines[index];
        }
        return -1;
    }

    /**
     * Prepara el buffer y las tablas a partir de la página recibida.
     *
     * @param received página recibida
     * @return true si la inicialización fue exitosa
     */
    private boolean initFromPage(Config received) {
        try {
            if (received == null) {
                return false;
            }

            buffer = new ByteStream(Config.bufferSizeFor(received.data));
            out = new DataOutputStream(buffer);

            // Sized for text plus chunk entries. addEntry grows these if more arrive.
            int totalItems = received.textCount + received.chunkCount;
            entryStarts = new int[totalItems];
            linkOffsets = new int[totalItems];
            entryFirstLines = new int[totalItems];
            linkLines = new int[totalItems];

            authLevel = received.pageLevel;
            items = new PageItem[received.chunkCount];
            imageCapacity = received.imageCount;
            imageCache = new Image[imageCapacity];
            imageOffsets = new int[imageCapacity];

            labels = new String[received.labelCount];
            labelLines = new int[received.labelCount];
            lineOffsets = new int[received.sectionCount];
            lineHeights = new int[received.sectionCount];
            lineIndents = new int[received.sectionCount];
            lineBottoms = new int[received.sectionCount];

            flagCount = received.flagCount;

            // On a reload with a body already loaded, the flag and range arrays are kept.
            // flagCount still takes the new session.flagCount, so their length can differ from it.
            if (!bodyLoaded || expanded == null) {
                expanded = new boolean[flagCount];
                enabledFlags = new boolean[flagCount];
                for (int i = 0; i < flagCount; i++) {
                    expanded[i] = false;
                    enabledFlags[i] = false;
                }
                blockStart = new int[flagCount];
                blockEnd = new int[flagCount];
            }

            arguments[5] = new Short((short) received.backCount);
            arguments[6] = new Short((short) received.forwardCount);

            // The page's own fonts come first, and the 13 built-ins follow them. With fontCount 4
            // the table holds 17 entries, and the built-ins sit at 4..16. builtInFontBase must be set before
            // initFontTable.
            builtInFontBase = received.fontCount;
            initFontTable(received.fontCount + 13);

            if (received.fontCount > 0) {
                fontCount = 0;
            } else {
                fontCount = 13;
            }

            // Requires sectionCount >= 1. Otherwise the index error is caught and false is
            // returned.
            lineOffsets[0] = buffer.size();
            currentColor = 0xffffff;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Libera memoria hasta tener al menos la cantidad pedida o hasta que ya no
     * se pueda liberar más.
     *
     * @param requiredBytes cantidad mínima de memoria requerida
     */
    public final void ensureFreeMemory(int requiredBytes) {
        Config.freeCaches();

        long freeMemory = Runtime.getRuntime().freeMemory();
        boolean hasFreed = true;
        // Stops as soon as enough memory is free or a release frees nothing. It may return with
        // less than requiredBytes.
        while (hasFreed && freeMemory < requiredBytes) {
            hasFreed = canvas.releaseMemory(currentPage, false);
            freeMemory = Runtime.getRuntime().freeMemory();
        }
    }

    /**
     * Busca el rango (blockStart[i]..blockEnd[i]) que contiene el valor dado.
     *
     * @param searchKey valor a buscar
     * @return índice del rango que lo contiene, o -1 si no se encuentra
     */
    private int findRange(int searchKey) {
        // The first range holding the key wins, and both ends are inclusive. lastBlock must be
        // below the length of blockStart and blockEnd.
        for (int idx = 0; idx <= lastBlock; idx++) {
            if (searchKey >= blockStart[idx] && searchKey <= blockEnd[idx]) {
                return idx;
            }
        }
        return -1;
    }

	// Lays out one parsed token and writes its encoded form to the output stream.
	private void handleToken(Config token) {
		try {
			// Under 15000 bytes free with a page open, the first hit for a retained URL only
			// records it and runs the collector. A repeat hit for the same URL, or any hit for a
			// page that is not retained, releases memory.
			if (!Config.ignoreMemory && Runtime.getRuntime().freeMemory() < 15000L && currentPage != null) {
				String url;
				if ((url = getUrl()) == null) {
					url = "";
				}
				if (isLoading && !url.equals(Config.lowMemoryUrl)) {
					Config.lowMemoryUrl = url;
					System.gc();
				} else {
					releaseMemory(15000);
				}
			}
			// With no buffer, stream or token, the token is silently dropped.
			if (buffer != null && out != null && token != null) {
				// Embedded tokens carry a leading 43 marker byte.
				if (token.embedded) {
					out.write(43);
				}
				int itemFlags = 0;
				boolean special = false;
				// The labelled blocks route each token after the switch: break l3 opens a block,
				// break l2 creates a page item, break l1 writes a text run, and a return ends
				// handling.
				l1: {
					l2: {
						l3: {
							switch (token.type) {
								case 8:
									special = true;
									break l1;
								case 12:
									out.write(12);
									out.writeInt(token.length);
									return;
								case 35:
									if (pendingEntries == null) {
										pendingEntries = new Vector<>();
									}
									// Saved entries are replaced even when none arrived. An empty
									// set sets result code -2 and refreshes before committing.
									if ((Config.savedEntries = pendingEntries).size() == 0) {
										Config.resultCode = -2;
										Config.refresh();
									}
									pendingEntries = null;
									Config.commitEntries();
									if (currentPage.positions != null) {
										currentPage.positions.clear();
									}
									currentPage.update(false);
									return;
								case 36:
									markedLine = lastLine;
									return;
								case 37:
								case 85:
								case 99:
								case 104:
								case 105:
								case 114:
								case 115:
								case 117:
									break l2;
								case 38:
									{
										securityLevel = token.input.readByte();
										arguments[7] = token.input.readUTF();
										arguments[8] = token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										return;
									}
								case 40:
									break l3;
								case 41:
									if (!frozen && lastBlock >= 0 && lastBlock < blockEnd.length) {
										blockEnd[lastBlock] = lastLine;
									}
									if (numberedBlock) {
										String s = new StringBuffer().append(" [").append(blockNumber).append("]").toString();
										out.write(89);
										// The brighter font is used unless both red and green are
										// below half intensity. For example, 0x7F7FFF gets font 6
										// and 0x807F00 gets font 1.
										if ((currentColor & 0xff0000) < 8388608 && (currentColor & 0xff00) < 32768) {
											out.write(6 + builtInFontBase);
										} else {
											out.write(1 + builtInFontBase);
										}
										out.write(84);
										out.writeShort(measureText(s.toCharArray(), 0, s.length()));
										out.writeUTF(s);
									}
									blockOpen = false;
									return;
								case 42:
									Config.loginDone = true;
									if (!isLoading && mode == 2) {
										// A pending post is sent only after the login page whose
										// URL has this fixed suffix. In every other case the page
										// reloads from baseUrl.
										if (getUrl().endsWith("eula:2d5mgdfk") && Config.pendingPost != null) {
											currentPage.openUrl("pu:", false, true, "", "", Config.pendingPost);
											Config.pendingPost = null;
											return;
										}
										mode = 0;
										arguments[4] = commandText;
										arguments[0] = commandText;
										arguments[3] = null;
										currentPage.reload(false);
										return;
									}
									return;
								case 64:
									{
										SoftKeyCommand softKey;
										switch (token.subValue) {
											case 1:
												softKey = AppMain.softKeys[AppMain.backKey];
												break;
											case 2:
												softKey = AppMain.softKeys[AppMain.menuKey];
												break;
											case 3:
												softKey = AppMain.softKeys[AppMain.optionsKey];
												callDialog = true;
												linkText = token.text;
												break;
											case 4:
												softKey = AppMain.softKeys[AppMain.closeKey];
												break;
											default:
												softKey = AppMain.softKeys[AppMain.okKey];
												break;
										}
										if (token.intValue == 1) {
											activeTab = softKey;
										} else {
											theme = softKey;
										}
										internalPage = true;
										return;
									}
								case 65:
									// Anchors beyond the table size are dropped.
									if (anchorCount < 0 || anchorCount >= labelLines.length || anchorCount >= labels.length) {
										return;
									}
									labelLines[anchorCount] = lastLine;
									labels[anchorCount] = token.label;
									// Each matching anchor moves anchorLine, and scrollMode
									// changes only if it was 0.
									if (token.label != null && currentPage != null && token.label.equals(fragment) && !requestFlag) {
										anchorLine = lastLine;
										if (currentPage.scrollMode == 0) {
											currentPage.scrollMode = 2;
										}
									}
									anchorCount = (short) (anchorCount + 1);
									return;
								case 66:
									out.write(66);
									endLine();
									return;
								case 68:
									out.write(68);
									out.writeInt(token.intValue);
									currentColor = token.intValue;
									return;
								case 69:
									// This pairs with a type 80 token skipped while link tags are
									// disabled, so its matching end is swallowed too.
									if (skipLinkEnd) {
										skipLinkEnd = false;
										return;
									}
									out.write(69);
									if (linkDepth >= 0 && linkDepth < linkStack.length) {
										linkLines[linkStack[linkDepth]] = lastLine;
										// A link that ends on a still-empty line belongs to the
										// previous line.
										if (lineWidth == 0) {
											linkLines[linkStack[linkDepth]]--;
										}
										linkOffsets[linkStack[linkDepth]] = buffer.size();
										linkDepth--;
										return;
									}
									return;
								case 70:
									formAction = token.text;
									encodingId = token.intValue;
									formIndex++;
									markForm(true);
									return;
								case 71:
								case 103:
									{
										byte[] data = new byte[token.input.readUnsignedShort()];
										token.input.readFully(data);
										String name = token.input.readUTF();
										String value = token.input.readUTF();
										Object[] entry;
										(entry = new Object[4])[2] = data;
										entry[1] = value;
										entry[0] = name;
										// Type 71 entries are read only to keep the stream aligned
										// and are then discarded. Type 103 entries are kept for
										// the type 35 commit.
										if (token.type == 103) {
											if (pendingEntries == null) {
												pendingEntries = new Vector<>();
											}
											pendingEntries.addElement(entry);
											return;
										}
										return;
									}
								case 73:
								case 74:
									try {
										boolean wraps = needsFlush(token.subValue, token.intValue);
										// atLineStart is 1 only on an empty line with no open
										// link. It is sent as bit 1 of the flags byte and removes
										// the indent from the width.
										int atLineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
										if (pendingImage != null) {
											pendingImage.width = token.intValue;
											pendingImage.height = token.subValue;
											linkLines[pendingImage.linkIndex] = lastLine;
											linkOffsets[pendingImage.linkIndex] = buffer.size();
											pendingImage = null;
										}
										if (token.type == 73) {
											byte extra = 0;
											// This extra byte is in the stream only when the
											// current URL is in the lookup index. It must be read
											// here to keep the stream aligned, and it is ORed into
											// the flags byte.
											if (Config.parseCode(getUrl()) != -1) {
												extra = token.input.readByte();
											}
											// Both arrays grow in steps of 10. imageCache grows only
											// while images are enabled, so it can be shorter than
											// imageOffsets.
											if (this.imageCount >= imageCache.length || this.imageCount >= imageOffsets.length) {
												imageCapacity += 10;
												if (Config.loadImages) {
													Image[] grown = new Image[imageCapacity];
													System.arraycopy(imageCache, 0, grown, 0, imageCache.length);
													imageCache = grown;
												}
												imageOffsets = Config.grow(imageOffsets, imageCapacity);
											}
											imageOffsets[this.imageCount] = buffer.size();
											if (!token.embedded) {
												out.write(73);
												out.writeShort(token.intValue);
												out.writeShort(token.subValue);
												out.writeShort(this.imageCount);
												out.write((wraps ? 1 : 0) | atLineStart << 1 | extra);
												out.writeInt(token.length);
											}
											// Embedded images are not written to the stream, and
											// their bytes go to arguments[2].
											if (token.embedded) {
												byte[] data = new byte[token.length];
												token.input.readFully(data);
												arguments[2] = data;
												this.imageCount++;
												return;
											}
											int read;
											// Image bytes are copied through copyBuffer in chunks,
											// and none is larger than copyBuffer. While syncing,
											// the same bytes also go into entryData, and
											// entrySplit stays true after a first partial chunk so
											// the sync code ignores the entry until the data is
											// complete.
											for (int remaining = token.length; remaining > 0; remaining -= read) {
												read = token.input.read(copyBuffer, 0, Config.min(remaining, copyBuffer.length));
												out.write(copyBuffer, 0, read);
												if (currentPage.syncing) {
													if (!entrySplit) {
														entryData = new byte[token.length];
													}
													System.arraycopy(copyBuffer, 0, entryData, entrySplit ? token.length - read : 0, read);
													if (entrySplit) {
														entrySplit = false;
													} else if (token.length > read) {
														entrySplit = true;
													}
												}
											}
											this.imageCount++;
										} else {
											out.write(74);
											out.writeShort(token.intValue);
											out.writeShort(token.subValue);
										}
										setLineAdvance((short) token.subValue);
										lineWidth += token.intValue - (atLineStart == 0 ? 0 : currentPage.indent);
										if (wraps) {
											endLine();
										}
										return;
									} catch (Throwable e) {
										if (e instanceof OutOfMemoryError) {
											canvas.releaseMemory(currentPage, false);
										}
										return;
									}
								case 75:
									{
										byte extra = 0;
										if (Config.parseCode(getUrl()) != -1) {
											extra = token.input.readByte();
										}
										boolean wraps = needsFlush(token.subValue, token.intValue);
										out.write(75);
										out.writeShort(token.intValue);
										out.writeShort(token.subValue);
										out.writeShort(token.length);
										int atLineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
										setLineAdvance((short) token.subValue);
										// Adds 4 pixels of padding except at a line start. For
										// example, width 20 adds 24 mid-line and 20 at the start.
										lineWidth += token.intValue + 4 + atLineStart * -4;
										out.write((wraps ? 1 : 0) | atLineStart << 1 | extra);
										if (wraps) {
											endLine();
											return;
										}
										return;
									}
								case 76:
								case 80:
								case 87:
								case 90:
								case 94:
								case 109:
									{
										if (token.type == 80 && !Config.linkTagEnabled) {
											skipLinkEnd = true;
											return;
										}
										linkDepth++;
										if (linkDepth >= 0 && linkDepth < linkStack.length) {
											linkStack[linkDepth] = count;
										}
										addEntry(buffer.size());
										out.write(token.type);
										int encodedLength;
										// The encoded text starts at offset 2, and its 16-bit
										// length is stored in front of it, so length + 2 bytes are
										// written.
										Config.writeShortAt((short) (encodedLength = Config.encode(token.chars, 0, token.charCount, copyBuffer, 2, false)), copyBuffer, 0);
										out.write(copyBuffer, 0, encodedLength + 2);
										if (currentPage.syncing) {
											entryName = Config.cleanLabel(new String(token.chars, 0, token.charCount));
											return;
										}
										return;
									}
								case 77:
									canvas.showMessage(1, token.text, token.label);
									return;
								case 81:
									out.write(81);
									return;
								case 82:
									endLine();
									out.write(82);
									out.writeInt(token.intValue);
									lineWidth++;
									setLineAdvance(3);
									endLine();
									return;
								case 83:
									defineFont(token.fontFace, token.fontStyle, fontCount);
									this.currentFont = fontCount;
									styleWritten = false;
									fontCount++;
									return;
								case 84:
									break l1;
								case 86:
									endLine();
									lineWidth++;
									setLineAdvance(5);
									endLine();
									return;
								case 88:
									{
										byte[] data = new byte[token.length];
										token.input.readFully(data);
										iconData = data;
										return;
									}
								case 89:
								case 121:
									// Font indexes outside the fonts array are ignored.
									if (token.length >= 0 && token.length < fonts.length) {
										this.currentFont = token.length;
										styleWritten = false;
										return;
									}
									return;
								case 102:
									markForm(false);
									return;
								case 107:
									{
										int slot = token.intValue;
										// Out-of-range or unchanged titles are ignored, and only
										// slots 0 and 1 trigger a refresh.
										if (slot < 0 || slot >= Config.titles.length) {
											return;
										}
										if (Config.titles[slot] != null && Config.titles[slot].equals(token.text)) {
											return;
										}
										Config.titles[slot] = token.text;
										if (slot < 2) {
											Config.refresh();
											return;
										}
										return;
									}
								case 111:
									{
										// Adds an option to the most recently created select item.
										if (itemCount < 1 || itemCount > items.length) {
											return;
										}
										PageItem select = items[itemCount - 1];
										String optionValue = token.text;
										String optionLabel = token.label;
										boolean checked = token.checked;
										if (optionValue != null && optionLabel != null) {
											if (select.type == 115 && select.values != null && select.labels != null && select.selected != null
													&& select.defaultSelected != null && select.optionCount >= 0 && select.optionCount < select.capacity
												&& select.optionCount < select.values.length && select.optionCount < select.labels.length
												&& select.optionCount < select.selected.length && select.optionCount < select.defaultSelected.length) {
												select.values[select.optionCount] = optionValue;
												select.labels[select.optionCount] = optionLabel;
												select.selected[select.optionCount] = checked;
												select.defaultSelected[select.optionCount] = checked;
												// Counts 2 bytes per value char.
												select.memorySize += optionValue.length() << 1;
												select.optionCount++;
												select.state = 13;
											}
											return;
										}
										return;
									}
								case 112:
									break;
								case 118:
									lineWidth++;
									setLineAdvance(1);
									endLine();
									return;
								case 120:
									if (progressShown) {
										if (canvas.display.getCurrent() instanceof Dialog
												&& ((Dialog) canvas.display.getCurrent()).kind == 1) {
											((Dialog) canvas.display.getCurrent()).setText(Config.urlCode(token.label, false, false));
										}
										dialogShown = true;
									}
									switch (token.intValue) {
										case 0:
											itemFlags = 0;
											break;
										case 1:
											itemFlags = 2;
											break;
										case 2:
											itemFlags = 3;
											break;
										case 3:
											itemFlags = 4;
											break;
										case 4:
											itemFlags = 1;
											break;
										case 5:
											token.type = 112;
											break;
										case 6:
											itemFlags = 5;
											break;
										default:
											itemFlags = 0;
											break;
									}
									break;
								case 122:
									// Truncated to 16 bits so that writeGap and lineWidth
									// agree. For example, 70000 becomes 4464.
									token.intValue = (short) token.intValue;
									lineWidth += token.intValue;
									writeGap(token.intValue);
									return;
								case 123:
									// A type 123 block opening on the line where the previous
									// block ended forces a new line first.
									if (lastBlock >= 0 && lastBlock < blockEnd.length && lastLine == blockEnd[lastBlock]) {
										if (lineWidth < 1) {
											lineWidth = 1;
										}
										endLine();
									}
									// Reserves room for a " [n]" label of up to four digits.
									lineWidth += Config.charsWidth(fonts[builtInFontBase + 1], " [mmmm]".toCharArray(), 0, 7, compactText);
									break l3;
								default:
									out.write(token.type);
									Config.lastType = token.type;
									// 128 + k: the menu icon of slot k (writeOption) stands
									// before the item's text
									if (token.type >= 128 && token.type - 128 < Config.systemImages.length && Config.systemImages[token.type - 128] != null) {
										Image icon = Config.systemImages[token.type - 128];
										setLineAdvance((short) icon.getHeight());
										lineWidth += icon.getWidth() + 2;
									}
									return;
							}
							// A type 120 token with intValue 5 was retyped to 112 above, so it
							// also gets this flag.
							if (token.type == 112) {
								itemFlags = 65536;
							}
							break l2;
						}
						// Opens a new block.
						lastBlock++;
						if (!frozen && lastBlock >= 0 && lastBlock < blockStart.length && lastBlock < blockEnd.length
								&& lastBlock < enabledFlags.length && lastBlock < expanded.length) {
							this.blockStart[lastBlock] = lastLine;
							// The end stays at Integer.MAX_VALUE until a type 41 token closes the
							// block.
							blockEnd[lastBlock] = Integer.MAX_VALUE;
							enabledFlags[lastBlock] = this.expanded[lastBlock] = token.type == 123;
							if (compactMode) {
								this.expanded[0] = Config.firstBlockFlag;
								this.expanded[1] = Config.secondBlockFlag;
							}
						}
						numberedBlock = token.type == 123;
						blockOpen = true;
						if (token.type == 40) {
							blockNumber = 0;
						}
						lineWidth += 6;
						return;
					}
					// Creates a page item for the token.
					if (token.type == 85 && !Config.showObjects && Config.objectLimit == -1) {
						return;
					}
					// These items start a new line unless the previous token was 60 or 62.
					if ((token.type == 120 || token.type == 115 || token.type == 85) && Config.lastType != 62 && Config.lastType != 60) {
						endLine();
					}
					if ((token.type == 120 || token.type == 117) && Config.lastType != 62) {
						Font font;
						int textWidth = (font = Config.defaultFont) != null && token.label != null ? font.stringWidth(token.label) : 0;
						if (lineWidth + textWidth <= available) {
							lineWidth += textWidth;
						} else {
							endLine();
						}
					}
					if (compactMode) {
						Config.lastType = 0;
					}
					int spaceLeft = available - lineWidth;
					// After a type 62 token with more than half the width free, the item gets only
					// the remaining space. For example, with available 240 and lineWidth 100, it
					// gets 140.
					int itemWidth = Config.lastType == 62 && spaceLeft > this.available >> 1 ? spaceLeft : this.available;
					PageItem item;
					if (token.type != 99 && token.type != 114) {
						if (token.type == 115) {
							item = new PageItem(token.type, token.text, token.label, formAction, formIndex, itemWidth, token.checked, token.intValue);
						} else {
							item = new PageItem(token.type, token.text, token.label, formAction, formIndex, itemWidth, itemFlags);
						}
					} else {
						item = new PageItem(token.type, token.text, token.label, formAction, token.checked, formIndex, itemWidth, (short) token.intValue);
					}
					item.attributes = token.attributes;
					item.inBlock = blockOpen;
					// The line wraps before the item only if the line already holds something.
					if (lineWidth + item.getWidth(false) > this.available && lineWidth > 0) {
						endLine();
					}
					if (token.type == 105) {
						pendingImage = item;
					}
					// Type 104 items get no link entry.
					if (item.type != 104) {
						item.linkIndex = count;
						addEntry(buffer.size());
					}
					// The items array grows by 10 when it is full.
					if (itemCount >= items.length) {
						PageItem[] grown = new PageItem[items.length + 10];
						System.arraycopy(items, 0, grown, 0, items.length);
						items = grown;
					}
					items[itemCount] = item;
					item.index = itemCount;
					out.write(token.type);
					out.writeShort(itemCount);
					itemCount++;
					setLineAdvance(item.getHeight());
					lineWidth += item.getWidth(false);
					if (token.type == 120 && !compactMode) {
						endLine();
					}
					if (item.type != 104) {
						linkLines[linkSlot] = lastLine;
						linkOffsets[linkSlot] = buffer.size();
					}
					if (token.type != 104) {
						dirty = true;
						return;
					}
					return;
				}
				// Writes a run of text.
				wrapText(token.type, token.chars, 0, token.charCount, true, special);
				// While syncing, the first text run must equal the current URL, or lastSyncTime is
				// moved back and the sync aborts. Only text after the 10-char sync marker builds
				// entries.
				if (currentPage.syncing) {
					String s = new String(token.chars, 0, token.charCount);
					if (!syncStarted && !urlVerified) {
						if (!getUrl().equals(s)) {
							Config.lastSyncTime = System.currentTimeMillis() - 324000000L;
							Config.refresh();
							return;
						}
						urlVerified = true;
						return;
					}
					if (s.equals(new String(Config.syncMarker, 0, 10))) {
						insertIndex = 0;
						syncStarted = true;
						entryName = "";
						entryData = null;
						Config.loadBookmarks();
						Config.bookmarks.removeType(3);
						Config.bookmarks.removeType(6);
						return;
					}
					// An entry is stored only for text wrapped in a double quote and a backtick,
					// after a link name and complete image data. A name starting with 'o' creates
					// a folder that later entries go into.
					if (entryName.length() != 0 && s.length() != 0 && s.charAt(0) == '"'
							&& s.charAt(s.length() - 1) == '`' && entryData != null && !entrySplit && syncStarted) {
						Object[] entry;
						(entry = new Object[5])[1] = s.substring(1, s.length() - 2);
						if (entryName.charAt(0) == 'o') {
							entry[0] = Config.actionUrl(26210);
							entry[1] = (Config.currentFolder = (String) entry[1]).substring(1);
							entry[2] = null;
							entry[3] = new Byte((byte) 6);
							entry[4] = "/";
							Config.bookmarks.addFolder((String) entry[1], "/", true);
							folderCreated = true;
						} else {
							entry[0] = entryName;
							entry[2] = entryData;
							entry[3] = new Byte((byte) 3);
							entry[4] = !folderCreated ? "/" : Config.currentFolder;
						}
						// insertIndex keeps synced entries in arrival order at the front of the
						// store, and it resets to 0 at each sync marker.
						Config.bookmarks.items.insertElementAt(entry, insertIndex++);
						Config.bookmarks.modified = true;
						Config.entriesChanged = true;
						entryName = "";
						entryData = null;
					}
					return;
				}
				return;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private void endLine() throws IOException {
		// An empty line produces no output.
		if (this.lineWidth == 0)
			return;
		int indent = 0;
		int nextIndent = 0;
		// With no frame the bounds are MAX_VALUE and -1, so the indent test below cannot pass.
		int frameStart = this.lastBlock < 0 ? Integer.MAX_VALUE : this.blockStart[this.lastBlock];
		int frameEnd = this.lastBlock < 0 ? -1 : this.blockEnd[this.lastBlock];
		if (this.lastLine > frameStart && this.lastLine <= frameEnd && frameStart != frameEnd) {
			indent = 6;
			nextIndent = 6;
		}
		// maxLineWidth keeps the widest line seen.
		if (this.lineWidth > this.maxLineWidth) {
			this.maxLineWidth = this.lineWidth;
		}
		this.styleWritten = false;
		if (this.lastLine >= this.lineHeights.length - 2) {
			// Grown while two slots are still free, because lastLine is incremented below and
			// lineOffsets[lastLine + 1] is then written at the page's end.
			this.lineHeights = Config.grow(this.lineHeights, this.lastLine + 10);
			this.lineIndents = Config.grow(this.lineIndents, this.lastLine + 10);
			this.lineOffsets = Config.grow(this.lineOffsets, this.lastLine + 10);
			this.lineBottoms = Config.grow(this.lineBottoms, this.lastLine + 10);
		}
		this.lineHeights[this.lastLine] += this.linkSpacing;
		if (!this.blockOpen || this.lastLine > frameStart) {
			switch (this.alignMode) {
				case 0:
					this.lineIndents[this.lastLine] = indent;
					break;
				case 1:
					// Centres between the indent and the right edge; e.g. available 120, lineWidth
					// 60, indent 6 gives (54 >> 1) + 6 = 33.
					this.lineIndents[this.lastLine] = (short) (this.available - this.lineWidth - indent >> 1) + indent;
					break;
				case 2:
					this.lineIndents[this.lastLine] = (short) (this.available - this.lineWidth);
					break;
				default:
					break;
			}
		}
		this.indentWidth = nextIndent;
		this.lineWidth = this.indentWidth;
		// Adding the difference makes the frame's opening line take this line's value.
		if (this.lastBlock > 0 && this.lastLine == this.blockStart[this.lastBlock] && numberedBlock) {
			this.lineHeights[this.blockStart[this.lastBlock - 1]] += this.lineHeights[this.lastLine]
					- this.lineHeights[this.blockStart[this.lastBlock - 1]];
		}
		this.lastLine++;
		this.lineOffsets[this.lastLine] = this.buffer.size();
		if (this.dirty) {
			this.blockNumber++;
		}
		this.dirty = false;
		this.overflowed = false;
		this.writePendingStyle();
		if (this.out != null) {
			this.out.write(68);
			this.out.writeInt(this.currentColor);
		}
	}

	public static Vector readRecords(DataInputStream stream,
			boolean fromResource, String name, int recordId) {
		DataInputStream in = stream;
		Vector records = null;
		boolean extended = "h2".equals(name);
		try {
			if ((fromResource) && (stream == null)) {
				in = new DataInputStream(
						new ByteArrayInputStream(Config.loadResource(name)));
				if ("b4".equals(name))
					EntryList.builtInBookmarks = true;
			} else {
				try {
					if (stream == null) {
						in = Config.openStream(recordId);
					}
				} catch (Exception e) {
				}
			}
			// If no stream could be opened this throws and null is returned; a failure partway
			// returns the entries read so far.
			int total = in.readUnsignedShort();
			records = new Vector(total);
			int size = 0;
			for (int index = 0; index < total; index++) {
				if ((fromResource) && ("eu".equals(name))) {
					records.addElement(in.readUTF());
				} else if ("hk1".equals(name)) {
					if (index >= 2) {
						int[] values = new int[size];
						for (int k = 0; k < size; k++) {
							values[k] = in.readInt();
						}
						records.addElement(values);
						break;
					}
					if (fromResource) {
						size = in.readUnsignedShort();
						records.addElement(new Integer(size));
						if (index == 1)
							size = ((Integer) records.elementAt(0)).intValue();
					} else {
						records.addElement(new Integer(total));
						int second = in.readUnsignedShort();
						records.addElement(new Integer(second));
						size = total;
						// Jumping to index 1 makes the next pass read the int array, total ints
						// long.
						index = 1;
					}
				} else {
					int id = -1;
					if (fromResource)
						id = in.readUnsignedShort();
					Object[] entry = new Object[extended ? 14 : 5];
					entry[0] = in.readUTF();
					entry[1] = in.readUTF();
					byte[] payload = new byte[in.readShort()];
					in.readFully(payload);
					entry[2] = payload;
					if (extended) {
						entry[3] = in.readUTF();
					} else {
						byte tag = in.readByte();
						entry[3] = new Byte(tag);
						// EntryList.builtInBookmarks, set when "b4" is loaded, stays true only while no
						// entry carries tag 3.
						EntryList.builtInBookmarks &= tag != 3;
					}
					if (fromResource) {
						entry[4] = in.readUTF();
					} else {
						entry[4] = Config.emptyString;
					}
					// These two entries are dropped unless the matching Config flag is set; if
					// kept, their label is replaced by a looked-up string.
					if (entry[1].equals("o:X")) {
						if (!Config.flagU)
							continue;
						entry[1] = Config.text(400);
					} else if (entry[0].equals("o:u")) {
						if (!Config.flagW)
							continue;
						entry[1] = Config.text(146);
					}
					Config.insertEntry(records, entry, id);
				}
			}
		} catch (Throwable e) {
		} finally {
			Config.closeStream(in);
		}
		return records;
	}

	private void wrapText(int type, char[] text, int start, int len, boolean flushStyle, boolean special) throws IOException
	{
		if (start >= 0 && len > 0 && text.length >= start + len) {
			boolean atFrameStart = numberedBlock && blockOpen && lastLine == blockStart[lastBlock];
			if (overflowed)
				return;
			// A line does not start with a space unless special keeps the text as-is.
			if (lineWidth == indentWidth && text[start] == ' ' && !special) {
				start++;
				len--;
			}
			int fit = len;
			int pos = start;
			int remaining = len;
			if (!special) {
				if (lineWidth < available) {
					while (remaining > 0) {
						int wordLen;
						// A word ends after a hyphen, or after a space that is not the run's last
						// character.
						for (wordLen = text[pos] != ' ' ? 0 : 1; wordLen < remaining; wordLen++) {
							if (text[pos + wordLen] == '-' || text[pos + wordLen] == ' ' && wordLen < remaining - 1) {
								wordLen++;
								break;
							}
						}
						int wordWidth = measureText(text, pos, wordLen);
						lineWidth += wordWidth;
						if (lineWidth > available) {
							if (indentWidth + wordWidth > available) {
								// the word does not fit on an empty line either: split it
								lineWidth -= wordWidth;
								// Proportional first guess at how many characters fit, refined one
								// character at a time below; e.g. a 20-character word 200 wide
								// with available 120 gives 120*100/200 = 60 percent, so k starts
								// at 12.
								int k = wordLen * (available * 100 / wordWidth) / 100;
								int partWidth = measureText(text, pos, k);
								while (lineWidth + partWidth < available) {
									partWidth += measureText(text, pos + k, 1);
									k++;
								}
								for (; lineWidth + partWidth > available; partWidth -= measureText(text, pos + k, 1)) {
									k--;
								}
								lineWidth += partWidth;
								fit = fit - remaining + k;
								break;
							}
							lineWidth -= wordWidth;
							fit -= remaining;
							break;
						}
						remaining -= wordLen;
						pos += wordLen;
					}
				} else {
					fit = 0;
				}
			}
			if (fit >= 0)
				dirty = true;
			if (fit == 0) {
				// At a frame's opening line text is not wrapped; overflowed makes later calls
				// return at once until endLine clears it.
				if (atFrameStart) {
					overflowed = true;
					return;
				}
				if (!special)
					endLine();
			} else {
				if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
					setLineAdvance(Config.lineHeight(fonts[currentFont], compactText));
					alignMode = alignments[currentFont];
				}
				if (flushStyle) {
					writePendingStyle();
				}
				// Record layout: type byte, 2-byte width, 2-byte encoded length, then the text,
				// which Config.encode places after those 4 bytes.
				out.write(special ? 8 : type);
				if (special)
					lineWidth += measureText(text, start, fit);

				int encodedLen = Config.encode(text, start, fit, copyBuffer, 4, false);
				Config.writeShortAt((short) measureText(text, start, fit), copyBuffer, 0);
				Config.writeShortAt((short) encodedLen, copyBuffer, 2);
				out.write(copyBuffer, 0, encodedLen + 4);
				start += fit;
			}
			if (fit < len && !atFrameStart)
				wrapText(type, text, start, len - fit, false, special);
			return;
		}
	}

	public static boolean matchesTag(Object[] entry, int tag) {
		if (tagOf(entry) == tag)
			return true;
		return false;
	}

	public static byte tagOf(Object[] entry) {
		// Entries whose slot 3 is not a Byte, such as the String in "h2" entries, report tag 0.
		try {
			return ((Byte) entry[3]).byteValue();
		} catch (Throwable e) {
			return 0;
		}
	}

	private int measureText(char[] text, int start, int len) {
		// With no font selected every width is 0, so every run fits on the current line.
		if (currentFont == -1)
			return 0;
		if (fonts == null)
			return 0;
		if (fonts[currentFont] == null) {
			return 0;
		}
		return Config.charsWidth(fonts[currentFont], text, start, len,
				compactText);
	}

	public static boolean writeRecords(DataOutputStream dataOS, String fname, Vector records) {

		boolean saved = false;
		boolean retry = false;
		boolean usePreExist = false;

		ByteStream byteStream = null;
		if (fname == null || records == null)
			return false;
		usePreExist = dataOS != null;

		// a failed save is attempted once more
		for (int i = 0; retry ? i < 2 : i < 1; i++) {
			try {
				if (!usePreExist) {
					byteStream = new ByteStream();
					dataOS = new DataOutputStream(byteStream);
				}
				dataOS.writeShort(records.size());
				for (int j = 0; j < records.size(); j++) {
					if ("eu".equals(fname))
						dataOS.writeUTF((String)records.elementAt(j));
					else if ("hk1".equals(fname))	{
						Object obj;
						if ((obj = records.elementAt(j)) instanceof Integer)
							dataOS.writeShort(((Integer)obj).intValue());
						else if (obj instanceof int[])
							for (int k = 0; k < ((int[])obj).length; k++)
								dataOS.writeInt(((int[])obj)[k]);
					} else {

						Object[] arr = (Object[])records.elementAt(j);
						dataOS.writeShort(j);
						dataOS.writeUTF((String)arr[0]);
						// A missing label is stored as the name, so reading back never yields null
						// there.
						dataOS.writeUTF(arr[1] == null ? (String)arr[0] : (String)arr[1]);
						byte[] val;
						if ((val = (byte[])arr[2]) == null)
							dataOS.writeShort(0);
						else {
							dataOS.writeShort(val.length);
							dataOS.write(val);
						}
						if (arr.length > 3) {
							if(arr[3] == null) {
								if ("h2".equals(fname))
									dataOS.writeUTF("");
								else
									dataOS.writeByte(0);
							}
							else if(!(arr[3] instanceof String))
								dataOS.writeByte(((Byte)arr[3]).byteValue());
							else
								dataOS.writeUTF((String)arr[3]);
						} else {
							dataOS.writeByte(0);
						}
						if (arr.length > 4 && arr[4] != null) {
							if ((arr[4] instanceof String))
								dataOS.writeUTF((String)arr[4]);
							else
								dataOS.writeUTF("");
						} else
							dataOS.writeUTF("");
					}
				}
				saved = true;
				// Only a locally built buffer is persisted; with a caller's stream, success means
				// the bytes were written.
				if (!usePreExist && !(saved = Config.saveRecords(fname, byteStream.copyBytes()))) {
					retry = true;
					AppMain.errorPanel.report(1, AppMain.errorPanel.dismissKey);
				}
			} catch (Exception e) {
				retry = true;
				saved = false;
			}
		}
		return saved;
	}

	private void setLineAdvance(int height) {
		lineHeights[lastLine] = Config.max(lineHeights[lastLine],(short)height);
	}

	// Writes the data as framed blocks of at most 2048 bytes: sequence and length header, payload, trailer
	public static void writeChunk(byte[] data, int offset, int len)throws IOException {
		byte[] buf = null;
		if(len == 0)
			return;
		// E.g. 5000 bytes become blocks of 2048, 2048 and 904.
		if(len > 2048) {
			writeChunk(data,offset,2048);
			writeChunk(data,offset + 2048,len - 2048);
			return;
		}
		buf = new byte[32];
		// The sequence number goes into the cipher but is never written, so blocks must be read
		// back in the order they were produced.
		buf[0] = (byte)(Config.sequence >> 24);
		buf[1] = (byte)(Config.sequence >> 16);
		buf[2] = (byte)(Config.sequence >> 8);
		buf[3] = (byte)Config.sequence;

		Config.sequence++;

		buf[4] = 4;
		buf[5] = (byte)(len >> 8);
		buf[6] = (byte)len;

		Config.cipher.update(buf,0,7);
		Config.checksum.update(buf,4,3);

		Config.fileOut.write(buf,4,3);

		Config.cipher.update(data,offset,len);
		Config.checksum.update(data,offset,len);

		Config.fileOut.write(data,offset,len);

		// The 32-byte trailer is added to the checksum after the header and payload, then written.
		Config.cipher.finish(buf,0);
		Config.checksum.update(buf,0,32);

		Config.fileOut.write(buf);

	}

	public final int byteAt(int offset) {
		if (data == null)
			return -1;
		if (offset < 0)
			return -1;
		if (offset >= data.length)
			return -1;
		// Bytes come back sign-extended, so a stored 0xFF also reads as -1.
		return data[offset] ;
	}

	/**
	 * Returns the first listed offset after offset whose line is visible; with wrap, searches once
	 * more from the start.
	 */
	public final int findVisibleAfter(int offset, boolean wrap) {
		if (linkOffsets == null)
			return -1;
		for (int index = 0; index < count; index++) {
			int entryStart;
			if ((entryStart = entryStarts[index]) > offset)
				if (isVisible(lineForOffset(entryStart)))
					return entryStart;
		}
		if (wrap)
			return findVisibleAfter(0, false);
		return -1;
	}

	public final int lineForOffset(int offset) {
		int low = 0;
		// The upper bound of the search starts at the last line.
		int high = this.lastLine;
		while (high - low > 1) {
			// Finds the last line whose start is strictly before offset; with starts {0,10,25},
			// offset 12 gives 1 and offset 10 gives 0.
			int mid = high + low >>> 1;
			if (lineOffsets[mid] < offset)
				low = mid;
			else
				high = mid;
		}
		if (lineOffsets[high] < offset)
			return high;
		return low;
	}

	public final int findVisibleBefore(int start, boolean wrap) {
		for (int i = count - 1; i >= 0; i--) {
			int entryStart = entryStarts[i];
			if (entryStart < start)
				if (isVisible(lineForOffset(entryStart)))
					return entryStart;
		}
		if (wrap && data != null)
			return findVisibleBefore(data.length, false);
		return -1;
	}

	public final int lineForPosition(int top) {
		int position = Config.unmapPosition(top);
		int prev = 0;
		for (int j = 0;j<=lastLine;j++) {
			// lineBottoms holds cumulative line ends, so the first line whose end reaches the position
			// is returned; -1 past the last line.
			int lineEnd = lineBottoms[j];
			if (position >= prev && position <= lineEnd)
				return j;
			prev = lineEnd;
		}
		return -1;
	}

	public final int indexOfEntry(int offset) {
		if (data == null)
			return -1;
		if (offset < 0 || offset > data.length)
			return -1;
		int end = count;
		int low = -1;
		// entryStarts must be ascending over its first count entries; only an exact match is
		// returned.
		while (end - low > 1) {
			int mid = end + low >>> 1;
			if (entryStarts[mid] > offset)
				end = mid;
			else
				low = mid;
		}
		if (low != -1 && entryStarts[low] == offset)
			return low;
		return -1;
	}

	public final String readString(int offset) {
		if (data == null)
			return null;
		if (offset < 0)
			return null;
		if (offset >= data.length)
			return null;
		// Only these record types have a length at offset+1 and text from offset+3.
		if (data[offset] != 76 && data[offset] != 87 && data[offset] != 94
				&& data[offset] != 80 && data[offset] != 109 && data[offset] != 90) {
			return null;
		}
		int byteLen = Config.readLength(data, offset + 1);
		String strOut;
		try {
			// scratchBuf is shared, so decoding and building the String happen under its lock.
			synchronized (Config.scratchBuf) {
				strOut = new String(Config.scratchBuf,
						0,Config.decodeInto(data, offset + 3, byteLen,Config.scratchBuf));
			}
		} catch (Exception e) {
			return null;
		}
		return strOut;
	}

	public final String[] readStringArray(int offset) {
		if (offset < 0 || offset >= data.length) {
			return null;
		}
		if (data[offset] != 76 && data[offset] != 87 && data[offset] != 94
				&& data[offset] != 80 && data[offset] != 109	&& data[offset] != 90) {
			return null;
		}
		synchronized (data) {
			try {
				return (String[]) Config.search(offset, this, false,
						512, null, false, false, false).firstElement();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public final boolean isVisible(int lineIndex) {
		int i;
		if ((i = findRange(lineIndex)) == -1)
			return true;
		return expanded[i];
	}

	public final void setVisible(int lineIndex, boolean visible) {

		int range;
		if ((range = findRange(lineIndex)) == -1)
			return;
		if (expanded[range] == visible)
			return;

		expanded[range] = visible;
		int rangeEnd =blockEnd[range];
		int delta = 0;
		// Inside the range the delta grows line by line; past its end it stays fixed, shifting
		// every later cumulative offset by the range's whole extent.
		for (int i = blockStart[range]; i <= lastLine; i++) {
			if (i <= rangeEnd)
				if (visible)
					delta += lineHeights[i];
				else
					delta -= lineHeights[i];
			lineBottoms[i] += delta;
		}
		contentLength = lineBottoms[lastLine];

		if (!visible) {
			// After collapsing, if too little remains below the current top, the view is pulled
			// back to end at the last content, or to the top when everything fits.
			int topLine = lineForPosition(currentPage.scrollTop);
			if (topLine == -1 || lineBottoms[lastLine] - lineBottoms[topLine] < currentPage.scrollLimit) {
				if (contentLength > currentPage.scrollLimit)
					currentPage.scrollTop = currentPage.scrollLimit - contentLength;
				else
					currentPage.scrollTop = 0;
			}
		}
		canvas.repaint();
	}

	public final byte[] readImageData(int imageIndex) {
		if (imageIndex < 0) {
			return null;
		}
		if (imageIndex >= this.imageCapacity) {
			return null;
		}
		try {
			int dataStart;
			// The length sits 8 bytes after the record's type byte and the payload follows it; a
			// payload reaching the last byte of data is rejected.
			int len = Config.readIntAt(this.data, imageOffsets[imageIndex] + 1 + 7);
			if ((dataStart = imageOffsets[imageIndex] + 1 + 7 + 4) < 0)
				return null;
			if (len < 1)
				return null;
			if (dataStart + len >= this.data.length)
				return null;
			byte[] buf = new byte[len];
			System.arraycopy(this.data, dataStart, buf, 0, len);
			return buf;
		} catch (Throwable e) {
		}
		return null;
	}

	public final boolean isDone() {
		return this.drained;
	}

	public static String getQueryParam(String query, String key) {
		if (query == null)
			return null;
		if (key == null)
			return null;
		// Wrapping in '&' lets the first and last pairs match the same pattern; e.g. in "a=1&b",
		// key "b" gives "" and key "a" gives "1".
		String padded = new StringBuffer().append('&')
				.append(query).append('&').toString();
		if (padded.indexOf(new StringBuffer().append('&').append(key).append('&').toString()) != -1)
			return "";

		int i = padded.indexOf(new StringBuffer().append('&').append(key)
				.append('=').toString());
		if (i != -1) {
			i += (key.length() + 2);
			// The appended '&' ensures an end is always found.
			return padded.substring(i, padded.indexOf('&', i));
		}
		return null;
	}

	private Config buildPage() throws IOException {
		// The home page gets compact text and skips theme selection and the title header.
		boolean isHome = currentPage == canvas.homePage;
		allowCache = isHome;
		hasFocus = isHome;
		compactText = isHome;

		this.writeHeader(0);

		if (!isHome) {
			theme = AppMain.softKeys[AppMain.closeKey];
			activeTab = AppMain.softKeys[AppMain.backKey];
			writeTitle(Config.text(30));
		}
		if (!isHome || canvas.showHeader) {
			this.addInfoRows(35, isHome);
		}
		this.writeByte(66);
		if (!isHome || canvas.showMenu) {

			writeMenuItem('0', 35, null, isHome);
			char number = '\0';
			for (int i = 0; i < Config.bookmarks.items.size(); ++i) {
				Object[] item;
				// At most nine tagged items, numbered '1' to '9'; '0' is the entry sent above.
				if (matchesTag(item = Config.getMenuItem(i),1) && number < 9) {
					String label = (String) item[1];
					String name = (String) item[0];
					String s = Config.formatUrl(label != null && label.length() != 0 ? label : name, false);
					this.writeMenuItem((char)('0' + ++number), 0, s, isHome);
				}
			}
			this.addInfoRows(42, isHome);
		}
		if (isHome && canvas.showFooter) {
			writeText(Config.text(606), 9);
			this.writeSeparator();
			this.writeByte(66);
			String[] parts = canvas.keyNames(canvas.pageIndex << 16
					| canvas.itemIndex, true);
			String s = new StringBuffer().append(parts[0])
					.append(parts[1]).toString();
			writeText(s, 10);
			this.writeByte(66);
		}

		return parseResult();
	}

	/**
	 * Sends rows at startLevel; on the home page the value is laid out in the width left after its
	 * label.
	 */
	private void addInfoRows(int startLevel, boolean clear) {
		StringBuffer b = new StringBuffer();
		for (int index = 0; index < Config.menuCount; index++) {
			if(AppMain.keyOf(index, true) == startLevel && AppMain.keyOf(index, false) != 0) {
				this.canvas.mode = 95;
				String s = this.canvas.keyNames(AppMain.keyOf(index, false) << 16, true)[0];
				int idx = Config.hotkeys[index + Config.menuCount];
				if (startLevel != -1 || s != null) {
					if (clear) {
						this.writeText(b.append(s).append(" ").toString(),10);
					} else {
						this.writeText(b.append((char)startLevel).append(", ").append(s).append(": ").toString(),3);
					}
					b.setLength(0);
					if(idx != 0)
						b.append(Config.text(idx));
					String paramStr = clear ? Config.truncate(this.fonts[9 + this.builtInFontBase],b.toString(), this.currentPage.width - Config.scrollbarWidth - this.currentPage.rightMargin - this.currentPage.leftMargin - this.fonts[10 + this.builtInFontBase].stringWidth(new StringBuffer().append(s).append(" ").toString()),this.compactText, null) : b.toString();
					this.writeText(paramStr,clear ? 9 : 0);
					this.writeByte(66);
				}
				b.setLength(0);
			}
		}
	}

      /**
       * The bookmark list is loaded on first use. At root this first writes the header entries and the
       * new-feed link, then lists the groups.
       */
      private void renderBookmarks(boolean isRoot) throws IOException {
      if(Config.bookmarks == null) {
         Config.loadBookmarks();
      }

      int shortcut;
      int index;
      int size;
      Object[] entry;
      if(isRoot) {
         this.writeHeading(Config.text(102), Config.sectionPrefix + "1");
         this.writeByte(40);
         this.writeByte(118);
         if(Config.bookmarks.items != null) {
            size = Config.bookmarks.items.size();

            for(index = 0; index < size; ++index) {
               entry = (Object[])Config.bookmarks.items.elementAt(index);
               // Only five-field tag-3 entries whose field 4 is "/" are listed in the root header.
               if(entry != null && this.matchesTag(entry, 3) && entry.length == 5 && entry[4] != null && entry[4].equals("/")) {
                  this.renderEntry(null, entry, false, true, -1, ' ', false);
                  this.writeByte(66);
               }
            }
         }

         this.writeByte(118);
         this.writeByte(41);
         this.writeHeading(Config.text(7) + "...", Config.actionUrl(45059));
         // The current time makes the new-feed URL differ on every render.
         Config.newFeedEntry[0] = "feed:start//" + System.currentTimeMillis();
         Config.newFeedEntry[1] = Config.text(35);
         this.renderEntry(null, Config.newFeedEntry, false, true, -1, '0', false);
      }

      this.writeByte(66);
      if(Config.bookmarks.items == null) {
         return;
      } else {
         shortcut = 0;
         size = Config.bookmarks.items.size();

         for(index = 0; index < size; ++index) {
            entry = (Object[])Config.bookmarks.items.elementAt(index);
            boolean isGroup = this.matchesTag(entry, 1);
            // At root only groups are listed. Below root every entry is listed, except that tag-3
            // entries are skipped while the bookmark list path is "/".
            if((!isRoot || isRoot && isGroup) && (isRoot || !this.matchesTag(entry, 3) || !"/".equals(Config.bookmarks.path))) {
               // The first nine groups get the shortcut keys '1' to '9' (shortcut + 49); later
               // groups and non-groups get ' '.
               this.renderEntry(Config.bookmarks, entry, false, isRoot, isRoot?-1:index, isGroup && shortcut < 9?(char)(shortcut + 49):' ', false);
               if(isGroup) {
                  ++shortcut;
               }
               this.writeByte(66);
            }
         }

      }
   }

   /**
    * The bookmark list is loaded on first use and every entry is written with its index.
    */
   private void renderSavedPages() throws IOException {
      if(Config.savedPages == null) {
         Config.loadSavedPages();
      }

      if(Config.savedPages != null) {
         int count = Config.savedPages.items.size();

         for(int i = 0; i < count; ++i) {
            Object[] entry = (Object[])Config.savedPages.items.elementAt(i);
            this.renderEntry(Config.savedPages, entry, false, false, i, ' ', false);
            this.writeByte(66);
         }

      }
   }

   /**
    * Nothing is written when the entry, its URL or its label is null. Cached or root-level entries
    * become links; others become items of the given folder list.
    */
   private void renderEntry(EntryList list, Object[] entry, boolean cached, boolean rootLevel, int listIndex, char shortcut, boolean showParts) throws IOException {
      if(entry != null) {
         String url = (String)entry[0];
         if(url != null) {
            String label = (String)entry[1];
            if(label != null) {
               // Part numbering is added only when field 5 is above 1, e.g. 2 and 3 give "Title
               // (2/3)".
               if(showParts && entry.length > 6 && entry[5] != null && ((Short)entry[5]).shortValue() > 1) {
                  label = label + " (" + entry[5] + '/' + entry[6] + ')';
               }

               byte[] iconBytes = (byte[])entry[2];
               String entryPath = (String)entry[4];
               if(cached || rootLevel) {
                  // entries drawn as links; cached ones may be shown in the "available" style
                  boolean checkCache = showParts && (!Config.autoSync || !Config.storeOnCard) || cached;
                  this.writeGap(1);
                  if(url.startsWith("file:///")) {
                     this.drawImage(String.valueOf(FileUtil.iconFor(url, false)), null, true);
                     this.writeGap(-9);
                     this.drawImage(String.valueOf(17), null, true);
                  } else {
                     this.drawImage(url, iconBytes, false);
                  }

                  this.writeGap(5);
                  int style = 7;
                  if(checkCache && this.canvas.findLoader(this.currentPage, url, null, false) != null) {
                     style = 8;
                  }

                  // The shortcut character is sent offset by 192. For example, '1' (49) is written
                  // as 241 and ' ' (32) as 224.
                  this.writeByte(shortcut + 192);
                  // An empty label falls back to the URL.
                  label = Config.cleanLabel((label == null || label.length() == 0)?url:label);
                  if(!checkCache || checkCache && !Config.wrapTitles) {
                     // The label is trimmed to the available width less 28; the font is picked by
                     // style offset by builtInFontBase.
                     label = Config.fitText(this.fonts[style + this.builtInFontBase], label, this.available - 28, false, true);
                  }

                  this.appendLink(url, label, style);
               } else {
                  // showParent is cleared once ".." is written, so the parent link appears at most
                  // once per render and never at "/".
                  if(list.showParent && !"/".equals(list.path)) {
                     list.showParent = false;
                     this.writeItem(Config.actionUrl(25700), "..", 1, null, -1, false, 7, false);
                     this.writeByte(66);
                  }

                  // Only entries whose field 4 equals the node's current path are drawn. Their
                  // index is recorded in visible unless it is -1.
                  if(entryPath != null && entryPath.equals(list.path)) {
                     if(listIndex != -1) {
                        list.visible.addElement(new Integer(listIndex));
                     }

                     boolean isLink = false;
                     boolean isGroup = this.matchesTag(entry, 4);
                     if(!isGroup) {
                        isLink = this.matchesTag(entry, 6);
                        isGroup = isLink;
                     }

                     if(isGroup) {
                        // Group labels lose their last character, so a group label must hold at
                        // least one character.
                        label = label.substring(0, label.length() - 1);
                     }

                     byte markStyle = -1;
                     // The marked style applies only while the marked set belongs to the path
                     // being shown.
                     if(list.clipboard != null && list.markedPath != null && list.clipboard.contains(entry) && list.markedPath.equals(list.path)) {
                        markStyle = 23;
                     }

                     if(list == Config.bookmarks) {
                        this.writeItem(url, label, isGroup?2:-1, iconBytes, markStyle, !isGroup, isLink?10:(markStyle != -1?8:7), false);
                     } else if(list == Config.savedPages) {
                        if(!isGroup) {
                           // Non-group bookmarks are addressed by their list index instead of
                           // their URL.
                           url = String.valueOf(listIndex);
                        }

                        this.writeItem(url, label, isGroup?2:-1, null, markStyle, false, markStyle != -1?8:7, true);
                     }
                  }
               }

            }
         }
      }
   }

   private Config buildSettingsScreen() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.saveKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      this.needsRefresh = true;
      String url;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((url = this.getPath()) != null) {
         Config.storagePath = Config.urlCode(this.getQueryParam(url, "p"), true, false);
         if(Config.storagePath == null) {
            Config.storagePath = "";
         }

         // The length is taken before the trailing '/' is added, so the "> 4" test for card
         // storage below sees the path as entered.
         int pathLength = Config.storagePath.length();
         if(!Config.endsWithSlash(Config.storagePath, '/')) {
            Config.storagePath = Config.storagePath + '/';
         }

         Config.retention = Config.abs(Config.parseInt(this.getQueryParam(url, "r"), 100));
         boolean reload = false;
         String value;
         int parsed;
         if((value = this.getQueryParam(url, "n")) != null) {
            // Only lowering the per-feed item count forces a reload; raising it just stores the
            // new value. The default is 20.
            if((parsed = Config.parseInt(value, 20)) < Config.itemsPerFeed) {
               reload = true;
            }

            Config.itemsPerFeed = parsed;
         }

         if((value = this.getQueryParam(url, "h")) != null) {
            // Lowering the history limit clears the existing history and forces a reload. The
            // default is 30.
            if((parsed = Config.parseInt(value, 30)) < Config.historyLimit) {
               this.canvas.clearHistory();
               reload = true;
            }

            Config.historyLimit = parsed;
         }

         Config.showSummaries = Config.hasFlag(url, "s");
         boolean enabled;
         // This reads "y" without a null check, so the submission must carry it; the form below
         // emits it as a two-choice field. "l" is read the same way below.
         if((enabled = this.getQueryParam(url, "y").equals("2")) != Config.autoSync) {
            Config.autoSync = enabled;
            reload = true;
         }

         // Card storage needs the "2" choice, a non-empty path and more than 4 entered characters.
         // A change stops any running background task and reloads only when auto sync is on.
         if((enabled = this.getQueryParam(url, "l").equals("2") && Config.storagePath.length() != 0 && pathLength > 4) != Config.storeOnCard) {
            Config.storeOnCard = enabled;
            if(this.canvas.backgroundTask != null) {
               BackgroundTask task = this.canvas.backgroundTask;
               if(task.running) {
                  this.canvas.backgroundTask.stop();
               }
            }

            if(Config.autoSync) {
               reload = true;
            }
         }

         Config.fetchFullText = Config.hasFlag(url, "f");
         Config.markAsRead = Config.hasFlag(url, "R");
         Config.showMedia = Config.hasFlag(url, "m");
         Config.compactView = Config.hasFlag(url, "c");
         enabled = Config.hasFlag(url, "S");
         // Changing the font size empties the layout and line caches so that text is measured
         // again.
         if(Config.smallFont != enabled) {
            Config.smallFont = enabled;
            if(!enabled) {
               Config.feedFontSize = Config.defaultFontSize;
            } else {
               Config.feedFontSize = 4;
            }

            Config.cachedLayout = "";
            Config.layoutCache = null;
            Config.lineCache = null;
         }

         // Settings are saved before any reload or sync starts.
         Config.saveFeedSettings(null);
         if(reload) {
            this.canvas.resetPages();
            this.currentPage.scrollPos = 0;
            this.currentPage.selectedIndex = 0;
            // A sync is started only when no background task exists. Otherwise the home page is
            // opened (reload) or the page is refreshed.
            if(Config.autoSync && Config.storeOnCard && this.canvas.backgroundTask == null) {
               Config.startSync(2);
            } else {
               this.canvas.openPage(Config.homePage);
            }
         } else if(Config.autoSync && Config.storeOnCard && this.canvas.backgroundTask == null) {
            Config.startSync(3);
         } else {
            this.currentPage.refresh(false);
         }

         return null;
      } else {
         this.addLocalized(164, 29518);
         this.writeText(Config.text(377), 0);
         this.writeByte(115);
         this.writeString("n");
         this.writeByte(0);
         this.writeShort(14);

         int n;
         // This lists 1 to 4, then every multiple of 5 up to 50. That is 4 + 10 = 14 options,
         // matching the count of 14 written before the loop.
         for(n = 1; n < 51; ++n) {
            if(n < 5 || n % 5 == 0) {
               this.writeByte(111);
               this.writeString(String.valueOf(n));
               this.writeString(String.valueOf(n));
               this.writeByte(n == Config.itemsPerFeed?1:0);
            }
         }

         this.writeText(Config.text(378), 4);
         this.writeByte(66);
         this.writeText(Config.text(504), 0);
         this.writeByte(115);
         this.writeString("h");
         this.writeByte(0);
         this.writeShort(15);

         // This lists 1 to 5, then every multiple of 10 up to 100. That is 5 + 10 = 15 options,
         // matching the count of 15 written before the loop.
         for(n = 1; n <= 100; ++n) {
            if(n <= 5 || n % 10 == 0) {
               this.writeByte(111);
               this.writeString(String.valueOf(n));
               this.writeString(String.valueOf(n));
               this.writeByte(n == Config.historyLimit?1:0);
            }
         }

         this.writeHeading(Config.text(371), null);
         this.appendRadioButton("y", "1", 372, !Config.autoSync);
         this.appendCheckbox("s", 383, Config.showSummaries || Config.autoSync);
         this.writeText(Config.text(384), 4);
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendRadioButton("y", "2", 373, Config.autoSync);
         this.writeHeading(Config.text(463), null);
         this.writeText(Config.text(374), 0);
         this.writeByte(66);
         this.appendRadioButton("l", "1", 375, !Config.storeOnCard);
         this.appendRadioButton("l", "2", 376, Config.storeOnCard);
         this.writeByte(66);
         this.writeHeading(Config.text(379) + "...", Config.actionUrl(28739));
         this.appendTextField(3, "p", Config.storagePath);
         this.writeByte(66);
         this.writeText(Config.text(380), 0);
         this.appendTextField(1, "r", String.valueOf(Config.retention));
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 381, Config.fetchFullText);
         this.writeByte(66);
         this.appendCheckbox("R", 382, Config.markAsRead);
         this.appendCheckbox("m", 470, Config.showMedia);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("c", 593, Config.compactView);
         // The small-font choice is hidden when the default size is already 4 or is -1.
         if(Config.defaultFontSize != 4 && Config.defaultFontSize != -1) {
            this.appendCheckbox("S", 385, Config.smallFont);
         }

         return this.parseResult();
      }
   }

   private Config buildConfigScreen() throws IOException {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.saveKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      this.needsRefresh = true;
      String url;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((url = this.getPath()) != null) {
         Config.keepConnection = Config.hasFlag(url, "S");
         Config.gatewayUrl = Config.nonNull(Config.urlCode(this.getQueryParam(url, "U"), true, false));
         String typePrefix;
         // On a change of connection type, this picks the first candidate with the new prefix
         // whose secure-ness matches the current URL. If none matches, the URL stays as it was.
         if((typePrefix = Config.urlCode(this.getQueryParam(url, "c"), true, false)) != null && Config.connectionUrl != null && !Config.connectionUrl.startsWith(typePrefix)) {
            boolean wasSecure = Config.isSecureUrl(Config.connectionUrl);

            for(int i = 0; i < Config.servers.length; ++i) {
               String candidate;
               if((candidate = Config.servers[i]).startsWith(typePrefix) && wasSecure == Config.isSecureUrl(candidate)) {
                  Config.connectionUrl = candidate;
                  break;
               }
            }
         }

         int firstDot;
         int secondDot;
         String code;
         // An empty code clears all three parts. For "a.b.c" the parts become "a", "b" and "c".
         // With no dot nothing changes, and with a single dot only part 0 is replaced, leaving
         // parts 1 and 2 as they were.
         if((code = Config.nonNull(this.getQueryParam(url, "C"))).length() == 0) {
            Config.codeParts[0] = "";
            Config.codeParts[1] = "";
            Config.codeParts[2] = "";
         } else if((firstDot = code.indexOf('.', 0)) != -1) {
            Config.codeParts[0] = code.substring(0, firstDot++);
            if((secondDot = code.indexOf('.', firstDot)) != -1) {
               Config.codeParts[1] = code.substring(firstDot, secondDot++);
               Config.codeParts[2] = code.substring(secondDot);
            }
         }

         Config.traceTraffic = Config.hasFlag(url, "T");
         // The form field is in seconds; an unparsable value gives 120 s, which is 120000 ms. The
         // next line raises anything below 5000 ms to 5000.
         Config.timeoutMs = Config.parseInt(this.getQueryParam(url, "t"), 120) * 1000;
         Config.timeoutMs = Config.max(5000, Config.timeoutMs);
         Config.proxyEnabled = Config.hasFlag(url, "1");
         Config.proxyHost = this.getQueryParam(url, "2");
         Config.proxyPort = this.getQueryParam(url, "3");
         // The proxy is switched off unless the host has at least 7 characters and the port parses
         // to a positive number.
         if(Config.proxyHost.length() < 7 || Config.parseInt(Config.proxyPort, -1) <= 0) {
            Config.proxyEnabled = false;
         }

         Config.proxyUser = this.getQueryParam(url, "4");
         Config.proxyPassword = this.getQueryParam(url, "5");
         Config.followRedirects = Config.hasFlag(url, "f");
         String levelText;
         if((levelText = this.getQueryParam(url, "B")) != null) {
            int level;
            // The level is clamped to 0..255, and 5 is used when the text doesn't parse.
            if((level = Config.min(Config.abs(Config.parseInt(levelText, 5)), 255)) != Config.backlightLevel) {
               Config.backlightLevel = level;
            }
         }

         // Settings are applied before the shared static streams are closed, and they are closed
         // only when keep-connection is off.
         Config.applyConnectionSettings();
         if(!Config.keepConnection) {
            this.closeStaticStreams();
         }

         this.currentPage.refresh(false);
         return null;
      } else {
         this.addLocalized(185, 29509);
         this.writeHeading(Config.text(405), null);
         this.appendCheckbox("S", 406, Config.keepConnection);
         this.writeByte(66);
         this.writeText(Config.text(407), 0);
         this.appendTextField(3, "U", Config.gatewayUrl);
         this.writeByte(66);
         // This picks text 408 when a kept connection and shared input are open, otherwise text
         // 409.
         this.writeText(Config.text(149 + (Config.keepConnection && sharedConnection != null && sharedInput != null?259:260)), 11);
         this.writeByte(66);
         this.writeSeparator();
         this.writeHeading(Config.text(52), null);
         this.writeByte(86);
         this.writeField(Config.actionUrl(80), Config.text(67) + "...");
         // The HTTP/Socket choice is offered only when sockets are supported, HTTP-only is off and
         // the platform is not 7.
         if(Config.socketSupported && !Config.httpOnly && Config.platform != 7) {
            this.writeByte(86);
            this.writeText(Config.text(58) + ": ", 0);
            this.writeByte(62);
            this.writeByte(115);
            this.writeString("c");
            this.writeByte(0);
            this.writeShort(2);
            this.writeByte(111);
            this.writeString("HTTP");
            this.writeString("http");
            this.writeByte(Config.connectionUrl.startsWith("http")?1:0);
            this.writeByte(111);
            this.writeString("Socket");
            this.writeString("socket");
            this.writeByte(Config.connectionUrl.startsWith("socket")?1:0);
            this.writeByte(66);
         }

         this.writeByte(86);
         this.writeText(Config.text(183), 0);
         this.appendTextField(4, "C", Config.codeString());
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("T", 410, Config.traceTraffic);
         this.writeByte(66);
         this.writeText(Config.text(532), 0);
         this.appendTextField(1, "t", String.valueOf(Config.timeoutMs / 1000));
         this.writeHeading(Config.text(411), null);
         this.writeText(Config.text(569), 0);
         this.writeByte(66);
         this.writeText(Config.systemProperty("microedition.http_proxy"), 0);
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("1", 563, Config.proxyEnabled);
         this.writeByte(66);
         this.writeText(Config.text(564), 0);
         this.appendTextField(3, "2", Config.nonNull(Config.proxyHost));
         this.writeByte(66);
         this.writeText(Config.text(565), 0);
         this.appendTextField(1, "3", Config.nonNull(Config.proxyPort));
         this.writeByte(66);
         this.writeText(Config.text(566), 0);
         this.appendTextField(4, "4", Config.nonNull(Config.proxyUser));
         this.writeByte(66);
         this.writeText(Config.text(567), 0);
         this.appendTextField(5, "5", Config.nonNull(Config.proxyPassword));
         this.writeByte(66);
         this.writeText(Config.text(568), 10);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 586, Config.followRedirects);
         this.drawFrame(false, 0, 2);
         this.writeText(Config.text(370), 0);
         this.appendTextField(1, "B", String.valueOf(Config.backlightLevel));
         return this.parseResult();
      }
   }

   private Config buildCacheScreen() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.saveKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      this.needsRefresh = true;
      String path;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((path = this.getPath()) != null) {
         Config.cacheEnabled = Config.hasFlag(path, "c");
         // Turning the cache off also clears Dialog.lastText.
         if(!Config.cacheEnabled) {
            Dialog.lastText = "";
         }

         Config.extendedCache = Config.hasFlag(path, "e");
         // If either cache option is off, the stored dialog entries are dropped.
         if((!Config.cacheEnabled || !Config.extendedCache) && Dialog.entries != null) {
            Dialog.entries.removeAllElements();
            Dialog.entries = null;
         }

         Config.preload = Config.hasFlag(path, "p");
         String temp;
         if((temp = this.getQueryParam(path, "n")) != null) {
            Config.maxPageSize = Config.parseInt(temp, 384);
         }

         if((temp = this.getQueryParam(path, "b")) != null) {
            Config.maxImageSize = Config.parseInt(temp, 384);
         }

         // An unparsable TTL keeps the current value.
         Config.cacheTtl = Config.parseInt(this.getQueryParam(path, "T"), Config.cacheTtl);
         // This runs after the page size, image size and TTL are updated but before the flags
         // below are read.
         Config.applyCacheSettings();
         Config.cacheMedia = Config.hasFlag(path, "m");
         Config.cacheAll = Config.hasFlag(path, "A");
         Config.cacheOnStart = Config.hasFlag(path, "9");
         Config.compressCache = Config.hasFlag(path, "C");
         Config.trimCache = Config.hasFlag(path, "t");
         Config.clearOnExit = Config.hasFlag(path, "R");
         Config.flushOnSave = Config.hasFlag(path, "f");
         Config.cacheFilter = Config.nonNull(Config.urlCode(this.getQueryParam(path, "S"), true, false));
         if((temp = this.getQueryParam(path, "u")) != null) {
            Config.cacheMode = Config.parseInt(temp, 2);
         }

         Config.saveCacheSettings(null);
         this.currentPage.refresh(false);
         return null;
      } else {
         this.addLocalized(186, 29524);
         this.appendCheckbox("c", 424, Config.cacheEnabled);
         this.appendCheckbox("e", 496, Config.extendedCache);
         this.appendCheckbox("p", 432, Config.preload);
         this.writeText(Config.text(425), 0);
         this.writeByte(115);
         this.writeString("n");
         this.writeByte(0);
         this.writeShort(24);

         int i;
         // Page and image size steps go by 64 up to 1024, then by 1024: 128, 192 … 1024 is 15
         // choices and 2048 … 10240 is 9 more. That makes the 24 written just above, so the count
         // and the loop must change together.
         for(i = 128; i <= 10240; i += i >= 1024?1024:64) {
            this.writeByte(111);
            this.writeString(String.valueOf(i));
            this.writeString(String.valueOf(i));
            this.writeByte(i == Config.maxPageSize?1:0);
         }

         this.writeByte(66);
         this.writeText(Config.text(426), 0);
         this.writeByte(115);
         this.writeString("b");
         this.writeByte(0);
         this.writeShort(24);

         for(i = 128; i <= 10240; i += i >= 1024?1024:64) {
            this.writeByte(111);
            this.writeString(String.valueOf(i));
            this.writeString(String.valueOf(i));
            this.writeByte(i == Config.maxImageSize?1:0);
         }

         this.writeByte(66);
         this.writeText(Config.text(486), 0);
         this.appendTextField(1, "T", String.valueOf(Config.cacheTtl));
         this.writeByte(66);
         this.appendCheckbox("m", 427, Config.cacheMedia);
         this.appendCheckbox("A", 428, Config.cacheAll);
         this.appendCheckbox("9", 429, Config.cacheOnStart);
         // The compression checkbox is not written on platform 1.
         if(Config.platform != 1) {
            this.writeByte(99);
            this.writeShort(0);
            this.writeString("C");
            this.writeString("1");
            this.writeByte(Config.compressCache?1:0);
            this.writeText(Config.text(430), 10);
            this.writeByte(66);
         }

         this.writeByte(99);
         this.writeShort(0);
         this.writeString("t");
         this.writeString("1");
         this.writeByte(Config.trimCache?1:0);
         this.appendLink(Config.actionUrl(53264), Config.text(154), 8);
         this.writeByte(66);
         this.writeByte(66);
         this.appendCheckbox("R", 433, Config.clearOnExit);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 434, Config.flushOnSave);
         this.drawFrame(false, 0, 2);
         this.writeText(Config.text(588), 0);
         this.appendTextField(0, "S", Config.nonNull(Config.cacheFilter));
         this.writeText(Config.text(551), 0);
         this.writeByte(115);
         this.writeString("u");
         this.writeByte(0);
         this.writeShort(3);

         // There are three cache modes, 0 to 2, labelled by texts 347 to 349. The count of 3 above
         // must match.
         for(i = 0; i <= 2; ++i) {
            this.writeByte(111);
            this.writeString(Config.text(i + 347));
            this.writeString(String.valueOf(i));
            this.writeByte(i == Config.cacheMode?1:0);
         }

         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.writeText(Config.text(495), 10);
         return this.parseResult();
      }
   }

   /**
    * Both branches first point the soft keys at save and back and request a refresh.
    */
   private Config loadSettings() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.saveKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      this.needsRefresh = true;
      String target;
      // A null path means nothing was submitted, so the form is built. Otherwise the submitted
      // values are applied and null is returned.
      if((target = this.getPath()) == null) {
         // busy stays true while the form is open; the apply branch clears it.
         busy = true;
         this.canvas.refresh(false);
         this.canvas.refresh(true);
         this.addLocalized(187, 29508);
         this.writeHeading(Config.text(115), null);
         this.writeByte(86);
         this.writeField("sk:select", new StringBuffer().append(Config.text(113)).append("...").toString());
         this.writeByte(66);
         this.writeByte(86);
         this.appendCheckbox("I", 14, this.currentPage.imagesOn || Config.loadImages);
         this.writeByte(86);
         this.appendCheckbox("H", 83, Config.saveHistory);
         this.writeText(Config.text(84), 4);
         this.writeByte(86);
         this.appendCheckbox("l", 13, Config.loadLastPage);
         this.writeByte(86);
         this.appendCheckbox("A", 112, Config.askOnExit);
         if(!Config.proxyLocked) {
            this.writeByte(86);
            this.appendCheckbox("O", 108, Config.proxyMode);
         }

         // one font size per byte; 255 marks a size that is not offered
         int fontSizes = 268437759;
         // When the medium and small system fonts have the same height, the top two bytes are set to
         // 255, so those sizes are not offered.
         if(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
            fontSizes |= -65536;
         }

         if(fontSizes != -63233) {
            this.writeByte(86);
            this.writeText((new StringBuffer()).append(Config.text(117)).append(": ").toString(), 0);
            this.writeByte(66);
            this.writeByte(62);
            // A select field is written as 115, its name, 0 and an option count. Each option
            // follows as 111, label, value and a selected flag.
            this.writeByte(115);
            this.writeString("F");
            this.writeByte(0);
            this.writeShort(4);

            for(int sizeIndex = 0; sizeIndex < 4; ++sizeIndex) {
               // Bytes are read from the lowest up, so the sizeIndex-th byte pairs with string
               // sizeIndex + 108.
               int size = fontSizes & 255;
               fontSizes >>= 8;
               if(size != 255) {
                  this.writeByte(111);
                  this.writeString(Config.text(sizeIndex + 108));
                  this.writeString(String.valueOf(size));
                  this.writeByte(Config.fontSize != size?0:1);
               }
            }

            this.writeByte(66);
         }

         this.writeByte(86);
         this.writeHeading(Config.text(116), null);
         this.writeByte(86);
         this.appendCheckbox("4", 26, Config.autoConnect);
         this.appendCheckbox("5", 439, Config.keepConnection);
         this.writeByte(86);
         this.writeText((new StringBuffer()).append(Config.text(85)).append(" ").toString(), 0);
         this.writeByte(62);
         this.writeByte(115);
         this.writeString("Z");
         this.writeByte(0);
         this.writeShort(48);
         String currentZone = AppMain.formatTime(-1, true, null);
         int minutes = AppMain.calendar(false, false).get(Calendar.MINUTE);
         Calendar currentTime = AppMain.calendar(false, false);
         Calendar nextHourTime = AppMain.calendar(true, false);
         // each choice's value is its offset from GMT in half hours
         int base = currentTime.get(Calendar.HOUR_OF_DAY) * 2 + (minutes < 30?0:1);

         // two choices per hour: on the hour and on the half hour
         for(int slot = 0; slot < 48; slot += 2) {
            int hour = slot >> 1;
            String zone = AppMain.formatTime(hour, false, minutes < 30?currentTime:nextHourTime);
            this.writeByte(111);
            this.writeString(zone);
            this.writeString(String.valueOf(slot - base));
            this.writeByte(zone.equals(currentZone)?1:0);
            zone = AppMain.formatTime(hour, false, minutes < 30?nextHourTime:currentTime);
            this.writeByte(111);
            this.writeString(zone);
            this.writeString(String.valueOf(slot + 1 - base));
            this.writeByte(zone.equals(currentZone)?1:0);
         }

         this.drawFrame(false, 0, 2);
         this.appendCheckbox("g", 577, Config.showGraphics);
         this.appendCheckbox("i", 469, Config.showIcons);
         this.appendCheckbox("t", 415, !Config.titleHidden);
         this.appendCheckbox("p", 416, Config.pagedScrolling);
         this.appendCheckbox("_", 574, Config.underlineLinks);
         this.appendCheckbox("-", 575, Config.showSeparators);
         this.appendCheckbox("b", 417, Config.nightMode);
         this.appendCheckbox("s", 418, Config.soundEnabled);
         // An inline checkbox is written as 99, a zero short, name, value "1" and a checked flag.
         this.writeByte(99);
         this.writeShort(0);
         this.writeString("f");
         this.writeString("1");
         this.writeByte(Config.textScale != 2?0:1);
         this.writeText(Config.text(466), 10);
         this.writeByte(66);
         this.appendCheckbox("S", 603, Config.scaleImages);
         this.appendCheckbox("k", 476, Config.keyRepeat);
         this.appendCheckbox("y", 490, Config.smoothScroll);
         this.appendCheckbox("z", 487, Config.zoomEnabled);
         this.writeText(Config.text(488), 4);
         this.appendTextField(1, "1", String.valueOf(Config.zoomInPercent));
         this.writeText(Config.text(489), 4);
         this.appendTextField(1, "2", String.valueOf(Config.zoomOutPercent));
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("V", 468, Config.verticalScrollbar);
         this.appendCheckbox("v", 462, Config.vibrate);
         this.appendCheckbox("D", 404, Config.drawBorders);
         this.appendCheckbox("0", 555, Config.compactLayout);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("a", 556, Config.antialias);
         this.writeText((new StringBuffer()).append(Config.text(207)).append("[").append(Config.text(210)).append("]").toString(), 0);
         this.appendTextField(1, "e", String.valueOf(Config.autoSaveInterval));
         this.writeHeading(Config.text(272), null);
         this.writeByte(115);
         this.writeString("r");
         this.writeByte(0);
         this.writeShort(4);

         // Rotation offers 0, 90, 180 and 270 degrees, with the current one selected.
         for(int step = 0; step < 4; ++step) {
            this.writeByte(111);
            int angle = step * 90;
            this.writeString(String.valueOf(angle));
            this.writeString(String.valueOf(angle));
            this.writeByte(angle != AppMain.rotation?0:1);
         }

         this.writeByte(86);
         this.appendCheckbox("I0", 419, AppMain.fullScreen);
         this.writeText(Config.text(420), 4);
         this.writeByte(66);
         this.writeByte(99);
         this.writeShort(0);
         this.writeString("R");
         this.writeString("1");
         this.writeByte(Config.rightToLeft?1:0);
         this.writeText(Config.text(421), 10);
         this.writeByte(66);
         this.writeText(Config.text(422), 4);
         this.writeByte(66);
         this.appendCheckbox("d", 474, Config.doubleBuffer);
         this.writeText(Config.text(475), 4);
         this.drawFrame(false, 0, 2);
         if(Config.supportsHighColor) {
            this.appendCheckbox("6", 477, Config.highColor);
         }

         this.appendCheckbox("8", 557, Config.lowColor);
         if(Config.supportsOffline) {
            this.appendCheckbox("o", 507, Config.offlineMode);
         }

         this.appendCheckbox("c", 350, Config.cacheEnabled);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("j", 533, Config.scrollByAmount);
         this.writeText(Config.text(534), 0);
         this.appendTextField(1, "m", String.valueOf(Config.scrollAmount));
         this.drawFrame(false, 0, 2);
         this.writeText(Config.text(596), 0);
         this.appendTextField(1, "M", String.valueOf(Config.historySize));
         if(Config.supportsLightApi || Config.supportsLightControl || Config.platformType == 1 || Config.supportsBrightness) {
            this.writeHeading(Config.text(211), null);
            this.writeText((new StringBuffer()).append(Config.text(212)).append("[").append(Config.text(209)).append("]").toString(), 0);
            this.writeByte(115);
            this.writeString("B");
            this.writeByte(0);
            this.writeShort(26);

            // Steps are 5 seconds below 30, then 10 seconds up to 240.
            for(int timeout = 10; timeout <= 240; timeout += 5) {
               if(timeout < 30 || timeout % 10 == 0) {
                  this.writeByte(111);
                  this.writeString(String.valueOf(timeout));
                  this.writeString(String.valueOf(timeout));
                  this.writeByte(timeout == Config.backlightTimeout?1:0);
               }
            }

            if(Config.supportsBrightness) {
               if(Config.platformType == 3) {
                  this.appendCheckbox("2", 592, Config.dimBacklight);
               }

               this.writeByte(86);
               this.writeText((new StringBuffer()).append(Config.text(213)).append("[%]").toString(), 0);
               this.writeByte(66);
               this.writeByte(115);
               this.writeString("L");
               this.writeByte(0);
               this.writeShort(11);

               // Levels run 0 to 100 in steps of 10, which gives the 11 options declared.
               for(int level = 0; level <= 100; level += 10) {
                  this.writeByte(111);
                  this.writeString(String.valueOf(level));
                  this.writeString(String.valueOf(level));
                  this.writeByte(level == Config.backlightLevel?1:0);
               }
            }

            this.writeByte(86);
            this.appendCheckbox("E", 208, Config.backlightEnabled);
         }

         this.writeHeading(Config.text(423), null);
         // A custom size of 0 means none is set, so the current screen dimensions are offered
         // instead.
         this.appendTextField(1, "w", String.valueOf(this.canvas.customWidth != 0?this.canvas.customWidth:AppMain.screenWidth()));
         this.appendTextField(1, "h", String.valueOf(this.canvas.customHeight != 0?this.canvas.customHeight:AppMain.screenHeight()));
         this.writeByte(66);
         this.writeHeading(Config.text(30), null);
         this.writeByte(115);
         this.writeString("hk1");
         this.writeByte(0);
         // One option per key, which is half the array length.
         this.writeShort((short)Config.hotkeys.length >> 1);
         StringBuffer label = new StringBuffer();

         // the first half holds key codes, the action labels follow at the action offset
         for(int key = 0; key < Config.hotkeys.length >> 1; ++key) {
            String[] names = this.canvas.keyNames(Config.hotkeys[key], true);
            this.writeByte(111);
            label.setLength(0);
            this.writeString(label.append(key + 1).append(":").append(Config.text(Config.hotkeys[key + Config.menuCount])).append("/").append(names[0]).append(names[1]).toString());
            this.writeString(String.valueOf(Config.hotkeys[key]));
            this.writeByte(0);
         }

         this.writeByte(86);
         this.drawFrame(false, 0, 2);
         String storedPassword = Config.nonNull(Config.password);
         this.writeText(Config.text(598), storedPassword.length() > 0?11:1);
         this.drawFrame(false, 0, 2);
         // Both password fields are always sent empty, so the stored password never appears in the
         // form.
         this.appendTextField(5, "31", "");
         this.writeText((new StringBuffer()).append(Config.text(601)).append(" ").toString(), 0);
         this.writeByte(66);
         this.appendTextField(5, "41", "");
         this.appendCheckbox("11", 599, Config.lockOnStart);
         this.appendCheckbox("21", 600, Config.lockSettings);
         this.drawFrame(false, 0, 2);
         this.writeText(Config.text(495), 10);
         this.writeByte(102);
         return this.parseResult();
      } else {
         Config.showGraphics = Config.hasFlag(target, "g");
         Config.showIcons = Config.hasFlag(target, "i");
         Config.titleHidden = !Config.hasFlag(target, "t");
         Config.pagedScrolling = Config.hasFlag(target, "p");
         Config.underlineLinks = Config.hasFlag(target, "_");
         Config.showSeparators = Config.hasFlag(target, "-");
         this.canvas.reloadStyles();
         Config.drawBorders = Config.hasFlag(target, "D");
         Config.compactLayout = Config.hasFlag(target, "0");
         Config.antialias = Config.hasFlag(target, "a");
         Config.autoSaveInterval = Config.parseInt(this.getQueryParam(target, "e"), 10);
         Config.keyRepeat = Config.hasFlag(target, "k");
         Config.zoomEnabled = Config.hasFlag(target, "z");
         Config.zoomInPercent = Config.parseInt(this.getQueryParam(target, "1"), 120);
         Config.zoomOutPercent = Config.parseInt(this.getQueryParam(target, "2"), 100);
         Config.smoothScroll = Config.hasFlag(target, "y");
         Config.vibrate = Config.hasFlag(target, "v");
         Config.vibrateOnLoad = Config.vibrate;
         // Turning night mode on forces the alternate colours and clears the saved and toggled
         // states. Turning it off restores the saved state, which is false after night mode was
         // on.
         if(Config.nightMode = Config.hasFlag(target, "b")) {
            Config.altColors = true;
            Config.altColorsSaved = false;
            Config.altColorsToggled = false;
         } else {
            Config.altColors = Config.altColorsSaved;
         }

         Config.soundEnabled = Config.hasFlag(target, "s");
         Config.textScale = Config.hasFlag(target, "f")?2:1;
         // Image scaling can stay on only with text scale 2.
         Config.scaleImages = Config.hasFlag(target, "S") && Config.textScale == 2;
         this.canvas.updateFonts();
         Config.verticalScrollbar = Config.hasFlag(target, "V");
         String value = this.getQueryParam(target, "r");
         if(value != null) {
            int newRotation = Config.parseInt(value, 0);
            // Relayout runs only when the rotation actually changes; fullscreen and right-to-left
            // below follow the same rule.
            if(newRotation != AppMain.rotation) {
               AppMain.rotation = newRotation;
               this.canvas.relayout();
            }
         }

         boolean oldFullScreen = AppMain.fullScreen;
         if((AppMain.fullScreen = Config.hasFlag(target, "I0")) != oldFullScreen) {
            this.canvas.relayout();
         }

         boolean oldRightToLeft = Config.rightToLeft;
         if((Config.rightToLeft = Config.hasFlag(target, "R")) != oldRightToLeft) {
            this.canvas.relayout();
         }

         Config.doubleBuffer = Config.hasFlag(target, "d");
         Config.highColor = Config.hasFlag(target, "6");
         Config.lowColor = Config.hasFlag(target, "8");
         Config.offlineMode = Config.hasFlag(target, "o");
         Config.cacheEnabled = Config.hasFlag(target, "c");
         value = this.getQueryParam(target, "B");
         if(value != null) {
            Config.backlightTimeout = Config.parseInt(value, 10);
         }

         Config.dimBacklight = Config.hasFlag(target, "2");
         value = this.getQueryParam(target, "L");
         if(value != null) {
            Config.backlightLevel = Config.parseInt(value, 100);
         }

         Config.backlightEnabled = Config.hasFlag(target, "E");
         Config.scrollByAmount = Config.hasFlag(target, "j");
         Config.scrollAmount = Config.abs(Config.parseInt(this.getQueryParam(target, "m"), 25));
         Config.historySize = Config.max(Config.abs(Config.parseInt(this.getQueryParam(target, "M"), 32)), 16);
         String heightValue;
         // The custom size is applied only when both w and h are submitted. Width is kept only if
         // it exceeds the screen width; height is kept only if it exceeds the screen height and
         // the width was kept. Otherwise both reset to 0. For example, on a 240x320 screen, w=480
         // with h=300 resets both. Relayout runs whenever both are present.
         if((value = this.getQueryParam(target, "w")) != null && (heightValue = this.getQueryParam(target, "h")) != null) {
            int width = Config.abs(Config.parseInt(value, 0));
            if(width > AppMain.screenWidth()) {
               this.canvas.customWidth = width;
            } else {
               this.canvas.customWidth = 0;
            }

            int height = Config.abs(Config.parseInt(heightValue, 0));
            if(height > AppMain.screenHeight() && this.canvas.customWidth != 0) {
               this.canvas.customHeight = height;
            } else {
               this.canvas.customWidth = 0;
               this.canvas.customHeight = 0;
            }

            this.canvas.relayout();
         }

         if(this.currentPage.pendingHotkeys != null) {
            // Codes are taken from the pending form values for the first half of the array only;
            // the action labels in the second half stay unchanged.
            for(int key = Config.hotkeys.length >> 1; --key >= 0; Config.hotkeys[key] = Integer.parseInt(this.currentPage.pendingHotkeys.values[key])) {
               ;
            }

            this.currentPage.pendingHotkeys = null;
            Vector hotkeyRecord;
            (hotkeyRecord = new Vector(3)).addElement(new Integer(Config.hotkeys.length));
            hotkeyRecord.addElement(new Integer(Config.hotkeyFormat));
            hotkeyRecord.addElement(Config.hotkeys);
            this.writeRecords(null, "hk1", hotkeyRecord);
         }

         this.canvas.setAntialias(Config.antialias);
         this.currentPage.imagesOn = Config.loadImages = Config.hasFlag(target, "I");
         boolean reloadNeeded = false;
         boolean newProxyMode;
         // Changing the proxy mode or the font size needs a full reload: cached page, history and
         // view are reset below. Other changes only invalidate the current page.
         if((newProxyMode = Config.hasFlag(target, "O")) != Config.proxyMode) {
            Config.proxyMode = newProxyMode;
            reloadNeeded = true;
         }

         String sizeValue;
         if((sizeValue = this.getQueryParam(target, "F")) != null) {
            int newFontSize = Integer.parseInt(sizeValue);
            if(Config.fontSize != newFontSize) {
               reloadNeeded = true;
               Config.fontSize = newFontSize;
            }
         }

         Config.autoConnect = Config.hasFlag(target, "4");
         Config.keepConnection = Config.hasFlag(target, "5");
         String zoneValue;
         if((zoneValue = this.getQueryParam(target, "Z")) != null) {
            try {
               // the zone value is the offset in half hours (-3: hours -2, minutes 30)
               int zone = Integer.parseInt(zoneValue);
               Config.timeZoneHours = zone >> 1;
               Config.timeZoneMinutes = (zone & 1) * 30;
            } catch (Exception e) {
               ;
            }
         }

         busy = false;
         this.canvas.refresh(false);
         this.canvas.refresh(true);
         Config.saveHistory = Config.hasFlag(target, "H");
         Config.askOnExit = Config.hasFlag(target, "A");
         Config.password = Config.nonNull(Config.password);
         Config.lockOnStart = Config.hasFlag(target, "11");
         Config.lockSettings = Config.hasFlag(target, "21");
         String newPassword = Config.nonNull(this.getQueryParam(target, "31"));
         // The password changes in two cases: a password exists, the old one typed in field 41
         // matches it, and the new one differs; or no password exists and the new one is not
         // empty. A correct old password with an empty new one therefore clears the password.
         if(Config.password.length() > 0 && Config.password.equals(this.getQueryParam(target, "41")) && !Config.password.equals(newPassword) || Config.password.length() == 0 && newPassword.length() > 0) {
            Config.password = newPassword;
            this.canvas.showMessage(-1, Config.text(602), null);
         }

         Config.applyPassword();
         this.canvas.updateClock();
         Config.loadLastPage = Config.hasFlag(target, "l");
         Config.save();
         Config.writeSettings(null);
         Config.updateTheme();
         Config.updateLayout();
         this.canvas.applySettings();
         if(reloadNeeded) {
            this.currentPage.loader.theme = AppMain.softKeys[AppMain.menuKey];
            this.currentPage.loader.activeTab = AppMain.softKeys[AppMain.menuKey];
            this.canvas.resetView();
            this.currentPage.scrollX = 0;
            this.currentPage.scrollY = 0;
            Config.pageCache[0] = null;
            this.canvas.clearHistory();
            this.canvas.reload();
            this.canvas.refresh(Config.lastUrl);
         } else {
            this.currentPage.refresh(false);
         }

         return null;
      }
   }

   private Config loadDurationMenu() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.saveKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      this.needsRefresh = true;
      String target;
      if((target = this.getPath()) != null) {
         String interval;
         if((interval = this.getQueryParam(target, "t")) != null) {
            // An interval that does not parse becomes 87. It is also stored as the default for
            // Config.
            this.currentPage.autoScrollInterval = Config.parseInt(interval, 87);
            Config.defaultAutoScrollInterval = this.currentPage.autoScrollInterval;
         }

         this.currentPage.autoScrollEnabled = Config.hasFlag(target, "a");
         this.currentPage.refresh(false);
         // Auto scroll is restarted or stopped only after the page is invalidated.
         this.currentPage.setAutoScroll(this.currentPage.autoScrollEnabled);
         Config.save();
         return null;
      } else {
         this.addLocalized(206, 28786);
         this.writeHeading(Config.text(206), null);
         this.writeText((new StringBuffer(Config.text(207))).append("[").append(Config.text(209)).append("]").toString(), 0);
         this.writeByte(115);
         this.writeString("t");
         this.writeByte(0);
         this.writeShort(36);

         // The 36 options run from 5 to 180 seconds in steps of 5.
         for(int seconds = 5; seconds <= 180; seconds += 5) {
            this.writeByte(111);
            this.writeString(String.valueOf(seconds));
            this.writeString(String.valueOf(seconds));
            this.writeByte(seconds == this.currentPage.autoScrollInterval?1:0);
         }

         this.writeByte(86);
         this.appendCheckbox("a", 208, this.currentPage.autoScrollEnabled);
         return this.parseResult();
      }
   }

   private boolean findText(String text, int start, boolean caseSensitive, boolean wholeWord) {
      // Empty or null text, or a start outside the data, returns false without searching.
      if(text != null && text.length() > 0 && start >= 0 && start < this.data.length) {
         boolean found = false;

         boolean result;
         try {
            Object first;
            // An empty search result makes firstElement throw; the catch turns that into false. A
            // first element that is not a String also gives false.
            if((first = Config.search(start, this, true, 512, caseSensitive?text:Config.toLowerCase(text), caseSensitive, wholeWord, false).firstElement()) instanceof String) {
               int position = Config.parseInt((String)first, 0);
               int line = 0;

               // find the line whose offset range holds the match
               while(line < this.lineOffsets.length - 1) {
                  // A line matches when its offset equals the position, or when the position lies
                  // strictly between the offsets of neighbouring lines. The neighbour indexes are
                  // clamped to the array bounds.
                  if(this.lineOffsets[line] == position || this.lineOffsets[line > 1?line - 1:0] < position && this.lineOffsets[line < this.lineOffsets.length - 2?line + 1:this.lineOffsets.length - 1] > position) {
                     start = line;
                     break;
                  }

                  ++line;
               }

               // line now holds the match's line (the last line when no earlier one holds it);
               // the view scrolls there and the match takes the focus.
               found = true;
               this.currentPage.scrollToLine(line);
               Config.findDone(this.currentPage, position);
            }

            result = found;
         } catch (Exception e) {
            return false;
         } finally {
            // The progress indicator is hidden on every path, including the exception return.
            AppMain.progress.show(false, this.currentPage);
         }

         return result;
      } else {
         return false;
      }
   }

   private Config loadSearchMenu() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.findKey];
      this.activeTab = AppMain.softKeys[AppMain.backKey];
      String target;
      if((target = this.getPath()) != null) {
         this.currentPage.searchText = Config.urlCode(this.getQueryParam(target, "S"), false, false);
         boolean replace = Config.hasFlag(target, "r");
         this.currentPage.replaceText = Config.urlCode(this.getQueryParam(target, "R"), false, false);
         this.currentPage.caseSensitive = Config.hasFlag(target, "C");
         this.currentPage.fromStart = this.getQueryParam(target, "O").equals("s");
         if(replace && this.currentPage.searchText != null && this.currentPage.searchText.length() > 0 && this.currentPage.replaceText != null && this.currentPage.resourceData != null && this.currentPage.resourceData.length > 0) {
            int replaced = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.currentPage.resourceData);

            // Scanning starts at 0 when searching from the start, otherwise at the cursor offset
            // captured when the form was built.
            for(int pos = this.currentPage.fromStart?0:this.currentPage.cursorOffset; pos < buffer.length(); ++pos) {
               if(Config.charsEqual(this.currentPage.searchText.charAt(0), buffer.charAt(pos), this.currentPage.caseSensitive)) {
                  int matched = 1;

                  for(int offset = 0; offset < this.currentPage.searchText.length(); ++offset) {
                     if(pos + offset >= buffer.length() || !Config.charsEqual(this.currentPage.searchText.charAt(offset), buffer.charAt(pos + offset), this.currentPage.caseSensitive)) {
                        matched = 0;
                        break;
                     }
                  }

                  if(matched != 0) {
                     buffer.delete(pos, pos + this.currentPage.searchText.length());
                     if(this.currentPage.replaceText.length() > 0) {
                        buffer.insert(pos, this.currentPage.replaceText);
                     }

                     // go on right after the inserted replacement
                     pos += this.currentPage.replaceText.length() - 1;
                     ++replaced;
                  }
               }
            }

            // The page text is rebuilt from the buffer even when nothing was replaced; modified is
            // set only when at least one match was replaced.
            this.currentPage.resourceData = null;
            this.currentPage.resourceData = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), this.currentPage.resourceData, 0);
            if(replaced > 0) {
               this.currentPage.modified = true;
               this.canvas.showMessage(0, (new StringBuffer()).append(Config.text(549)).append(replaced).toString(), null);
            }
         }

         // matchOffset is cleared when findText already scrolled to a match. Otherwise the view
         // scrolls to the cursor offset if it is above 0. It always ends as 0.
         this.currentPage.matchOffset = this.currentPage.cursorOffset;
         // the form leaves the history, and the text is shown again after the page before it
         this.currentPage.refresh(false);
         this.canvas.setStatus(30323);
         if(!replace && this.currentPage.searchText.length() > 0 && this.currentPage.loader.findText(this.currentPage.searchText, this.currentPage.fromStart?0:this.currentPage.cursorOffset, this.currentPage.caseSensitive, this.currentPage.wholeWord)) {
            this.currentPage.matchOffset = 0;
         } else if(!replace && this.currentPage.searchText.length() > 0) {
            // none: the view stays at the cursor under the message
            this.currentPage.loader.currentPage.scrollToLine(this.currentPage.loader.lineForOffset(this.currentPage.matchOffset));
            this.currentPage.matchOffset = 0;
            Config.findDone(this.currentPage, -1);
         }

         if(this.currentPage.matchOffset > 0) {
            this.currentPage.loader.currentPage.scrollToLine(this.currentPage.loader.lineForOffset(this.currentPage.matchOffset));
         }

         this.currentPage.matchOffset = 0;
         return null;
      } else {
         this.addLocalized(175, 53251);
         this.writeHeading(Config.text(175), null);
         this.appendTextField(0, "S", this.currentPage.searchText);
         this.appendCheckbox("r", 547, false);
         this.appendTextField(0, "R", this.currentPage.replaceText);
         this.writeByte(66);
         this.appendCheckbox("C", 333, this.currentPage.caseSensitive);
         this.writeHeading(Config.text(334), null);
         this.appendRadioButton("O", "c", 335, !this.currentPage.fromStart);
         this.appendRadioButton("O", "s", 336, this.currentPage.fromStart);
         // The selection start is used when a selection exists, otherwise the caret. This must be
         // set before the form is shown, because the submit step reads cursorOffset.
         this.currentPage.cursorOffset = this.currentPage.selection >= 0?this.currentPage.selection:this.currentPage.loader.defaultFocus;
         return this.parseResult();
      }
   }

	// Directory listing
	private Config renderDirectory(boolean local)
	throws IOException
	{
		listPage = true;
		// localFilesShown records which side is listed; the theme choice below and renderFileInfo
		// read it back.
		localFilesShown = local;

		if (!local || Config.localFiles != null)
		{
			int pageStart = 0;
			String base, path;
			String[] files;
			Vector marks;
			
			// This is an assignment, not a comparison: the remote listing is read when local is
			// false.
			if (remoteFilesShown = !local)
			{
				Config.loadRemoteListing(false, false);
				base = Config.remoteFiles.listedPath;
				path = Config.remotePath = Config.remoteFiles.getPath();
				files = Config.remoteFiles.entries;
				marks = Config.remoteFiles.selected;
				pageStart = RemoteListing.firstIndex;
			}
			else
			{
				if (!Config.simpleLists || currentPage.screenId == 1 || currentPage.screenId == 15 || currentPage.screenId == 20)
				{
					mode = 2;
				}

				files = Config.localFiles.entries;
				marks = Config.localFiles.selected;
				base = Config.localFiles.listedPath;
				pageStart = FileUtil.firstIndex;
				path = Config.localFiles.getPath();
			}

			backgroundColor = Config.colors[10];
			textColor = Config.colors[12];
			activeTab = AppMain.softKeys[AppMain.backKey];

			int len;

			if (files != null && (len = files.length) > 0)
			{
				// A saved start index past the end of a shorter listing restarts paging at the
				// first entry.
				if (pageStart > len)
				{
					pageStart = 0;
				}

				{
					int itemCount = Config.paging ? Config.pageSize : len;
					// The header is sized for 20 entries more than will be listed, e.g. a page
					// size of 10 declares 30; this local shadows the itemCount field.
					writeHeader(itemCount += 20);
				}

				// The ">>" link appears only when entries remain after this page; "<<" below
				// appears only when this is not the first page.
				if (Config.paging && pageStart + Config.pageSize < len)
				{
					writeField(Config.actionUrl(61472), ">>");
					drawFrame(false, 0, 2);
				}

				writeTitle(path);

				boolean atRoot = path.length() == 0;
				needsRefresh = true;
				writeByte(66);

				int idx = Config.paging ? pageStart : 0;

				// The loop stops at the page end or the list end, whichever comes first.
				for (int end = Config.paging ? idx + Config.pageSize : len; idx < end && idx < len; ++idx)
				{
					String file = files[idx];
					// An entry shows as marked only when the listing being shown is the same path
					// the selection was made in.
					int mark = marks != null && base != null && marks.contains(file) && base.equals(path) ? 23 : -1;
					writeItem(file, Config.showDetails ? Config.entryLabel(file, remoteFilesShown) : file, FileUtil.iconFor(file, atRoot), null, mark, false, mark == -1 ? 7 : 8, false);
					writeByte(66);
				}

				if (Config.paging && pageStart > 0)
				{
					drawFrame(false, 0, 2);
					writeField(Config.actionUrl(61473), "<<");
				}

				theme = local && atRoot ? AppMain.softKeys[AppMain.backKey] : AppMain.softKeys[AppMain.optionsKey];
			}
			else
			{
				writeHeader(0);
				writeTitle(path);

				// An empty local listing uses the back style, and an empty remote one uses the
				// default style.
				theme = localFilesShown ? AppMain.softKeys[AppMain.backKey]: AppMain.softKeys[AppMain.optionsKey];
			}

			AppMain.current.loading = false;
			return parseResult();
		}
		else
		{
			Config.openScreen(currentPage.screenId);
		}

		return null;
	}

	private void writeItem(String url, String label, int alt, byte[] data, int marker, boolean linkGlyph, int labelFormat, boolean altIcons)
	throws IOException
	{
		// Every item opens with 'L' and closes with 69 then 66; the marker, icon and label are
		// written between them in that order.
		writeByte('L');
		writeString(url);

		if (marker != -1)
		{
			drawImage(String.valueOf(marker), null, true);
			writeGap(2);
		}
		else
		{
			writeGap(1);
		}

		if (altIcons)
		{
			if (alt != -1)
			{
				drawImage(String.valueOf(alt), null, true);
				writeGap(5);
			}
		}
		else
		{
			// For file URLs, the type icon is drawn, an op -9 is sent, and icon 17 is drawn after
			// it.
			if (url.startsWith("file:///"))
			{
				drawImage(String.valueOf(FileUtil.iconFor(url, false)), null, true);
				writeGap(-9);
				drawImage(String.valueOf(17), null, true);
			}
			else
			{
				drawImage(alt == -1 ? url : String.valueOf(alt), data, !linkGlyph);
			}

			writeGap(5);
		}

		if (label == null)
		{
			label = "";
		}

		// long labels are sent in chunks of 512 characters
		for (; label.length() > 512; label = label.substring(512))
		{
			writeText(label.substring(0, 512), labelFormat);
		}

		// normal item
		out.write(89);
		// The label format and builtInFontBase share one byte, so their sum must stay within 0 to 255.
		out.write(labelFormat + builtInFontBase);
		out.write(8);
		out.writeUTF(label);
		writeByte(69);
		writeByte(66);
	}

	private Config renderFileInfo()
	{
		boolean isNetwork;
		int parentFocused = 0;
		
		// The source is network unless the current page's loader shows the local listing; only the
		// local source can bail out, and only when no local listing exists.
		if (!(isNetwork = !currentPage.loader.localFilesShown) && Config.localFiles == null)
		{
			return null;
		}

		mode = 2;
		localFilesShown = !isNetwork;
		remoteFilesShown = isNetwork;

		// parentFocused becomes 1 when the focused entry is ".." with no multi-selection; it then
		// changes the theme and hides the attribute rows below.
		if (isNetwork ? Config.remoteFiles.currentEntry.equals("..") && !Config.remoteFiles.multiSelect : Config.localFiles.currentEntry.equals("..") && !Config.localFiles.multiSelect)
		{
			parentFocused = 1;
		}

		if (isNetwork)
		{
			Config.selectedRemote = Config.remoteFiles.currentEntry;
		}
		else
		{
			Config.selectedLocal = Config.localFiles.currentEntry;
		}

		// Local items use the back style on platform 4 or on "..", and everything else uses the
		// form style.
		theme = !isNetwork && (Config.platform == 4 || parentFocused != 0) ? AppMain.softKeys[AppMain.backKey] : AppMain.softKeys[AppMain.saveKey];
		activeTab = AppMain.softKeys[AppMain.backKey];

		String action;

		if ((action = getPath()) == null)
		{
			addLocalized(274, 53262);
			if (isNetwork)
			{
				if (Config.remoteFiles.multiSelect)
				{
					writeLabeledLines(Config.text(392), new StringBuffer().append(Config.remotePath).append(String.valueOf(Config.remoteFiles.selected.size())).append(Config.text(467)).toString(), false);
				}
				else
				{
					writeText(new StringBuffer().append(Config.text(392)).append(": ").toString(), 1);
					appendTextField(0, "", new StringBuffer().append(Config.remotePath).append(Config.remoteFiles.currentEntry).toString());
				}
			}
			else
			{
				// With parentFocused set, this opens the first selected name under multi-selection, or
				// else the bare directory path. The store is the one of that path: the last store
				// used may have been the other one (RMS or the device's files).
				Config.storeFor(Config.localFiles.getPath() + Config.localFiles.currentEntry);
				Config.fileInfo.setPath(new StringBuffer().append(Config.localFiles.getPath()).append(parentFocused != 0 ? Config.localFiles.multiSelect ? Config.localFiles.selected.elementAt(0) : "" : Config.localFiles.currentEntry).toString());
				if (Config.localFiles.multiSelect)
				{
					writeLabeledLines(Config.text(392), new StringBuffer().append(Config.localFiles.getPath()).append(String.valueOf(Config.localFiles.selected.size())).append(Config.text(467)).toString(), false);
				}
				else
				{
					writeText(new StringBuffer().append(Config.text(392)).append(": ").toString(), 1);
					appendTextField(0, "", new StringBuffer().append(Config.localFiles.getPath()).append(Config.localFiles.currentEntry).toString());
				}
			}

			writeByte(66);

			long size;
			StringBuffer text = new StringBuffer(0);

			if (isNetwork)
			{
				if (Config.remoteFiles.multiSelect)
				{
					size = 0;
					for (int i = 0, len = Config.remoteFiles.selected.size(); i < len; ++i)
					{
						size += Config.remoteFiles.getSize((String) Config.remoteFiles.selected.elementAt(i));
					}
				}
				else
				{
					size = Config.remoteFiles.getSize(Config.remoteFiles.currentEntry);
				}
			}
			else
			{
				if (Config.localFiles.multiSelect)
				{
					size = 0L;
					for (int i = 0, len = Config.localFiles.selected.size(); i < len; i++)
					{
						// One buffer is reused for each selected path, so it must be cleared after
						// every use or paths would run together.
						Config.fileInfo.setPath(text.append(Config.localFiles.getPath()).append((String) Config.localFiles.selected.elementAt(i)).toString());
						size += FileUtil.fileSize(text.toString());
						text.setLength(0);
					}
				}
				else
				{
					Config.fileInfo.setPath(text.append(Config.localFiles.getPath()).append(Config.localFiles.currentEntry).toString());
					size = FileUtil.fileSize(text.toString());
				}
			}

			text.setLength(0);
			writeLabeledLines(Config.text(75), text.append(Config.formatSize(size)).append(" (").append(size).append(Config.text(309)).append(')').toString(), false);
			text.setLength(0);

			// Local attribute checkboxes are shown except on platform 4, and for ".." only under
			// multi-selection.
			if (!isNetwork && Config.platform != 4 && (parentFocused == 0 || parentFocused != 0 && Config.localFiles.multiSelect))
			{
				writeLabeledLines(Config.text(393), "", false);
				writeByte(66);
				appendCheckbox("h", 394, Config.fileInfo.isHidden());
				appendCheckbox("w", 395, !Config.fileInfo.canWrite());

				if (Config.fileApiVersion == 3)
				{
					appendCheckbox("r", 538, !Config.fileInfo.canRead());
				}
			}
			else if (isNetwork && (parentFocused == 0 || parentFocused != 0 && Config.remoteFiles.multiSelect))
			{
				// Under multi-selection there is no single entry to read, so a blank
				// nine-character permission string is shown.
				String perms = Config.remoteFiles.multiSelect ? "---------" : Config.remoteFiles.getColumn(Config.remoteFiles.currentEntry, 3);
				writeLabeledLines(Config.text(393), perms, false);
				writeByte(66);
				appendTextField(1, "c", RemoteListing.encodePermissions(perms));
				writeByte(66);
				writeLabeledLines("Owner", Config.remoteFiles.multiSelect ? "" : Config.remoteFiles.getColumn(Config.remoteFiles.currentEntry, 4), false);
				writeByte(66);
				writeLabeledLines("Group", Config.remoteFiles.multiSelect ? "" : Config.remoteFiles.getColumn(Config.remoteFiles.currentEntry, 5), false);
			}

			writeByte(66);
			writeLabeledLines(Config.text(299), isNetwork ? Config.remoteFiles.getDate(Config.remoteFiles.currentEntry) : Config.formatTime(Config.fileInfo.lastModified(), true), false);

			if (!isNetwork)
			{
				size = Config.fileInfo.totalSize();
				// Shifting right by 10 gives whole kilobytes, e.g. 5242880 bytes shows as 5120.
				writeLabeledLines(Config.text(396), text.append(Config.formatSize(size)).append(" (").append(size >> 10).append(Config.text(310)).append(')').toString(), false);
				text.setLength(0);

				size = Config.fileInfo.availableSize();
				writeLabeledLines(Config.text(397), text.append(Config.formatSize(size)).append(" (").append(size >> 10).append(Config.text(310)).append(')').toString(), false);
			}

			return parseResult();
		}

		if (isNetwork)
		{
			int permissions;

			if ((permissions = Config.parseInt(getQueryParam(action, "c"), -1)) != -1)
			{
				Config.remoteFiles.setPermissions(permissions);
			}
		}
		else
		{
			Config.localFiles.setAttributes(Config.hasFlag(action, "h"), Config.hasFlag(action, "w"), Config.hasFlag(action, "r"));
		}

		return null;
	}

	private Config renderSystemInfo()
	{
		mode = 2;
		needsRefresh = true;
		theme = AppMain.softKeys[AppMain.saveKey];
		activeTab = AppMain.softKeys[AppMain.backKey];

		String action;
		// A null path means the page is being drawn; otherwise the path carries submitted form
		// values to apply.
		if ((action = getPath()) == null)
		{
			addLocalized(179, 45069);
			writeLabeledLines(Config.text(98), AppMain.deviceInfo(), true);
			writeLabeledLines(Config.text(355), new StringBuffer().append(Config.formatSize(Config.bytesReceived)).append('/').append(Config.formatSize(Config.receivedTraffic + Config.bytesReceived)).toString(), false);
			writeLabeledLines(Config.text(356), new StringBuffer().append(Config.formatSize(Config.bytesSent)).append('/').append(Config.formatSize(Config.sentTraffic + Config.bytesSent)).toString(), false);
			writeField(Config.actionUrl(25392), new StringBuffer().append('[').append(Config.text(20)).append(']').toString());
			writeByte(66);
			writeLabeledLines(new StringBuffer().append(Config.text(99)).append(' ').toString(), new StringBuffer().append(Config.formatSize(Config.totalTraffic)).append(" (").append(Config.totalTraffic >> 10).append(Config.text(310)).append(')').toString(), true);
			writeField(Config.actionUrl(25393), new StringBuffer().append('[').append(Config.text(20)).append(']').toString());
			drawFrame(false, 0, 2);
			writeLabeledLines(Config.text(357), "", true);
			writeLabeledLines(Config.text(279), new StringBuffer(). append(Runtime.getRuntime().freeMemory()).append(Config.text(309)).toString(), false);
			writeLabeledLines(Config.text(358), new StringBuffer().
					append(Config.memoryLimit).
					append(Config.text(309)).
					append(Config.staticMemory ? " (Static)" : " (Dynamic)").
					toString(), false);
			writeLabeledLines(Config.text(360), new StringBuffer().
					append(Runtime.getRuntime().totalMemory()).
					append(Config.text(309)).
					toString(), false);	
			writeHeading(Config.text(16), new StringBuffer().append(Config.sectionPrefix).append("0").toString());
			writeByte('(');
			writeText(Config.text(485), 0);
			appendTextField(1, "m", String.valueOf(Config.memoryLimit));
			writeText(Config.text(486), 0);
			appendTextField(1, "t", String.valueOf(Config.cacheTtl));
			writeByte(66);
			writeField(Config.actionUrl(25394), Config.text(359));
			writeByte(')');
			return parseResult();
		}

		// On a missing or unparsable value, the current setting is kept as the fallback.
		Config.memoryLimit = Config.parseInt(getQueryParam(action, "m"), (int) Config.memoryLimit);
		Config.cacheTtl = Config.parseInt(getQueryParam(action, "t"), Config.cacheTtl);

		Config.save();
		currentPage.refresh(false);

		return null;
	}

	// Settings page
	private Config renderSettings()
	{
		mode = 2;
		hasFocus = true;
		theme = AppMain.softKeys[AppMain.optionsKey];
		activeTab = AppMain.softKeys[AppMain.backKey];
		needsRefresh = true;

		String action;
		String url;
		String proxyHost;
		String proxyUser;
		String key;

		if ((action = getPath()) == null)
		{
			AppMain.current.loader.state = 0;
			// Nothing is written when there is no connection manager, and the caller receives
			// null.
			if (Config.connectionManager == null)
			{
				return null;
			}

			url = Config.connectionManager.getUrl();
			proxyUser = Config.nonNull(Config.connectionManager.getProxy());
			key = Config.nonNull(Config.connectionManager.getKey());

			addEntry(Config.text(188), Config.actionUrl(17458));
			writeHeading(Config.text(297), null);
			appendTextField(3, "U", url);
			writeByte(66);
			
			appendCheckbox("a", 364, Config.loadImages);
			
			writeHeading(Config.text(322), Config.actionUrl(17461));

			// the folder picked in the chooser (17461, useFolder) when there is one
			appendTextField(3, "s", baseUrl != null ? baseUrl : Config.formatHost(Config.hostOf(url)));
			
			writeHeading(Config.text(478), null);
			appendCheckbox("e", 479, Config.proxyEnabled);
			
			appendTextField(3, "R", proxyUser);
			
			appendCheckbox("u", 440, Config.useLogin);
			appendTextField(4, "A", Config.authString);
			
			appendCheckbox("k", 590, Config.keyEnabled);
			appendTextField(0, "K", Config.nonNull(key));

			appendCheckbox("w", 543, false);
			appendTextField(4, "W", Config.tunnelHost != null && Config.tunnelHost.length() > 0 ? Config.tunnelHost : "-");

			appendCheckbox("x", 587, Config.tunnelEnabled);

			writeHeading(Config.text(365), null);

			if (Config.platform == 2 || Config.platform == 3)
			{
				appendRadioButton("l", "1", 366, Config.fullLayout && !Config.altLayout);
			}

			appendRadioButton("l", "2", 502, Config.altLayout);
			appendRadioButton("l", "3", 503, !Config.fullLayout && !Config.altLayout);

			writeHeading(Config.text(367), null);
			appendCheckbox("b", 368, Config.largeFont);
			appendCheckbox("h", 369, Config.hideStatus);

			writeHeading(Config.text(468), null);
			appendRadioButton("V", "1", 12, !Config.protocolV2 && !Config.protocolV3);
			appendRadioButton("V", "2", 505, Config.protocolV2);
			appendRadioButton("V", "3", 506, Config.protocolV3);

			drawFrame(false, 0, 2);
			writeText(Config.text(370), 0);
			appendTextField(1, "B", String.valueOf(Config.backlightLevel));
			return parseResult();
		}

		url = Config.urlCode(getQueryParam(action, "U"), true, false);
		if (!url.startsWith("http://"))
		{
			url = new StringBuffer().append("http://").append(url).toString();
		}

		proxyHost = Config.urlCode(getQueryParam(action, "s"), true, false);
		baseUrl = null;
		proxyUser = Config.urlCode(getQueryParam(action, "R"), true, false);
		// The assignment stores the checkbox state; when the box is unchecked, the user value read
		// above is dropped.
		if (!(Config.proxyEnabled = Config.hasFlag(action, "e")))
		{
			proxyUser = null;
		}
		if (!(Config.keyEnabled = Config.hasFlag(action, "k")))
		{
			key = null;
		}
		else
		{
			key = Config.urlCode(getQueryParam(action, "K"), true, false);
		}

		Config.authString = Config.urlCode(getQueryParam(action, "A"), true, false);

		Config.settingsChanged = true;
		Config.useLogin = Config.hasFlag(action, "u");
		Config.loadImages = Config.hasFlag(action, "a");
		// Only "1" selects the full layout and only "2" the alternate one; "3" leaves both off.
		Config.fullLayout = getQueryParam(action, "l").equals("1");
		Config.altLayout = getQueryParam(action, "l").equals("2");
		if (Config.hasFlag(action, "w"))
		{
			Config.tunnelHost = getQueryParam(action, "W");
			Config.tunnelEnabled = Config.hasFlag(action, "x");
		}
		else
		{
			Config.tunnelHost = null;
			Config.tunnelEnabled = false;
		}

		String tempBacklight;
		boolean refreshRequired = false;
		boolean flag;

		if ((flag = Config.hasFlag(action, "b")) != Config.largeFont)
		{
			Config.largeFont = flag;
			refreshRequired = true;
		}

		Config.hideStatus = Config.hasFlag(action, "h");
		Config.proxyAddress = Config.parseHost(proxyHost);

		// Each protocol flag is true only for its own value, so "1" clears both; any change forces
		// a settings save.
		if ((flag = "2".equals(getQueryParam(action, "V"))) != Config.protocolV2)
		{
			Config.protocolV2 = flag;
			refreshRequired = true;
		}

		if ((flag = "3".equals(getQueryParam(action, "V"))) != Config.protocolV3)
		{
			Config.protocolV3 = flag;
			refreshRequired = true;
		}

		if ((tempBacklight = getQueryParam(action, "B")) != null)
		{
			// An unparsable level falls back to 5, and the result is clamped to at most 255.
			int level = Config.min(Config.abs(Config.parseInt(tempBacklight, 5)), 255);
			if (Config.backlightLevel != level)
			{
				Config.backlightLevel = level;
				refreshRequired = true;
			}
		}

		// Settings are saved here only when font, protocol or backlight changed.
		if (refreshRequired)
		{
			Config.save();
		}

		String host = Config.nonNull(url);
		String base = Config.nonNull(proxyHost);
		proxyUser = Config.nonNull(proxyUser);
		String keyText = Config.nonNull(key);

		if (Config.connectionManager != null)
		{
			// firstRun is cleared before configuring, so the first-run configuration happens once;
			// an edit returns to screen 1 instead of connecting.
			if (Config.firstRun)
			{
				Config.firstRun = false;
				Config.connectionManager.configure(host, keyText, proxyUser, base, true);
			}
			else if (editing)
			{
				editing = false;
				Config.connectionManager.configure(host, keyText, proxyUser, base, false);
				Config.openScreen(1);
			}
			else
			{
				Config.connectionManager.configure(host, keyText, proxyUser, base, false);
				Config.connectionManager.connect(base);
			}
		}

		return null;
	}
	
	private Config renderStatus(boolean dir)
	{
		mode = 2;
		allowCache = true;
		if (currentPage.userState == 0)
		{
			if (dir)
			{
				remoteFilesShown = true;
				if (RemoteListing.fromServer)
				{
					theme = AppMain.softKeys[AppMain.backKey];
					activeTab = AppMain.softKeys[AppMain.backKey];
				}
				else
				{
					theme = AppMain.softKeys[AppMain.backKey];
					activeTab = AppMain.softKeys[AppMain.backKey];
				}
			}
			else
			{
				hasFocus = true;
				theme = AppMain.softKeys[AppMain.closeKey];
				activeTab = AppMain.softKeys[AppMain.backKey];
			}
		}
		else
		{
			theme = AppMain.softKeys[AppMain.backKey];
			activeTab = AppMain.softKeys[AppMain.backKey];
		}

		// A directory status links to the cached-page action; any other status links to the
		// settings action.
		if (dir)
		{
			addEntry(TransferProgress.cachedText, Config.actionUrl(61456));
		}
		else
		{
			addEntry(Config.text(Config.fileOperation != null && Config.fileOperation.type == FileOperation.UPLOAD ? 189 : 188), Config.actionUrl(17456));
		}

		return parseResult();
	}

	private Config renderLines()
	{
		mode = 2;
		hasFocus = true;
		theme = AppMain.softKeys[AppMain.backKey];
		activeTab = AppMain.softKeys[AppMain.backKey];

		addLocalized(304, 17462);
		
		writeHeading(Config.text(304), null);

		String[] lines;
		if ((lines = Config.split(getPath(), 0, '\0')).length == 0)
		{
			theme = AppMain.softKeys[AppMain.backKey];
			activeTab = AppMain.softKeys[AppMain.backKey];
		}

		int inHeader = 1;
		StringBuffer temp = new StringBuffer(0);

		for (int i = 0, len = lines.length; i < len; ++i)
		{
			String str;
			if ((str = lines[i]) == null || str.length() <= 0)
			{
				continue;
			}
			// inHeader stays 1 while in the header block; the first line starting with '\001' ends that
			// block, draws a frame and is itself skipped, and later lines all go out with format
			// 4.
			if (str.charAt(0) != '\001' && inHeader != 0)
			{
				// Inside the header, index 1 becomes a link and even indexes become "label: "
				// captions, so lines are expected in label and value pairs.
				if (i == 1)
				{
					appendLink(str, str, 8);
				}
				else
				{
					if (i % 2 == 0)
					{
						writeText(temp.append(str).append(": ").toString(), 0);
					}
					else
					{
						writeText(str, 1);
					}
				}
				temp.setLength(0);
			}
			else
			{
				// the first marked line only closes the header block
				if (inHeader != 0)
				{
					inHeader = 0;
					drawFrame(false, 5, 2);
					continue;
				}
				writeText(str, 4);
			}

			writeByte('B');
		}

		return parseResult();
	}

	private Config encodeResource(short headerFlag)
			throws IOException
	{
		int length;
		if (currentPage.resourceData == null || (length = currentPage.resourceData.length) < 0)
		{
			return null;
		}

		mode = 2;
		smsDialog = false;
		theme = AppMain.softKeys[AppMain.optionsKey];
		activeTab = AppMain.softKeys[AppMain.backKey];

		int originalSize = length;
		// The buffer gets one sixth more room than the raw data, e.g. 600 bytes gives 700; the
		// header records both the original and the grown size.
		length += length / 6;
		buffer = new ByteStream(length);
		out = new DataOutputStream(buffer);
		// fixed header before the page content
		out.write(280);
		out.write(51);
		out.writeInt(originalSize);
		out.writeInt(length);
		out.writeShort(0);
		out.writeShort(5);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeInt(0);
		out.writeShort(2000);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.write(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		writeTitle(currentPage.title != null && currentPage.title.length() > 0 ? currentPage.title : FileUtil.fileName(Config.fileInfo.getPath()));
		// Page links are written both before and after the resource text.
		renderPageLinks(true, (short) 0);
		renderText(currentPage.resourceData, 7);
		writeByte('B');
		renderPageLinks(false, (short) 0);
		return parseResult();
	}

    private void renderText(char[] chars, int flags) throws IOException {
        int len;
        if (chars != null && (len = chars.length) != 0) {
            int end;
            for (int start = 0; start < len; start = end) {
                int chunkSize = (start + 512 > len ? Config.abs(len - start) : 512);
                String chunk = new String(chars, start, chunkSize);
                boolean inUrl = false;
                chunk = Config.nonNull(chunk);
                // find where the first link of this chunk starts
                int idx = chunk.indexOf("http://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                int minIdx = idx;
                idx = chunk.indexOf("https://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("ftp://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("tel://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("file:///");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                if (minIdx == 0) {
                    inUrl = true;
                } else if (minIdx < chunkSize) {
                    // plain text stops where the next link begins
                    chunkSize = minIdx;
                }
                int offset = start;
                end = start;
                for (int pos = start; pos < start + chunkSize; pos++) {
                    char c = chars[pos];
                    if (c == 10 || c == 13 || inUrl) {
                        if (inUrl) {
                            boolean isValidChar = false;
                            if (c >= 48 && c <= 57) {
                                isValidChar = true;
                            } else if (c >= 65 && c <= 90) {
                                isValidChar = true;
                            } else if (c >= 97 && c <= 122) {
                                isValidChar = true;
                            } else if ("$-_.+!*,~;/?:@&=#%".indexOf(c) != -1) {
                                isValidChar = true;
                            }
                            if (isValidChar) {
                                end = pos + 1;
                                continue;
                            }
                        }
                        writeTextOffset(offset);
                        String segment = new String(chars, offset, end - offset);
                        if (!inUrl) {
                            writeViewText(segment);
                            writeByte(66);
                            offset = pos + 1;
                            end = offset;
                            continue;
                        }
                        // the link ends at the first character that cannot belong to it
                        appendLink(segment, segment, 7);
                        offset = pos;
                        end = pos;
                        break;
                    }
                    end = pos + 1;
                }
                if (end > offset) {
                    writeTextOffset(offset);
                    String remainder = new String(chars, offset, end - offset);
                    if (!inUrl) {
                        writeViewText(remainder);
                    } else {
                        appendLink(remainder, remainder, 7);
                    }
                    if (end < chars.length && (chars[end] == 10 || chars[end] == 13)) {
                        writeByte(66);
                    }
                }
            }
            return;
        }
    }

    /** A run of the text viewer: wrapped (84), or with word wrap off (53252) kept on one line (8). */
    private void writeViewText(String text) {
        if (Config.textWrap) {
            writeText(text, 0);
            return;
        }
        try {
            out.write(89);
            out.write(builtInFontBase);
            out.write(8);
            out.writeUTF(text);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void renderPageLinks(boolean atTop, short s) {
        int pageCount = currentPage.totalItems / Config.pageSize;
        if (Config.pageSize * pageCount < currentPage.totalItems) {
            pageCount++;
        }
        if (pageCount > 1) {
            if (!atTop) {
                drawFrame(false, 0, 2);
            }
            StringBuffer text = new StringBuffer();
            if (currentPage.pagingMode != 2) {
                // one entry per page; the current page is plain text, the others are links
                int pageNumber = 1;
                while (pageNumber <= pageCount) {
                    text.setLength(0);
                    text.append(String.valueOf(pageNumber)).append('.');
                    String token = text.toString();
                    if (Config.pageSize * (pageNumber - 1) == currentPage.pageOffset) {
                        writeText(token, 0);
                    } else {
                        text.setLength(0);
                        text.append(Config.actionUrl(29798));
                        text.append('\u0000');
                        text.append(String.valueOf(pageNumber));
                        appendLink(text.toString(), token, 7);
                    }
                    pageNumber++;
                }
            } else if (currentPage.pagingMode == 2) {
                text.append(Config.actionUrl(29798));
                text.append('\u0000');
                if (currentPage.pageOffset > 0) {
                    text.append("<<");
                    appendLink(text.toString(), "<<", 7);
                    text.setLength(text.length() - 2);
                }
                if (currentPage.pageOffset + ((Integer)currentPage.pageSizes.lastElement()).intValue() < currentPage.totalItems) {
                    text.append(">>");
                    appendLink(text.toString(), ">>", 7);
                }
            }
            if (atTop) {
                drawFrame(false, 0, 2);
            }
        }
    }

    private Config buildHomePage() {
        if (Config.accounts == null) {
            Config.accounts = new Vector(0);
        }
        Config.resetState(false, false);
        mode = 2;
        listPage = true;
        backgroundColor = Config.colors[10];
        textColor = Config.colors[12];
        linkSpacing = 4;
        theme = AppMain.softKeys[AppMain.optionsKey];
        activeTab = AppMain.softKeys[AppMain.backKey];
        addLocalized(512, 61446);
        writeByte(66);
        if (Config.accounts != null && !Config.accounts.isEmpty()) {
            int i = 0;
            while (i < Config.accounts.size()) {
                appendLink("setfac:///" + i,
                        '\u00bb' + ((String[])Config.accounts.elementAt(i))[0],
                        (i == Config.activeAccount && Config.session != null && Config.session.isConnected()) ? 8 : 7);
                writeByte(66);
                i++;
            }
            needsRefresh = true;
        }
        return parseResult();
    }

    private Config buildAccountForm(String[] values, int index) {
        mode = 2;
        theme = AppMain.softKeys[AppMain.saveKey];
        activeTab = AppMain.softKeys[AppMain.backKey];
        needsRefresh = true;
        String path;
        if ((path = getPath()) != null) {
            // the form was submitted: read its fields back
            String[] fields = new String[16];
            fields[0] = Config.nonNull(Config.urlCode(getQueryParam(path, "n"), true, false));
            fields[1] = Config.nonNull(Config.urlCode(getQueryParam(path, "h"), true, false));
            if (fields[0] != null && fields[1] != null && fields[0].length() != 0 && fields[1].length() != 0) {
                fields[2] = Config.nonNull(Config.urlCode(getQueryParam(path, "p"), true, false));
                fields[3] = Config.nonNull(Config.urlCode(getQueryParam(path, "u"), true, false));
                fields[4] = Config.nonNull(Config.urlCode(getQueryParam(path, "w"), true, false));
                fields[5] = Config.nonNull(Config.urlCode(getQueryParam(path, "a"), true, false));
                fields[6] = (Config.hasFlag(path, "A") ? "1" : "0");
                fields[7] = Config.nonNull(Config.urlCode(getQueryParam(path, "s"), true, false));
                fields[8] = Config.nonNull(Config.urlCode(getQueryParam(path, "r"), true, false));
                fields[9] = (Config.hasFlag(path, "N") ? "1" : "0");
                fields[10] = Config.nonNull(Config.urlCode(getQueryParam(path, "t"), true, false));
                fields[11] = Config.nonNull(Config.urlCode(getQueryParam(path, "f"), true, false));
                if (fields[11].length() > 0 && fields[11].charAt(0) != '/') {
                    fields[11] = '/' + fields[11];
                }
                fields[12] = Config.nonNull(Config.urlCode(getQueryParam(path, "l"), true, false));
                fields[13] = (Config.hasFlag(path, "P") ? "1" : "0");
                fields[14] = (Config.hasFlag(path, "C") ? "1" : "0");
                fields[15] = (Config.hasFlag(path, "1") ? "1" : "0");
                if (editing) {
                    editing = false;
                    editingFields = fields;
                    if (fields[12].length() > 0) {
                        Config.prepareStorage();
                        Config.localFiles.setLocalDir(Config.toLocalPath(fields[12]));
                    }
                    Config.openScreen(20);
                    return null;
                }
                if (editIndex == -1 || editIndex >= Config.accounts.size()) {
                    Config.accounts.addElement(fields);
                } else {
                    Config.replaceAt(Config.accounts, fields, editIndex);
                }
                Config.dirty = true;
                Config.save(null);
                AppMain.instance.openPage(61446);
            } else {
                canvas.closePage(false, currentPage);
                canvas.showAlert(2500, Config.text(521), Config.text(9));
            }
            baseUrl = null;
            editingFields = null;
            return null;
        }
        if (values == null) {
            values = new String[16];
        }
        addLocalized(9, 61448);
        editIndex = index;
        writeHeading(Config.text(9), null);
        writeText(Config.text(513), 0);
        appendTextField(4, "n", Config.nonNull(values[0]));
        writeByte(66);
        writeText(Config.text(514), 0);
        appendTextField(3, "h", Config.nonNull(values[1]));
        writeByte(66);
        writeText(Config.text(515), 0);
        appendTextField(1, "p", (values[2] != null ? values[2] : "21"));
        writeByte(66);
        writeText(Config.text(516), 0);
        appendTextField(4, "u", Config.nonNull(values[3]));
        writeByte(66);
        writeText(Config.text(517), 0);
        writeByte(112);
        writeString("w");
        writeString(Config.nonNull(values[4]));
        writeByte(66);
        writeText(Config.text(518), 0);
        appendTextField(4, "a", Config.nonNull(values[5]));
        writeByte(66);
        appendCheckbox("A", 519, (values[6] != null ? values[6].equals("1") : false));
        writeByte(66);
        writeText(Config.text(516), 0);
        appendTextField(4, "s", (values[7] != null ? values[7] : "anonymous"));
        writeByte(66);
        writeText(Config.text(517), 0);
        appendTextField(4, "r", (values[8] != null ? values[8] : "anonymous@host.domain"));
        drawFrame(false, 0, 2);
        writeText(Config.text(525), 0);
        appendTextField(4, "f", Config.nonNull(values[11]));
        writeByte(66);
        writeHeading(Config.text(526), Config.actionUrl(17461));
        appendTextField(4, "l", (baseUrl != null && baseUrl.length() > 0 ? baseUrl : Config.nonNull(values[12])));
        writeByte(66);
        drawFrame(false, 0, 2);
        appendCheckbox("P", 578, "1".equals(values[13]));
        drawFrame(false, 0, 2);
        appendCheckbox("N", 520, "1".equals(values[9]));
        writeByte(66);
        writeText(new StringBuffer().append(Config.text(207)).append("[").append(Config.text(209)).append("]").toString(), 0);
        appendTextField(1, "t", (values[10] != null ? values[10] : "90"));
        drawFrame(false, 0, 2);
        appendCheckbox("C", 535, (values[14] != null ? "1".equals(values[14]) : true));
        drawFrame(false, 0, 2);
        appendCheckbox("1", 593, "1".equals(values[15]));
        return parseResult();
    }

    private Config buildFeedList() throws IOException {
        theme = AppMain.softKeys[AppMain.optionsKey];
        activeTab = AppMain.softKeys[AppMain.menuKey];
        needsRefresh = true;
        feedsShown = true;
        int i;
        int count;
        Vector list = canvas.feeds.items;
        writeHeader(0);
        if (list != null && (count = list.size()) > 0) {
            if (canvas.feeds.offset >= count) {
                canvas.feeds.offset = 0;
            }
            i = (Config.pagedFeeds ? canvas.feeds.offset : 0);
            count = Config.min((Config.pagedFeeds ? canvas.feeds.offset + Config.feedPageSize : count), count);
            StringBuffer sb = new StringBuffer();
            writeTitle(sb.append(Config.text(595)).append(" [").append(i + 1).append("/").append(count).append("]").toString());
            if (Config.pagedFeeds && canvas.feeds.offset + Config.feedPageSize < list.size()) {
                writeField(Config.actionUrl(53270), ">>");
                drawFrame(false, 0, 2);
            }
            Object[] item;
            for (; i < count && (item = (Object[])list.elementAt(i)) != null; i++) {
                sb.setLength(0);
                sb.append(i + 1).append('.').append((String)item[0]);
                if (canvas.feeds.readItems.contains(sb.toString())) {
                    writeGap(1);
                    drawImage(String.valueOf(23), null, true);
                    writeGap(2);
                    appendLink((String)item[0], sb.toString(), 1);
                } else {
                    appendLink((String)item[0], sb.toString(), 0);
                }
                writeByte(66);
                writeByte(76);
                String link = Config.stripMarkup((String)item[1], false);
                writeString(link);
                link = Config.plainText(link);
                if (!Config.noWrap) {
                    link = Config.fitText(fonts[7 + builtInFontBase], link, available, false, true);
                }
                writeText(link, 7);
                writeByte(69);
                drawFrame(false, 0, 2);
            }
            if (Config.pagedFeeds && canvas.feeds.offset > 0) {
                writeField(Config.actionUrl(53271), "<<");
            }
        }
        return parseResult();
    }

    private void drawImage(String source, byte[] imageData, boolean builtIn) {
        int i;
        if (!(builtIn | source.startsWith("feed:")) && source != null) {
            if (currentPage.cache == null || !currentPage.cache.containsKey(source)) {
                if (imageData != null && imageData.length != 0) {
                    if (currentPage.cache != null) {
                        currentPage.cache.put(source, Image.createImage(imageData, 0, imageData.length));
                    }
                } else {
                    writeDrawCommand((Config.parseInt(source, -1) != 17 ? 11 : 17), 12, 12, 0, 32666);
                    return;
                }
            }
            if (!builtIn && currentPage.cache != null && imageCount < 100) {
                currentPage.imageKeys[imageCount] = source;
                writeDrawCommand(imageCount, 12, 12, 0, 32764);
                imageCount++;
                return;
            }
        }
        if ((i = Config.parseInt(source, -1)) != -1) {
            writeDrawCommand(i, 12, 12, 0, 32666);
            return;
        }
        writeImageData(imageData, 12, 12, 0);
    }

    private void appendTextField(int inputKind, String name, String value) {
        writeByte(120);
        writeByte(inputKind);
        writeString(name);
        writeString(value);
    }

    private void appendCheckbox(String name, int textId, boolean checked) {
        writeByte(99);
        writeShort(0);
        writeString(name);
        writeString("1");
        writeByte(checked ? 1 : 0);
        writeText(Config.text(textId), 0);
        writeByte(66);
    }

    private void appendRadioButton(String name, String value, int textId, boolean checked) {
        String label = Config.text(textId);
        writeByte(114);
        writeShort(0);
        writeString(name);
        writeString(value);
        writeByte(checked ? 1 : 0);
        writeText(label, 0);
        writeByte(66);
    }

    private void appendLink(String url, String label, int format) {
        writeByte(76);
        writeString(url);
        writeText(label, format);
        writeByte(69);
    }

    /** View position {scrollTop, selection} the window had on this page when it left it. */
    public int[] position;

    private void releaseMemory(int bytes) {
        clearIcons();
        ensureFreeMemory(bytes);
    }

    /**
     * A page font from record 83: face, Font style bits (1 bold, 2 italic, 4 underlined), 0x10
     * centred or 0x20 right aligned, and the colour in the bits above the low byte.
     */
    private void defineFont(int face, int style, int index) {
        if (index >= fonts.length) {
            Font[] grown = new Font[index + 1];
            System.arraycopy(fonts, 0, grown, 0, fonts.length);
            fonts = grown;
            fontColors = Config.grow(fontColors, index + 1);
            alignments = Config.grow(alignments, index + 1);
        }
        fontColors[index] = style >>> 8;
        alignments[index] = (style & 0x10) != 0 ? 1 : (style & 0x20) != 0 ? 2 : 0;
        int fontStyle = style & 7;
        if (Config.noBold) {
            fontStyle &= ~Font.STYLE_BOLD;
        }
        fonts[index] = Font.getFont(face == Font.FACE_SYSTEM || face == Font.FACE_MONOSPACE ? face : Font.FACE_PROPORTIONAL, fontStyle, Config.fontSize);
    }

    /**
     * Runs before the records of a page and after them. After them the tables are cut to what the
     * page used, and the entry the header names gets the focus.
     */
    private void processPage(Config page) {
        entryCount = count;
        if (count == 0 && lastLine == 0) {
            defaultFocus = 0;
            return;
        }
        if (labels != null && anchorCount < labels.length) {
            String[] names = new String[anchorCount];
            System.arraycopy(labels, 0, names, 0, anchorCount);
            labels = names;
            int[] lines = new int[anchorCount];
            System.arraycopy(labelLines, 0, lines, 0, anchorCount);
            labelLines = lines;
        }
        if (page.focusIndex > 0 && page.focusIndex < count && currentPage != null && currentPage.loader == this && currentPage.selection < 0) {
            currentPage.selection = entryStarts[page.focusIndex];
        }
    }

    private void releaseResources() {
        releaseData();
        data = null;
        imageCache = null;
        recordBuffer = null;
    }

    /** Clears the layout counters, so the loader can lay out a page from the start. */
    private void resetState() {
        count = 0;
        itemCount = 0;
        imageCount = 0;
        anchorCount = 0;
        lastLine = 0;
        lineWidth = 0;
        indentWidth = 0;
        lastBlock = -1;
        linkDepth = -1;
        currentFont = -1;
        styleWritten = false;
        formAction = null;
        formIndex = 0;
        isLoading = false;
    }

    /** Help topics: the short guide, then the key shortcuts and the online help. */
    private void addHelpLinks() {
        writeAbout();
        writeByte(86);
        writeField(Config.actionUrl(76), Config.text(30));
        writeByte(66);
        if (Config.helpUrl != null && Config.helpUrl.length() > 0) {
            writeField(Config.helpUrl, Config.text(19));
            writeByte(66);
        }
    }

    /** The page's address with its form query and #fragment. */
    public final String getAddress() {
        return getFullUrl(true);
    }

    /** A built-in page (its address is a command). */
    public final boolean isInternal() {
        String url = getUrl();
        return url == null || Config.parseCode(url) != -1;
    }

    /** The address of the link at that offset, or null when no link starts there. */
    public final String linkUrl(int offset) {
        return readString(offset);
    }

    /** The number of the entry (link or field, counted from 0) at that offset, or -1. */
    public final int entryIndexAt(int offset) {
        return offset < 0 ? -1 : indexOfEntry(offset);
    }

    public final int getEntryCount() {
        return count;
    }

    /** Built anew when the window comes back to it (lists, menus and forms that show settings). */
    public final boolean refreshOnReturn() {
        return needsRefresh;
    }

    /** The laid-out data was released (or never made). */
    public final boolean isDisposed() {
        return data == null || lineOffsets == null;
    }

    /** Opens or closes block n, as the heading link ("prefix" + n) before it asks. */
    public final void toggleBlock(int n) {
        if (n >= 0 && n <= lastBlock && n < expanded.length) {
            setVisible(blockStart[n], !expanded[n]);
        }
    }

    /** The form field at that offset, or null when the entry there is a link. */
    public final PageItem itemAt(int offset) {
        if (data == null || items == null || offset < 0 || offset + 2 >= data.length) {
            return null;
        }
        switch (data[offset]) {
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
                int index = Config.readLength(data, offset + 1);
                return index < items.length ? items[index] : null;
            default:
                return null;
        }
    }

    /** The fields of a form as they are sent: name=value pairs joined by '&'. */
    public final String formQuery(int form, PageItem submit) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; items != null && i < items.length && items[i] != null; i++) {
            if (items[i].formIndex == form) {
                items[i].appendTo(query, submit);
            }
        }
        return query.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cx");
        sharedBuffer = new ByteStream();
        activeLoaders = new Vector();
        sharedConnection = null;
        sharedInput = null;
        editingFields = null;
    }

    public static void staticSuperCleaningRoutine() {
        sharedBuffer = null;
        busy = false;
        sharedConnection = null;
        sharedInput = null;
        editing = false;
        editIndex = 0;
        baseUrl = null;
        editingFields = null;
        activeLoaders = null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
