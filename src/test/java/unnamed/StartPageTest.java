package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Built-in pages in the running program (MicroEmulator, no window): built, read, laid out,
 * painted, and used through the focus.
 */
public class StartPageTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        if (AppMain.instance == null) {
            // Config is first touched by the program itself, on the device
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.BrowserMIDlet"});
        }
        for (int i = 0; i < 100 && (AppMain.instance == null || AppMain.instance.activeWindow == null || AppMain.instance.activeWindow.loader == null); i++) {
            Thread.sleep(100);
        }
        // the first run looks for a gateway (page 80) on a thread of its own: it ends first
        for (int i = 0; i < 100 && Config.probeState == 1; i++) {
            Thread.sleep(100);
        }
        AppMainTest.startProgram();
    }

    private static int inkedPixels(Config window) {
        return inkedPixels(window, Config.colors[0]);
    }

    /** Pixels of the page area painted in another colour than other (or in it, with ~). */
    private static int inkedPixels(Config window, int other) {
        AppMain canvas = AppMain.instance;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paintPage(image.getGraphics());
        int height = window.contentBottom - window.contentTop;
        int[] pixels = new int[canvas.getWidth() * height];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, window.contentTop, canvas.getWidth(), height);
        int inked = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (other < 0 ? (pixels[i] & 0xFFFFFF) == ~other : (pixels[i] & 0xFFFFFF) != (other & 0xFFFFFF)) {
                inked++;
            }
        }
        return inked;
    }

    @Test
    public void startPageIsShownAndItsSectionOpens() {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        canvas.openPage(74);
        canvas.openPage(65);
        Config window = canvas.activeWindow;
        PageLoader page = window.loader;
        assertEquals(65, Config.parseCode(page.getUrl()));
        assertTrue(page.getEntryCount() > 3);
        assertTrue(inkedPixels(window) > 500);
        // the first entry in view has the focus: the heading of the search section
        assertEquals(page.entryStarts[0], window.selection);
        String heading = page.linkUrl(window.selection);
        assertEquals(Config.sectionPrefix + "0", heading);
        // its fields are hidden until the heading opens the section
        int closed = page.contentLength;
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertTrue(page.itemAt(window.selection) == null);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(page.entryStarts[0], window.selection);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(page.contentLength > closed);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        PageItem field = page.itemAt(window.selection);
        assertEquals(120, field.type);
        assertEquals("goto:///", field.formAction);
        // the page is longer than the screen: the focus goes down to its last entry and the view follows
        int view = window.contentBottom - window.contentTop;
        assertTrue(page.contentLength > view);
        for (int i = 0; i < 40 && window.selection != page.entryStarts[page.getEntryCount() - 1]; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(page.entryStarts[page.getEntryCount() - 1], window.selection);
        assertTrue(window.scrollTop < 0 && window.scrollTop >= view - page.contentLength);
        assertTrue(inkedPixels(window) > 500);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertTrue(window.scrollTop > view - page.contentLength);
    }

    @Test
    public void sectionClosedWhileTheViewIsAtThePageEndKeepsTheViewOnThePage() {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        Config.loadBookmarks();
        for (int i = 0; i < 20; i++) {
            Config.bookmarks.items.insertElementAt(new Object[] {"http://example.com/" + i, "Mark " + i, null, new Byte((byte) 3), "/"}, 0);
        }
        canvas.openPage(74);
        canvas.openPage(65);
        Config window = canvas.activeWindow;
        PageLoader page = window.loader;
        for (int i = 0; !(Config.sectionPrefix + "1").equals(page.linkUrl(window.selection)); i++) {
            window.selection = page.entryStarts[i];
        }
        // the heading opens the bookmarks section, the view goes a screen at a time to the page's
        // end, and the heading, still focused, closes the section again
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        int open = page.contentLength;
        for (int i = 0; i < 20; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        }
        assertEquals(window.viewHeight() - open, window.scrollTop);
        try {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        } finally {
            for (int i = 0; i < 20; i++) {
                Config.bookmarks.items.removeElementAt(0);
            }
        }
        // the view ends with the shorter page, or shows it from its top when it fits
        assertTrue(page.contentLength < open);
        assertEquals(Config.min(0, window.viewHeight() - page.contentLength), window.scrollTop);
    }

    @Test
    public void everyBuiltInPageIsShownAndPainted() {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        int[] codes = {65, 114, 256, 292, 272, 273, 274, 275, 288, 289, 21325, 260, 261, 301, 298, 300, 262, 299, 259, 25207,
            89, 74, 75, 76, 88, 77, 45059, 90, 101, 27697, 153, 29518, 29509, 29524, 29508, 57344, 28786, 45066,
            53251, 61441, 45069, 17457, 17458, 17462, 72, 80, 97, 257, 276, 26189, 258, 294,
            277, 278, 279, 280, 291, 293, 53262};
        for (int i = 0; i < codes.length; i++) {
            shows(codes[i]);
        }
        // a menu item's icon is drawn from its slot of the system images (292 has slot 36)
        Image icon = Config.systemImages[36];
        Config.systemImages[36] = Image.createImage(12, 12);
        Graphics g = Config.systemImages[36].getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 12, 12);
        shows(256);
        assertEquals(144, inkedPixels(AppMain.current, ~0xFF0000));
        Config.systemImages[36] = icon;
        canvas.closeMenu();
        Config window = canvas.activeWindow;
        canvas.showAlert("Two lines\nof an alert");
        shows(592);
        Config.addSpeedDial(new Object[] {"http://example.com/", "Example", null, null, null, null, null});
        shows(45058);
        Config.speedDials.removeElementAt(0);
        Config.saveSpeedDials();
        // the progress page of a running file operation
        Config.fileOperation = new FileOperation(0, "/", new String[] {"a.txt"}, "/b/");
        Config.fileOperation.progress = new TransferProgress(null);
        shows(17456);
        shows(61456);
        Config.fileOperation = null;
        // an account of remote files, chosen in the list
        String[] account = new String[16];
        account[0] = "Files";
        account[1] = "127.0.0.1";
        canvas.openPage(61446);
        Config.accounts.addElement(account);
        canvas.openPage(61446);
        shows(61446);
        window.selection = window.loader.entryStarts[Config.accounts.indexOf(account)];
        shows(61447);
        shows(295);
        canvas.closeMenu();
        shows(61450);
        assertEquals("Files", window.loader.itemAt(window.loader.entryStarts[0]).value);
        shows(61449);
        Config.accounts.removeElement(account);
        shows(117);
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        assertNull(canvas.camera);
        canvas.feeds.items.addElement(new Object[] {"http://example.com/item", "An item of a feed"});
        shows(53269);
        canvas.feeds.items.removeAllElements();
        // a bookmark or saved page chosen in its list
        canvas.openPage(97);
        window.selection = window.loader.entryStarts[1];
        shows(102);
        Config.addSavedPage("RMS:/page.omc", "Saved");
        shows(53265);
        canvas.closeMenu();
        window.selection = window.loader.entryStarts[window.loader.getEntryCount() - 1];
        shows(257);
        shows(276);
        shows(53266);
        shows(53267);
        canvas.openPage(53265);
        window.selection = window.loader.entryStarts[window.loader.getEntryCount() - 1];
        shows(53268);
        Config.savedPages.items.removeElementAt(Config.savedPages.items.size() - 1);
        Config.saveSavedPages();
        // the questions of the file, list and exit actions, with the names they ask about
        Config.customKeys = true;
        LinkService service = canvas.linkService;
        canvas.linkService = new LinkService();
        for (int code = 512; code <= 525; code++) {
            if (code != 516 && code != 517) {
                Config.askQuestion(code, "name\0/folder/");
                shows(code);
            }
        }
        shows(297);
        Config.customKeys = false;
        canvas.linkService = service;
        canvas.openLink("tel:12345");
        shows(516);
        canvas.smsNumber = "12345";
        canvas.smsText = "Hello";
        shows(517);
        // an open text file, and the choices of a select
        window.resourceData = "A text file\nof two lines".toCharArray();
        window.title = "notes.txt";
        shows(29811);
        shows(30323);
        canvas.openPage(29518);
        window.choices = null;
        for (int i = 0; i < window.loader.getEntryCount() && window.choices == null; i++) {
            PageItem item = window.loader.itemAt(window.loader.entryStarts[i]);
            if (item != null && item.type == 115) {
                window.selection = window.loader.entryStarts[i];
                canvas.activateFocus();
            }
        }
        shows(118);
        canvas.openPage(65);
    }

    /**
     * The page is on screen (opened unless it is already), and painted (the empty page, an
     * unconnected remote listing and the camera page, whose viewfinder is the player's, show only
     * their title).
     */
    private static void shows(int code) {
        AppMain canvas = AppMain.instance;
        if (Config.parseCode(AppMain.current.loader.getUrl()) != code) {
            canvas.openPage(code);
        }
        assertEquals(code, Config.parseCode(AppMain.current.loader.getUrl()));
        assertTrue("page " + code, code == 25207 || code == 61441 || code == 117 || inkedPixels(AppMain.current) > 0);
    }

    @Test
    public void findFormIsFilledAndSent() throws InterruptedException {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        canvas.openPage(65);
        Config window = canvas.activeWindow;
        PageLoader shown = window.loader;
        canvas.openPage(45066);
        PageLoader form = window.loader;
        assertEquals(45066, Config.parseCode(form.getUrl()));
        for (int i = 0; i < form.getEntryCount(); i++) {
            PageItem item = form.itemAt(form.entryStarts[i]);
            if (item.type == 120) {
                // the field's text screen opens on the fire key and gives the field its text
                window.selection = form.entryStarts[i];
                canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
                for (int n = 0; n < 50 && !(canvas.display.getCurrent() instanceof Dialog); n++) {
                    Thread.sleep(20);
                }
                Dialog screen = (Dialog) canvas.display.getCurrent();
                screen.setString("Example");
                canvas.textEntered(screen, screen.getString());
            } else if (item.type == 99 && item.name.equals("C")) {
                window.selection = form.entryStarts[i];
                assertTrue(canvas.activateFocus());
            } else if (item.type == 114 && item.value.equals("s")) {
                window.selection = form.entryStarts[i];
                canvas.activateFocus();
            }
        }
        assertEquals("S=Example&C=1&O=s", form.formQuery(1, null));
        canvas.submitForm();
        // the form closes and the page it was opened on is shown with the search settings
        assertTrue(window.loader == shown);
        assertEquals("Example", window.searchText);
        assertTrue(window.caseSensitive);
        assertTrue(window.fromStart);
    }
}
