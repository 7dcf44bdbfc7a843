/*
 * Drives the shared program instance through built-in pages, with a local GatewayServer serving
 * stubs/gateway/pages on loopback. start() boots the program once and saves Config.connectionUrl
 * and Config.helpUrl. home() points both at the gateway before each test and reopens page 65, and
 * stop() restores them. The static helpers all read the current window: shown() gives the page
 * code, text() the page text, load() opens a link and waits, and focus() and field() find form
 * items. Tests change shared Config statics, and several of them put back what they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayServer;

/**
 * The built-in pages of issue 13 used from where the program offers them, with the gateway
 * stand-in on loopback: help and about, page info, find, choice lists, a confirmation, the server
 * probe, alert, empty and clipboard pages.
 */
public class BuiltInPagesTest {
    /**
     * The program's single instance, taken once startProgram has brought the device and program
     * up.
     */
    static AppMain canvas;
    static GatewayServer gateway;
    /**
     * Gateway base URL ending in a slash, so page paths such as pages/index.html are appended
     * directly.
     */
    static String site;
    /**
     * Config.connectionUrl and Config.helpUrl as they were before this class ran; stop() puts them
     * back.
     */
    static String server;
    static String help;

    @BeforeClass
    public static void start() throws Exception {
        AppMainTest.startProgram();
        canvas = AppMain.instance;
        server = Config.connectionUrl;
        help = Config.helpUrl;
        // Port 0 is passed and getPort() is read afterwards, so the URL uses whatever port the
        // server actually bound.
        gateway = new GatewayServer(0, new File("stubs/gateway/pages")).start();
        site = "http://127.0.0.1:" + gateway.getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        // The server is stopped before the saved URLs are restored, so no later test resolves
        // addresses against a closed port.
        gateway.stop();
        Config.connectionUrl = server;
        Config.helpUrl = help;
    }

    @Before
    public void home() {
        // A menu left open by an earlier test is closed first, so every test starts from page 65
        // in the plain window.
        canvas.closeMenu();
        // Both URLs are set again before every test because some tests, such as the probe, rewrite
        // connectionUrl.
        Config.connectionUrl = site;
        Config.helpUrl = site + "pages/index.html";
        canvas.openPage(65);
    }

    /**
     * parseCode yields -1 for a URL that is not a command URL, so a loaded web page gives -1 here.
     */
    static int shown() {
        return Config.parseCode(AppMain.current.loader.getUrl());
    }

    static String text() {
        return Config.pageText(AppMain.current.loader);
    }

    static void load(String url) throws InterruptedException {
        canvas.openLink(url);
        waitFor(canvas.activeWindow);
    }

    /**
     * Polls every 100 ms for at most 150 rounds (about 15 s) while the window loads or has a next
     * loader queued; on timeout it returns quietly and the caller's assertions report the failure.
     */
    static void waitFor(Config window) throws InterruptedException {
        for (int i = 0; i < 150 && (window.loading || window.nextLoader != null); i++) {
            Thread.sleep(100);
        }
    }

    /** Moves the focus down to the first form item of the type. */
    static PageItem focus(int type) {
        Config window = AppMain.current;
        // Starting at -1 and moving focus one step at a time, up to 40 steps, visits items in page
        // order; the first of the type is returned with the selection left on it.
        window.selection = -1;
        for (int i = 0; i < 40; i++) {
            PageItem item = window.loader.itemAt(window.selection);
            if (item != null && item.type == type) {
                return item;
            }
            window.moveFocus(1);
        }
        throw new AssertionError("no item " + type);
    }

    static PageItem field(String name) {
        PageItem[] items = AppMain.current.loader.items;
        // The items array is used up to its first null slot; the first item with the name wins, so
        // a later duplicate is never returned.
        for (int i = 0; i < items.length && items[i] != null; i++) {
            if (name.equals(items[i].name)) {
                return items[i];
            }
        }
        throw new AssertionError("no field " + name);
    }

    @Test
    public void helpPagesOpenFromTheToolsMenuAndTheLicenseLinkLoadsThroughTheGateway() throws Exception {
        // Menu 274 is opened first so the action links are followed from it; each action replaces
        // the page with one of the same code.
        canvas.openPage(275);
        canvas.openLink(Config.actionUrl(74));
        assertEquals(74, shown());
        canvas.openLink(Config.actionUrl(75));
        assertEquals(75, shown());
        canvas.openLink(Config.actionUrl(76));
        assertEquals(76, shown());
        canvas.openLink(Config.actionUrl(89));
        assertEquals(89, shown());
        // server:license resolves against the gateway URLs set in home() and must land on
        // /pages/license.html.
        load("server:license");
        assertTrue(canvas.activeWindow.loader.getAddress().endsWith("/pages/license.html"));
        assertTrue(text().indexOf("without warranty") >= 0);
    }

