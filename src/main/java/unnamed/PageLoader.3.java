package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
    private int progress;
    public int contentLength;
    public Image logoImage;
    public Image background;
    private DataOutputStream out;
    public int lineCount;
    public Chunk[] items;
    public byte[] data;
    private AppMain canvas;
    public static ByteStream sharedBuffer;
    public int cursor;
    public Config currentPage;
    public boolean busy3;
    private Chunk currentChunk;
    private long startTime;
    private String[] labels;
    public PageInfo info;
    private HttpConnection connection;
    private InputStream input;
    private RecordInflater dataSource;
    public boolean[] flags;
    public int[] charWidths;
    public int[] lineHeights;
    private int frameIndex;
    public int[] widths;
    public boolean isLoading;
    public int[] counts;
    private int[] xs;
    private int[] ys;
    private byte[] iconData;
    public Image[] imageCache;
    public int[] offsets;
    public int scrollOffset;
    private boolean flushed;
    public int lastLine;
    private ByteStream buffer;
    private int clipWidth;
    private int clipHeight;
    public int[] widths2;
    public int[] heights2;
    public int[] counts2;
    private int depth;
    public String currentUrl;
    public int[] positions;
    public int bytesRead;
    private byte[] copyBuffer;
    public Object[] arguments;
    public int state;
    public int index;
    public boolean enabledFlag = false;
    public int count;
    public String commandText;
    public int count2;
    private int lastImageIndex;
    public String fragment;
    public boolean wrapText;
    public boolean cancelled;
    private int available;
    private int pendingIndex;
    public int mode;
    public boolean secure;
    public boolean bodyLoaded;
    public boolean bold;
    public boolean headerLoaded;
    public boolean aborted;
    public boolean cancelPending;
    public int loadPhase;
    private int errorCode;
    private int errorSub;
    public Font[] fonts;
    public int[] colors2;
    private int[] alignments;
    private boolean headersSent = false;
    public byte actionCode;
    private boolean closing;
    public static Vector activeLoaders;
    private static HttpConnection connection2;
    private static DataInputStream sharedInput;
    public ByteArrayOutputStream recordBuffer;
    private boolean drained;
    
    private void addLocalized(final int titleIndex, final int idIndex) {
        this.addEntry(Config.getString(titleIndex), Config.getLabel(idIndex));
    }
    
    private void addEntry(final String label, final String value) {
        this.writeHeader(0);
        this.sendHeader(Config.encodeLabel(label));
        // With a null value only the header and encoded label are written.
        if (value != null) {
            this.writeByte2(70);
            this.writeUtf(value);
            this.writeByte2(0);
            this.writeUtf("");
        }
    }
    
    private static String getCurrentName(final boolean pageMode) {
        final String currentName = pageMode ? Config.currentItem.fileName : Config.currentFile.name;
        // A null name and the parent entry ".." both give "".
        if (currentName == null || currentName.equals("..")) {
            return "";
        }
        return currentName.toLowerCase();
    }
    
    private void addFileItems() throws IOException {
        final String lowerCase = Config.currentFile.name.toLowerCase();
        final boolean known = FileTypes.isKnownType(lowerCase);
        this.addMenuItem(26163, 347, !known);
        this.addMenuItem(26164, 348, !known);
        this.addMenuItem(26165, 349, !known);
        this.sendTerminator();
        // An unknown type gets true as the last argument of every item; this one also gets it for
        // a known type that is not image, audio or text.
        this.addMenuItem(26167, 351, !known || (!FileTypes.isImageType(lowerCase) && !FileTypes.isAudioType(lowerCase) && !FileTypes.isTextType(lowerCase)));
        this.addMenuItem(26168, 352, !known || (!lowerCase.endsWith(".oms") && !lowerCase.endsWith(".omc")));
        // Storage mode 4 leaves this item out.
        if (Config.storageMode != 4) {
            this.addMenuItem(45071, 353, !known);
        }
    }
    
    private void addConnectionItems(final int n) throws IOException {
        this.addMenuItem(61453, 531, n == -1);
        this.addMenuItem(61445, 510, !Config.currentItem.isAvailable());
        this.sendTerminator();
        this.addMenuItem(61449, 160, false);
        this.addMenuItem(61450, 16, n == -1);
        this.addMenuItem(61451, 15, n == -1);
    }
    
    private void addPathItems(final boolean pageMode) throws IOException {
        final String current = pageMode ? Config.currentItem.fileName : Config.currentFile.name;
        final boolean directory = FileTypes.isDirectory(current == null ? "" : current.toLowerCase());
        final boolean b = !directory && (pageMode ? (!Config.currentItem.readable) : (!Config.currentFile.openable));
        if (pageMode) {
            this.addMenuItem(61442, 188, b || Config.readOnly);
        }
        else {
            this.addMenuItem(24880, 201, b);
        }
        if (!pageMode) {
            this.addMenuItem(24881, 190, Config.storageMode == 4 || b);
        }
        if (!this.canvas.simpleMode) {
            this.addMenuItem(24882, 200, pageMode ? (!Config.currentItem.isAvailable() || Config.currentItem.link == null) : (Config.storageMode == 1));
        }
        if (!pageMode && !this.canvas.simpleMode) {
            this.addMenuItem(24883, 321, false);
        }
        this.addMenuItem(24884, 15, b);
        this.addMenuItem(24885, 323, !directory);
        this.addMenuItem(24887, 274, b);
        if (!pageMode) {
            if (!this.canvas.simpleMode) {
                this.sendTerminator();
                this.addMenuItem(293, 571, !directory);
            }
            if (Config.currentItem != null && Config.currentItem.isAvailable()) {
                this.sendTerminator();
                this.addMenuItem(61443, 509, b || Config.readOnly);
            }
        }
    }
    
    /**
     * Bit 0x2 asks for bold unless Config.noBold is set. Bit 0x10 wins over 0x20 for alignment. 64
     * and 1 are Font.FACE_PROPORTIONAL and Font.STYLE_BOLD.
     */
    private void setFont(final int j, final int n, final int n2) {
        this.colors2[n2] = n;
        int style = 0;
        if ((j & 0x2) != 0x0 && !Config.noBold) {
            style = 1;
        }
        this.alignments[n2] = 0;
        if ((j & 0x10) != 0x0) {
            this.alignments[n2] = 1;
        }
        else if ((j & 0x20) != 0x0) {
            this.alignments[n2] = 2;
        }
        this.fonts[n2] = Font.getFont(64, style, Config.fontSize);
    }
    
    private void setLocalizedText(final int n, final String s) {
        final String a = Config.localize(s);
        if (a != null && a.length() != 0) {
            this.appendParam(n, a);
        }
    }
    
    public final void processEntries() {
        for (int i = 0; i < this.count2; ++i) {
            this.getImage(i);
        }
    }
    
    public PageLoader(final AppMain canvas, final Config currentPage, final String s, final String currentUrl, final String s2, final byte[] array, final boolean b) {
        // A record buffer is created only when requested and the URL is not already cached.
        if (b && Config.findCached(s) == -1) {
            this.recordBuffer = new ByteArrayOutputStream();
        }
        this.headerLoaded = false;
        this.bodyLoaded = false;
        this.bold = false;
        this.aborted = false;
        this.index = -1;
        this.enabledFlag = false;
        this.actionCode = 0;
        this.frameIndex = -1;
        this.clipWidth = -1;
        this.clipHeight = -1;
        this.copyBuffer = new byte[1536];
        this.arguments = new Object[14];
        this.depth = -1;
        this.count = -1;
        this.pendingIndex = -1;
        this.ys = new int[20];
        if (b) {
            this.initFontTable(13);
        }
        this.initFontTable(13);
        this.canvas = canvas;
        this.currentPage = currentPage;
        this.currentUrl = currentUrl;
        this.cancelled = true;
        // Argument slots: 0 holds the URL, 3 the path, 13 the raw data read back by getData.
        this.arguments[0] = s;
        this.arguments[3] = s2;
        this.arguments[13] = array;
        // Usable text width: with width 240, margins 4 and 4 and a scrollbar of 6, available is
        // 226.
        this.available = (currentPage.width - currentPage.leftMargin - currentPage.rightMargin - Config.scrollbarWidth);
    }
    
    public final byte[] getData() {
        return (byte[])this.arguments[13];
    }
    
    /**
     * Only the first call acts, because busy3 stays set. Streams are closed only in states 1, 2
     * and 3.
     */
    public final void cancel() {
        if (!this.busy3) {
            this.busy3 = true;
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
            if (this.busy3) {
                return;
            }
            // With no connection or no session, a background check cancels quietly; a foreground
            // load goes on with loadPhase 2.
            if (!Config.connected || Config.sessionData == null || Config.sessionData[1] == null) {
                if (this.currentPage.backgroundCheck) {
                    this.currentPage.backgroundCheck = false;
                    this.cancel();
                    return;
                }
                this.loadPhase = 2;
            }
            this.headerLoaded = true;
            Config.progressShown = false;
            Config page;
            int n = 0;
            // n is 0, 1 or 2, one for a socket connection mode and one for the proxy, and is
            // passed for two arguments of openPage.
            if (Config.connectionMode.startsWith("socket")) {
                ++n;
            }
            if (Config.useProxy) {
                ++n;
            }
            // For an external URL awaiting confirmation, a local confirmation page is built into
            // the buffer instead of opening the URL.
            if (this.currentPage.confirmPending && Config.confirmExternal && !Config.isLocalUrl(this.getUrl())) {
                this.drained = false;
                final Config currentPage = this.currentPage;
                this.currentPage.selectionStart = -1;
                currentPage.selectionEnd = -1;
                final Config currentPage2 = this.currentPage;
                this.currentPage.focusStart = -1;
                currentPage2.focusEnd = -1;
                final String a = Config.formatUrl(this.getFullUrl(false), false);
                final PageLoader pageLoader = this;
                pageLoader.enabledFlag = true;
                pageLoader.addEntry(Config.getString(389), null);
                pageLoader.initFontTable(13);
                pageLoader.sendInt(Config.themeColors[7]);
                pageLoader.sendChunked(Config.getString(389), 6);
                pageLoader.writeByte2(66);
                pageLoader.sendInt(15132390);
                pageLoader.sendChunked(Config.getString(390), 3);
                pageLoader.writeByte2(66);
                pageLoader.appendLink(a, a, 8);
                page = pageLoader.parseResult();
            }
            else {
                this.drained = true;
                page = this.openPage(this.getUrl(), n, n, true, Config.connectionMode);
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
            if (Config.vibrateOnLoad && this.closing && !this.busy3 && !this.currentPage.backgroundCheck && !this.cancelPending) {
                this.canvas.display.vibrate(500);
                Config.notifyLoaded();
            }
            this.closing = false;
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
            if (this.currentPage.backgroundCheck) {
                NetworkState.accessDenied = (t instanceof SecurityException);
                // Moves the last check time 324,000,000 ms (90 hours) back.
                Config.lastCheckTime = System.currentTimeMillis() - 324000000L;
            }
            if (!this.busy3) {
                final StringBuffer sb = new StringBuffer();
                // The suffix is "(error: code.sub.i)", where i is the index of ':' in the
                // connection mode, or -1. Code 2, sub 5 and mode "socket" give "(error: 2.5.-1)".
                final String string = sb.append("(error: ").append(this.errorCode).append(".").append(this.errorSub).append(".").append(Config.connectionMode.indexOf(":")).append(")").toString();
                // The buffer is cleared and reused for the alert text; the suffix is already
                // copied into string.
                sb.setLength(0);
                switch (this.errorCode) {
                    // Code 0 shows an alert only for the cancel signal; any other throwable is
                    // silent, as is code 8.
                    case 0: {
                        if (t == Config.cancelSignal) {
                            this.canvas.showAlert(sb.append(Config.getString(143)).toString());
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.canvas.showAlert(sb.append(Config.getString(39)).append(" ").append(string).toString());
                        break;
                    }
                    case 2: {
                        this.canvas.showAlert(sb.append(Config.getString(64)).append(" ").append(string).toString());
                        break;
                    }
                    case 18: {
                        Config.clearSession();
                        Config.runTask(new CloseTask(this.canvas, 9));
                        break;
                    }
                    case 19: {
                        this.canvas.showAlert(sb.append(Config.getString(34)).append(" ").append(string).toString());
                        break;
                    }
                    case 8: {
                        break;
                    }
                    default: {
                        this.canvas.showAlert(sb.append(Config.getStringOrDefault(100, new StringBuffer().append(Config.getString(37)).append(" > ").append(Config.getString(9)).toString())).append(" ").append(string).toString());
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
            if (this.busy3) {
                this.setLoadState(10);
            }
            releaseLoader(this);
            this.currentPage.loading = false;
            this.cancelPending = false;
        }
    }
    
    // Removes the finished loader and starts the next queued one, if any.
    public static void releaseLoader(final PageLoader pageLoader) {
        // The loader is removed first, then the head of the queue is taken and started. When the
        // queue is empty, firstElement throws and the catch ends the call, so nothing starts. The
        // lock keeps removal and hand-off atomic against other threads touching the queue.
        try {
            synchronized (PageLoader.activeLoaders) {
                PageLoader.activeLoaders.removeElement(pageLoader);
                final PageLoader pageLoader2 = (PageLoader)PageLoader.activeLoaders.firstElement();
                PageLoader.activeLoaders.removeElement(pageLoader2);
                Config.startLoader(pageLoader2);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * widths[i] holds the running total of charWidths over visible lines up to i. With charWidths
     * {10, 20, 5} and line 1 hidden, widths becomes {10, 10, 15} and contentLength 15. lastLine
     * must be a valid index.
     */
    private void computeOffsets() {
        int depth = 0;
        for (int i = 0; i <= this.lastLine; ++i) {
            if (this.isVisible(i)) {
                depth += this.charWidths[i];
            }
            this.widths[i] = depth;
        }
        this.contentLength = this.widths[this.lastLine];
        this.data = this.buffer.copyBytes();
        if (this.currentPage != null && this.currentPage.positionMode == 3) {
            this.currentPage.position = this.bytesRead;
        }
        else if (this.currentPage != null && this.currentPage.positionMode == 2) {
            this.currentPage.position = this.depth;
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
            int n2;
            if ((n2 = this.lastImageIndex + (this.imageCache.length / 2 / 2)) >= this.imageCache.length) {
                n2 = 0;
            }
            for (int i = n2; i < n2 + this.imageCache.length / 2; ++i) {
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
    
    public final String getFullUrl(final boolean b) {
        String s = this.getUrl();
        if (!b && s != null && s.indexOf(35) != -1) {
            s = s.substring(0, s.indexOf(35));
        }
        if (b && this.fragment != null && s != null && s.indexOf(35) == -1) {
            s = s + "#" + this.fragment;
        }
        final String path = this.getPath();
        if (s != null && path != null) {
            if (!s.endsWith("/") && !path.startsWith("/")) {
                s += "/";
            }
            return s + path;
        }
        return s;
    }
    
    public final void closeStreams() {
        if (this.currentPage.backgroundCheck) {
            this.currentPage.backgroundCheck = false;
            this.canvas.showMessage(-1, Config.getString(522), null);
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
        closeTask.resources.addElement(PageLoader.connection2);
        Config.runTask(closeTask);
        PageLoader.sharedInput = null;
        PageLoader.connection2 = null;
    }
    
    public final String getDescription(final boolean b) {
        String s = (String)this.arguments[1];
        // The " (5/6)" suffix appears only when slot 6 exceeds 1. Slots 2 and 3 give "Title
        // (2/3)". Slot 6 must hold a Short.
        if (b && this.arguments[6] != null && ((Short)this.arguments[6]).shortValue() > 1 && this.arguments[1] != null) {
            s = s + " (" + this.arguments[5] + "/" + this.arguments[6] + ")";
        }
        return s;
    }
    
    public final boolean isCached() {
        final String e = Config.resolveUrl(this.getUrl());
        final String source = this.getSourceName();
        // Null values become "" so the prefix checks below cannot throw.
        final String s = (e != null) ? e : "";
        final String s2 = (source != null) ? source : "";
        // A URL or source with one of these prefixes counts as cached, as does a slot 5 value of
        // -1.
        return this.isLoading || Config.findCached(this.commandText) != -1 || Config.findCached(s) != -1 || s.startsWith("se:") || s.startsWith("sk:") || s.startsWith("<imgs>") || s.startsWith("eula:") || s.startsWith("pu:") || s.startsWith("feed:") || s2.startsWith("se:") || s2.startsWith("sk:") || s2.startsWith("<imgs>") || s2.startsWith("eula:") || s2.startsWith("pu:") || s2.startsWith("feed:") || (this.arguments != null && this.arguments[5] != null && ((Short)this.arguments[5]).shortValue() == -1);
    }
    
    public final int getProgressValue() {
        // States 3 and 5 report a fixed 4375, state 6 the live progress value, any other state 0.
        if (this.state == 3 || this.state == 5) {
            return 4375;
        }
        if (this.state == 6) {
            return this.progress;
        }
        return 0;
    }
    
    /**
     * Bytes 66 and 81 are written before parsing, so they end up in the parsed data.
     */
    private Config parseResult() {
        this.writeByte2(66);
        this.writeByte2(81);
        return new Config(new ByteArrayInputStream(this.buffer.copyBytes(), 0, this.buffer.size()));
    }
    
    private void finishSession(final Config page) {
        page.pageType = 86;
        page.cacheable = false;
        this.loadPage(page);
    }
}
