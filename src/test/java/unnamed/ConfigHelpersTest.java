package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigHelpersTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // Config reads its fonts and icons when loaded: the device must be up first
        AppMainTest.startProgram();
    }

    @Test
    public void commandUrlsGoBothWays() {
        int[] codes = {65, 256, 29798, 45059, 61456};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], Config.parseCode(Config.actionUrl(codes[i])));
        }
        // a command's argument follows its code
        assertEquals(29798, Config.parseCode(Config.actionUrl(29798) + "\u00002"));
        assertEquals(-1, Config.parseCode("http://www.example.com/"));
        assertEquals(-1, Config.parseCode(Config.COMMAND_SCHEME));
        assertEquals(-1, Config.parseCode(null));
        assertTrue(Config.isLocalUrl(Config.actionUrl(74)));
        assertFalse(Config.isLocalUrl("http://www.example.com/"));
    }

    @Test
    public void urlCodingRoundTrips() {
        String value = "a b&c=d/\u00e9+%";
        String encoded = Config.urlCode(value, true, true);
        assertEquals("a%20b%26c%3Dd%2F%C3%A9%2B%25", encoded);
        assertEquals(value, Config.urlCode(encoded, true, false));
        // a whole URL keeps its structure
        assertEquals("http://h/p?q=a%20b", Config.urlCode("http://h/p?q=a b", false, true));
        // '+' is a space only in a form value
        assertEquals("a b", Config.urlCode("a+b", true, false));
        assertEquals("a+b", Config.urlCode("a+b", false, false));
        assertEquals(null, Config.urlCode(null, true, false));
        assertTrue(Config.hasFlag("S=x&C=1", "C"));
        assertFalse(Config.hasFlag("S=x&C=1", "f"));
    }

    @Test
    public void sizesAndTimesAreFormatted() {
        assertEquals("512 B", Config.formatSize(512));
        assertEquals("1.5 KB", Config.formatSize(1536));
        assertEquals("2.0 MB", Config.formatSize(2L << 20));
        assertEquals("0:05", Config.formatDuration(5999));
        assertEquals("1:02:03", Config.formatDuration(3723000L));
        assertEquals(8000L, Config.roundDuration(7200));
        assertEquals(25000L, Config.roundDuration(21000));
        assertEquals(180000L, Config.roundDuration(150000));
        assertEquals("2008-04-06 13:05", Config.formatTime(1207487100000L, true));
        assertEquals("2008-04-06", Config.formatTime(1207487100000L, false));
    }

    @Test
    public void textRunsRoundTripThroughThePageEncoding() {
        char[] text = "Na\u00efve \u20ac0\u0000".toCharArray();
        byte[] buf = new byte[32];
        int n = Config.encode(text, 0, text.length, buf, 2, false);
        Config.writeShortAt((short) n, buf, 0);
        assertEquals(n, Config.readLength(buf, 0));
        char[] out = new char[32];
        assertEquals(new String(text), new String(out, 0, Config.decodeInto(buf, 2, n, out)));
    }

    @Test
    public void labelTableMatchesItsSource() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("src/main/strings/eu.txt"), "UTF-8"));
        int count = 0;
        String line;
        while ((line = in.readLine()) != null) {
            int tab = line.indexOf('\t');
            if (!line.startsWith("#") && tab > 0) {
                assertEquals(line, line.substring(tab + 1).replace("\\n", "\n"), Config.text(Integer.parseInt(line.substring(0, tab))));
                count++;
            }
        }
        in.close();
        assertTrue(count > 300);
        assertEquals("", Config.text(3));
        assertEquals("", Config.text(-1));
        assertEquals("Server 2/5", Config.format(131, "2/5"));
    }

    /** The find form (45066) filled with the word, "from the start", sent. */
    private static void find(AppMain canvas, String word) {
        canvas.openPage(45066);
        PageItem[] items = canvas.activeWindow.loader.items;
        for (int i = 0; i < items.length && items[i] != null; i++) {
            if ("S".equals(items[i].name)) {
                items[i].value = word;
            } else if ("O".equals(items[i].name)) {
                items[i].checked = "s".equals(items[i].value);
            } else if ("C".equals(items[i].name) || "f".equals(items[i].name)) {
                // the window keeps the last search's options: not case-sensitive, not whole words
                items[i].checked = false;
            }
        }
        canvas.submitForm();
    }

    @Test
    public void findOnABuiltInPage() throws Exception {
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        canvas.openPage(74);
        PageLoader page = canvas.activeWindow.loader;
        // the walker reads a link record and finds texts by their record
        assertEquals(Config.text(30), page.readStringArray(page.entryStarts[1])[1]);
        assertEquals(Config.actionUrl(76), page.readStringArray(page.entryStarts[1])[0]);
        int at = Config.parseInt((String) Config.search(0, page, true, 512, "keys", false, true, false).firstElement(), -1);
        assertEquals(1, page.lineForOffset(at));
        assertTrue(Config.search(0, page, true, 512, "key", false, true, false).isEmpty());
        assertTrue(Config.search(at, page, true, 512, "keys", false, false, false).isEmpty());
        // the shortcut keys page is longer than the screen: its last line is found and scrolled to
        canvas.openPage(76);
        Config window = canvas.activeWindow;
        page = window.loader;
        find(canvas, "exit");
        assertSame(page, window.loader);
        assertTrue(window.scrollTop < 0);
        assertEquals(page.lastLine - 1, page.lineForOffset(window.selection));
        find(canvas, "zebra");
        assertEquals(592, Config.parseCode(window.loader.getUrl()));
        assertEquals(Config.format(632, "zebra"), canvas.alertText);
        canvas.openPage(74);
    }

    @Test
    public void everyFileTypeIconHasAPlaceholder() {
        String[] names = {"file:///c/", "file:///c/d/", "a", "a.png", "a.mp3", "a.3gp", "a.txt", "a.html", "a.jar", "a.zip"};
        boolean[] seen = new boolean[Config.systemImages.length];
        for (int i = 0; i < names.length; i++) {
            seen[FileUtil.iconFor(names[i], i == 0)] = true;
        }
        for (int id = 25; id <= 34; id++) {
            assertTrue(String.valueOf(id), seen[id]);
            Image icon = Config.systemImages[id];
            assertEquals(12, icon.getWidth());
            assertEquals(12, icon.getHeight());
            int[] pixel = new int[1];
            icon.getRGB(pixel, 0, 1, 6, 6, 1, 1);
            assertTrue((pixel[0] >>> 24) != 0);
        }
        assertEquals(7, Config.systemImages[21].getHeight());
        assertEquals(5, Config.systemImages[23].getWidth());
    }

    @Test
    public void aSpeedDialLoadedAgainMovesToTheFront() {
        Config.addSpeedDial(new Object[] {"http://a.example/", "A", null, null, null, null, null});
        Config.addSpeedDial(new Object[] {"http://b.example/", "B", null, null, null, null, null});
        int size = Config.speedDials.size();
        Config.addSpeedDial(new Object[] {"http://a.example/", "A", null, null, null, null, null});
        assertEquals(size, Config.speedDials.size());
        assertEquals("http://a.example/", ((Object[]) Config.speedDials.elementAt(0))[0]);
        Config.speedDials.removeElementAt(0);
        Config.speedDials.removeElementAt(0);
        Config.saveSpeedDials();
    }
}
