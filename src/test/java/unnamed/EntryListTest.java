package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Bookmarks, speed dials and hot keys kept through PageLoader.writeRecords/readRecords. */
public class EntryListTest {

    @Before
    public void emulator() {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        Config.bookmarks = null;
        Config.speedDials = null;
    }

    private static Object[] entry(String url, String label, int tag, String path) {
        return new Object[] {url, label, null, new Byte((byte) tag), path};
    }

    /** The page shows the entries of the folder in item order; n counts ".." first in a folder. */
    private static void show(EntryList list) {
        list.visible = new Vector();
        for (int i = 0; i < list.items.size(); i++) {
            if (list.path.equals(((Object[]) list.items.elementAt(i))[4])) {
                list.visible.addElement(new Integer(i));
            }
        }
    }

    @Test
    public void bookmarksComeFromTheDefaultsAndSurviveARestart() {
        Config.loadBookmarks();
        int defaults = Config.bookmarks.items.size();
        assertTrue(defaults > 0);
        Config.bookmarks.addFolder("News/", "/", false);
        Config.bookmarks.items.addElement(entry("http://example.org/a", "A", 1, "/News/"));
        Config.saveBookmarks();

        Config.bookmarks = null;
        Config.loadBookmarks();
        Vector items = Config.bookmarks.items;
        assertEquals(defaults + 2, items.size());
        Object[] last = (Object[]) items.lastElement();
        assertEquals("http://example.org/a", last[0]);
        assertEquals("/News/", last[4]);
        assertEquals(1, PageLoader.tagOf(last));
        assertTrue(EntryList.contains(items, "News/", "/", -1));
    }

    @Test
    public void foldersAreEnteredMovedRenamedAndDeletedWithWhatIsInThem() {
        Vector items = new Vector();
        EntryList list = new EntryList("b4", 7, items);
        items.addElement(entry(Config.actionUrl(26210), "News/", 4, "/"));
        items.addElement(entry(Config.actionUrl(26210), "Sport/", 4, "/"));
        items.addElement(entry("http://example.org/", "Ex", 0, "/"));
        items.addElement(entry("http://example.org/n", "N", 0, "/News/"));
        show(list);

        // a second "News" folder gets a number; the edited folder itself may keep its name
        assertEquals("News 2/", list.uniqueName("News/", "/", false));
        assertFalse(EntryList.contains(items, "News/", "/", list.entryIndex(0)));
        String[] parts = EntryList.splitPath("/News/Sport/");
        assertEquals("/News/", parts[0]);
        assertEquals("Sport/", parts[1]);

        // "Sport" is moved into "News", which is not moved into its own sub-folder
        list.mark(1, false);
        list.mark(0, false);
        assertTrue(list.enter(0));
        assertEquals("/News/", list.path);
        list.paste();
        assertEquals("/News/", ((Object[]) items.elementAt(1))[4]);
        assertEquals("/", ((Object[]) items.elementAt(0))[4]);
        assertNull(list.clipboard);

        // renaming "News" takes its contents along
        list.renameFolder("/News/", "/World/");
        assertEquals("/World/", list.path);
        assertEquals("/World/", ((Object[]) items.elementAt(3))[4]);
        list.up();
        assertEquals("/", list.path);

        ((Object[]) items.elementAt(0))[1] = "World/";
        show(list);
        list.delete(0);
        assertEquals(1, items.size());
        assertEquals("Ex", ((Object[]) items.elementAt(0))[1]);
    }

    @Test
    public void speedDialsKeepOneEntryPerAddressNewestFirst() {
        Config.loadSpeedDials();
        Object[] page = new Object[14];
        page[0] = "http://example.org/one";
        page[1] = "One";
        Config.addSpeedDial(page);
        page[0] = "http://example.org/two";
        page[1] = "Two";
        Config.addSpeedDial(page);
        page[0] = "http://example.org/one";
        Config.addSpeedDial(page);
        Config.addSpeedDial(new Object[] {Config.actionUrl(65), "Start", null, null, null, null, null});

        Config.speedDials = null;
        Config.loadSpeedDials();
        assertEquals(2, Config.speedDials.size());
        assertEquals("http://example.org/one", ((Object[]) Config.speedDials.elementAt(0))[0]);
        assertEquals("http://example.org/two", ((Object[]) Config.speedDials.elementAt(1))[0]);
    }

    @Test
    public void hotKeysAreReadAndWrittenInTheSameTable() {
        Config.loadHotkeys();
        assertEquals(Config.hotkeys.length >> 1, Config.menuCount);
        int first = Config.hotkeys[0];
        Config.hotkeys[0] = '5';
        Vector table = new Vector();
        table.addElement(new Integer(Config.hotkeys.length));
        table.addElement(new Integer(Config.hotkeyFormat));
        table.addElement(Config.hotkeys);
        assertTrue(PageLoader.writeRecords(null, "hk1", table));
        Config.hotkeys = null;
        Config.loadHotkeys();
        assertEquals('5', Config.hotkeys[0]);
        assertTrue(first != '5');
    }
}
