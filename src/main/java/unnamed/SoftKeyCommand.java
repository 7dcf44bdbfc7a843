/*
 * A Command that also stores its pixel width and can tell whether a point falls on it in the
 * soft-key bar at the bottom of the screen. The width is the label measured with Config.measure
 * plus padding on both sides. The hit test reads the bar's height and items from AppMain.menuBar,
 * and finds the right-hand command through AppMain.rightCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

public final class SoftKeyCommand extends Command {
    private int padding = 2;
    public int width;
    public boolean visible;

    static { MultiME.classLoaded("dh"); }

    public SoftKeyCommand(String label) {
        this(label, Command.SCREEN, 1);
    }

    public SoftKeyCommand(String label, int commandType) {
        this(label, commandType, 1);
    }

    public SoftKeyCommand(String label, int commandType, int priority) {
        super(label, commandType, priority);
        // Padding is added on both sides: a label measured at 30 with padding 2 gives width 34.
        this.width = Config.measure(Config.font, label, true) + (this.padding << 1);
    }

    public final boolean containsPoint(int x, int y) {
        int barY = AppMain.screenHeight() - AppMain.menuBar.height;
        int left = 0;

        // Nothing counts as a hit when the bar has no items or this is the command at
        // AppMain.selectedKey.
        if (AppMain.menuBar.items == null || this == AppMain.softKeys[AppMain.selectedKey]) {
            return false;
        }

        // The right command ends at the right screen edge; the other starts at x 0.
        if (this == AppMain.rightCommand(AppMain.menuBar)) {
            left = AppMain.screenWidth() - this.width;
        }

        // The bounds are strict, so a point exactly on an edge of the command or the bar is not a
        // hit.
        if (x > left && x < left + this.width && y > barY && y < barY + AppMain.menuBar.height) {
            return true;
        }

        return false;
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("dh"); }
    public static void staticSuperCleaningRoutine() {}
}
