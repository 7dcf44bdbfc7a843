/*
 * A ByteArrayOutputStream that reports its loading to MultiME under "dj" and adds copyBytes, which
 * returns toByteArray's copy of the written bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

public final class ByteStream extends ByteArrayOutputStream {
    static { MultiME.classLoaded("dj"); }

    public ByteStream(int initialSize) {
        super(initialSize);
    }

    public ByteStream() {
        super();
    }

    public final byte[] copyBytes() {
        return super.toByteArray();
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("dj"); }
    public static void staticSuperCleaningRoutine() {}
}