    @Test
    public void pageInfoNamesTheAddressAndItsImageLinkReloadsThePage() throws Exception {
        load(site + "pages/index.html");
        canvas.openPage(273);
        canvas.openLink(Config.actionUrl(77));
        assertEquals(77, shown());
        assertTrue(text(), text().indexOf(Config.text(87)) >= 0);
        assertTrue(AppMain.current.loader.displayUrl.indexOf("pages/index.html") >= 0);
        // The <imgs> prefix reloads the same address with images turned on for the window, which
        // the next two checks confirm.
        load("<imgs>" + site + "pages/index.html");
        assertTrue(canvas.activeWindow.imagesOn);
        assertTrue(canvas.activeWindow.loader.getAddress().endsWith("pages/index.html"));
    }

    /**
     * Opens the find form from menu 274 and types the word into S. In the O radio pair, the item
     * valued "s" is checked when fromStart is true and every other item is checked when it is
     * false. The find soft key then sends the form.
     */
    private static void find(String what, boolean fromStart) {
        canvas.openPage(274);
        canvas.openLink(Config.actionUrl(45066));
        assertEquals(45066, shown());
        field("S").value = what;
        PageItem[] items = AppMain.current.loader.items;
        for (int i = 0; i < items.length && items[i] != null; i++) {
            if ("O".equals(items[i].name)) {
                items[i].checked = fromStart == "s".equals(items[i].value);
            }
        }
        canvas.runSoftKey(AppMain.softKeys[AppMain.findKey]);
    }

    @Test
    public void findFocusesTheMatchFindsTheNextOneAndSaysWhenThereIsNone() throws Exception {
        load(site + "pages/about.html");
        find("the", true);
        int first = canvas.activeWindow.selection;
        assertTrue(first > 0);
        assertTrue(text().indexOf("the") >= 0);
        // A search that does not start from the beginning must move the selection past the first
        // match; a word with no match shows page 592 naming it.
        find("the", false);
        assertTrue(canvas.activeWindow.selection > first);
        find("no such words", true);
        assertEquals(592, shown());
        assertTrue(canvas.alertText.indexOf("no such words") >= 0);
    }

    @Test
    public void choiceListSetsTheSelectSingleOrMultiple() {
        canvas.openPage(28786);
        // Activating the select (type 115) opens list page 118.
        PageItem select = focus(115);
        canvas.activateFocus();
        assertEquals(118, shown());
        canvas.openLink("fcb://" + select.id + "/2");
        assertEquals(28786, shown());
        assertTrue(select.selected[2] && !select.selected[0]);
        assertEquals(select, focus(115));

        // With multiSelect set the list shows checkboxes (type 99); the first one is toggled and
        // OK copies each box's state into selected[] by box id, keeping option 2.
        select.multiSelect = true;
        canvas.activateFocus();
        assertEquals(118, shown());
        PageItem box = focus(99);
        canvas.activateFocus();
        canvas.runSoftKey(AppMain.softKeys[AppMain.okKey]);
        assertEquals(28786, shown());
        assertTrue(select.selected[box.id] == box.checked && select.selected[2]);
    }

    @Test
    public void clearHistoryIsDoneOnYesOnlyAndKeepsItOffUntilTurnedOn() {
        // Pages 74 and 89 add history, and 521 asks to clear it. keyPressed(-7) keeps it and
        // returns to 89, while the yes key cuts it to one entry. Afterwards, new pages add no back
        // step until action 30568 is followed.
        canvas.openPage(74);
        canvas.openPage(89);
        canvas.openPage(521);
        canvas.keyPressed(-7);
        assertEquals(89, shown());
        assertTrue(canvas.activeWindow.history.size() > 1);
        canvas.openPage(521);
        canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
        assertEquals(1, canvas.activeWindow.history.size());
        assertEquals(89, shown());
        canvas.openPage(74);
        canvas.openPage(89);
        assertFalse(canvas.activeWindow.canGoBack());
        canvas.openLink(Config.actionUrl(30568));
        canvas.openPage(74);
        assertTrue(canvas.activeWindow.canGoBack());
    }

    @Test
    public void probeAsksEachServerAndKeepsTheOneThatAnswers() throws Exception {
        String[] servers = Config.servers;
        // Two loopback servers, the gateway second; the finally block restores the list even when
        // an assertion fails.
        Config.servers = new String[] {"http://127.0.0.1:1/", site};
        try {
            canvas.openLink(Config.actionUrl(80));
            // Waits at most 100 rounds of 100 ms while probeState is 1. Then state 2 is expected,
            // connectionUrl is set to the gateway, serverStatus is 2 for the first server and 1
            // for the second, and continue returns to 65.
            for (int i = 0; i < 100 && Config.probeState == 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, Config.probeState);
            assertEquals(80, shown());
            assertEquals(site, Config.connectionUrl);
            assertEquals(2, Config.serverStatus[0]);
            assertEquals(1, Config.serverStatus[1]);
            canvas.runSoftKey(AppMain.softKeys[AppMain.continueKey]);
            assertEquals(65, shown());
        } finally {
            Config.servers = servers;
        }
    }

