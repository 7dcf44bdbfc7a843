package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.junit.Test;

public class ConfigHelpersTest {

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
        String encoded = Config.urlDecode(value, true, true);
        assertEquals("a%20b%26c%3Dd%2F%C3%A9%2B%25", encoded);
        assertEquals(value, Config.urlDecode(encoded, true, false));
        // a whole URL keeps its structure
        assertEquals("http://h/p?q=a%20b", Config.urlDecode("http://h/p?q=a b", false, true));
        // '+' is a space only in a form value
        assertEquals("a b", Config.urlDecode("a+b", true, false));
        assertEquals("a+b", Config.urlDecode("a+b", false, false));
        assertEquals(null, Config.urlDecode(null, true, false));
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

    @Test
    public void findOnABuiltInPage() throws Exception {
        AppMainTest.startProgram();
        AppMain canvas = AppMain.instance;
        canvas.closeMenu();
        canvas.openPage(74);
        PageLoader page = canvas.activeWindow.loader;
        System.err.println("XX lines=" + page.byteOffset + " data=" + page.data.length + " count=" + page.getEntryCount());
        for (int i = 0; i < page.getEntryCount(); i++) {
            String[] l = page.readStringArray(page.colors[i]);
            System.err.println("XX entry " + page.colors[i] + " " + (l == null ? null : l[0] + " | " + l[1]));
        }
        System.err.println("XX search " + Config.search(0, page, true, 512, "shortcut", false, false, false));
        System.err.println("XX search " + Config.search(0, page, true, 512, "zebra", false, false, false));
        canvas.openPage(76);
        page = canvas.activeWindow.loader;
        System.err.println("XX 76 lines=" + page.byteOffset + " content=" + page.contentLength + " view=" + canvas.activeWindow.viewHeight());
        for (int i = 0; i < page.data.length; i += Config.recordLength(page.data, i)) if (page.data[i] == 84 || page.data[i] == 8) System.err.println("XX text " + i + " line " + page.lineForOffset(i) + " " + new String(new char[0]) + txt(page.data, i));
        java.lang.reflect.Method m = PageLoader.class.getDeclaredMethod("selectLevel", String.class, int.class, boolean.class, boolean.class);
        m.setAccessible(true);
        System.err.println("XX direct " + m.invoke(page, "exit", 0, false, false) + " scroll " + canvas.activeWindow.scrollTop + " " + (canvas.activeWindow.loader == page));
        canvas.activeWindow.setScroll(0);
        canvas.openPage(45066);
        System.err.println("XX form " + canvas.activeWindow.loader.getUrl() + " items " + canvas.activeWindow.loader.items.length);
        canvas.activeWindow.loader.items[0].value = "exit";
        System.err.println("XX hist " + canvas.activeWindow.history.size() + " idx " + canvas.activeWindow.currentIndex);
        canvas.submitForm();
        System.err.println("XX after " + canvas.activeWindow.loader.getUrl() + " scroll " + canvas.activeWindow.scrollTop + " same " + (canvas.activeWindow.loader == page) + " text " + canvas.activeWindow.searchText + " hist " + canvas.activeWindow.history.size() + " cur " + canvas.activeWindow.cursorOffset + " fs " + canvas.activeWindow.fromStart + " sel " + canvas.activeWindow.selection + " ww " + canvas.activeWindow.wholeWord + " alert " + canvas.alertText);
    }

    static String txt(byte[] d, int i) { char[] c = new char[600]; return new String(c, 0, Config.decodeInto(d, i + 5, Config.readLength(d, i + 3), c)); }
}
