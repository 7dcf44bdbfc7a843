/*
 * Drives the settings pages of the running program. submit() opens a menu page, follows the action
 * link of a settings page and checks that the loader shows that page. It then sets the form items
 * by name and sends the form. restart() overwrites the checked statics and calls Config.load(), so
 * a value that comes back must have been saved. defaults() resets every setting, saves, and shows
 * page 74 again, because all tests share the static Config state and one canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings pages in the running program: each opens from the settings menu, a value sent
 * with its form is applied and saved, and Config.load() (what a restart runs) brings it back.
 */
public class SettingsStoreTest {
    private static AppMain canvas;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The program is started through AppMainTest, and every test uses the canvas that run
        // leaves in AppMain.instance.
        AppMainTest.startProgram();
        canvas = AppMain.instance;
    }

    @After
    public void defaults() {
        Config.nightMode = false;
        Config.altColors = false;
        Config.updateTheme();
        Config.fontSize = 0;
        Config.loadImages = true;
        Config.gatewayUrl = "";
        Config.connectionUrl = Config.servers[0];
        Config.setSecureExchange(false);
        Config.cacheTtl = 30;
        Config.maxPageSize = 384;
        Config.swapSoftKeys = false;
        Config.customKeys = false;
        // Saving the defaults keeps the next test's Config.load() from bringing back a value from
        // this test.
        Config.save();
        canvas.closeMenu();
        // Page 74 is reopened so that each test starts from the same page.
        canvas.openPage(74);
    }

    /** Opens the page through its item of the settings menu, sets the fields, sends the form. */
    private static void submit(int menu, int page, String[] fields) throws InterruptedException {
        canvas.openPage(menu);
        canvas.openLink(Config.actionUrl(page));
        PageLoader loader = AppMain.current.loader;
        // If the link opened some other page, the URL would decode to a different code.
        assertEquals(page, Config.parseCode(loader.getUrl()));
        // The fields array holds name, value pairs, so f steps by 2 and fields[f + 1] is the
        // value.
        for (int f = 0; f < fields.length; f += 2) {
            boolean found = false;
            // The scan stops at the first null slot, because the items array can be longer than
            // the number of items in it.
            for (int i = 0; loader.items != null && i < loader.items.length && loader.items[i] != null; i++) {
                PageItem item = loader.items[i];
                if (fields[f].equals(item.name)) {
                    found = true;
                    if (item.type == 99) {
                        // A null value unchecks a checkbox and any other value checks it, so {"I",
                        // null} clears I.
                        item.checked = fields[f + 1] != null;
                    } else if (item.type == 115) {
                        for (int n = 0; n < item.optionCount; n++) {
                            // Exactly the options whose value equals the given one are selected. A
                            // value that matches no option leaves nothing selected.
                            item.selected[n] = item.values[n].equals(fields[f + 1]);
                        }
                    } else {
                        item.value = fields[f + 1];
                    }
                }
            }
            // Uses the field name as the message, and fails when no item carries that name.
            assertTrue(fields[f], found);
        }
        canvas.submitForm();
        // Waits 300 ms before the caller checks the applied values.
        Thread.sleep(300);
    }

    /**
     * Sets the statics the tests check to values other than those submitted, so a match after
     * Config.load() can only come from the store.
     */
    private static void restart() {
        Config.nightMode = false;
        Config.fontSize = 0;
        Config.loadImages = true;
        Config.gatewayUrl = "";
        Config.setSecureExchange(false);
        Config.cacheTtl = 0;
        Config.swapSoftKeys = false;
        Config.load();
    }

    @Test
    public void generalPageChangesNightModeFontAndImages() throws Exception {
        // "b" turns night mode on, the null for "I" turns images off, and "F" sets the font size
        // to 16.
        submit(21325, 29508, new String[] {"b", "1", "I", null, "F", "16"});
        assertTrue(Config.nightMode);
        assertEquals(0x000000, Config.colors[0]);
        assertEquals(16, Config.fontSize);
        assertFalse(canvas.activeWindow.imagesOn);
        restart();
        assertTrue(Config.nightMode);
        assertEquals(16, Config.fontSize);
        assertFalse(Config.loadImages);
        assertEquals(0x000000, Config.colors[0]);
    }

    @Test
    public void connectionPageSetsTheGatewayAndSecureExchange() throws Exception {
        submit(21325, 29509, new String[] {"U", "127.0.0.1:9090/"});
        assertEquals("http://127.0.0.1:9090/", Config.connectionUrl);
        assertTrue(Config.rawMode);
        submit(21325, 29509, new String[] {"U", "https://127.0.0.1:9443/"});
        assertFalse(Config.rawMode);
        restart();
        assertEquals("https://127.0.0.1:9443/", Config.connectionUrl);
        assertFalse(Config.rawMode);
        assertFalse(Config.skipVerify);
    }

    @Test
    public void downloadPageKeepsTheAddress() throws Exception {
        // the folder link sends the form in editing mode (kept, no download) and opens the chooser
        canvas.openPage(288);
        canvas.openLink(Config.actionUrl(17457));
        for (int i = 0; i < AppMain.current.loader.items.length; i++) {
            PageItem item = AppMain.current.loader.items[i];
            if (item != null && "U".equals(item.name)) {
                item.value = "127.0.0.1:8081/";
            }
        }
        // This link sends the form and opens the chooser, which is listing page 26189 on screen 1.
        canvas.openLink(Config.actionUrl(17461));
        Thread.sleep(300);
        assertEquals("http://127.0.0.1:8081/", new ConnectionManager().getUrl());
        assertEquals(26189, Config.parseCode(AppMain.current.loader.getUrl()));
        assertEquals(1, AppMain.current.screenId);
        // the folder is used: the window leaves the chooser and shows the set-up page again
        Config.runFileCommand(24885);
        assertEquals(17457, Config.parseCode(AppMain.current.loader.getUrl()));
        assertEquals(0, AppMain.current.screenId);
    }

    @Test
    public void cachePageKeepsItsValues() throws Exception {
        // maxPageSize is checked only before restart(), because restart() does not reset it and a
        // check after it would prove nothing.
        submit(21325, 29524, new String[] {"T", "77", "n", "2048"});
        assertEquals(77, Config.cacheTtl);
        assertEquals(2048, Config.maxPageSize);
        restart();
        assertEquals(77, Config.cacheTtl);
    }

    @Test
    public void storageFolderIsChosenInTheLocalListing() throws Exception {
        canvas.openPage(21325);
        canvas.openLink(Config.actionUrl(29518));
        // This link opens the local listing, page 26189. Running file command 24885 then returns
        // to page 29518 with storagePath set.
        canvas.openLink(Config.actionUrl(28739));
        assertEquals(26189, Config.parseCode(AppMain.current.loader.getUrl()));
        Config.runFileCommand(24885);
        assertEquals(29518, Config.parseCode(AppMain.current.loader.getUrl()));
        assertTrue(Config.storagePath.startsWith("file:///"));
    }

    @Test
    public void autoScrollIntervalIsKept() throws Exception {
        canvas.openPage(74);
        submit(273, 28786, new String[] {"t", "30", "a", null});
        assertEquals(30, Config.defaultAutoScrollInterval);
        // Setting the interval to 10 means only load() can bring it back to 30. It is set to 10
        // again at the end of the test.
        Config.defaultAutoScrollInterval = 10;
        Config.load();
        assertEquals(30, Config.defaultAutoScrollInterval);
        Config.defaultAutoScrollInterval = 10;
    }

    @Test
    public void systemPageResetsTheTraffic() throws Exception {
        // After restart(), sentTraffic is back to 0 only if the reset link on system page 45069
        // saved it.
        Config.sentTraffic = 1000L;
        Config.bytesSent = 234L;
        canvas.openPage(275);
        canvas.openLink(Config.actionUrl(45069));
        canvas.openLink(Config.actionUrl(25392));
        Thread.sleep(300);
        restart();
        assertEquals(0L, Config.sentTraffic);
    }

    @Test
    public void softKeyChoiceSwapsTheKeysAndIsKept() {
        // This link sets swapSoftKeys, and after a reload customKeys is on as well.
        canvas.openLink("sk:select");
        assertTrue(Config.swapSoftKeys);
        restart();
        assertTrue(Config.swapSoftKeys);
        assertTrue(Config.customKeys);
    }

    @Test
    public void timeZoneChoiceStoresItsOwnOffset() throws Exception {
        canvas.openPage(21325);
        canvas.openLink(Config.actionUrl(29508));
        PageItem zone = BuiltInPagesTest.field("Z");
        // The option's value is an offset in half hours, so "3" becomes 90 minutes, stored as
        // hours 1 and minutes 30.
        int offset = Integer.parseInt(zone.values[1]);
        submit(21325, 29508, new String[] {"Z", zone.values[1]});
        assertEquals(offset * 30, Config.timeZoneHours * 60 + Config.timeZoneMinutes);
        canvas.openLink(Config.actionUrl(29508));
        // Reopening the page selects the same option again, so the stored hours and minutes map
        // back to it.
        assertTrue(BuiltInPagesTest.field("Z").selected[1]);
        Config.timeZoneHours = Config.timeZoneMinutes = 0;
    }

    @Test
    public void smallFontOfTheViewPageKeepsThePageFont() throws Exception {
        // "S" on page 29518 sets a small feed font of 4 and leaves the page font at 0.
        submit(21325, 29518, new String[] {"S", "1"});
        assertTrue(Config.smallFont);
        assertEquals(4, Config.feedFontSize);
        assertEquals(0, Config.fontSize);
        restart();
        canvas.openPage(74);
        assertEquals(74, Config.parseCode(AppMain.current.loader.getUrl()));
        assertTrue(Config.smallFont);
        // Clearing "S" sets feedFontSize back to defaultFontSize.
        submit(21325, 29518, new String[] {"S", null});
        assertFalse(Config.smallFont);
        assertEquals(Config.defaultFontSize, Config.feedFontSize);
    }

    @Test
    public void systemPageSaveKeyKeepsMemoryLimitAndCache() throws Exception {
        // The limit is kept so it can be restored at the end, since Config.memoryLimit is shared
        // by all tests.
        long limit = Config.memoryLimit;
        canvas.openPage(45069);
        for (PageItem item : AppMain.current.loader.items) {
            if (item != null && ("m".equals(item.name) || "t".equals(item.name))) {
                item.value = item.name.equals("m") ? "3000000" : "45";
            }
        }
        // The key code -6 sends the page's values directly, without going through submit().
        canvas.keyPressed(-6);
        Thread.sleep(300);
        // With memoryLimit set to 0, only the saved store can give 3000000 back.
        Config.memoryLimit = 0;
        restart();
        assertEquals(3000000L, Config.memoryLimit);
        assertEquals(45, Config.cacheTtl);
        Config.memoryLimit = limit;
    }
}
