/*
 * Drives the running program end to end against a GatewayServer on a free loopback port. The class
 * setup starts the program, points Config.connectionUrl at the gateway and restores the saved
 * address afterwards. Because all tests share this static program state, each test is followed by
 * a reset of the secure exchange, the connection address and the menu. Most tests open addresses
 * through the canvas, wait until the active window stops loading, then inspect the PageLoader on
 * screen. The later tests build requests by hand, post them raw and read the replies through
 * RecordInflater, the page parser and MuxChannel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayServer;

/**
 * Remote pages in the running program, through the gateway stand-in on loopback: typed
 * addresses, links, forms, history, the socket gateway, errors, saved pages and the secure
 * exchange; and the secure records as the client's record reader takes them.
 */
public class GatewayExchangeTest {
    /**
     * Started once for the whole class on port 0; its real port is read back with getPort.
     */
    private static GatewayServer gateway;
    private static String site;
    /**
     * The connection address the program had before the tests, put back when the class finishes.
     */
    private static String before;
    private static AppMain canvas;

    @BeforeClass
    public static void startProgramAndGateway() throws Exception {
        AppMainTest.startProgram();
        canvas = AppMain.instance;
        // Port 0 lets the system choose a free port, so getPort on the next line gives the one
        // actually bound.
        gateway = new GatewayServer(0, new File("stubs/gateway/pages")).start();
        site = "http://127.0.0.1:" + gateway.getPort();
        before = Config.connectionUrl;
        Config.connectionUrl = site + "/";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
        Config.connectionUrl = before;
    }

    @After
    public void plainAgain() {
        // Tests that switch on the secure exchange or move the connection address rely on this to
        // leave the next test in plain mode on the gateway.
        Config.setSecureExchange(false);
        Config.connectionUrl = site + "/";
        canvas.closeMenu();
    }

    /**
     * The loader of the active window, i.e. the page currently on screen.
     */
    private static PageLoader shown() {
        return canvas.activeWindow.loader;
    }

    /**
     * The first sleep gives the load time to begin before polling. The loop then waits up to 150
     * polls of 100 ms, about 15 seconds, while the window is loading, has a pending nextLoader, or
     * the progress screen is showing. On timeout it returns quietly, so a stuck load only shows up
     * as a failing assertion afterwards.
     */
    private static void waitLoaded() throws InterruptedException {
        Thread.sleep(100);
        // The window is read once, so if the active window changes during the load, the old one is
        // the one polled.
        Config window = canvas.activeWindow;
        for (int i = 0; i < 150 && (window.loading || window.nextLoader != null || canvas.display.getCurrent() == AppMain.progress); i++) {
            Thread.sleep(100);
        }
    }

    private static void load(String url) throws InterruptedException {
        canvas.openLink(url);
        waitLoaded();
    }

    private static boolean shows(String text) {
        // True when Config.search reports at least one hit for the text on the page currently
        // shown.
        return Config.search(0, shown(), true, 512, text, false, false, false).size() > 0;
    }

    /** Focuses the entry (link or field) number n of the page on screen and activates it. */
    private static void activate(int n) throws InterruptedException {
        // Puts the selection on the start offset of entry n. activateFocus must report that it
        // acted, otherwise the test fails here.
        canvas.activeWindow.selection = shown().entryStarts[n];
        assertTrue(canvas.activateFocus());
        waitLoaded();
    }

    private static String deadGateway(String scheme) throws IOException {
        // Binds a free port and closes it at once, so the returned address points at a port with
        // nothing listening on it.
        ServerSocket free = new ServerSocket(0);
        free.close();
        return scheme + "127.0.0.1:" + free.getLocalPort() + "/";
    }

    @Test
    public void typedAddressShowsThePageWithTextAndLinks() throws Exception {
        // The goto address opens a text dialog; this waits up to 5 seconds for it, then types the
        // full page address into it.
        canvas.openLink("goto:///");
        for (int i = 0; i < 50 && !(canvas.display.getCurrent() instanceof Dialog); i++) {
            Thread.sleep(100);
        }
        canvas.textEntered((Dialog) canvas.display.getCurrent(), site + "/pages/index.html");
        waitLoaded();
        assertEquals("Stand-in start page", shown().getDescription(false));
        assertTrue(shows("welcome"));
        // Entries 0 and 1 of the index page are its two links, resolved to absolute addresses on
        // the gateway.
        assertEquals(site + "/pages/about.html", shown().linkUrl(shown().entryStarts[0]));
        assertEquals(site + "/pages/form.html", shown().linkUrl(shown().entryStarts[1]));
    }

