package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The main canvas: windows, soft keys, key and pointer handling, painting and the actions that
 * menu items and page links ask for.
 */
public final class AppMain extends Canvas {

    public static AppMain instance;
    // The window on screen: the page of the active window, or the open menu above it.
    public static Config current;
    public static MIDlet midlet;

    // Soft keys. Each page names its left and right key (PageLoader theme / activeTab) by an
    // index into softKeys; several names stand for the same key.
    public static SoftKeyCommand[] softKeys;
    public static final int optionsKey = 0;
    public static final int backKey = 1;
    public static final int okKey = 2;
    public static final int closeKey = 3;
    public static final int menuKey = 4;
    public static final int exitKey = 5;
    public static final int selectKey = 6;
    public static final int yesKey = 7;
    public static final int noKey = 8;
    public static final int submitKey = 9;
    public static final int continueKey = 10;
    public static final int findCommand = 11;
    public static final int saveCommand = 12;
    public static final int captureKey = 13;
    public static final int cancelKey = 17;
    public static final int noneKey = 18;
    public static final int themeIndex = yesKey;
    public static final int tabIndex = noKey;
    public static final int activeIndex = backKey;
    public static final int okCommand = saveCommand;
    public static final int formTheme = saveCommand;
    public static final int listTabTheme = backKey;
    public static final int searchTheme = selectKey;
    public static final int cameraTheme = captureKey;
    public static final int backStyle = backKey;
    public static final int formStyle = okKey;
    public static final int messageStyle = closeKey;
    public static final int infoTab = backKey;
    public static final int systemTab = backKey;
    public static final int statusTab = backKey;
    public static final int cachedTab = backKey;
    public static final int userTab = backKey;
    public static final int emptyTab = backKey;
    public static final int resourceTab = backKey;
    // keys the gateway picks with token 64 (sub values 1, 2, 4, other)
    public static final int firstStyleIndex = backKey;
    public static final int secondStyleIndex = menuKey;
    public static final int fourthStyleIndex = closeKey;
    public static final int defaultStyleIndex = okKey;
    // label ids of the soft keys, by index
    private static final int[] KEY_LABELS = {610, 4, 611, 612, 613, 10, 614, 615, 616, 617, 618, 619, 620, 621, 4, 4, 4, 622, 0};
    public static int exitLabel = 10;
    // the soft key held down, drawn pressed; noneKey when none
    public static int selectedKey = noneKey;
    public static MenuBar menuBar = new MenuBar();
    public static boolean menuShown;
    public static boolean previousMenuShown;
    public static Dialog progress;

    public Display display;
    public Timer timer = new Timer();
    public Config[] windows;
    public Config activeWindow;
    // the menu shown above the active window, or null
    public Config menu;
    public boolean online;
    public boolean canvasOptionEnabled = true;
    public boolean simpleMode;
    public boolean needsRepaint;
    public int mode;
    public int topBarHeight;
    public int bottomBarHeight;
    public String alertTitle = "";
    public String alertText = "";
    public int targetLink = -1;
    public String smsNumber;
    public String smsText;
    public String smsStatus;
    public Config homePage;
    public boolean showHeader = true;
    public boolean showMenu = true;
    public boolean showFooter;
    public int pageIndex;
    public int itemIndex;
    private String title;
    private String status;
    private Hashtable histories = new Hashtable();
    // what the open text screen edits: a lock check, an address, or a form field
    private static final String LOCK = "lock";
    private static final String ADDRESS = "address";
    private int pendingCode = -1;
    // what a confirmed question was about: the names its page showed, and its link
    public String confirmedNames;
    public String confirmedLink;
    private SoftKeyCommand[] shownCommands = new SoftKeyCommand[2];

    /**
     * The bar of the two soft keys at the bottom of the screen.
     */
    public static final class MenuBar {
        public int height;
        // [0] the page's left command, [1] its right command
        public SoftKeyCommand[] items;
    }

