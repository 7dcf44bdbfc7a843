/*
 * Drives the running program's file manager from JUnit, against a device file system that is
 * registered once over a fresh temporary folder, and against "RMS:/", local FTP servers and an
 * HTTP gateway. The tests click links, set form fields and press keys on the one shared AppMain
 * instance, then check the page code shown, the program's lists and the real files under root. The
 * setup method must run before anything else, and home() brings every test back to page 74.
 * Several tests expect c/notes.txt to hold "one two one", so a test that changes it writes it
 * back. File actions run in the background, so tests call waitDone() before checking results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file manager in the running program, on a JSR-75 file system of its own (a temporary
 * folder with the root "c/") and on "RMS:/": listing, properties, the text editor, the file
 * actions with their progress page.
 */
public class FileManagerTest {
    /**
     * The base folder of the registered file system. The nanoTime suffix gives each run a fresh
     * folder, so files left by an earlier run do not show up in listings; "c/" under it is the
     * device root the tests browse.
     */
    static File root;
    /**
     * The single program instance, taken after startup; every helper and test acts through it and
     * through the static state in Config.
     */
    static AppMain canvas;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The program must already be running before AppMain.instance can be read on the next
        // line.
        AppMainTest.startProgram();
        canvas = AppMain.instance;
        root = new File(System.getProperty("java.io.tmpdir"), "unnamed-fs-" + System.nanoTime());
        new File(root, "c/docs").mkdirs();
        // This is 11 bytes. showsTheProperties looks for "11 bytes", and several tests compare
        // copies against this text.
        write("c/notes.txt", "one two one");
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath());
        // the device's file system (what --impl org.microemu.cldc.file.FileSystem registers)
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        // Both are reset only after the new file system is registered, so no file API version or
        // listing from earlier test classes carries into these tests.
        Config.fileApiVersion = -1;
        Config.localFiles = null;
    }

    @AfterClass
    public static void leave() throws Exception {
        // This leaves the program on the same page that home() opens, with no listing held, for
        // the test classes that run afterwards.
        canvas.openPage(74);
        Config.localFiles = null;
        // the file system stays the device's for the tests after this one; it goes with the JVM
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Reverse order puts each child path before its parent, so every folder is already
                // empty when it is deleted. Failures are ignored because the JVM is exiting.
                Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (Exception e) {
            }
        }));
    }

    /**
     * Writes the file under root, creating or replacing it. Its parent folder must already exist.
     */
    static void write(String path, String text) throws Exception {
        Files.write(new File(root, path).toPath(), text.getBytes("UTF-8"));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }

    @Before
    public void home() {
        canvas.closeMenu();
        canvas.openPage(74);
    }

    static int shown() {
        // Reads the page code from the URL of the active window's loader; tests compare this
        // against the code each action is expected to lead to.
        return Config.parseCode(canvas.activeWindow.loader.getUrl());
    }

    /** Moves the focus down the page to the link url. */
    static void focus(String url) {
        Config window = canvas.activeWindow;
        // Clears the focus and scrolls to the top, so the search starts from the first link on the
        // page. It then moves forward at most 200 steps, and the assert fails the test if the link
        // is never reached.
        window.selection = -1;
        window.scrollTo(0, 0, false);
        for (int i = 0; i < 200 && !url.equals(Config.currentUrl(false)); i++) {
            window.moveFocus(1);
        }
        assertEquals(url, Config.currentUrl(false));
    }

    /** Waits for the file operation to end and for the screen it leaves. */
    static void waitDone() throws Exception {
        // Polls every 50 ms, for up to 600 rounds (about 30 s), until the operation is cleared.
        // The empty callSerially queues behind pending display events, and the sleep gives those
        // events and the following screen change time to run.
        for (int i = 0; i < 600 && Config.fileOperation != null; i++) {
            Thread.sleep(50);
        }
        canvas.display.callSerially(() -> { });
        Thread.sleep(100);
    }

    /** Types text into the text screen that is shown and presses OK. */
    static void enter(String text) throws Exception {
        // Waits up to 500 × 20 ms for a Dialog. If something else is showing after that, the cast
        // on the next line fails the test.
        for (int i = 0; i < 500 && !(canvas.display.getCurrent() instanceof Dialog); i++) {
            Thread.sleep(20);
        }
        canvas.textEntered((Dialog) canvas.display.getCurrent(), text);
    }

    static boolean listed(String name) {
        // The match is exact, so a folder has to be named with its trailing slash, as in "docs/".
        return Arrays.asList(Config.localFiles.entries).contains(name);
    }

    static boolean remoteListed(String name) {
        return Arrays.asList(Config.remoteFiles.entries).contains(name);
    }

    static void openFolder(String path) {
        // Opens the local listing by its action, then goes up with ".." until the path is empty.
        // Each segment of path is then opened with its trailing slash: for "c/docs/", at=0 gives
        // end=2 and opens "c/", and at=2 gives end=7 and opens "docs/". For "RMS:/", the first
        // slash is at index 4, so the whole "RMS:/" is opened as one link. An empty path opens
        // nothing.
        canvas.openLink(Config.actionUrl(45084));
        assertEquals(26189, shown());
        while (Config.localFiles.getPath().length() > 0) {
            canvas.openLink("..");
        }
        int at = 0;
        while (at < path.length()) {
            int end = path.indexOf('/', at) + 1;
            canvas.openLink(path.substring(at, end));
            at = end;
        }
        assertEquals(path, Config.localFiles.getPath());
        assertEquals(26189, shown());
    }

    @Test
    public void browsesTheDeviceAndRms() {
        openFolder("");
        // The top level of the listing holds the device root and the RMS store side by side.
        assertTrue(listed("c/"));
        assertTrue(listed("RMS:/"));
        openFolder("c/");
        assertTrue(listed("notes.txt"));
        assertTrue(listed("docs/"));
        canvas.openLink("..");
        assertEquals("", Config.localFiles.getPath());
        canvas.openLink("RMS:/");
        assertEquals("RMS:/", Config.localFiles.getPath());
    }

    @Test
    public void showsTheProperties() {
        openFolder("c/");
        focus("notes.txt");
        // whatever store was used last (here RMS's), the entry's own store is read
        Config.storeFor("RMS:/");
        // Opens the properties of the focused entry. The expected "11 bytes" is the length of "one
        // two one".
        canvas.openLink(Config.actionUrl(24887));
        assertEquals(53262, shown());
        assertTrue(new String(canvas.activeWindow.loader.data).indexOf("11 bytes") >= 0);
    }

    @Test
    public void editsATextFileAndReplacesInIt() throws Exception {
        openFolder("c/");
        canvas.openLink("notes.txt");
        // Opening a text file shows page 29811, and the window's resourceData holds the file's
        // bytes as they are on disk.
        assertEquals(29811, shown());
        Config window = canvas.activeWindow;
        assertEquals("one two one", new String(window.resourceData));
        // edit: the text screen, then save (menu 262)
        canvas.openLink(Config.actionUrl(53274));
        enter("one two one three");
        // After the text is entered, the page is 30323 rather than 29811. Only the save on the
        // next line writes the file, and read() checks that.
        assertEquals(30323, shown());
        canvas.openLink(Config.actionUrl(53248));
        assertEquals("one two one three", read("c/notes.txt"));
        // find and replace every "one" from the start
        canvas.openLink(Config.actionUrl(53251));
        PageLoader form = window.loader;
        // Walks every entry of the find form: type-120 fields are filled by name ("S" gets "one",
        // any other gets "1"), and the type-99 entry named "r" and the type-114 entry valued "s"
        // are chosen by focusing them and activating.
        for (int i = 0; i < form.getEntryCount(); i++) {
            PageItem item = form.itemAt(form.entryStarts[i]);
            if (item != null && item.type == 120) {
                item.value = item.name.equals("S") ? "one" : "1";
            } else if (item != null && (item.type == 99 && item.name.equals("r") || item.type == 114 && item.value.equals("s"))) {
                window.selection = form.entryStarts[i];
                canvas.activateFocus();
            }
        }
        canvas.submitForm();
        // Both "one"s are replaced in memory; the trailing " three" from the edit is untouched.
        assertEquals("1 two 1 three", new String(window.resourceData));
        // paste: the clipboard goes to the end
        Config.clipboard = "!";
        canvas.openLink(Config.actionUrl(53249));
        // The clipboard is cleared once the paste is done, so "!" cannot end up in a later paste.
        Config.clipboard = "";
        canvas.openLink(Config.actionUrl(53248));
        assertEquals("1 two 1 three!", read("c/notes.txt"));
        // Puts back the original 11-byte text that the other tests expect.
        write("c/notes.txt", "one two one");
    }

    @Test
    public void turnsWordWrapOffAndOn() {
        openFolder("c/");
        canvas.openLink("notes.txt");
        String data = new String(canvas.activeWindow.loader.data);
        int at = data.indexOf("one two one");
        // The test checks the byte five places before the text: 84 while wrapping is on, and 8
        // after the toggle below.
        assertEquals(84, data.charAt(at - 5));
        // 53252 of menu 262: the lines are no longer wrapped (record 8); again turns it back on
        canvas.openLink(Config.actionUrl(53252));
        assertEquals(30323, shown());
        data = new String(canvas.activeWindow.loader.data);
        assertEquals(8, data.charAt(data.indexOf("one two one") - 5));
        // The second toggle must leave textWrap true again, so the tests that follow open text
        // with wrapping on.
        canvas.openLink(Config.actionUrl(53252));
        assertTrue(Config.textWrap);
    }

    @Test
    public void makesCopiesMovesRenamesAndDeletes() throws Exception {
        openFolder("c/");
        focus("docs/");
        // Action 53261 with docs/ focused creates "new" inside docs/, which the check on disk
        // confirms.
        canvas.openLink(Config.actionUrl(53261));
        enter("new");
        waitDone();
        assertTrue(new File(root, "c/docs/new").isDirectory());
        // the new folder of menu 278 goes into the listed folder, not the focused one
        focus("docs/");
        canvas.openLink(Config.actionUrl(24882));
        enter("top");
        waitDone();
        // delete() returns true only if "top" was made directly under c/, so this both checks
        // where it went and removes it.
        assertTrue(new File(root, "c/top").delete());
        // copy into docs/ (use this folder), twice: the second time the question comes and yes replaces it
        for (int i = 0; i < 2; i++) {
            focus("notes.txt");
            canvas.openLink(Config.actionUrl(24881));
            focus("docs/");
            canvas.openLink(Config.actionUrl(24885));
            // Right after the paste, page 61456 is shown, before the work is done.
            assertEquals(61456, shown());
            // Only in the second round, when docs/notes.txt already exists, does it wait up to 10
            // s for question 514. Answering yes lets the copy replace the file.
            for (int n = 0; i == 1 && n < 500 && !Config.questionShown(514); n++) {
                Thread.sleep(20);
            }
            if (i == 1) {
                assertTrue(Config.questionShown(514));
                canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
            }
            waitDone();
        }
        // The copy in docs/ keeps the original text after being replaced.
        assertEquals("one two one", read("c/docs/notes.txt"));
        openFolder("c/docs/");
        focus("notes.txt");
        canvas.openLink(Config.actionUrl(24883));
        enter("moved.txt");
        waitDone();
        assertTrue(listed("moved.txt"));
        // cut, and use the folder above
        focus("moved.txt");
        // Cuts moved.txt. After "..", the focus is put on a file rather than a folder, so the
        // paste goes into the listed folder c/.
        canvas.openLink(Config.actionUrl(24880));
        canvas.openLink("..");
        focus("notes.txt");
        canvas.openLink(Config.actionUrl(24885));
        waitDone();
        assertTrue(listed("moved.txt"));
        assertFalse(new File(root, "c/docs/moved.txt").exists());
        focus("moved.txt");
        canvas.openLink(Config.actionUrl(24884));
        // Key -6 follows the delete action; afterwards the file is gone from both the disk and the
        // listing.
        canvas.keyPressed(-6);
        waitDone();
        assertFalse(new File(root, "c/moved.txt").exists());
        assertFalse(listed("moved.txt"));
    }

    @Test
    public void cancelsALongCopy() throws Exception {
        new File(root, "c/many").mkdir();
        // A hundred small files give the copy enough entries for the back key to arrive while it
        // is still running.
        for (int i = 0; i < 100; i++) {
            write("c/many/f" + i + ".txt", "text " + i);
        }
        openFolder("c/");
        focus("many/");
        canvas.openLink(Config.actionUrl(24881));
        focus("docs/");
        canvas.openLink(Config.actionUrl(24885));
        assertEquals(61456, shown());
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        waitDone();
        assertEquals(26189, shown());
        String[] copied = new File(root, "c/docs/many").list();
        // A null list means the cancel came before the target folder was even created; otherwise
        // some but not all files were copied.
        assertTrue(copied == null || copied.length < 100);
    }

    @Test
    public void keepsFilesInRms() throws Exception {
        openFolder("c/");
        focus("notes.txt");
        canvas.openLink(Config.actionUrl(24881));
        // Pasting with no entry focused puts the copy at the top of "RMS:/", where it is then
        // listed and opened like a device file.
        openFolder("RMS:/");
        canvas.openLink(Config.actionUrl(24885));
        waitDone();
        assertTrue(listed("notes.txt"));
        canvas.openLink("notes.txt");
        assertEquals(29811, shown());
        assertEquals("one two one", new String(canvas.activeWindow.resourceData));
    }

    @Test
    public void rmsFilesWrittenAtOnceKeepTheirDataAndAddUpInTheFolderSize() throws Exception {
        // Uses the RMS store directly: setPath picks the entry, and mkdir and each read or write
        // act on that path.
        RmsFileStore store = new RmsFileStore();
        store.setPath("RMS:/sizes/");
        store.mkdir();
        // within the same millisecond
        for (int i = 0; i < 5; i++) {
            store.setPath("RMS:/sizes/f" + i + ".txt");
            assertTrue(store.writeBytes(("text " + i).getBytes()));
        }
        long sum = 0;
        for (int i = 0; i < 5; i++) {
            store.setPath("RMS:/sizes/f" + i + ".txt");
            assertEquals("text " + i, new String(store.readBytes()));
            // The total of the five sizes the store reports must then appear in brackets on the
            // folder's properties page.
            sum += store.fileSize();
        }
        openFolder("RMS:/");
        focus("sizes/");
        canvas.openLink(Config.actionUrl(24887));
        assertTrue(new String(canvas.activeWindow.loader.data).indexOf("(" + sum + " bytes)") >= 0);
    }

    @Test
    public void rmsMoveTakesTheFileAlone() {
        RmsFileStore store = new RmsFileStore();
        // m.txt.bak has m.txt as a prefix, so the test shows the copy with true selects only the
        // exact name: the .bak file still reads "bak".
        store.setPath("RMS:/m.txt");
        store.writeBytes("m".getBytes());
        store.setPath("RMS:/m.txt.bak");
        store.writeBytes("bak".getBytes());
        store.setPath("RMS:/moved/");
        store.mkdir();
        // The call is expected to return 1 for the one entry it handled.
        assertEquals(1, store.copy("RMS:/m.txt", "RMS:/moved/m.txt", true));
        store.setPath("RMS:/m.txt.bak");
        assertEquals("bak", new String(store.readBytes()));
        store.setPath("RMS:/moved/m.txt");
        assertEquals("m", new String(store.readBytes()));
    }

    @Test
    public void vendorFileApisDoTheSame() throws Exception {
        String[] apis = {"vendor-file", "vendor"};
        // Round i=0 sets "vendor-file", and detection must give version 2 and a FileAccess. Round
        // i=1 sets "vendor" and must give version 1 and a FileAccessor.
        try {
            for (int i = 0; i < 2; i++) {
                // the device setting of the stand-in connector, then the program's own detection
                System.setProperty("unnamed.fileapi", apis[i]);
                Config.detectFileApi();
                assertEquals(2 - i, Config.fileApiVersion);
                openFolder("c/");
                assertTrue(Config.fileInfo instanceof FileAccess == (i == 0));
                assertTrue(Config.fileInfo instanceof FileAccessor == (i == 1));
                assertTrue(listed("notes.txt"));
                focus("docs/");
                // Each round makes v0 or v1 inside docs/, copies notes.txt into it, and renames
                // the copy to n.txt. It then cuts the folder up to c/ and deletes it, so the next
                // round starts from the same tree.
                canvas.openLink(Config.actionUrl(53261));
                enter("v" + i);
                waitDone();
                focus("notes.txt");
                canvas.openLink(Config.actionUrl(24881));
                openFolder("c/docs/v" + i + "/");
                canvas.openLink(Config.actionUrl(24885));
                waitDone();
                focus("notes.txt");
                canvas.openLink(Config.actionUrl(24883));
                enter("n.txt");
                waitDone();
                assertEquals("one two one", read("c/docs/v" + i + "/n.txt"));
                canvas.openLink("n.txt");
                assertEquals("one two one", new String(canvas.activeWindow.resourceData));
                // a folder moved up leaves nothing behind, and is deleted there
                openFolder("c/docs/");
                focus("v" + i + "/");
                canvas.openLink(Config.actionUrl(24880));
                openFolder("c/");
                focus("notes.txt");
                canvas.openLink(Config.actionUrl(24885));
                waitDone();
                assertFalse(new File(root, "c/docs/v" + i).exists());
                focus("v" + i + "/");
                canvas.openLink(Config.actionUrl(24884));
                canvas.keyPressed(-6);
                waitDone();
                assertFalse(new File(root, "c/v" + i).exists());
            }
        } finally {
            // Removing the property and detecting again puts the default API back for the tests
            // that follow, even when a round fails.
            System.getProperties().remove("unnamed.fileapi");
            Config.detectFileApi();
        }
    }

    @Test
    public void storesWriteFromTheOffsetAndListASystemFolderOnce() throws Exception {
        LocalFile local = new LocalFile();
        local.setPath("c/part.txt");
        // Offset 2 and length 3 pick "abc" out of "..abc", and only those bytes reach the file.
        assertTrue(local.writeBytes("..abc".getBytes(), 2, 3));
        assertEquals("abc", read("c/part.txt"));
        new File(root, "a/mobile/certs").mkdirs();
        try {
            // a resumed write on the newer vendor API keeps the bytes before the offset
            System.setProperty("unnamed.fileapi", "vendor-file");
            FileAccess access = new FileAccess();
            access.openTarget("file:///c/part.txt");
            // Opening the output stream at offset 3 keeps "abc" on disk and adds "def" after it.
            java.io.OutputStream out = access.openTargetOutputStream(3);
            out.write("def".getBytes());
            out.close();
            access.closeTarget();
            assertEquals("abcdef", read("c/part.txt"));
            // the older one adds the system folders under a/mobile, but not one that is there
            System.setProperty("unnamed.fileapi", "vendor");
            FileAccessor accessor = new FileAccessor();
            accessor.setPath("a/mobile/");
            java.util.List<String> names = Arrays.asList(accessor.list());
            // certs/ exists on disk and also belongs to the added system folders, yet it must
            // appear once; email/ exists only as an added name.
            assertEquals(names.indexOf("certs/"), names.lastIndexOf("certs/"));
            assertTrue(names.contains("email/"));
        } finally {
            System.getProperties().remove("unnamed.fileapi");
            // The a/ tree and part.txt are removed even if an assert fails, so later listings of
            // the root are not affected.
            Files.walk(new File(root, "a").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            new File(root, "c/part.txt").delete();
        }
    }

    @Test
    public void sortsMarksAndShowsImages() throws Exception {
        // A 4×4 RGB image is enough for the viewer to open; b.txt is 13 bytes against the 11 of
        // notes.txt.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", new File(root, "c/z.png"));
        write("c/b.txt", "a longer text");
        openFolder("c/");
        canvas.openLink(Config.actionUrl(53255));
        canvas.openLink(Config.actionUrl(53258));
        java.util.List<String> order = Arrays.asList(Config.localFiles.entries);
        // After the two view actions, the listing order must be notes.txt, then b.txt, then z.png.
        assertTrue(order.indexOf("notes.txt") < order.indexOf("b.txt") && order.indexOf("b.txt") < order.indexOf("z.png"));
        String details = Config.entryLabel("notes.txt", false);
        // The label with details must be longer than the bare name and must appear in the page
        // data after its start.
        assertTrue(details.length() > 10 && new String(canvas.activeWindow.loader.data).indexOf(details) > 0);
        canvas.openLink(Config.actionUrl(53258));
        canvas.openLink(Config.actionUrl(53253));
        // a mark turns the multi-selection on, 24886 turns it off again
        focus("b.txt");
        canvas.openLink(Config.actionUrl(24890));
        assertTrue(Config.multiSelect && Config.localFiles.multiSelect);
        canvas.openLink(Config.actionUrl(24886));
        assertFalse(Config.multiSelect || Config.localFiles.multiSelect);
        focus("z.png");
        canvas.openLink(Config.actionUrl(26167));
        // Opening the image shows an Alert; the test waits up to 10 s for it, then puts the canvas
        // back as the current screen.
        for (int i = 0; i < 500 && !(canvas.display.getCurrent() instanceof javax.microedition.lcdui.Alert); i++) {
            Thread.sleep(20);
        }
        assertTrue(canvas.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        canvas.display.setCurrent(canvas);
    }

    @Test
    public void failedOperationIsReportedOverTheListing() throws Exception {
        write("c/gone.txt", "x");
        openFolder("c/");
        focus("gone.txt");
        // The file is deleted after it is focused, so the listing still offers it and the delete
        // action then fails.
        new File(root, "c/gone.txt").delete();
        canvas.openLink(Config.actionUrl(24884));
        canvas.keyPressed(-6);
        waitDone();
        // what was done, the folder as a link, then the entry that failed
        assertEquals(17462, shown());
        PageLoader report = canvas.activeWindow.loader;
        String text = Config.pageText(report);
        // The report must hold text 15, and "gone.txt" must come after text 633; the text is
        // passed as the assert message to show it on failure.
        assertTrue(text, text.indexOf(Config.text(15)) >= 0 && text.indexOf("gone.txt") > text.indexOf(Config.text(633)));
        assertEquals("file:///c/", report.linkUrl(report.entryStarts[0]));
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        assertEquals(26189, shown());
        canvas.openLink("file:///c/docs/");
        assertEquals("c/docs/", Config.localFiles.getPath());
    }

    @Test
    public void remoteServerAccountsBrowsingAndTransfers() throws Exception {
        File home = new File(root, "ftp");
        new File(home, "sub").mkdirs();
        write("ftp/remote.txt", "from the server");
        write("ftp/sub/inner.txt", "inner");
        // Binding to port 0 gets a free port from the system; the socket is closed so the FTP
        // server can take that port.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        FtpServer server = FtpServerMain.start(port, home, "test", "secret");
        // Cleared right after start, so the PORT and PASV checks see only the commands this test
        // causes.
        FtpServerMain.commands.clear();
        try {
            canvas.openPage(61446);
            canvas.openLink(Config.actionUrl(61449));
            PageLoader form = canvas.activeWindow.loader;
            String[] fields = {"n", "Test", "h", "127.0.0.1", "p", "" + port, "u", "test", "w", "secret", "l", "file:///c/"};
            // The pairs are name, value. Each form item whose name matches a pair gets that value.
            // The walk stops at the end of the array or at the first null item.
            for (int i = 0; form.items != null && i < form.items.length && form.items[i] != null; i++) {
                for (int f = 0; f < fields.length; f += 2) {
                    if (fields[f].equals(form.items[i].name)) {
                        form.items[i].value = fields[f + 1];
                    }
                }
            }
            canvas.submitForm();
            assertEquals(61446, shown());
            // what a restart reads back
            Config.accounts = null;
            Config.load();
            int index = Config.accounts.size() - 1;
            assertEquals("Test", ((String[]) Config.accounts.elementAt(index))[0]);
            canvas.openPage(61446);
            // Opening the account's link connects to the server, and waitDone covers the listing
            // read.
            canvas.openLink("setfac:///" + index);
            waitDone();
            assertEquals(61441, shown());
            assertTrue(remoteListed("remote.txt") && remoteListed("sub/"));
            canvas.openLink("sub/");
            waitDone();
            assertEquals("/sub/", Config.remoteFiles.getPath());
            assertTrue(remoteListed("inner.txt"));
            canvas.openLink("..");
            waitDone();
            // Save on the properties page asks the server for the code; this one refuses SITE CHMOD
            focus("remote.txt");
            canvas.openLink(Config.actionUrl(24887));
            field("c").value = "644";
            canvas.keyPressed(-6);
            assertEquals(592, shown());
            // The refusal comes back as an alert on page 592 whose text holds the server's 502
            // reply. The two -7 presses lead back to the remote listing.
            assertTrue(canvas.alertText, canvas.alertText.indexOf("502") > 0);
            canvas.keyPressed(-7);
            canvas.keyPressed(-7);
            assertEquals(61441, shown());
            focus("remote.txt");
            // Action 61442 on a remote file asks first (page 512); after -6 the file lands in the
            // local folder "l" was set to, c/.
            canvas.openLink(Config.actionUrl(61442));
            assertEquals(512, shown());
            canvas.keyPressed(-6);
            waitDone();
            assertEquals("from the server", read("c/remote.txt"));
            // Passive mode is off in the form: the server connected to the program (PORT)
            assertTrue(FtpServerMain.commands.contains("PORT") && !FtpServerMain.commands.contains("PASV"));
            openFolder("c/");
            assertTrue(listed("remote.txt"));
            focus("notes.txt");
            // From the local listing, 61443 sends notes.txt to the server's current folder and
            // ends on the remote listing.
            canvas.openLink(Config.actionUrl(61443));
            waitDone();
            assertEquals("one two one", read("ftp/notes.txt"));
            assertEquals(61441, shown());
            focus("notes.txt");
            canvas.openLink(Config.actionUrl(24883));
            enter("up.txt");
            waitDone();
            assertTrue(remoteListed("up.txt") && new File(home, "up.txt").exists());
            focus("up.txt");
            canvas.openLink(Config.actionUrl(24884));
            canvas.keyPressed(-6);
            waitDone();
            assertFalse(remoteListed("up.txt") || new File(home, "up.txt").exists());
            // The file is written on the server side alone, so only the refresh on the next line
            // can make it appear.
            write("ftp/added.txt", "new");
            canvas.openLink(Config.actionUrl(61444));
            assertTrue(remoteListed("added.txt"));
            // a read that fails shows its error, over the listing
            server.stop();
            canvas.openLink(Config.actionUrl(61444));
            assertEquals(592, shown());
            assertTrue(canvas.alertText, canvas.alertText.startsWith(Config.text(63)));
            canvas.openLink(Config.actionUrl(61445));
            assertEquals(61446, shown());
            assertFalse(Config.session.isConnected());
            focus("setfac:///" + index);
            // Action 61451 on the focused account removes it, so the list shrinks back to index
            // entries.
            canvas.openLink(Config.actionUrl(61451));
            assertEquals(index, Config.accounts.size());
        } finally {
            // The server is stopped here as well, so a failure earlier in the test does not leave
            // it running.
            server.stop();
        }
    }

    /** The field name of the page shown. */
    static PageItem field(String name) {
        // Searches the items of AppMain.current; callers use the result directly, so a name that
        // is missing fails the test with a NullPointerException.
        for (PageItem item : AppMain.current.loader.items) {
            if (item != null && name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void downloadPageSavesTheAddressIntoTheChosenFolder() throws Exception {
        new File(root, "c/dl").mkdirs();
        // Port 0 lets the gateway pick a free port, which getPort() then gives for the URL.
        gateway.GatewayServer gateway = new gateway.GatewayServer(0, new File("stubs/gateway/pages")).start();
        try {
            String url = "http://127.0.0.1:" + gateway.getPort() + "/pages/about.html";
            canvas.openPage(260);
            canvas.openLink(Config.actionUrl(17457));
            field("U").value = url;
            // "Save to" opens the folder chooser; the folder taken comes back in the "s" field
            canvas.openLink(Config.actionUrl(17461));
            // Gives the folder chooser time to appear before the walk asserts that it is shown.
            Thread.sleep(300);
            openFolderHere("c/dl/");
            // The paste command here takes the chosen folder for the form instead of pasting; the
            // form returns with the address kept.
            Config.runFileCommand(24885);
            assertEquals(17457, shown());
            assertEquals(url, field("U").value);
            assertEquals("file:///c/dl/", field("s").value);
            // Options, then its Download item
            canvas.keyPressed(-6);
            assertEquals(260, Config.parseCode(AppMain.current.loader.getUrl()));
            canvas.openLink(Config.actionUrl(17457));
            waitDone();
            // The saved file must match the served page byte for byte. The program then ends on
            // the listing of the chosen folder.
            assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/gateway/pages/about.html").toPath()),
                    Files.readAllBytes(new File(root, "c/dl/about.html").toPath())));
            assertEquals(26189, shown());
            assertEquals("c/dl/", Config.localFiles.getPath());
        } finally {
            gateway.stop();
        }
    }

    // walks the listing shown (the chooser) to path
    static void openFolderHere(String path) {
        assertEquals(26189, shown());
        while (Config.localFiles.getPath().length() > 0) {
            canvas.openLink("..");
        }
        // The same segment walk as openFolder, with the same rule that path ends with '/'. It does
        // not open the listing itself, so the chooser must already be showing.
        for (int at = 0; at < path.length(); at = path.indexOf('/', at) + 1) {
            canvas.openLink(path.substring(at, path.indexOf('/', at) + 1));
        }
        assertEquals(path, Config.localFiles.getPath());
    }

    @Test
    public void uploadsIntoTheChosenRemoteFolder() throws Exception {
        new File(root, "c/up").mkdirs();
        write("c/up/a.txt", "a");
        write("c/up/b.txt", "b");
        // The server's home is the parent of newdir, so newdir/ appears in the remote listing as a
        // target.
        File home = new File(root, "ftp-up/newdir");
        home.mkdirs();
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        FtpServer server = FtpServerMain.start(port, home.getParentFile(), "test", "secret");
        FtpServerMain.commands.clear();
        // an account with Passive mode on
        String[] account = {"Up", "127.0.0.1", "" + port, "test", "secret", "", "0", "", "", "0", "90", "", "", "1", "1", "0"};
        Config.accounts.addElement(account);
        try {
            openFolder("c/up/");
            // All entries of c/up/ are marked and copied, then unmarked, so the marks do not stay
            // on the listing for later actions.
            Config.localFiles.markAll(true);
            canvas.openLink(Config.actionUrl(24881));
            Config.localFiles.markAll(false);
            canvas.openPage(61446);
            canvas.openLink("setfac:///" + Config.accounts.indexOf(account));
            waitDone();
            focus("newdir/");
            canvas.openLink(Config.actionUrl(24885));
            waitDone();
            assertEquals("a", read("ftp-up/newdir/a.txt"));
            assertEquals("b", read("ftp-up/newdir/b.txt"));
            // Nothing may land at the server's top folder; both files go to the focused newdir/.
            assertFalse(new File(root, "ftp-up/a.txt").exists());
            assertTrue(FtpServerMain.commands.contains("PASV") && !FtpServerMain.commands.contains("PORT"));
        } finally {
            // Disconnects and removes the account even if the test fails, so later tests find
            // neither a session nor an extra account.
            Config.session.disconnect();
            Config.accounts.removeElement(account);
            server.stop();
        }
    }

    // fills the find form of the text viewer (53251) and sends it
    static void find(String text, boolean fromStart) {
        canvas.openLink(Config.actionUrl(53251));
        Config window = canvas.activeWindow;
        PageLoader form = window.loader;
        for (int i = 0; i < form.getEntryCount(); i++) {
            PageItem item = form.itemAt(form.entryStarts[i]);
            // A type-120 field named "S" gets the search text; the type-114 entry valued "s" or
            // "c" is chosen from fromStart.
            if (item != null && item.type == 120 && item.name.equals("S")) {
                item.value = text;
            } else if (item != null && item.type == 114 && item.value.equals(fromStart ? "s" : "c")) {
                window.selection = form.entryStarts[i];
                canvas.activateFocus();
            }
        }
        canvas.submitForm();
    }

    static String focusedText() {
        Config window = canvas.activeWindow;
        byte[] d = window.loader.data;
        char[] buf = new char[512];
        // Takes the length at selection+3 and decodes the text from selection+5 into a 512-char
        // buffer; decodeInto's return value is the length of the string.
        return new String(buf, 0, Config.decodeInto(d, window.selection + 5, Config.readLength(d, window.selection + 3), buf));
    }

    @Test
    public void findInTheTextViewerMovesToEachMatch() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("line ").append(i).append('\n');
        }
        write("c/lines.txt", text.toString());
        openFolder("c/");
        canvas.openLink("lines.txt");
        find("line 4", true);
        // the text page again, scrolled to the match, which is focused; then on to the next one
        assertEquals(30323, shown());
        assertEquals("line 4", focusedText());
        // and drawn selected: the page shows the selection colour
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paintPage(image.getGraphics());
        Config window = canvas.activeWindow;
        int[] pixels = new int[window.contentBottom - window.contentTop];
        // Reads one pixel column, just right of the left edge, from the top to the bottom of the
        // content. The selection must show as colour 3, with alpha ignored.
        image.getRGB(pixels, 0, 1, window.contentLeft + 1, window.contentTop, 1, pixels.length);
        boolean selected = false;
        for (int i = 0; i < pixels.length; i++) {
            selected |= (pixels[i] & 0xFFFFFF) == (Config.colors[3] & 0xFFFFFF);
        }
        assertTrue(selected);
        find("line 4", false);
        assertEquals("line 40", focusedText());
        // A negative scrollTop shows the page was scrolled down to reach the later match.
        assertTrue(canvas.activeWindow.scrollTop < 0);
        find("absent", false);
        assertEquals(592, shown());
        // A missing text gives alert page 592, whose text names what was searched for.
        assertTrue(canvas.alertText.indexOf("absent") >= 0);
    }

    @Test
    public void wordWrapOffKeepsLinesApartAndScrollsSideways() throws Exception {
        write("c/wide.txt", "a\nb\nc line that is far too long for the narrow screen of the phone\nd");
        openFolder("c/");
        canvas.openLink("wide.txt");
        canvas.openLink(Config.actionUrl(53252));
        Config window = canvas.activeWindow;
        assertFalse(Config.textWrap);
        // one laid-out line for each line of the file
        assertEquals(4, window.loader.lineForOffset(window.loader.data.length));
        canvas.movePageFocus(javax.microedition.lcdui.Canvas.RIGHT);
        assertTrue(window.scrollX > 0);
        // The toggle back leaves wrapping on for the following tests.
        canvas.openLink(Config.actionUrl(53252));
    }

    @Test
    public void copyProgressCountsTheBytesAndACancelStopsInsideTheFile() throws Exception {
        // setLength makes a 40,000,000-byte file without writing it, large enough that the cancel
        // comes in the middle of the copy.
        new java.io.RandomAccessFile(new File(root, "c/big.bin"), "rw").setLength(40000000);
        openFolder("c/");
        focus("big.bin");
        // cut: a move cancelled inside the file keeps its source
        canvas.openLink(Config.actionUrl(24880));
        focus("docs/");
        canvas.openLink(Config.actionUrl(24885));
        FileOperation operation = Config.fileOperation;
        // Waits up to 5000 × 1 ms for the first bytes to be counted, so the cancel falls inside
        // the file.
        for (int i = 0; i < 5000 && operation.bytesDone == 0; i++) {
            Thread.sleep(1);
        }
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        waitDone();
        assertEquals(40000000, operation.bytesTotal);
        // The total is the whole file size, and the count stops strictly between zero and that
        // size. delete() returning true shows the cut kept its source.
        assertTrue(operation.bytesDone > 0 && operation.bytesDone < 40000000);
        assertTrue(new File(root, "c/big.bin").delete());
        new File(root, "c/docs/big.bin").delete();
    }

    @Test
    public void propertiesSaveKeyChangesTheAttributes() throws Exception {
        write("c/ro.txt", "x");
        openFolder("c/");
        focus("ro.txt");
        canvas.openLink(Config.actionUrl(24887));
        // Field "w" is checked and saved with -6; the file must then lack owner write permission.
        // getPosixFilePermissions needs a POSIX file system.
        field("w").checked = true;
        canvas.keyPressed(-6);
        assertFalse(Files.getPosixFilePermissions(new File(root, "c/ro.txt").toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
    }
}