    @Test
    public void followedLinkShowsItsPage() throws Exception {
        load(site + "/pages/index.html");
        activate(0);
        assertEquals(site + "/pages/about.html", shown().getUrl());
        assertEquals("About the stand-in", shown().getDescription(false));
        assertTrue(shows("pictures"));
    }

    @Test
    public void submittedFormShowsWhatTheSiteReceived() throws Exception {
        load(site + "/pages/form.html");
        PageLoader form = shown();
        // Sets the first field's value directly instead of typing it.
        form.itemAt(form.entryStarts[0]).value = "Ann Lee";
        // Entry 5 must be an item of type 117 before it is activated; activating it leads to the
        // "Form received" page.
        assertEquals(117, form.itemAt(form.entryStarts[5]).type);
        activate(5);
        assertEquals("Form received", shown().getDescription(false));
        assertTrue(shows("name = ann lee"));
        assertTrue(shows("news = yes"));
        assertTrue(shows("source = form.html"));
    }

    @Test
    public void socketGatewayServesThePagesToo() throws Exception {
        // The same gateway port also answers on the socket scheme; link 0 of the about page leads
        // back to the start page.
        Config.connectionUrl = "socket://127.0.0.1:" + gateway.getPort();
        load(site + "/pages/about.html");
        assertEquals("About the stand-in", shown().getDescription(false));
        activate(0);
        assertEquals("Stand-in start page", shown().getDescription(false));
    }

    @Test
    public void backForwardAndReloadOfRemotePages() throws Exception {
        load(site + "/pages/index.html");
        load(site + "/pages/about.html");
        // After the index and about pages, action 82 shows the index again and action 83 returns
        // to about. Action 84 then yields a new loader holding the same page.
        load(Config.actionUrl(82));
        assertEquals(site + "/pages/index.html", shown().getUrl());
        load(Config.actionUrl(83));
        PageLoader about = shown();
        assertEquals(site + "/pages/about.html", about.getUrl());
        load(Config.actionUrl(84));
        assertNotSame(about, shown());
        assertEquals("About the stand-in", shown().getDescription(false));
    }

    @Test
    public void unreachableGatewayShowsTheConnectionError() throws Exception {
        Config.connectionUrl = deadGateway("http://");
        load(site + "/pages/index.html");
        // When the gateway cannot be reached, the page shown carries an address whose code parses
        // to 592, and the alert starts with Config.text(100).
        assertEquals(592, Config.parseCode(shown().getUrl()));
        assertTrue(canvas.alertText, canvas.alertText.startsWith(Config.text(100)));
        Config.connectionUrl = deadGateway("socket://");
        // Cleared so the next check sees only the alert raised by the socket failure.
        canvas.alertText = "";
        load(site + "/pages/about.html");
        // the socket's failure shows when the page is read
        assertEquals(592, Config.parseCode(shown().getUrl()));
        assertTrue(canvas.alertText, canvas.alertText.length() > 0);
    }

    @Test
    public void failedSecureLoadLeavesNoWatchdogThatWouldCancelALaterLoad() throws Exception {
        Config.setSecureExchange(true);
        Config.connectionUrl = deadGateway("http://");
        // The first purge empties the timer of earlier cancelled tasks, so the count after the
        // load covers only this load's tries.
        canvas.timer.purge();
        load(site + "/pages/index.html");
        assertEquals(592, Config.parseCode(shown().getUrl()));
        // purge takes the cancelled tasks off the timer: the four-minute watchdog of each try
        assertTrue(canvas.timer.purge() > 0);
    }

