package unnamed;

import multime.MultiME;

/**
 * What the last background check load found out about the network.
 */
public final class NetworkState {
    /** The phone refused the connection (SecurityException): the user did not allow it. */
    public static boolean accessDenied;

    static { MultiME.classLoaded("ns"); }

    private NetworkState() {
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("ns"); }
    public static void staticSuperCleaningRoutine() { accessDenied = false; }
}
