package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The full-screen text screen: kind 0 edits the text of a form field or an address, kind 1 shows
 * the progress message of a load that the user can cancel.
 */
public final class Dialog extends TextBox implements CommandListener {
    // Last text typed, offered again when the cache setting keeps it.
    public static String lastText = "";
    // Texts typed before, newest first, kept while both cache options are on.
    public static Vector entries;
    public int kind;
    // The field or address being edited; the canvas writes the text back to it.
    public Object target;
    private Command okCommand;
    private Command cancelCommand;

    static { MultiME.classLoaded("dg"); }

    public Dialog(int kind, String title, String text, int maxSize, int constraints, Object target) {
        super(title, null, maxSize > 0 ? maxSize : 1024, kind == 1 ? TextField.ANY | TextField.UNEDITABLE : constraints);
        this.kind = kind;
        this.target = target;
        setText(text);
        if (kind == 0) {
            okCommand = new Command(Config.text(611), Command.OK, 1);
            addCommand(okCommand);
        }
        cancelCommand = new Command(Config.text(622), Command.CANCEL, 2);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void setMessage(String message) {
        setText(message);
    }

    /**
     * Text longer than the box holds is cut to its size.
     */
    public final void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (text.length() > getMaxSize()) {
            text = text.substring(0, getMaxSize());
        }
        try {
            setString(text);
        } catch (IllegalArgumentException e) {
            setString("");
        }
    }

    /**
     * Shows the screen over the canvas, or puts the canvas back if this screen is showing.
     */
    public final void show(boolean visible, Config window) {
        final AppMain canvas = AppMain.instance;
        if (visible) {
            canvas.display.setCurrent(this);
            return;
        }
        // a screen change waits in the event queue: look once the one asked before has been made
        canvas.display.callSerially(new Runnable() {
            public void run() {
                if (canvas.display.getCurrent() == Dialog.this) {
                    canvas.display.setCurrent(canvas);
                }
            }
        });
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            String text = getString();
            if (Config.cacheEnabled) {
                lastText = text;
                if (Config.extendedCache && text.length() > 0) {
                    if (entries == null) {
                        entries = new Vector();
                    }
                    entries.removeElement(text);
                    entries.insertElementAt(text, 0);
                }
            }
            AppMain.instance.textEntered(this, text);
        } else {
            AppMain.instance.textEntered(this, null);
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("dg"); }
    public static void staticSuperCleaningRoutine() {}
}