    @Test
    public void savedPageReopensFromItsFileWithoutTheGateway() throws Exception {
        load(site + "/pages/index.html");
        // Action 45081 stores the page. The newest savedPages entry then holds the file address at
        // index 0 and the page title at index 1.
        load(Config.actionUrl(45081));
        Object[] entry = (Object[]) Config.savedPages.items.lastElement();
        String file = (String) entry[0];
        assertTrue(file, file.startsWith("file:///") && file.endsWith(".omc"));
        assertEquals("Stand-in start page", entry[1]);
        // The gateway is made unreachable, so the page can only come back from its file.
        Config.connectionUrl = deadGateway("http://");
        canvas.alertText = "";
        load(file);
        // the page has the address it was loaded from; the gateway can't be reached
        assertEquals("", canvas.alertText);
        assertEquals("Stand-in start page", shown().getDescription(false));
        assertTrue(shows("welcome"));
        assertEquals(site + "/pages/form.html", shown().linkUrl(shown().entryStarts[1]));
        Config.savedPages.items.removeElement(entry);
        Config.storeFor(null).deletePath(file.substring(8));
    }

    @Test
    public void secureExchangeLoadsOverHttpAndSocket() throws Exception {
        Config.setSecureExchange(true);
        load(site + "/pages/form.html");
        assertEquals("Sign-up form", shown().getDescription(false));
        Config.connectionUrl = "socket://127.0.0.1:" + gateway.getPort();
        load(site + "/pages/about.html");
        assertEquals("About the stand-in", shown().getDescription(false));
    }

    @Test
    public void theGatewayRegistersAClientThatKeepsAndSendsBackItsValue() throws Exception {
        // clearSession makes the first request go without a 'c' parameter. The stored value that
        // follows it must come back as 'c' on the next request.
        Config.clearSession();
        Config.setSecureExchange(true);
        load(site + "/pages/about.html");
        assertEquals(null, GatewayServer.lastParams.get('c'));
        String value = Config.getStoredValue(1);
        assertNotNull(value);
        load(site + "/pages/form.html");
        assertEquals(value, GatewayServer.lastParams.get('c'));
        assertEquals("Sign-up form", shown().getDescription(false));
    }

    @Test
    public void sslGatewayAddressSetInSettingsLoadsOverTlsWithTheSecureExchange() throws Exception {
        String address = "ssl://127.0.0.1:" + gateway.getPort();
        try {
            // Opens page 21325 and action 29509 to reach the settings form, then fills the field
            // named "U" with the ssl address. After submitting, the address, rawMode off and
            // secureMode on are checked, and the page load reports that address as the current
            // server.
            canvas.openPage(21325);
            canvas.openLink(Config.actionUrl(29509));
            PageLoader settings = AppMain.current.loader;
            for (int i = 0; settings.items[i] != null; i++) {
                if ("U".equals(settings.items[i].name)) {
                    settings.items[i].value = address;
                }
            }
            canvas.submitForm();
            Thread.sleep(300);
            assertEquals(address, Config.connectionUrl);
            assertFalse(Config.rawMode);
            assertTrue(Config.secureMode);
            load(site + "/pages/about.html");
            assertEquals(address, Config.currentServer);
            assertEquals("About the stand-in", shown().getDescription(false));
            assertTrue(shows("pictures"));
        } finally {
            // Restores the gateway and connection addresses and plain mode, and saves them, so the
            // settings set above do not carry over into later tests or runs.
            Config.gatewayUrl = "";
            Config.connectionUrl = before;
            Config.setSecureExchange(false);
            Config.save();
        }
    }

    // ---- the secure records as the client's record reader takes them

    private static byte[] post(byte[] body) throws IOException {
        // Posts the body to the gateway root and collects the whole reply until the stream ends.
        HttpURLConnection connection = (HttpURLConnection) new URL(site + "/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            response.write(buffer, 0, n);
        }
        return response.toByteArray();
    }

    private static byte[] params(String url) {
        // The request parameters are NUL-terminated key=value pairs, with the page address put
        // after "/obml/".
        return ("o=285\0c=1\0u=/obml/" + url + "\0").getBytes();
    }

