/*
 * Runs the whole program headless inside MicroEmulator and drives it through key presses, soft
 * keys and action links on the shared AppMain instance. Each check reads the page code that the
 * current window shows. startProgram launches the MIDlet once, then waits for the instance, its
 * active window's loader, the canvas being shown, and one callSerially round trip; help then puts
 * every test on page 74 with the menu closed. Tests share static Config and AppMain state, so a
 * setting that one test changes stays changed for the next unless that test resets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The program started in MicroEmulator (no window) and used through its keys: first page, main
 * menu and sub-menus, a menu action, back and forward, windows, exit question.
 */
public class AppMainTest {
    /**
     * The running program, shared by all tests.
     */
    private static AppMain canvas;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Launches only when no instance exists yet, so a program already running in this JVM is
        // reused.
        if (AppMain.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Config.firstRun = false;
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.BrowserMIDlet"});
        }
        // Waits up to 100 rounds of 100 ms (10 s) and stops early once all three exist; a timeout
        // here does not fail by itself, since the assertion below checks only the instance.
        for (int i = 0; i < 100 && (AppMain.instance == null || AppMain.instance.activeWindow == null || AppMain.instance.activeWindow.loader == null); i++) {
            Thread.sleep(100);
        }
        canvas = AppMain.instance;
        assertNotNull(canvas);
        // the emulator's event thread shows the canvas (its commands) once: let it finish first
        for (int i = 0; i < 100 && !canvas.isShown(); i++) {
            Thread.sleep(50);
        }
        // An array, so the lambda can set it; callSerially runs the lambda after the events
        // already queued, so once done is set the startup events have been handled. The wait is at
        // most 2 s.
        final boolean[] done = new boolean[1];
        canvas.display.callSerially(() -> done[0] = true);
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
    }

    @Before
    public void help() {
        // Every test starts on page 74 with no menu open, which the tests that end by expecting 74
        // depend on.
        canvas.closeMenu();
        canvas.openPage(74);
    }

    private static int shown() {
        // The page code parsed from the URL of the current window's loader.
        return Config.parseCode(AppMain.current.loader.getUrl());
    }

    @Test
    public void okOnTheWelcomePageLooksForAServerAndCancelGoesToTheStartPage() {
        canvas.openPage(72);
        assertEquals(72, shown());
        canvas.keyPressed(-6);
        assertEquals(80, shown());
        // On page 80 the cancel soft key is the first item of the menu bar.
        assertSame(AppMain.softKeys[AppMain.cancelKey], AppMain.menuBar.items[0]);
        canvas.keyPressed(-6);
        assertEquals(0, Config.probeState);
        assertEquals(65, shown());
    }

    @Test
    public void menuKeyOpensTheMainMenuAndItsSubMenus() {
        canvas.runSoftKey(AppMain.softKeys[AppMain.menuKey]);
        assertSame(canvas.menu, AppMain.current);
        // The main menu is page 256, and action 273 opens one of its sub-menus.
        assertEquals(256, shown());
        canvas.openLink(Config.actionUrl(273));
        assertEquals(273, shown());
        // back leaves the sub-menu, then the menu
        canvas.keyPressed(-7);
        assertEquals(256, shown());
        canvas.keyPressed(-7);
        assertNull(canvas.menu);
        assertEquals(74, shown());
    }

    @Test
    public void menuItemOpensAndClosesWindows() {
        // The new window is appended at index before and becomes the active one; action 30579
        // closes it again.
        int before = canvas.windows.length;
        canvas.openPage(272);
        canvas.openLink(Config.actionUrl(45086));
        assertNull(canvas.menu);
        assertEquals(before + 1, canvas.windows.length);
        assertSame(canvas.windows[before], canvas.activeWindow);
        canvas.openLink(Config.actionUrl(30579));
        assertEquals(before, canvas.windows.length);
    }

    @Test
    public void backAndForwardStepThroughTheWindowsPages() {
        canvas.openPage(89);
        assertEquals(89, shown());
        // Actions 82 and 83 step back and forward through the window's history.
        canvas.openLink(Config.actionUrl(82));
        assertEquals(74, shown());
        canvas.openLink(Config.actionUrl(83));
        assertEquals(89, shown());
    }

    @Test
    public void exitAsksFirst() {
        Config.askOnExit = true;
        canvas.openLink(Config.actionUrl(522));
        assertEquals(515, shown());
        // no keeps the program running and closes the question
        canvas.keyPressed(-7);
        assertEquals(74, shown());
    }

    @Test
    public void backLeavesTheCameraPageAndDropsTheCamera() {
        canvas.openPage(117);
        assertNotNull(canvas.camera);
        canvas.runSoftKey(AppMain.softKeys[AppMain.backKey]);
        assertNull(canvas.camera);
        assertEquals(74, shown());
    }

    @Test
    public void closeOnTheProbePageGoesToTheStartPage() {
        // The probe state is set for the page and reset right after close, before the assertion,
        // so a failure does not leave it set.
        Config.probeState = 3;
        canvas.openPage(80);
        canvas.runSoftKey(AppMain.softKeys[AppMain.closeKey]);
        Config.probeState = 0;
        assertEquals(65, shown());
    }

    @Test
    public void softKeyHitIsInsideTheBarOnly() {
        canvas.updateSoftKeys();
        SoftKeyCommand right = AppMain.rightCommand(AppMain.menuBar);
        // The middle of the soft-key bar; the second point lies 5 pixels above the bar and must
        // miss.
        int y = AppMain.screenHeight() - AppMain.menuBar.height / 2;
        assertTrue(right.containsPoint(AppMain.screenWidth() - 2, y));
        assertTrue(!right.containsPoint(AppMain.screenWidth() - 2, AppMain.screenHeight() - AppMain.menuBar.height - 5));
    }

    @Test
    public void windowsMenuOffersSynchronizeUnlessOffline() {
        // Saved so it can be restored after the offline check; Config.connected stays true
        // afterwards.
        boolean linked = Config.linkAvailable;
        Config.linkAvailable = false;
        Config.connected = true;
        canvas.openPage(272);
        assertTrue(Config.pageText(AppMain.current.loader).indexOf(Config.text(391)) >= 0);
        canvas.closeMenu();
        Config.offlineMode = true;
        canvas.openPage(272);
        Config.offlineMode = false;
        Config.linkAvailable = linked;
        assertTrue(Config.pageText(AppMain.current.loader).indexOf(Config.text(391)) < 0);
    }

    @Test
    public void windowKeepsHistorySizePages() {
        // Twenty pages, alternating 89 and 74, opened with a limit of 17 leave exactly 17 in the
        // history; the limit is set to 32 afterwards.
        Config.historySize = 17;
        for (int i = 0; i < 20; i++) {
            canvas.openPage(i % 2 == 0 ? 89 : 74);
        }
        assertEquals(17, canvas.activeWindow.history.size());
        Config.historySize = 32;
    }
}
