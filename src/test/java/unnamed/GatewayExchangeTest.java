package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import gateway.GatewayServer;

/**
 * Pages fetched through the gateway stand-in on loopback and read by the client's own record
 * reader and page parser, in the plain and in the secure exchange.
 */
public class GatewayExchangeTest {
    private static GatewayServer gateway;
    private static String site;

    @BeforeClass
    public static void startGateway() throws IOException {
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
        gateway = new GatewayServer(0, new File("stubs/gateway/pages")).start();
        site = "http://127.0.0.1:" + gateway.getPort();
        Config.connectionUrl = site + "/";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @After
    public void plainAgain() {
        Config.setSecureExchange(false);
    }

    private static byte[] post(byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(site + "/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            response.write(buffer, 0, n);
        }
        return response.toByteArray();
    }

    private static byte[] params(String url, String form) {
        return ("o=285\0u=/obml/" + url + "\0" + (form == null ? "" : "j=" + form + "\0")).getBytes();
    }

    /** Title, text and link addresses of a page, as the client's parser reads them. */
    private static String read(InputStream in) throws IOException {
        Config page = new Config(in);
        StringBuffer seen = new StringBuffer();
        do {
            page.step();
        } while (page.type != 51 && page.type != 50);
        page.advance();
        while (page.hasMore) {
            page.step();
            if (page.type == 84 || page.type == 76) {
                seen.append(page.textPending ? "title:" : page.type == 76 ? "link:" : "").append(new String(page.chars, 0, page.charCount)).append('\n');
            } else if (page.type == 120 || page.type == 112 || page.type == 117) {
                seen.append("field:").append(page.text).append('\n');
            }
        }
        return seen.toString();
    }

    private static byte[] secureRequest(byte[] params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(0);
        out.writeByte(1);
        DataOutputStream data = Config.wrapOutput(out);
        if (data != null) {
            data.write(params);
        }
        Config.finishCompression(false);
        return post(body.toByteArray());
    }

    @Test
    public void plainPageShowsTitleTextAndLinks() throws IOException {
        byte[] body = params(site + "/pages/index.html", null);
        byte[] request = new byte[body.length + 2];
        System.arraycopy(body, 0, request, 2, body.length);
        String page = read(new RecordInflater(null, new ByteArrayInputStream(post(request)), false, true));
        assertTrue(page, page.startsWith("title:Stand-in start page\n"));
        assertTrue(page, page.indexOf("This page is served by the gateway stand-in") >= 0);
        assertTrue(page, page.indexOf("link:" + site + "/pages/form.html\n") >= 0);
    }

    @Test
    public void submittedFormReachesTheSite() throws IOException {
        byte[] body = params(site + "/echo", "name=Ann+Lee&news=yes&go=Send");
        byte[] request = new byte[body.length + 2];
        System.arraycopy(body, 0, request, 2, body.length);
        String page = read(new RecordInflater(null, new ByteArrayInputStream(post(request)), false, true));
        assertTrue(page, page.indexOf("name = Ann Lee") >= 0);
        assertTrue(page, page.indexOf("news = yes") >= 0);
    }

    @Test
    public void secureExchangeAgreesAKeyThenLoadsThePage() throws IOException {
        Config.setSecureExchange(true);
        Config.prepareConnection();
        byte[] params = params(site + "/pages/form.html", null);
        // without a key the gateway offers one and the client asks again
        RecordInflater offer = new RecordInflater(null, new ByteArrayInputStream(secureRequest(params)), false, true);
        assertTrue(offer.readHeaderRecord());
        RecordInflater records = new RecordInflater(null, new ByteArrayInputStream(secureRequest(params)), false, true);
        assertFalse(records.readHeaderRecord());
        String page = read(records);
        assertTrue(page, page.startsWith("title:Sign-up form\n"));
        assertTrue(page, page.indexOf("field:name\n") >= 0);
        assertTrue(page, page.indexOf("field:secret\n") >= 0);
    }

    @Test
    public void recordWithWrongMacIsRefused() throws IOException {
        Config.setSecureExchange(true);
        Config.prepareConnection();
        byte[] params = params(site + "/pages/about.html", null);
        byte[] response = secureRequest(params);
        if (response[0] == 2) {
            new RecordInflater(null, new ByteArrayInputStream(response), false, true).readHeaderRecord();
            response = secureRequest(params);
        }
        // a byte of the first DATA record's payload (after type 3 and its 32 bytes, and the header)
        response[1 + 32 + 3 + 10] ^= 1;
        RecordInflater records = new RecordInflater(null, new ByteArrayInputStream(response), false, true);
        assertFalse(records.readHeaderRecord());
        try {
            read(records);
            fail("a changed record was read");
        } catch (IOException e) {
            assertEquals("Invalid DATA record.", e.getMessage());
        }
    }
}
