package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Settings written by Config.save() come back from the record store with Config.load(). */
public class SettingsStoreTest {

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
    }

    @Test
    public void changedSettingsSurviveARestart() {
        Config.nightMode = true;
        Config.fontSize = 8;
        Config.cacheTtl = 77;
        Config.storagePath = "root1/feeds/";
        Config.gatewayUrl = "http://127.0.0.1:9090/";
        Config.save();

        Config.nightMode = false;
        Config.fontSize = 0;
        Config.cacheTtl = 30;
        Config.storagePath = "";
        Config.gatewayUrl = "";
        Config.load();

        assertTrue(Config.nightMode);
        assertEquals(8, Config.fontSize);
        assertEquals(77, Config.cacheTtl);
        assertEquals("root1/feeds/", Config.storagePath);
        assertEquals("http://127.0.0.1:9090/", Config.gatewayUrl);
    }

    @Test
    public void trafficTotalsAddTheSessionAndResetToZero() {
        Config.sentTraffic = 1000L;
        Config.bytesSent = 234L;
        Config.save();
        Config.bytesSent = 0L;
        Config.load();
        assertEquals(1234L, Config.sentTraffic);
    }

    @Test
    public void withoutPasswordNothingIsLocked() {
        Config.password = "";
        Config.lockOnStart = true;
        Config.lockSettings = true;
        Config.applyPassword();
        assertFalse(Config.isLocked(false));
        assertFalse(Config.isLocked(true));
    }
}