    /**
     * Writes the bytes 0 and 1 first, then sends the parameters through Config.wrapOutput. When
     * wrapOutput gives null, only those two bytes are posted. flushOutput(false) completes the
     * body before it is sent.
     */
    private static byte[] secureRequest(String url) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(0);
        out.writeByte(1);
        DataOutputStream data = Config.wrapOutput(out);
        if (data != null) {
            data.write(params(url));
        }
        Config.flushOutput(false);
        return post(body.toByteArray());
    }

    /** The title and the first text of a page, as the client's parser reads them. */
    private static String read(InputStream in) throws IOException {
        // Steps until an item of type 51 or 50, then advances and collects the characters of every
        // type-84 item until the page ends.
        Config page = new Config(in);
        StringBuffer seen = new StringBuffer();
        do {
            page.step();
        } while (page.type != 51 && page.type != 50);
        page.advance();
        while (page.hasMore) {
            page.step();
            if (page.type == 84) {
                seen.append(new String(page.chars, 0, page.charCount)).append('\n');
            }
        }
        return seen.toString();
    }

    @Test
    public void secureExchangeAgreesAKeyThenLoadsThePage() throws IOException {
        Config.setSecureExchange(true);
        String url = site + "/pages/form.html";
        // without a key the gateway offers one and the client asks again
        RecordInflater offer = new RecordInflater(null, new ByteArrayInputStream(secureRequest(url)), false, true);
        assertTrue(offer.readHeaderRecord());
        RecordInflater records = new RecordInflater(null, new ByteArrayInputStream(secureRequest(url)), false, true);
        assertFalse(records.readHeaderRecord());
        assertTrue(read(records).startsWith("Sign-up form\n"));
    }

    @Test
    public void secureRecordsReadInBulkGiveThePlainPage() throws IOException {
        String url = site + "/echo?text=";
        // 500 copies of "words+" make a 3000-character echo text, so the reply is larger than 2048
        // bytes and spans several records.
        for (int i = 0; i < 500; i++) {
            url += "words+";
        }
        // The plain reply is fetched first with the "\0\0" prefix, while the secure exchange is
        // still off after the previous test's reset.
        byte[] plain = post(("\0\0" + new String(params(url))).getBytes());
        Config.setSecureExchange(true);
        // This first exchange only agrees the key; its records are discarded.
        new RecordInflater(null, new ByteArrayInputStream(secureRequest(url)), false, true).readHeaderRecord();
        RecordInflater records = new RecordInflater(null, new ByteArrayInputStream(secureRequest(url)), false, true);
        assertFalse(records.readHeaderRecord());
        // several records: the bulk reads go on from one record to the next
        assertTrue(plain.length > 2048);
        byte[] page = new byte[plain.length];
        // readFully needs exactly as many bytes as the plain reply. ISO-8859-1 maps each byte to
        // one character, so the string comparison is byte for byte.
        new DataInputStream(records).readFully(page);
        assertEquals(new String(plain, "ISO-8859-1"), new String(page, "ISO-8859-1"));
    }

    @Test
    public void recordWithWrongMacIsRefused() throws IOException {
        Config.setSecureExchange(true);
        String url = site + "/pages/about.html";
        new RecordInflater(null, new ByteArrayInputStream(secureRequest(url)), false, true).readHeaderRecord();
        byte[] response = secureRequest(url);
        // a byte of the first DATA record's payload (after type 3 and its 32 bytes, and the header)
        response[1 + 32 + 3 + 10] ^= 1;
        // Reading the changed record must throw an IOException whose message names an invalid DATA
        // record.
        RecordInflater records = new RecordInflater(null, new ByteArrayInputStream(response), false, true);
        assertFalse(records.readHeaderRecord());
        try {
            read(records);
            fail("a changed record was read");
        } catch (IOException e) {
            assertEquals("Invalid DATA record.", e.getMessage());
        }
    }

    @Test
    public void deflatedDataIsReadToItsEndAndCutDataIsAnError() throws IOException {
        byte[] text = "A page of text, a page of text, a page.".getBytes();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // With nowrap set to true, the stream is raw deflate data with no zlib header or checksum,
        // which is what the one-argument RecordInflater is given here.
        DeflaterOutputStream out = new DeflaterOutputStream(packed, new Deflater(9, true));
        out.write(text);
        out.close();
        RecordInflater in = new RecordInflater(new ByteArrayInputStream(packed.toByteArray()));
        byte[] buffer = new byte[100];
        // A single bulk read returns all 39 bytes, and the next read returns -1; byte-by-byte
        // reads below must give the same bytes and then -1.
        assertEquals(text.length, in.read(buffer, 0, 100));
        assertEquals(new String(text), new String(buffer, 0, text.length));
        assertEquals(-1, in.read(buffer, 0, 100));
        in = new RecordInflater(new ByteArrayInputStream(packed.toByteArray()));
        for (int i = 0; i < text.length; i++) {
            assertEquals(text[i], in.read());
        }
        assertEquals(-1, in.read());
        // cut before the end-of-block code
        in = new RecordInflater(new ByteArrayInputStream(packed.toByteArray(), 0, packed.size() - 2));
        try {
            for (int i = 0; i < 10000 && in.read() >= 0; i++) {
            }
            fail("cut data read as a whole");
        } catch (EOFException e) {
        }
    }

    @Test(timeout = 20000)
    public void socketClosedByTheGatewayEndsTheWaitingChannel() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        // The array lets the accepting thread hand back its socket.
        final Socket[] accepted = new Socket[1];
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    accepted[0] = server.accept();
                } catch (IOException e) {
                }
            }
        };
        acceptor.start();
        MuxChannel channel = new MuxChannel();
        // The channel connects to the bare server socket; join waits until that connection has
        // been accepted before the socket is closed.
        channel.open(params(site + "/pages/about.html"), "socket://127.0.0.1:" + server.getLocalPort(), null, false, true);
        acceptor.join();
        accepted[0].close();
        server.close();
        // Once the peer has closed the connection, the channel reports end of stream and the
        // shared channel is cleared.
        assertEquals(-1, channel.read());
        // the dead connection is not used again
        assertEquals(null, Config.sharedChannel);
    }

    @Test(timeout = 20000)
    public void channelReopenedOnANewConnectionGetsItsOwnAnswer() throws Exception {
        String address = "socket://127.0.0.1:" + gateway.getPort();
        MuxChannel reopened = new MuxChannel();
        reopened.open(params(site + "/pages/about.html"), address, null, false, true);
        // Drains the first answer completely before the shared connection is closed.
        while (reopened.read() >= 0) {
        }
        MuxChannel.closeShared();
        MuxChannel other = new MuxChannel();
        other.open(params(site + "/pages/index.html"), address, null, false, true);
        // Reopens the first channel after the other one has opened on a fresh connection; each
        // must then read its own page.
        reopened.open(params(site + "/pages/form.html"), address, null, false, true);
        assertTrue(read(reopened).startsWith("Sign-up form\n"));
        assertTrue(read(other).startsWith("Stand-in start page\n"));
    }

    @Test
    public void colourAndFontSettingsGoWithTheRequest() throws Exception {
        // With all three flags on, the 'd' parameter must hold ";f:1;" and ";q:1;" and 'm' must be
        // "1". With them off, 'd' holds ";f:0;" and 'm' is absent.
        Config.antialias = Config.lowColor = Config.highColor = true;
        load(site + "/pages/about.html");
        // Switched off before the assertions, so a failing check cannot leave them on for later
        // tests.
        Config.antialias = Config.lowColor = Config.highColor = false;
        String screen = GatewayServer.lastParams.get('d');
        assertTrue(screen, screen.indexOf(";f:1;") >= 0 && screen.indexOf(";q:1;") >= 0);
        assertEquals("1", GatewayServer.lastParams.get('m'));
        load(site + "/pages/index.html");
        assertTrue(GatewayServer.lastParams.get('d').indexOf(";f:0;") >= 0);
        assertEquals(null, GatewayServer.lastParams.get('m'));
    }

    @Test
    public void selectsOfAWebFormSendTheChosenOptions() throws Exception {
        load(site + "/pages/form.html");
        // Activating entry 3 shows a page whose code parses to 118. Entries 2 and 4 are then
        // activated, entry 0 of that page is focused and activated, and the OK soft key confirms.
        // Entry 3 of the form should then read "Blue", and the submit echoes both chosen options.
        activate(3);
        assertEquals(118, Config.parseCode(shown().getUrl()));
        activate(2);
        activate(4);
        canvas.activeWindow.selection = shown().entryStarts[0];
        canvas.activateFocus();
        canvas.runSoftKey(AppMain.softKeys[AppMain.okKey]);
        assertEquals("Blue", shown().itemAt(shown().entryStarts[3]).selectedLabel());
        activate(5);
        assertTrue(shows("colour = blue"));
        assertTrue(shows("extra = nuts"));
    }

    @Test
    public void longPagesShowTheirLastLineAndPageDownAndUpMoveAScreen() throws Exception {
        // A second gateway serves a temporary folder; long.html written into it is requested under
        // /pages/.
        File dir = java.nio.file.Files.createTempDirectory("long").toFile();
        GatewayServer web = new GatewayServer(0, dir).start();
        Config window = canvas.activeWindow;
        // The loop runs with 199 lines and then 217, since the next step, 235, is past 217.
        for (int lines = 199; lines <= 217; lines += 18) {
            StringBuilder html = new StringBuilder();
            for (int i = 1; i <= lines; i++) {
                html.append("Row ").append(i).append("<br>\n");
            }
            java.nio.file.Files.write(new File(dir, "long.html").toPath(), html.toString().getBytes("UTF-8"));
            load("http://127.0.0.1:" + web.getPort() + "/pages/long.html");
            assertEquals(lines, shown().lastLine);
            // One action 57600 scrolls down one view height. Fifty more reach the end, where the
            // last line sits at the bottom. Action 57601 then scrolls one view height back up.
            load(Config.actionUrl(57600));
            assertEquals(-window.viewHeight(), window.scrollTop);
            for (int i = 0; i < 50; i++) {
                load(Config.actionUrl(57600));
            }
            // the last line is at the bottom of the view
            assertEquals(window.viewHeight() - shown().contentLength, window.scrollTop);
            assertTrue(shown().contentLength > lines * 10);
            load(Config.actionUrl(57601));
            assertEquals(2 * window.viewHeight() - shown().contentLength, window.scrollTop);
        }
        web.stop();
    }

    @Test
    public void autoScrollMovesTheLongPageALineAtEachTick() throws Exception {
        // 61 fields make the echo page long enough to scroll.
        StringBuilder query = new StringBuilder("f=x");
        for (int i = 0; i < 60; i++) {
            query.append("&f").append(i).append("=x");
        }
        load(site + "/echo?" + query);
        Config window = canvas.activeWindow;
        window.autoScrollInterval = 1;
        window.setAutoScroll(true);
        for (int i = 0; i < 40 && window.scrollTop > -window.lineTop(2); i++) {
            Thread.sleep(100);
        }
        window.setAutoScroll(false);
        assertTrue(window.lineTop(2) > window.lineTop(1));
        assertEquals(-window.lineTop(2), window.scrollTop);
    }

    @Test
    public void cancelOnTheLoadingScreenStopsALoadThatGetsNoAnswer() throws Exception {
        load(site + "/pages/index.html");
        PageLoader before = shown();
        // a gateway that takes the connection and never answers
        ServerSocket silent = new ServerSocket(0);
        Config.connectionUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        canvas.openLink(site + "/pages/about.html");
        for (int i = 0; i < 50 && canvas.display.getCurrent() != AppMain.progress; i++) {
            Thread.sleep(100);
        }
        PageLoader loading = canvas.activeWindow.nextLoader;
        // Cancel on the progress screen must take the loader out of activeLoaders, mark it
        // cancelled, and leave the earlier page and the canvas on screen.
        AppMain.progress.commandAction(new Command("", Command.CANCEL, 1), AppMain.progress);
        for (int i = 0; i < 50 && PageLoader.activeLoaders.contains(loading); i++) {
            Thread.sleep(100);
        }
        waitLoaded();
        silent.close();
        assertTrue(loading.loadCancelled);
        assertSame(before, shown());
        assertSame(canvas, canvas.display.getCurrent());
    }
}
