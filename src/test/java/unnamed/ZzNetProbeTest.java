package unnamed;

import java.io.File;
import org.junit.Test;
import org.microemu.app.Headless;
import gateway.GatewayServer;

public class ZzNetProbeTest {
    static void waitLoaded(Config w) throws Exception {
        Thread.sleep(200);
        for (int i = 0; i < 100 && (w.loading || w.nextLoader != null); i++) Thread.sleep(100);
    }
    static void dump(String what, Config w) {
        PageLoader p = w.loader;
        System.out.println("== " + what + ": url=" + p.getUrl() + " path=" + p.getPath() + " title=" + p.getDescription(false) + " entries=" + p.getEntryCount() + " loading=" + w.loading + " state=" + w.loadState + " idx=" + w.currentIndex + "/" + w.history.size() + " alert=" + AppMain.instance.alertText);
        for (int i = 0; i < p.getEntryCount(); i++) {
            PageItem it = p.itemAt(p.colors[i]);
            System.out.println("  entry " + i + " link=" + p.linkUrl(p.colors[i]) + (it == null ? "" : " item type=" + it.type + " name=" + it.name + " value=" + it.value));
        }
    }
    static boolean has(Config w, String t) { return Config.search(0, w.loader, true, 512, t, false, false, false).size() > 0; }
    static void go(AppMain c, Config w, String url) throws Exception { c.openLink(url); waitLoaded(w); dump(url, w); }
    @Test
    public void probe() throws Exception {
        if (AppMain.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Config.firstRun = false;
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.BrowserMIDlet"});
        }
        for (int i = 0; i < 100 && (AppMain.instance == null || AppMain.instance.activeWindow == null || AppMain.instance.activeWindow.loader == null); i++) Thread.sleep(100);
        AppMain canvas = AppMain.instance;
        GatewayServer g = new GatewayServer(0, new File("stubs/gateway/pages")).start();
        String site = "http://127.0.0.1:" + g.getPort();
        Config.connectionUrl = site + "/";
        Config w = canvas.activeWindow;
        canvas.openLink("goto:///");
        for (int i = 0; i < 50 && !(canvas.display.getCurrent() instanceof Dialog); i++) Thread.sleep(100);
        Dialog d = (Dialog) canvas.display.getCurrent();
        System.out.println("dialog " + d.getTitle() + " " + d.getString());
        canvas.textEntered(d, site + "/pages/index.html");
        waitLoaded(w);
        dump("typed", w);
        System.out.println("welcome " + has(w, "welcome"));
        w.selection = w.loader.colors[1];
        System.out.println("activate " + canvas.activateFocus());
        waitLoaded(w); dump("followed", w);
        PageLoader p = w.loader;
        for (int i = 0; i < p.getEntryCount(); i++) {
            PageItem it = p.itemAt(p.colors[i]);
            if (it != null && it.type == 120) it.value = "Ann Lee";
            if (it != null && it.type == 117) w.selection = p.colors[i];
        }
        System.out.println("activate " + canvas.activateFocus());
        waitLoaded(w); dump("submitted", w);
        System.out.println("ann " + has(w, "ann lee") + " news " + has(w, "news = yes") + " src " + has(w, "source = form.html"));
        canvas.openLink(Config.actionUrl(82)); waitLoaded(w); dump("back", w);
        canvas.openLink(Config.actionUrl(83)); waitLoaded(w); dump("fwd", w);
        PageLoader before = w.loader;
        canvas.openLink(Config.actionUrl(84)); waitLoaded(w); dump("reload", w);
        System.out.println("reload new loader " + (w.loader != before));
        // save
        System.out.println("rb " + (w.loader.recordBuffer == null ? -1 : w.loader.recordBuffer.size()));
        FileStore st = Config.storeFor(null);
        System.out.println("store " + st + " roots " + (st instanceof RmsFileStore ? "rms" : java.util.Arrays.toString(st.listRoots())));
        go(canvas, w, site + "/pages/index.html");
        System.out.println("rb " + (w.loader.recordBuffer == null ? -1 : w.loader.recordBuffer.size()));
        canvas.openLink(Config.actionUrl(45081)); Thread.sleep(300);
        System.out.println("save alert: " + canvas.alertText);
        canvas.closeMenu();
        // socket
        Config.connectionUrl = "socket://127.0.0.1:" + g.getPort();
        go(canvas, w, site + "/pages/about.html");
        // secure http
        Config.connectionUrl = site + "/";
        Config.setSecureExchange(true);
        go(canvas, w, site + "/pages/form.html");
        Config.connectionUrl = "socket://127.0.0.1:" + g.getPort();
        go(canvas, w, site + "/pages/index.html");
        Config.setSecureExchange(false);
        Config.connectionUrl = site + "/";
        g.stop();
        go(canvas, w, site + "/pages/about.html");
        String saved = canvas.alertText.substring(canvas.alertText.indexOf("file:"));
        go(canvas, w, saved);
        System.out.println("welcome " + has(w, "welcome"));
        Config.connectionUrl = "socket://127.0.0.1:" + g.getPort();
        go(canvas, w, site + "/pages/index.html");
        Config.connectionUrl = site + "/";
    }
}
