package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import multime.MultiME;

/**
 * The application: reads the settings, shows the canvas and opens the first page; saves the
 * settings when paused or ended.
 */
public final class BrowserMIDlet extends MIDlet {
    private AppMain canvas;

    static { MultiME.classLoaded("bm"); }

    protected final void startApp() {
        if (canvas == null) {
            Config.load();
            Config.loadLists();
            Config.loadIcons();
            canvas = new AppMain(this, Display.getDisplay(this));
            canvas.display.setCurrent(canvas);
            canvas.start();
        } else {
            canvas.display.setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
        Config.save();
    }

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("bm"); }
    public static void staticSuperCleaningRoutine() {}
}
