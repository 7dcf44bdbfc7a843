/*
 * Works the bookmark, speed dial and search lists through menus and forms. The helpers find an
 * entry on the current page through entryStarts, move the window's selection there, then activate
 * it or press a soft key. startProgram() starts its own GatewayServer and points
 * Config.connectionUrl at it; site has no trailing slash here, so paths begin with /. Search
 * engines are replaced through savedEntries and commitEntries, and restart() drops the in-memory
 * lists and reloads them to show what was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayServer;

/**
 * Bookmarks, speed dials and search in the running program, used through its menus and forms,
 * with pages loaded through the gateway stand-in; and the lists read back from the record store.
 */
public class EntryListTest {
    private static AppMain canvas;
    private static GatewayServer gateway;
    private static String site;
    /**
     * Config.connectionUrl before this class ran, restored in stopGateway().
     */
    private static String server;

    @BeforeClass
    public static void startProgram() throws Exception {
        AppMainTest.startProgram();
        canvas = AppMain.instance;
        gateway = new GatewayServer(0, new File("stubs/gateway/pages")).start();
        site = "http://127.0.0.1:" + gateway.getPort();
        server = Config.connectionUrl;
        Config.connectionUrl = site + "/";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
        Config.connectionUrl = server;
        // Leaves the program on page 74 with menus closed for whatever runs next.
        canvas.closeMenu();
        canvas.openPage(74);
    }

    @Before
    public void startPage() {
        canvas.closeMenu();
        canvas.openPage(65);
    }

    private static PageLoader page() {
        return AppMain.current.loader;
    }

    /** Focuses the entry of the bookmark list with that label (".." is the first entry). */
    private static void select(String label) {
        PageLoader page = page();
        for (int i = 0; i < page.getEntryCount(); i++) {
            // entryIndexAt maps an entry start to its list index; getEntry gives null for the
            // parent entry, which matches ".." only at position 0.
            Object[] entry = Config.bookmarks.getEntry(page.entryIndexAt(page.entryStarts[i]));
            if (entry != null ? label.equals(entry[1]) : label.equals("..") && i == 0) {
                AppMain.current.selection = page.entryStarts[i];
                return;
            }
        }
        throw new AssertionError(label + " not shown");
    }

    /** Focuses the first entry that links to the address, and follows it. */
    private static void follow(String url) {
        PageLoader page = page();
        for (int i = 0; i < page.getEntryCount(); i++) {
            // Links are compared exactly and the first match in page order wins; activateFocus
            // must report that it acted.
            if (url.equals(page.linkUrl(page.entryStarts[i]))) {
                AppMain.current.selection = page.entryStarts[i];
                assertTrue(canvas.activateFocus());
                return;
            }
        }
        throw new AssertionError(url + " not shown");
    }

    /** Focuses the button of the form that is sent to that address, and presses it. */
    private static void press(String action) {
        PageLoader page = page();
        for (int i = 0; i < page.getEntryCount(); i++) {
            PageItem item = page.itemAt(page.entryStarts[i]);
            // An item of type 37 whose formAction matches is taken as the button.
            if (item != null && item.type == 37 && action.equals(item.formAction)) {
                AppMain.current.selection = page.entryStarts[i];
                assertTrue(canvas.activateFocus());
                return;
            }
        }
        throw new AssertionError(action + " not shown");
    }

    /** The Options key on the list, then the item (through the edit sub-menu 276 when it is there). */
    private static void menu(int code, boolean edit) {
        // The options key must open menu 257; an edit item is reached through entry 276 first.
        canvas.runSoftKey(AppMain.softKeys[AppMain.optionsKey]);
        assertEquals(257, Config.parseCode(page().getUrl()));
        if (edit) {
            follow(Config.actionUrl(276));
        }
        follow(Config.actionUrl(code));
    }

    /** Types the values into the text fields of the form shown, in order, and saves it. */
    private static void fill(String[] values) {
        PageLoader form = page();
        // n counts the values used; only type-120 fields take one, in page order, and fields
        // beyond the values are left as they are.
        for (int i = 0, n = 0; i < form.getEntryCount() && n < values.length; i++) {
            PageItem item = form.itemAt(form.entryStarts[i]);
            if (item != null && item.type == 120) {
                AppMain.current.selection = form.entryStarts[i];
                canvas.fieldEntered(item, values[n++]);
            }
        }
        // a form of one text field is sent as the text is entered
        if (page() == form) {
            canvas.runSoftKey(AppMain.softKeys[AppMain.saveKey]);
        }
        // the form closes on the list
        assertEquals(97, Config.parseCode(page().getUrl()));
    }

