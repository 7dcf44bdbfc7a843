package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * The feed items and their store: the items come from the gateway, and each item's page is kept
 * as a file named Config.syncPrefix and its link id, in the phone's files or in RMS (the storage
 * setting of page 29518). Items still to be fetched wait in pending.
 */
public final class LinkService {
    /** Addresses of the items not fetched yet. */
    public Vector pending = new Vector();
    public FileStore store;

    static { MultiME.classLoaded("ls"); }

    public LinkService() {
        store = Config.storeFor(Config.syncPrefix);
    }

    /** Drops the item of that address: from the waiting ones and its stored page. */
    public final void remove(String url) {
        pending.removeElement(url);
        store.setPath(key(url));
        if (store.exists()) {
            store.delete(false);
        }
    }

    /** The stored page of an item: the link id (a hash of its address) after the prefix. */
    public static String key(String url) {
        return Config.syncPrefix + Integer.toHexString(url.hashCode());
    }

    /**
     * Takes the feed items from the gateway (GET /feeds: "address TAB summary" a line) on a
     * thread of its own, then fetches and keeps the page of each new item; the list on screen
     * shows the result. An item is {address, link}: page 53269 links both its lines to them.
     */
    public final void update() {
        Config.linkPending = true;
        Config.startThread(new Runnable() {
            public void run() {
                fetch();
            }
        });
    }

    private void fetch() {
        AppMain canvas = AppMain.instance;
        try {
            String list = new String(get(Config.gatewayPage("feeds")), "UTF-8");
            Vector items = new Vector();
            for (int at = 0, end; at < list.length(); at = end + 1) {
                end = list.indexOf('\n', at);
                if (end < 0) {
                    end = list.length();
                }
                int tab = list.indexOf('\t', at);
                if (tab > at && tab < end) {
                    String url = list.substring(at, tab);
                    items.addElement(new Object[] {url, url});
                    store.setPath(key(url));
                    if (!store.exists() && !pending.contains(url)) {
                        pending.addElement(url);
                    }
                }
            }
            canvas.feeds.items = items;
            Config.linkAvailable = true;
            showList(canvas);
            while (!pending.isEmpty()) {
                String url = (String) pending.elementAt(0);
                byte[] page = get(url);
                store.setPath(key(url));
                store.writeBytes(page);
                pending.removeElement(url);
            }
        } catch (Exception e) {
            Config.linkAvailable = false;
            canvas.showMessage(0, e.toString(), null);
        }
        Config.linkPending = false;
        showList(canvas);
    }

    private static void showList(AppMain canvas) {
        Config window = canvas.activeWindow;
        if (window.loader != null && window.loader.feedsShown) {
            canvas.openPage(53269);
        }
    }

    private static byte[] get(String url) throws java.io.IOException {
        HttpConnection c = (HttpConnection) FakeConnector.open(url, Connector.READ, true);
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new java.io.IOException(url + ": " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                data.write(buf, 0, n);
            }
            in.close();
            return data.toByteArray();
        } finally {
            c.close();
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("ls"); }
    public static void staticSuperCleaningRoutine() {}
}