    public AppMain(MIDlet midlet, Display display) {
        AppMain.instance = this;
        AppMain.midlet = midlet;
        this.display = display;
        setFullScreenMode(fullScreen);
        setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c instanceof SoftKeyCommand) {
                    runSoftKey((SoftKeyCommand) c);
                }
            }
        });
        softKeys = new SoftKeyCommand[KEY_LABELS.length];
        for (int i = 0; i < softKeys.length; i++) {
            softKeys[i] = new SoftKeyCommand(KEY_LABELS[i] == 0 ? "" : Config.text(KEY_LABELS[i]));
        }
        menuBar.height = Config.font.getHeight() + 4;
        bottomBarHeight = menuBar.height;
        progress = new Dialog(1, Config.appTitle, "", 0, 0, null);
        windows = new Config[] {newWindow(0)};
        setActive(windows[0]);
    }

    /**
     * Opens the first page: the lock asks for the password first, a first run probes the servers
     * (command 80), any other start shows the welcome page (command 72).
     */
    public final void start() {
        if (Config.isLocked(false)) {
            editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
            return;
        }
        openPage(Config.probeState == 1 ? 80 : 72);
    }

    public final void shutdown() {
        timer.cancel();
        Config.save();
        Config.finish();
    }

    public final void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public static int screenWidth() {
        return instance.getWidth();
    }

    public static int screenHeight() {
        return instance.getHeight();
    }

    public static SoftKeyCommand leftCommand(MenuBar bar) {
        // the command drawn at the right edge
        return Config.swapSoftKeys ? bar.items[0] : bar.items[1];
    }

    // ---- windows ----

    private Config newWindow(int index) {
        return new Config(this, index);
    }

    private void setActive(Config window) {
        activeWindow = window;
        if (menu == null) {
            current = window;
        }
        updateSoftKeys();
        repaint();
    }

    public final boolean inFrame() {
        return activeWindow != null && activeWindow.loader != null && activeWindow.loader.remoteList && activeWindow.loader.expired;
    }

    public final boolean canSync() {
        return Config.syncEnabled && Config.connected;
    }

    private void newWindowAction() {
        if (windows.length >= Config.maxWindows) {
            return;
        }
        Config[] grown = new Config[windows.length + 1];
        System.arraycopy(windows, 0, grown, 0, windows.length);
        Config window = newWindow(windows.length);
        grown[windows.length] = window;
        windows = grown;
        setActive(window);
        openPage(65);
    }

    private void switchWindow(int step) {
        if (windows.length < 2) {
            return;
        }
        int index = (activeWindow.windowIndex + step + windows.length) % windows.length;
        setActive(windows[index]);
    }

    /**
     * Drops the window and its history. The last window is never closed, it only loses its page.
     */
    public final void closeWindow(Config window) {
        histories.remove(window);
        if (windows.length < 2) {
            return;
        }
        Config[] rest = new Config[windows.length - 1];
        int n = 0;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != window) {
                rest[n] = windows[i];
                rest[n].windowIndex = n;
                n++;
            }
        }
        if (n == windows.length) {
            return;
        }
        windows = rest;
        if (window.loader != null) {
            window.loader.cancel();
        }
        if (activeWindow == window) {
            setActive(windows[Config.min(window.windowIndex, windows.length - 1)]);
        }
    }

    private void closeOtherWindows() {
        for (int i = windows.length - 1; i >= 0; i--) {
            if (windows[i] != activeWindow) {
                closeWindow(windows[i]);
            }
        }
    }

    /**
     * Closes a built-in page: an open menu closes, any other page steps back in its window.
     */
    public final void closePage(boolean all, Config window) {
        if (menu != null && (window == menu || all)) {
            closeMenu();
            return;
        }
        back(window);
    }

    // ---- history ----

    public final Vector getHistory(Config window) {
        return window == null ? null : (Vector) histories.get(window);
    }

    public final void clearHistory() {
        histories.clear();
    }

    private void remember(Config window) {
        if (!canvasOptionEnabled || window == null || window == menu || window.loader == null || window.loader.isInternal()) {
            return;
        }
        String url = window.loader.getUrl();
        if (url == null) {
            return;
        }
        Vector list = getHistory(window);
        if (list == null) {
            histories.put(window, list = new Vector());
        }
        list.removeElement(url);
        list.insertElementAt(url, 0);
        if (list.size() > Config.historySize) {
            list.setSize(Config.historySize);
        }
    }

    // ---- pages ----

    private static boolean isMenu(int code) {
        return code >= 256 && code <= 262 || code >= 272 && code <= 280 || code >= 288 && code <= 301 || code == 21325 || code == 61447;
    }

    /**
     * Opens a built-in page or menu in the active window.
     */
    public final void openPage(int code) {
        if (isMenu(code)) {
            openMenu(code);
        } else {
            closeMenu();
            open(activeWindow, Config.actionUrl(code));
        }
    }

    private void open(Config window, String url) {
        window.openUrl(url, false, true, null, null, null);
        repaint();
    }

    private void openMenu(int code) {
        if (menu == null) {
            menu = newWindow(activeWindow.windowIndex);
        }
        current = menu;
        open(menu, Config.actionUrl(code));
        updateSoftKeys();
    }

    public final void closeMenu() {
        if (menu != null) {
            if (menu.loader != null) {
                menu.loader.cancel();
            }
            menu = null;
            current = activeWindow;
            menuShown = previousMenuShown;
            updateSoftKeys();
            repaint();
        }
    }

    private void back(Config window) {
        if (window == menu) {
            if (menu.canGoBack()) {
                menu.goBack();
            } else {
                closeMenu();
            }
        } else if (window.canGoBack()) {
            window.goBack();
        }
        repaint();
    }

    /**
     * Follows a link or menu item: the canvas runs what it handles itself, a menu or sub-menu
     * opens in the menu, anything else is loaded into the active window.
     */
    public final void openLink(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        int code = Config.parseCode(url);
        if (code != -1 && isMenu(code)) {
            openMenu(code);
            return;
        }
        closeMenu();
        if (!dispatch(url, code)) {
            open(activeWindow, url);
        }
    }

    /**
     * Runs the command codes and URL schemes that no page builder handles. False when the URL is
     * a page to load.
     */
    public final boolean dispatch(String url, int code) {
        if (code == -1) {
            return dispatchScheme(url);
        }
        if (code >= 29508 && code <= 29524 || code == 21325 || code == 57344) {
            if (Config.isLocked(true)) {
                pendingCode = code;
                editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
                return true;
            }
            return false;
        }
        Config window = activeWindow;
        switch (code) {
            case 72:
            case 80:
                return false;
            case 522:
                if (Config.customKeys) {
                    return false;
                }
                confirmExit();
                return true;
            case 515:
                if (!Config.askOnExit) {
                    exit();
                    return true;
                }
                return false;
            case 45086:
                newWindowAction();
                return true;
            case 45087:
                switchWindow(1);
                return true;
            case 30579:
                closeWindow(window);
                return true;
            case 30561:
                closeOtherWindows();
                return true;
            case 45092:
                globalOptionEnabled = !globalOptionEnabled;
                menuShown = globalOptionEnabled;
                repaint();
                return true;
            case 30568:
                canvasOptionEnabled = !canvasOptionEnabled;
                if (!canvasOptionEnabled) {
                    clearHistory();
                }
                return true;
            case 82:
                back(window);
                return true;
            case 83:
                if (window.canGoForward()) {
                    window.goForward();
                }
                return true;
            case 84:
            case 61444:
                window.reload(false);
                return true;
            case 45077:
                window.scrollTo(0, 0, false);
                return true;
            case 45078:
                window.scrollTo(0, window.loader == null ? 0 : window.loader.contentLength, false);
                return true;
            case 45079:
                if (Config.savedIndex != -1) {
                    window.scrollToLine(Config.savedIndex);
                }
                return true;
            case 45080:
                Config.savedIndex = window.loader == null ? -1 : window.loader.entryIndexAt(window.selection);
                return true;
            case 57600:
                window.setScroll(window.scrollTop + window.viewHeight());
                return true;
            case 57601:
                window.setScroll(window.scrollTop - window.viewHeight());
                return true;
            default:
                break;
        }
        return runArea(code);
    }

    private boolean dispatchScheme(String url) {
        String query = null;
        int q = url.indexOf('?');
        if (q != -1) {
            query = url.substring(q + 1);
        }
        if (url.startsWith("goto:")) {
            String address = Config.urlDecode(PageLoader.getQueryParam(query, "q"), false, false);
            if (address == null || address.length() == 0) {
                editText(Config.text(42), "http://", 1024, TextField.URL, ADDRESS);
            } else {
                open(activeWindow, address);
            }
            return true;
        }
        if (url.startsWith("search:///")) {
            int engine = Config.parseInt(url.substring(10, q == -1 ? url.length() : q), -1);
            String text = Config.nonNull(Config.urlDecode(PageLoader.getQueryParam(query, "q"), false, false));
            if (text.length() == 0) {
                return true;
            }
            if (engine == -1) {
                open(activeWindow, text.indexOf(':') == -1 ? "http://" + text : text);
            } else {
                Config.searchEngineIndex = engine;
                open(activeWindow, new StringBuffer((String) Config.searchEngineField(engine, 0)).append(Config.urlDecode(text, true, true)).toString());
            }
            return true;
        }
        if (url.startsWith("setsrh:///")) {
            Config.searchEngineIndex = Config.parseInt(url.substring(10), 0);
            Config.configChanged = true;
            Config.save();
            back(activeWindow);
            return true;
        }
        if (url.startsWith("fcb://")) {
            int n = Config.parseInt(url.substring(url.lastIndexOf('/') + 1), 0);
            PageItem list = activeWindow.choices;
            if (list != null) {
                for (int i = 0; i < list.optionCount; i++) {
                    list.selected[i] = i == n;
                }
            }
            back(activeWindow);
            return true;
        }
        if (url.startsWith("tel:")) {
            if (activeWindow.loader != null) {
                activeWindow.loader.telUrl = url;
            }
            openPage(516);
            return true;
        }
        if (Config.runFileCommand(url)) {
            return true;
        }
        if (url.startsWith("se:") || url.startsWith("sk:") || url.startsWith("feed:") || url.startsWith("pu:") || url.startsWith("eula:") || url.startsWith("<imgs>") || url.startsWith("server:")) {
            return Config.runListCommand(url) || Config.runSettingsCommand(url) || Config.runPageCommand(url);
        }
        return false;
    }

    private void confirmExit() {
        if (Config.askOnExit) {
            openPage(515);
        } else {
            exit();
        }
    }

    /**
     * The yes key of a confirmation page: exit, a call, or the confirmed action of its area.
     */
    private void confirm(PageLoader page) {
        if (page.actionCode == 5) {
            submit();
            exit();
        } else if (page.actionCode == 4) {
            // the question of a running file operation: a target exists
            back(current);
            Config.answerQuestion(true);
        } else if (page.overflowed && page.telUrl != null) {
            back(current);
            try {
                midlet.platformRequest(page.telUrl);
            } catch (Exception e) {
                showAlert(e.toString());
            }
        } else {
            // the area that asked the question runs it, with the names the page was given
            int code = Config.parseCode(page.getUrl());
            confirmedNames = page.getPath();
            confirmedLink = page.linkText;
            back(current);
            runArea(code);
        }
    }

    /**
     * Codes of the other areas: lists and bookmarks, files, settings, network, pages.
     */
    private boolean runArea(int code) {
        return Config.runListCommand(code) || Config.runFileCommand(code) || Config.runSettingsCommand(code) || Config.runNetCommand(code) || Config.runPageCommand(code);
    }

    // ---- soft keys and keys ----

    /**
     * Copies the soft keys of the page on screen into the bar: menus offer select and back,
     * pages without keys of their own menu and back.
     */
    public final void updateSoftKeys() {
        SoftKeyCommand[] items = new SoftKeyCommand[2];
        PageLoader page = current == null ? null : current.loader;
        if (current != null && current == menu) {
            items[0] = softKeys[selectKey];
            items[1] = softKeys[backKey];
        } else {
            items[0] = page == null || page.theme == null ? softKeys[menuKey] : page.theme;
            items[1] = page == null || page.activeTab == null ? softKeys[backKey] : page.activeTab;
        }
        menuBar.items = items;
        // Without full screen the phone draws the soft keys: the two commands are handed to it.
        for (int i = 0; i < 2; i++) {
            SoftKeyCommand show = fullScreen ? null : items[i];
            if (shownCommands[i] != show) {
                if (shownCommands[i] != null) {
                    removeCommand(shownCommands[i]);
                }
                if (show != null) {
                    addCommand(show);
                }
                shownCommands[i] = show;
            }
        }
    }

    private static int indexOf(SoftKeyCommand key) {
        for (int i = 0; i < softKeys.length; i++) {
            if (softKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * What a soft key does, by its index.
     */
    public final void runSoftKey(SoftKeyCommand key) {
        PageLoader page = current == null ? null : current.loader;
        int code = page == null ? -1 : Config.parseCode(page.getUrl());
        switch (indexOf(key)) {
            case optionsKey:
                if (page != null && page.overflowed && page.linkText != null) {
                    openLink(page.linkText);
                } else {
                    openMenu(contextMenu(page, code));
                }
                break;
            case menuKey:
                if (menu != null) {
                    closeMenu();
                } else {
                    openMenu(256);
                }
                break;
            case exitKey:
                confirmExit();
                break;
            case yesKey:
                if (page != null) {
                    confirm(page);
                }
                break;
            case okKey:
            case continueKey:
                if (code == 72 || code == 80) {
                    openHome();
                } else if (page != null && page.frozen) {
                    submit();
                } else if (!activate()) {
                    back(current);
                }
                break;
            case selectKey:
            case captureKey:
                activate();
                break;
            case submitKey:
            case findCommand:
            case saveCommand:
                submit();
                break;
            case cancelKey:
                if (page != null) {
                    page.cancel();
                }
                openHome();
                break;
            case noneKey:
                break;
            default:
                // back, close, no
                if (page != null && page.actionCode == 4) {
                    back(current);
                    Config.answerQuestion(false);
                } else if (code == 17456 || code == 61456) {
                    Config.cancelFileOperation();
                    back(current);
                } else if (current == menu) {
                    back(menu);
                } else if (current != null && current.canGoBack()) {
                    back(current);
                } else if (code == 72 || code == 80) {
                    confirmExit();
                }
                break;
        }
        updateSoftKeys();
        repaint();
    }

    /**
     * The menu of the Options key: the one that fits the list on screen.
     */
    private int contextMenu(PageLoader page, int code) {
        if (page == null) {
            return 256;
        }
        if (page.menuPage || page.savedPagesShown) {
            return 257;
        }
        if (page.remoteList) {
            return 258;
        }
        if (page.feedsShown) {
            return 297;
        }
        if (page.linkId != -1) {
            return 298;
        }
        switch (code) {
            case 65:
            case 45058:
                return 259;
            case 29811:
            case 30323:
                return 262;
            case 17457:
            case 17458:
                return 260;
            case 17456:
            case 61456:
                return 261;
            case 61446:
                return 61447;
            default:
                return 256;
        }
    }

    private void openHome() {
        if (Config.loadLastPage && Config.lastUrl != null) {
            closeMenu();
            open(activeWindow, Config.lastUrl);
        } else {
            openPage(65);
        }
    }

    private int softKeyAt(int keyCode) {
        // -6/-7 are the soft keys of most phones and of the emulator, 21/22 of some others
        boolean left = keyCode == -6 || keyCode == 21;
        boolean right = keyCode == -7 || keyCode == 22;
        if (!left && !right) {
            return -1;
        }
        return left != Config.swapSoftKeys ? 0 : 1;
    }

    protected final void keyPressed(int keyCode) {
        int side = softKeyAt(keyCode);
        if (side != -1) {
            updateSoftKeys();
            SoftKeyCommand key = menuBar.items[side];
            selectedKey = indexOf(key);
            repaint();
            runSoftKey(key);
            return;
        }
        if (keyCode == -8) {
            runSoftKey(softKeys[backKey]);
            return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == FIRE && (keyCode < '0' || keyCode > '9')) {
            activate();
        } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            moveFocus(action);
        } else if (keyCode == '*' || keyCode == '#' || keyCode >= '0' && keyCode <= '9') {
            hotKey(keyCode);
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (Config.keyRepeat && (action == UP || action == DOWN || action == LEFT || action == RIGHT)) {
            moveFocus(action);
            repaint();
        }
    }

    protected final void keyReleased(int keyCode) {
        if (selectedKey != noneKey) {
            selectedKey = noneKey;
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        updateSoftKeys();
        for (int i = 0; i < 2; i++) {
            SoftKeyCommand key = menuBar.items[i];
            if (key != null && key.containsPoint(x, y)) {
                selectedKey = indexOf(key);
                runSoftKey(key);
                return;
            }
        }
        pointAt(x, y);
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        keyReleased(0);
    }

    /**
     * A digit, '*' or '#' runs the command the hot key table gives it.
     */
    private void hotKey(int keyCode) {
        if (Config.hotkeys == null) {
            return;
        }
        for (int i = 0; i < Config.hotkeys.length >> 1; i++) {
            if (levelOf(i, false) == keyCode && levelOf(i, true) == 0) {
                openLink(Config.actionUrl(Config.hotkeys[i + Config.menuCount]));
                return;
            }
        }
    }

    public static int levelOf(int index, boolean prefix) {
        int code = Config.hotkeys[index];
        return prefix ? code >> 16 : code & 0xFFFF;
    }

    /**
     * The names of a key code: [0] the name of the prefix key with a space, [1] the key's own.
     */
    public final String[] loadStrings(int code, boolean full) {
        String[] names = {"", ""};
        int prefix = code >> 16;
        int key = code & 0xFFFF;
        if (prefix != 0) {
            names[0] = keyName(prefix) + (full ? " " : "");
        }
        if (key != 0) {
            names[1] = keyName((short) key);
        }
        return names;
    }

    private String keyName(int key) {
        if (key > 32 && key < 127) {
            return String.valueOf((char) key);
        }
        try {
            return getKeyName(key);
        } catch (Exception e) {
            return String.valueOf(key);
        }
    }

    // ---- focus, activation, text entry (the page side belongs to issue 4) ----

    /**
     * Up and down move the focus; left and right turn a view of the page (left closes a
     * sub-menu).
     */
    private void moveFocus(int action) {
        Config window = current;
        if (window == null) {
            return;
        }
        if (action == UP || action == DOWN) {
            window.moveFocus(action == DOWN ? 1 : -1);
        } else if (window == menu && action == LEFT) {
            back(menu);
        } else if (window != menu) {
            window.setScroll(window.scrollTop + (action == LEFT ? window.viewHeight() : -window.viewHeight()));
        }
    }

    private boolean activate() {
        // PENDING #5: activation of the focused link or field of issue 4
        return false;
    }

    private void submit() {
        // PENDING #5: form submission of issue 4
    }

    private void pointAt(int x, int y) {
        // PENDING #5: pointer focus of issue 4
    }

    /**
     * Shows the text screen for an address, a password or a form field.
     */
    public final void editText(String title, String text, int maxSize, int constraints, Object target) {
        Dialog dialog = new Dialog(0, title, text, maxSize, constraints, target);
        display.setCurrent(dialog);
    }

    /**
     * The text screen closed: null when cancelled.
     */
    public final void textEntered(Dialog dialog, String text) {
        display.setCurrent(this);
        if (dialog.kind == 1) {
            if (text == null && activeWindow.loader != null) {
                activeWindow.loader.cancel();
            }
            return;
        }
        if (dialog.target == LOCK) {
            if (text == null) {
                if (pendingCode == -1) {
                    exit();
                }
                pendingCode = -1;
            } else if (!text.equals(Config.password)) {
                showAlert(Config.text(623));
                editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
            } else if (pendingCode != -1) {
                int code = pendingCode;
                pendingCode = -1;
                openPage(code);
            } else {
                openPage(Config.probeState == 1 ? 80 : 72);
            }
        } else if (dialog.target == ADDRESS) {
            if (text != null && text.length() > 0 && !text.equals("http://")) {
                open(activeWindow, text);
            }
        } else if (!Config.fileTextEntered(dialog.target, text) && text != null) {
            // PENDING #5: write the text into the form field (PageItem) of issue 4
        }
        repaint();
    }

    // ---- messages ----

    /**
     * An error while loading: shown as the alert page of the active window.
     */
    public final void showAlert(String text) {
        showAlert(-1, text, Config.text(9));
    }

    public final void showAlert(int time, String text, String title) {
        alertTitle = title == null ? "" : title;
        alertText = text == null ? "" : text;
        openPage(592);
    }

    /**
     * A short note in the status line; kind 1 names a sender.
     */
    public final void showMessage(int kind, String text, String from) {
        status = from == null ? text : new StringBuffer(from).append(": ").append(text).toString();
        repaint();
    }

    public final void showStatus(String text, String detail) {
        showMessage(0, text, detail);
    }

    public final void reportError(int code, Config window) {
        showAlert(new StringBuffer(Config.text(37)).append(" (").append(code).append(")").toString());
    }

    public final void setTitle(String text) {
        title = text;
        repaint();
    }

    public final void setStatus(int code) {
        showMessage(0, Config.text(code == 30323 ? 549 : 37), null);
    }

    // ---- load notices from PageLoader ----

    public final void finishLoad() {
        remember(activeWindow);
        updateSoftKeys();
        repaint();
    }

    public final void notifyReady() {
        repaint();
    }

    public final void restorePage(boolean keep, Config window) {
        updateSoftKeys();
        repaint();
    }

    public final void prepareRetry(int attempt, Config window) {
        // each retry frees more: the other windows' pages, then the history
        releaseMemory(window, attempt > 1);
        System.gc();
    }

    public final boolean releaseMemory(Config window, boolean all) {
        boolean freed = false;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != window && windows[i] != activeWindow && windows[i].loader != null && windows[i].loader.imageCache != null) {
                windows[i].loader.imageCache = null;
                freed = true;
            }
        }
        if (all && !histories.isEmpty()) {
            clearHistory();
            freed = true;
        }
        return freed;
    }

    public final void attach(PageLoader loader, boolean drop) {
        for (int i = 0; i < windows.length; i++) {
            PageLoader other = windows[i].loader;
            if (other != null && other != loader && drop) {
                other.clearIcons();
            }
        }
    }

    public final void restore(Config window) {
        releaseMemory(window, true);
        System.gc();
    }

    public final PageLoader findLoader(Config window, String url, String address, boolean any) {
        for (int i = 0; i < windows.length; i++) {
            PageLoader loader = windows[i].loader;
            if (loader != null && (any || windows[i] != window) && url != null && url.equals(loader.getUrl())) {
                return loader;
            }
        }
        return null;
    }

    /**
     * The pixels of a page icon: the bytes hold count pixels of 1, 2, 4 or 8 bits, the highest
     * value darkest. The plain variant is drawn light on the title colour, the other dark on white.
     */
    public final int[] decodeIcon(byte[] data, int count, boolean dark) {
        int[] pixels = new int[count];
        int bits = data.length * 8 / count;
        bits = bits >= 8 ? 8 : bits >= 4 ? 4 : bits >= 2 ? 2 : 1;
        int max = (1 << bits) - 1;
        int background = dark ? 0xFFFFFF : Config.colors[7] & 0xFFFFFF;
        for (int i = 0; i < count && (i * bits) / 8 < data.length; i++) {
            int bit = i * bits;
            int value = (data[bit >> 3] >> (8 - bits - (bit & 7))) & max;
            int level = dark ? 255 - value * 255 / max : value * 255 / max;
            pixels[i] = value == 0 ? background : 0xFF000000 | level << 16 | level << 8 | level;
        }
        return pixels;
    }

    // ---- settings changes ----

    public final void refresh() {
        updateSoftKeys();
        repaint();
    }

    public final void refresh(boolean all) {
        if (all) {
            // the keys stay the same objects (pages hold them); only their widths follow the font
            for (int i = 0; i < softKeys.length; i++) {
                softKeys[i].width = Config.measure(Config.font, softKeys[i].getLabel(), true) + 4;
            }
            menuBar.height = Config.font.getHeight() + 4;
            bottomBarHeight = menuBar.height;
        }
        updateSoftKeys();
        repaint();
    }

    public final void refresh(String url) {
        if (url != null && url.length() > 0) {
            open(activeWindow, url);
        } else {
            openPage(65);
        }
    }

    public final void reload() {
        activeWindow.reload(false);
    }

    public final void resetView() {
        closeMenu();
        Config.previewImages[0] = null;
    }

    public final void resetPages() {
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].cache != null) {
                windows[i].cache.clear();
            }
        }
    }

    public final void applySettings() {
        setFullScreenMode(fullScreen);
        refresh(true);
    }

    public final void updateClock() {
        repaint();
    }

    public final void updateFonts() {
        refresh(true);
    }

    public final void reloadStyles() {
        repaint();
    }

    public final void setAntialias(boolean on) {
        repaint();
    }

    public final void updateLayout() {
        Config.updateLayout();
    }

    // ---- painting ----

    protected final void paint(Graphics g) {
        paintPage(g);
        if (status != null) {
            // PENDING #5: status line drawn by the paint of issue 4
        }
    }

    protected final void sizeChanged(int w, int h) {
        repaint();
    }

    // screen settings kept by Config.save (issue 7)
    static int rotation = 0;
    static boolean fullScreen = false;
    static boolean globalOptionEnabled = false;
    int customWidth = Config.customScreenWidth;
    int customHeight = Config.customScreenHeight;


    /**
     * Now (GMT), or half an hour later; with zoned the time-zone setting is added. The zone choice
     * of the settings page (29508) pairs each hour with both half hours.
     */
    static Calendar calendar(boolean halfHourLater, boolean zoned) {
        long time = System.currentTimeMillis();
        if (halfHourLater) {
            time += 1800000L;
        }
        if (zoned) {
            time += (Config.timeZoneHours * 60L + Config.timeZoneMinutes) * 60000L;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(time));
        return calendar;
    }

    /** "hh:mm" of the calendar (the zoned clock when null), with the hour replaced unless -1. */
    static String formatTime(int hour, boolean zoned, Calendar time) {
        if (time == null) {
            time = calendar(false, zoned);
        }
        if (hour < 0) {
            hour = time.get(Calendar.HOUR_OF_DAY);
        }
        int minute = time.get(Calendar.MINUTE);
        return new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(':').append(minute < 10 ? "0" : "").append(minute).toString();
    }

    /** Platform, screen size, colours and alpha levels of this device. */
    static String deviceInfo() {
        StringBuffer info = new StringBuffer();
        String platform = System.getProperty("microedition.platform");
        info.append(platform != null ? platform : "-").append(' ').append(screenWidth()).append('x').append(screenHeight());
        if (instance != null && instance.display != null) {
            info.append(' ').append(instance.display.numColors()).append('/').append(instance.display.numAlphaLevels());
        }
        return info.toString();
    }
}
