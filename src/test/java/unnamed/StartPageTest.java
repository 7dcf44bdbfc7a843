package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Built-in pages in the running program (MicroEmulator, no window): built, read, laid out,
 * painted, and used through the focus.
 */
public class StartPageTest {

    @BeforeClass
    public static void startProgram() throws InterruptedException {
        if (AppMain.instance == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "unnamed.BrowserMIDlet"});
                }
            }.start();
        }
        for (int i = 0; i < 100 && (AppMain.instance == null || AppMain.instance.activeWindow == null || AppMain.instance.activeWindow.loader == null); i++) {
            Thread.sleep(100);
        }
        assertNotNull(AppMain.instance);
    }

    private static int inkedPixels(Config window) {
        AppMain canvas = AppMain.instance;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paintPage(image.getGraphics());
        int height = window.contentBottom - window.contentTop;
        int[] pixels = new int[canvas.getWidth() * height];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, window.contentTop, canvas.getWidth(), height);
        int inked = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != (Config.colors[0] & 0xFFFFFF)) {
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
        assertEquals(page.colors[0], window.selection);
        String heading = page.linkUrl(window.selection);
        assertEquals(Config.searchPrefix + "0", heading);
        // its fields are hidden until the heading opens the section
        int closed = page.contentLength;
        window.moveFocus(1);
        assertTrue(page.itemAt(window.selection) == null);
        window.selection = page.colors[0];
        assertTrue(canvas.activateFocus());
        assertTrue(page.contentLength > closed);
        assertTrue(canvas.movePageFocus(Canvas.DOWN));
        PageItem field = page.itemAt(window.selection);
        assertEquals(120, field.type);
        assertEquals("goto:///", field.formAction);
    }

    @Test
    public void findFormIsFilledAndSent() {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        canvas.openPage(65);
        Config window = canvas.activeWindow;
        PageLoader shown = window.loader;
        canvas.openPage(45066);
        PageLoader form = window.loader;
        assertEquals(45066, Config.parseCode(form.getUrl()));
        for (int i = 0; i < form.getEntryCount(); i++) {
            PageItem item = form.itemAt(form.colors[i]);
            if (item.type == 120) {
                item.value = "Example";
            } else if (item.type == 99 && item.name.equals("C")) {
                window.selection = form.colors[i];
                assertTrue(canvas.activateFocus());
            } else if (item.type == 114 && item.value.equals("s")) {
                window.selection = form.colors[i];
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
