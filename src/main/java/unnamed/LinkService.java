package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * The store of the feed items: each item's page is kept as a file named Config.syncPrefix and
 * its link id, in the phone's files or in RMS (the storage setting of page 29518). Items still
 * to be fetched wait in pending.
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
        store.setPath(Config.syncPrefix + url);
        if (store.exists()) {
            store.delete(false);
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("ls"); }
    public static void staticSuperCleaningRoutine() {}
}
