/*
 * A bag of package-visible fields with no behaviour beyond reporting its loading to MultiME; only
 * buffer is created with the object, and every other field starts as null, zero or false.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SessionState {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    String label;
    int labelLength;
    int rowCount;
    int columnCount;
    PageItem[] cells;
    boolean[] selected;
    boolean[] dirty;
    int[] indexes;
    int[] offsets;
    Object[] values;
    Image icon;
    Image background;
    String title;
    String subtitle;
    int level;
    String message;
    Config context;

    static { MultiME.classLoaded("dg"); }

    public static void staticClinitSuperClone() { MultiME.classLoaded("dg"); }
    public static void staticSuperCleaningRoutine() {}
}