    @Test
    public void pageMenuOpensTheFocusedLink() throws Exception {
        load(site + "pages/index.html");
        Config window = canvas.activeWindow;
        // The selection is put on the first entry of the index page before menu 258 opens; action
        // 26160 then opens that focused link, which is about.html.
        window.selection = window.loader.entryStarts[0];
        canvas.openPage(258);
        load(Config.actionUrl(26160));
        assertEquals(site + "pages/about.html", canvas.activeWindow.loader.getUrl());
    }

    @Test
    public void transferMenuOpensDownloadsQueueAndFolders() {
        canvas.openPage(261);
        // Each action from menu 261 shows a page whose code differs from the action's: 17464 shows
        // 17457 and 17465 shows 26189.
        canvas.openLink(Config.actionUrl(17464));
        assertEquals(17457, shown());
        canvas.openPage(261);
        canvas.openLink(Config.actionUrl(17465));
        assertEquals(26189, shown());
    }

    @Test
    public void alertEmptyAndClipboardPages() throws Exception {
        // The \r\n and the blank line come out as a single line break, first\nsecond;
        // keyPressed(-6) closes alert 592 back to 65.
        canvas.showAlert(-1, "first\r\n\nsecond", "Note");
        assertEquals(592, shown());
        assertTrue(text().indexOf("first\nsecond") >= 0);
        canvas.keyPressed(-6);
        assertEquals(65, shown());
        canvas.openPage(25207);
        assertEquals(25207, shown());

        load(site + "pages/about.html");
        canvas.openPage(288);
        // Action 45072 from menu 288 puts the current address into Config.clipboard. From menu
        // 57344, action 43690 loads the clipboard as an address and 43691 puts text containing
        // About into it.
        canvas.openLink(Config.actionUrl(45072));
        assertEquals(site + "pages/about.html", Config.clipboard);
        canvas.openPage(65);
        canvas.openPage(57344);
        load(Config.actionUrl(43690));
        assertTrue(canvas.activeWindow.loader.getAddress().endsWith("pages/about.html"));
        canvas.openPage(57344);
        canvas.openLink(Config.actionUrl(43691));
        assertTrue(Config.clipboard.indexOf("About") >= 0);

        boolean on = Config.matchCase;
        // Action 61490 flips Config.matchCase and the window's caseSensitive follows it; the
        // second call leaves the setting as it began.
        canvas.openLink(Config.actionUrl(61490));
        assertFalse(on == Config.matchCase);
        assertEquals(Config.matchCase, canvas.activeWindow.caseSensitive);
        canvas.openLink(Config.actionUrl(61490));
    }

    @Test
    public void savedPagesOpenFromTheGoToMenuAndAnAddressWithAPortLoads() throws Exception {
        canvas.openPage(292);
        PageLoader menu = AppMain.current.loader;
        boolean offered = false;
        // Every entry of menu 292 is checked, so the test does not depend on where the link to
        // 53265 sits.
        for (int i = 0; i < menu.getEntryCount(); i++) {
            offered |= Config.actionUrl(53265).equals(menu.linkUrl(menu.entryStarts[i]));
        }
        assertTrue(offered);
        assertEquals(53265, Config.commandOf(431));
        assertEquals(45083, Config.commandOf(178));
        canvas.openLink(Config.actionUrl(53265));
        assertTrue(canvas.activeWindow.loader.savedPagesShown);
        load("goto:///?q=127.0.0.1%3A" + gateway.getPort() + "%2Fpages%2Findex.html");
        assertTrue(text(), text().indexOf("Welcome") >= 0);
    }

    @Test
    public void anAddedSearchEngineIsUsedKeptAndRemoved() throws Exception {
        // n is the engine count, and the se: form has fields t<n> and u<n> for an engine after the
        // last one. Nulling searchEngines after submit makes the next read come from storage.
        Config.loadSearchEngines();
        int n = Config.searchEngines.size();
        canvas.openLink("se:");
        field("t" + n).value = "Local";
        field("u" + n).value = site + "pages/index.html?q=";
        canvas.submitForm();
        Config.searchEngines = null;
        assertEquals("Local", Config.searchEngineField(n, 1));
        // The query is appended to engine n's URL, giving site + pages/index.html?q=abc.
        load("search:///" + n + "?q=abc");
        assertEquals(site + "pages/index.html?q=abc", canvas.activeWindow.loader.getAddress());
        canvas.openLink("se:");
        // An empty title removes engine n again, so the count returns to n; a third submit with
        // the title Prefilled also leaves it at n.
        field("t" + n).value = "";
        canvas.submitForm();
        assertEquals(n, Config.searchEngines.size());
        canvas.openLink("se:");
        field("t" + n).value = "Prefilled";
        canvas.submitForm();
        assertEquals(n, Config.searchEngines.size());
        // The chosen engine index is set back to 0 for the tests that follow.
        Config.searchEngineIndex = 0;
    }
}
