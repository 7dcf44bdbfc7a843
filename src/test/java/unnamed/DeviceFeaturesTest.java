/*
 * Checks SMS, calls, the photo page, the feed list and bookmark sync by reusing BuiltInPagesTest's
 * setup and helpers, so the same gateway and Config URLs are in force. In start(), a MicroEmulator
 * Message listener is added once that appends every message text to requests. request() then waits
 * for the first of them. home() runs BuiltInPagesTest's per-test reset and empties requests, so
 * each test sees only its own messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The device features of issue 14 as a user reaches them: SMS and call through the MIDlet's
 * platformRequest (the emulator reports the URL), the photo page on the camera stand-in, the feed
 * list of the link service, and bookmark send and sync, with the gateway stand-in on loopback.
 */
public class DeviceFeaturesTest {
    static AppMain canvas;
    /**
     * Filled by the listener in arrival order, read by request() and cleared before each test.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // The other class's start() boots the program and sets its static site, which this class's
        // tests load pages from.
        BuiltInPagesTest.start();
        canvas = AppMain.instance;
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text);
            }
        });
    }

    @AfterClass
    public static void stop() {
        BuiltInPagesTest.stop();
    }

    @Before
    public void home() {
        // A new BuiltInPagesTest instance serves only to call its home(), which closes menus,
        // resets the URLs and opens page 65.
        new BuiltInPagesTest().home();
        requests.removeAllElements();
    }

    private static int shown() {
        return BuiltInPagesTest.shown();
    }

    private static String request() throws InterruptedException {
        // Waits up to 50 rounds of 100 ms and returns the first message, or an empty string on
        // timeout, so the endsWith checks fail rather than throw.
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        return requests.isEmpty() ? "" : (String) requests.elementAt(0);
    }

    @Test
    public void smsFormSendsTheTypedMessageAndShowsTheOutcome() throws Exception {
        canvas.openPage(74);
        // Action 88 shows the SMS form, where t is the number and _s_ the message. Submit shows
        // confirmation 517 with the text, and yes sends it as an sms: URL with the body
        // percent-encoded, spaces as %20.
        canvas.openLink(Config.actionUrl(88));
        assertEquals(88, shown());
        BuiltInPagesTest.field("t").value = "5551234";
        BuiltInPagesTest.field("_s_").value = "See you at 8";
        canvas.runSoftKey(AppMain.softKeys[AppMain.submitKey]);
        assertEquals(517, shown());
        assertTrue(BuiltInPagesTest.text().indexOf("See you at 8") >= 0);
        canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
        assertTrue(request().endsWith("sms:5551234?body=See%20you%20at%208"));
        assertEquals(517, shown());
        // While 517 stays shown, smsStatus holds label 630 formatted with the number; a second yes
        // clears it to null.
        assertEquals(Config.format(630, "5551234"), canvas.smsStatus);
        canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
        assertNull(canvas.smsStatus);
    }

    @Test
    public void telLinkAsksAndDials() throws Exception {
        // A tel: link first shows confirm page 516, and yes issues the tel: request and returns to
        // 65.
        canvas.openLink("tel:5550000");
        assertEquals(516, shown());
        canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
        assertTrue(request().endsWith("tel:5550000"));
        assertEquals(65, shown());
    }

    @Test
    public void photoIsTakenPreviewedAndPostedThroughTheGateway() throws Exception {
        BuiltInPagesTest.load(BuiltInPagesTest.site + "pages/photo.html");
        // Activating the first type-85 item opens camera page 117 with a video control. The first
        // capture takes the photo and shows its width x height. The second posts photoData through
        // the gateway, which answers with the byte count and PNG size, and the camera is then
        // released.
        BuiltInPagesTest.focus(85);
        canvas.activateFocus();
        assertEquals(117, shown());
        assertNotNull(canvas.camera.videoControl);
        canvas.runSoftKey(AppMain.softKeys[AppMain.captureKey]);
        CameraView camera = canvas.camera;
        assertNotNull(camera.photoData);
        assertEquals(117, shown());
        String size = camera.photoWidth + "x" + camera.photoHeight;
        assertTrue(BuiltInPagesTest.text().indexOf(size) >= 0);
        int bytes = camera.photoData.length;
        canvas.runSoftKey(AppMain.softKeys[AppMain.captureKey]);
        BuiltInPagesTest.waitFor(canvas.activeWindow);
        String text = BuiltInPagesTest.text();
        assertTrue(text, text.indexOf("Received photo: " + bytes + " bytes") >= 0 && text.indexOf("PNG " + size) >= 0);
        assertNull(canvas.camera);
    }

    @Test
    public void photoPageOfADeviceWithoutACameraShowsThatThereIsNoPreview() throws Exception {
        Object handler = canvas.capture.captureHandler;
        // Without a capture handler the page is built as for a device with no camera; the handler
        // is put back before any assertion runs.
        canvas.capture.captureHandler = null;
        canvas.openPage(117);
        // the photo is prepared on a thread of its own, which then builds the page again
        for (int i = 0; i < 50 && (Config.pendingTask != null || BuiltInPagesTest.text().indexOf(Config.text(128)) >= 0); i++) {
            Thread.sleep(100);
        }
        BuiltInPagesTest.waitFor(AppMain.current);
        canvas.capture.captureHandler = handler;
        assertEquals(117, shown());
        String text = BuiltInPagesTest.text();
        // The text is read before back is pressed, so the page is left even when the check fails.
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        assertTrue(text, text.indexOf("[" + Config.text(127) + "]") >= 0);
    }

    @Test
    public void feedListComesFromTheGatewayAndPages() throws Exception {
        // Two items per page. The loop waits until the link service exists and nothing is pending,
        // and the item count must equal the number of .html files under stubs/gateway/pages.
        // Action 53270 moves the offset to 2 and 53271 moves it back to 0.
        Config.feedPageSize = 2;
        canvas.openPage(275);
        canvas.openLink(Config.actionUrl(53269));
        for (int i = 0; i < 100 && (canvas.linkService == null || Config.linkPending); i++) {
            Thread.sleep(100);
        }
        assertEquals(53269, shown());
        assertEquals(new java.io.File("stubs/gateway/pages").list((dir, name) -> name.endsWith(".html")).length, canvas.feeds.items.size());
        assertTrue(canvas.linkService.pending.isEmpty());
        String text = BuiltInPagesTest.text();
        assertTrue(text.indexOf("about.html") >= 0 && text.indexOf("license.html") < 0);
        canvas.openLink(Config.actionUrl(53270));
        assertEquals(2, canvas.feeds.offset);
        canvas.openLink(Config.actionUrl(53271));
        assertEquals(0, canvas.feeds.offset);
    }

    @Test
    public void bothLinesOfAFeedItemOpenIt() throws Exception {
        // With ten per page, the first item fills two entries: the first entry links to its URL,
        // and activating the second opens that same URL.
        Config.feedPageSize = 10;
        canvas.openLink(Config.actionUrl(53269));
        for (int i = 0; i < 100 && (canvas.linkService == null || Config.linkPending); i++) {
            Thread.sleep(100);
        }
        PageLoader list = canvas.activeWindow.loader;
        String url = (String) ((Object[]) canvas.feeds.items.elementAt(0))[0];
        assertEquals(url, list.linkUrl(list.entryStarts[0]));
        canvas.activeWindow.selection = list.entryStarts[1];
        canvas.activateFocus();
        BuiltInPagesTest.waitFor(canvas.activeWindow);
        assertEquals(url, canvas.activeWindow.loader.getUrl());
    }

    @Test
    public void bookmarksAreSentAndSyncedBack() throws Exception {
        // sendBookmark posts the list with an extra first entry and then drops it locally. Action
        // 45085 syncs, and waitForSynced waits until that URL is back first, with its title. The
        // entry and the credentials are cleared afterwards.
        Config.userPassword = "secret";
        String url = sendBookmark("ann", "pages/about.html", "About");
        assertTrue(BuiltInPagesTest.text(), BuiltInPagesTest.text().indexOf("of ann were") >= 0);
        canvas.openLink(Config.actionUrl(45085));
        waitForSynced(url);
        Object[] synced = (Object[]) Config.bookmarks.items.elementAt(0);
        assertEquals(url, synced[0]);
        assertEquals("About", synced[1]);
        Config.bookmarks.items.removeElementAt(0);
        Config.userName = "";
        Config.userPassword = "";
    }

    @Test
    public void aDueCheckBringsTheSyncedEntriesQuietly() throws Exception {
        String url = sendBookmark("bob", "pages/form.html", "Form");
        PageLoader page = canvas.activeWindow.loader;
        // lastTime 0 makes the one-day (86400000 ms) check due at once. run() is called on this
        // thread, and the shown loader must stay the same object, so no page is opened.
        Config.lastTime = 0L;
        new BackgroundTask(canvas, Config.syncUrl(), 86400000L).run();
        waitForSynced(url);
        assertEquals(url, ((Object[]) Config.bookmarks.items.elementAt(0))[0]);
        assertTrue(page == canvas.activeWindow.loader);
        Config.bookmarks.items.removeElementAt(0);
        Config.userName = "";
    }

    /** Sends the bookmarks of user with one more entry first, then takes that entry away here. */
    private static String sendBookmark(String user, String page, String title) throws Exception {
        Config.userName = user;
        Config.loadBookmarks();
        String url = BuiltInPagesTest.site + page;
        // URL and title first, then null, the byte 3 and the folder path "/".
        Object[] entry = {url, title, null, new Byte((byte) 3), "/"};
        Config.bookmarks.items.insertElementAt(entry, 0);
        // Action 27698 sends the list while the extra entry is in it, so only the server's copy
        // can bring it back.
        BuiltInPagesTest.load(Config.actionUrl(27698));
        Config.bookmarks.items.removeElement(entry);
        return url;
    }

    private static void waitForSynced(String url) throws InterruptedException {
        // Polls up to 100 times at 100 ms until the first bookmark has the URL; it does not fail
        // on timeout, the caller's assertions do.
        for (int i = 0; i < 100 && !url.equals(((Object[]) Config.bookmarks.items.elementAt(0))[0]); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aBookmarkFromTheUserNameLeavesTheAppLockPassword() throws Exception {
        Config.password = "lock";
        // Action 27697 must leave Config.password as it was; it is emptied afterwards.
        BuiltInPagesTest.load(Config.actionUrl(27697));
        assertEquals("lock", Config.password);
        Config.password = "";
    }

    @Test
    public void automaticSyncStartsTheBackgroundCheckLoads() throws Exception {
        // startSync(3) must create canvas.backgroundTask. With lastTime 0, a direct run() sets
        // lastTime and leaves running true, and stop() clears the canvas's reference.
        Config.startSync(3);
        BackgroundTask task = canvas.backgroundTask;
        assertNotNull(task);
        Config.lastTime = 0L;
        task.run();
        assertTrue(task.running && Config.lastTime > 0L);
        task.stop();
        assertNull(canvas.backgroundTask);
    }
}