    /**
     * Each label is the title and URL joined by a space, with ".." for the parent; a folder shows
     * as its name with a slash and a command URL.
     */
    private static String[] shown() {
        PageLoader page = page();
        String[] labels = new String[page.getEntryCount()];
        for (int i = 0; i < labels.length; i++) {
            Object[] entry = Config.bookmarks.getEntry(page.entryIndexAt(page.entryStarts[i]));
            labels[i] = entry == null ? ".." : (String) entry[1] + " " + entry[0];
        }
        return labels;
    }

    private static boolean has(String[] labels, String label) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                return true;
            }
        }
        return false;
    }

    private static void load(String url) throws InterruptedException {
        // Waits at most 300 rounds of 50 ms until the window is idle and on exactly that URL, then
        // asserts it.
        for (int i = 0; i < 300 && (canvas.activeWindow.loading || !url.equals(page().getUrl())); i++) {
            Thread.sleep(50);
        }
        assertEquals(url, canvas.activeWindow.loader.getUrl());
    }

    /** The first speed dial, once it is that address: the dial moves just after the page is shown. */
    private static Object[] firstDial(String url) throws InterruptedException {
        // Polls in 20 ms steps for up to 100 rounds.
        for (int i = 0; i < 100 && !url.equals(((Object[]) Config.speedDials.elementAt(0))[0]); i++) {
            Thread.sleep(20);
        }
        Object[] dial = (Object[]) Config.speedDials.elementAt(0);
        assertEquals(url, dial[0]);
        return dial;
    }

    private static void addBookmark(String title, String address) {
        // Item 101 from the list's options opens a two-field form, title then address.
        canvas.openPage(97);
        menu(101, false);
        fill(new String[] {title, address});
    }

    private static void restart() {
        // Nulling the three lists and calling loadLists reads them again from the record store, as
        // a new start of the program would.
        Config.bookmarks = null;
        Config.speedDials = null;
        Config.searchEngines = null;
        Config.loadLists();
    }

    @Test
    public void bookmarkAndFolderAreAddedEditedMovedAndDeleted() {
        addBookmark("Ex one", "example.org/one");
        // Item 153 makes a folder from a one-field form.
        menu(153, false);
        fill(new String[] {"Box"});
        assertTrue(has(shown(), "Ex one http://example.org/one"));
        assertTrue(has(shown(), "Box/ " + Config.actionUrl(26210)));

        select("Ex one");
        // Edit (102) through sub-menu 276 opens a form whose first text field is the title, so
        // only the name changes.
        menu(102, true);
        fill(new String[] {"Ex 1"});
        select("Box/");
        menu(102, true);
        fill(new String[] {"Crate"});
        assertTrue(has(shown(), "Ex 1 http://example.org/one"));

        // marked to move, then pasted inside the folder
        select("Ex 1");
        // Item 25197 marks the entry and activating the folder enters it; 25954 pastes there, and
        // the path becomes /Crate/.
        menu(25197, true);
        select("Crate/");
        assertTrue(canvas.activateFocus());
        menu(25954, true);
        assertEquals("/Crate/", Config.bookmarks.path);
        assertTrue(has(shown(), "Ex 1 http://example.org/one"));

        // delete asks first: no keeps the entry, yes deletes it
        select("Ex 1");
        // Deleting a bookmark shows confirm page 520, and keyPressed(-7) answers no; after -6
        // answers yes, the folder holds only "..".
        menu(100, true);
        assertEquals(520, Config.parseCode(page().getUrl()));
        canvas.keyPressed(-7);
        assertTrue(has(shown(), "Ex 1 http://example.org/one"));
        select("Ex 1");
        menu(100, true);
        canvas.keyPressed(-6);
        assertEquals(1, shown().length);
        // Going up through ".." returns to the root, where deleting the folder asks through page
        // 518 instead.
        select("..");
        assertTrue(canvas.activateFocus());
        select("Crate/");
        menu(100, true);
        assertEquals(518, Config.parseCode(page().getUrl()));
        canvas.keyPressed(-6);
        assertTrue(!has(shown(), "Crate/ " + Config.actionUrl(26210)));
    }

    @Test
    public void loadedPageBecomesASpeedDialThatOpensIt() throws InterruptedException {
        String about = site + "/pages/about.html";
        // Loading about.html makes it the first speed dial with the page's title. form.html is
        // loaded next, then following about from page 45058 must bring it to the front again.
        canvas.openLink(about);
        load(about);
        Object[] dial = firstDial(about);
        assertEquals("About the stand-in", dial[1]);
        canvas.openLink(site + "/pages/form.html");
        load(site + "/pages/form.html");

        canvas.openPage(45058);
        follow(about);
        load(about);
        firstDial(about);
    }

    @Test
    public void searchFromTheStartPageUsesTheChosenEngine() throws InterruptedException {
        // the gateway sends an engine list (records 103, committed by record 35)
        Vector engines = new Vector();
        // The first engine is kept and an echo engine is added as index 1; commitEntries stores
        // savedEntries as the engine list.
        engines.addElement(Config.searchEngines.elementAt(0));
        engines.addElement(new Object[] {site + "/echo?q=", "Echo", null, null});
        Config.savedEntries = engines;
        Config.commitEntries();
        canvas.openPage(65);

        // searching for nothing offers the engines
        press("search:///" + Config.searchEngineIndex);
        assertEquals(114, Config.parseCode(page().getUrl()));
        follow("setsrh:///1");
        assertEquals(65, Config.parseCode(page().getUrl()));
        enterSearch("blue moon");
        press("search:///1");
        // The query is URL-encoded, with the space as %20.
        load(site + "/echo?q=blue%20moon");
        // the engine's page (the stand-in's form echo) came, not an error
        assertEquals(site + "/pages/index.html", page().linkUrl(page().entryStarts[0]));
        // Puts the chosen engine back to the first one.
        Config.searchEngineIndex = 0;
    }

    @Test
    public void aStartPageFormOfARemovedEngineSearchesWithTheFirst() throws InterruptedException {
        Config.loadSearchEngines();
        Vector before = Config.searchEngines;
        Vector engines = new Vector();
        engines.addElement(before.elementAt(0));
        engines.addElement(new Object[] {site + "/echo?q=", "Echo", null, null});
        Config.savedEntries = engines;
        Config.commitEntries();
        // Page 65 is built while Echo is engine 1, then the list is cut to Echo alone, so index 1
        // no longer exists. The old form must still search, with the first engine, now Echo. The
        // original list is committed again at the end.
        Config.searchEngineIndex = 1;
        canvas.openPage(65);
        Vector left = new Vector();
        left.addElement(engines.elementAt(1));
        Config.savedEntries = left;
        Config.commitEntries();
        enterSearch("pear");
        press("search:///1");
        load(site + "/echo?q=pear");
        Config.savedEntries = before;
        Config.commitEntries();
    }

    /** Types text into the start page's search field of engine 1. */
    private static void enterSearch(String text) {
        PageLoader start = page();
        for (int i = 0; i < start.getEntryCount(); i++) {
            PageItem item = start.itemAt(start.entryStarts[i]);
            // Every matching field gets the text, not only the first one.
            if (item != null && item.type == 120 && "search:///1".equals(item.formAction)) {
                canvas.fieldEntered(item, text);
            }
        }
    }

    @Test
    public void listsAreReadBackFromTheRecordStore() throws InterruptedException {
        // A bookmark, a folder, a speed dial from loading about.html and a one-engine list are all
        // made before restart(), so each must come back from storage.
        addBookmark("Kept", "example.org/kept");
        menu(153, false);
        fill(new String[] {"Shelf"});
        String about = site + "/pages/about.html";
        canvas.openLink(about);
        load(about);
        Vector engines = new Vector();
        engines.addElement(new Object[] {site + "/echo?q=", "Echo", null, null});
        Config.savedEntries = engines;
        Config.commitEntries();

        restart();
        canvas.openPage(97);
        assertTrue(has(shown(), "Kept http://example.org/kept"));
        // Entering Shelf sets the path, and ".." leads back to the root.
        select("Shelf/");
        assertTrue(canvas.activateFocus());
        assertEquals("/Shelf/", Config.bookmarks.path);
        select("..");
        assertTrue(canvas.activateFocus());
        // The speed dial and the engine list survive the reload, and the dial shown on page 65
        // still opens about.html.
        assertEquals(about, ((Object[]) Config.speedDials.elementAt(0))[0]);
        assertEquals("Echo", Config.searchEngineField(0, 1));
        assertNotNull(Config.searchEngineField(0, 0));
        canvas.openPage(65);
        follow(about);
        load(about);
    }
}
