package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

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
    static File root;
    static AppMain canvas;

    @BeforeClass
    public static void startProgram() throws Exception {
        AppMainTest.startProgram();
        canvas = AppMain.instance;
        root = new File(System.getProperty("java.io.tmpdir"), "unnamed-fs-" + System.nanoTime());
        new File(root, "c/docs").mkdirs();
        write("c/notes.txt", "one two one");
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath());
        // the device's file system (what --impl org.microemu.cldc.file.FileSystem registers)
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        Config.fileApiVersion = -1;
        Config.localFiles = null;
    }

    @AfterClass
    public static void leave() {
        canvas.openPage(74);
        Config.localFiles = null;
        delete(root);
    }

    static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, path));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(String path) throws Exception {
        File file = new File(root, path);
        byte[] bytes = new byte[(int) file.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Before
    public void home() {
        canvas.closeMenu();
        canvas.openPage(74);
    }

    static int shown() {
        return Config.parseCode(canvas.activeWindow.loader.getUrl());
    }

    /** Moves the focus down the page to the link url. */
    static void focus(String url) {
        Config window = canvas.activeWindow;
        window.selection = -1;
        window.scrollTo(0, 0, false);
        for (int i = 0; i < 200 && !url.equals(Config.currentUrl(false)); i++) {
            window.moveFocus(1);
        }
        assertEquals(url, Config.currentUrl(false));
    }

    /** Waits for the file operation to end and its result to be shown. */
    static void waitDone() throws Exception {
        for (int i = 0; i < 200 && Config.fileOperation != null; i++) {
            Thread.sleep(50);
        }
        final boolean[] done = new boolean[1];
        canvas.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
    }

    /** Types text into the text screen that is shown and presses OK. */
    static void enter(String text) throws Exception {
        for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof Dialog); i++) {
            Thread.sleep(20);
        }
        canvas.textEntered((Dialog) canvas.display.getCurrent(), text);
    }

    static boolean listed(String name) {
        String[] entries = Config.localFiles.entries;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static void openFolder(String path) {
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
        canvas.openLink(Config.actionUrl(24887));
        assertEquals(53262, shown());
        assertTrue(pageText().indexOf("11 bytes") >= 0);
    }

    @Test
    public void editsATextFileAndReplacesInIt() throws Exception {
        openFolder("c/");
        canvas.openLink("notes.txt");
        assertEquals(29811, shown());
        Config window = canvas.activeWindow;
        assertEquals("one two one", new String(window.resourceData));
        // edit: the text screen, then save (menu 262)
        canvas.openLink(Config.actionUrl(53249));
        enter("one two one three");
        assertEquals(30323, shown());
        canvas.openLink(Config.actionUrl(53248));
        assertEquals("one two one three", read("c/notes.txt"));
        // find and replace every "one" from the start
        canvas.openLink(Config.actionUrl(53251));
        PageLoader form = window.loader;
        for (int i = 0; i < form.getEntryCount(); i++) {
            PageItem item = form.itemAt(form.colors[i]);
            if (item != null && item.type == 120) {
                item.value = item.name.equals("S") ? "one" : "1";
            } else if (item != null && (item.type == 99 && item.name.equals("r") || item.type == 114 && item.value.equals("s"))) {
                window.selection = form.colors[i];
                canvas.activateFocus();
            }
        }
        canvas.submitForm();
        assertEquals("1 two 1 three", new String(window.resourceData));
        canvas.openLink(Config.actionUrl(53248));
        assertEquals("1 two 1 three", read("c/notes.txt"));
        write("c/notes.txt", "one two one");
    }

    @Test
    public void makesCopiesMovesRenamesAndDeletes() throws Exception {
        openFolder("c/");
        focus("docs/");
        canvas.openLink(Config.actionUrl(53261));
        enter("new");
        waitDone();
        assertTrue(new File(root, "c/docs/new").isDirectory());
        // copy into docs/, twice: the second time the question comes and yes replaces it
        for (int i = 0; i < 2; i++) {
            focus("notes.txt");
            canvas.openLink(Config.actionUrl(24881));
            canvas.openLink("docs/");
            canvas.openLink(Config.actionUrl(24882));
            assertEquals(61456, shown());
            waitDone();
            canvas.openLink("..");
        }
        for (int i = 0; i < 100 && !Config.questionShown(514); i++) {
            Thread.sleep(20);
        }
        canvas.runSoftKey(AppMain.softKeys[AppMain.yesKey]);
        waitDone();
        assertEquals("one two one", read("c/docs/notes.txt"));
        openFolder("c/docs/");
        focus("notes.txt");
        canvas.openLink(Config.actionUrl(24888));
        enter("moved.txt");
        waitDone();
        assertTrue(listed("moved.txt"));
        // cut, and paste into the folder above
        focus("moved.txt");
        canvas.openLink(Config.actionUrl(24880));
        canvas.openLink("..");
        canvas.openLink(Config.actionUrl(24882));
        waitDone();
        assertTrue(listed("moved.txt"));
        assertFalse(new File(root, "c/docs/moved.txt").exists());
        focus("moved.txt");
        canvas.openLink(Config.actionUrl(24884));
        waitDone();
        assertFalse(new File(root, "c/moved.txt").exists());
        assertFalse(listed("moved.txt"));
    }

    static String pageText() {
        return new String(canvas.activeWindow.loader.data);
    }
}
