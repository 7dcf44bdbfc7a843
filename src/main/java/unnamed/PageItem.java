/*
 * Holds one form control of a laid-out page: its kind code, its current and default state, and its
 * pixel size. Each constructor goes through the field constructor, which stores the value and
 * calls measure to size the control from the font. The select constructor then adds parallel
 * option arrays; the code reads only the first optionCount slots of them. appendTo adds the
 * control's URL-encoded pairs to a form query, and paint draws it at a position the layout gives,
 * with selectedLabel supplying a select's text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * A form control or object of a laid-out page: text field (120), password (112), hidden (104),
 * check box (99), radio button (114), select (115) with its options, submit button (117, 37),
 * image input (105) and object (85).
 */
public final class PageItem {
    /**
     * Kind code from the class comment; it picks the branch in measure, appendTo and paint.
     */
    public int type;
    public String name;
    /**
     * Never null right after construction, since the constructor turns null into "".
     */
    public String value;
    /**
     * The value as constructed, kept apart from value, which can change.
     */
    public String defaultValue;
    public String formAction;
    public int formIndex;
    /** TextField constraints of a text field. */
    public int constraints;
    public boolean checked;
    public boolean defaultChecked;
    public int id;
    public int width;
    public int height;
    public int maxWidth;
    public int linkIndex = -1;
    public int index;
    public String attributes;
    public boolean inBlock;

    // select: the name is its kind, the options follow in records 111
    public String kind;
    public boolean multiSelect;
    public String[] labels;
    public String[] values;
    public boolean[] selected;
    public boolean[] defaultSelected;
    /**
     * Number of used option slots; every option loop stops here, not at the array length, which is
     * capacity.
     */
    public int optionCount;
    public int capacity;
    public int memorySize;
    public int state;

    static { MultiME.classLoaded("dk"); }

    /** A select of count options. */
    public PageItem(int type, String name, String value, String formAction, int formIndex, int maxWidth, boolean multiSelect, int count) {
        // Goes through the field constructor with constraints 0, so measure runs with type already
        // set; a select (115) falls into its default branch and gets a text-field sized box.
        this(type, name, value, formAction, formIndex, maxWidth, 0);
        this.kind = name;
        this.multiSelect = multiSelect;
        this.capacity = count;
        // All four option arrays have length count; a negative count throws
        // NegativeArraySizeException.
        labels = new String[count];
        values = new String[count];
        selected = new boolean[count];
        defaultSelected = new boolean[count];
    }

    /** A field, button or object. */
    public PageItem(int type, String name, String value, String formAction, int formIndex, int maxWidth, int constraints) {
        this.type = type;
        this.name = name;
        // Storing "" instead of null lets caption, the password stars and appendTo call length()
        // without a check.
        this.value = value == null ? "" : value;
        this.defaultValue = this.value;
        this.formAction = formAction;
        this.formIndex = formIndex;
        this.maxWidth = maxWidth;
        this.constraints = constraints;
        // Must run last, because measure reads type and maxWidth, which are assigned above.
        measure();
    }

    /** A check box or radio button; index is its number in a list of choices. */
    public PageItem(int type, String name, String value, String formAction, boolean checked, int formIndex, int maxWidth, short index) {
        // The index goes into id, widened from short.
        this(type, name, value, formAction, formIndex, maxWidth, 0);
        this.checked = checked;
        this.defaultChecked = checked;
        this.id = index;
    }

    private static Font font() {
        // Config.defaultFont when set, else the device's default font, so measuring and painting
        // use the same font.
        return Config.defaultFont != null ? Config.defaultFont : Font.getDefaultFont();
    }

    /**
     * Example with a 14-pixel font: a text field with maxWidth 100 gets 92x18, and with maxWidth
     * 20 it gets 16x18; a check box gets 16x14; hidden and image inputs take no space.
     */
    private void measure() {
        int line = font().getHeight();
        switch (type) {
            case 104:
            case 105:
                width = 0;
                height = 0;
                break;
            case 99:
            case 114:
                width = line + 2;
                height = line;
                break;
            case 117:
            case 37:
                // The caption plus 8 pixels of padding, capped at the line width, but never capped
                // below 8 even when maxWidth is smaller.
                width = Config.min(font().stringWidth(caption()) + 8, Config.max(maxWidth, 8));
                height = line + 4;
                break;
            default:
                // a little narrower than the line, so an indented block still holds it
                width = Config.max(maxWidth - 8, 16);
                height = line + 4;
                break;
        }
    }

    /** The width on the line; full gives the widest it may take. */
    public final int getWidth(boolean full) {
        // With full, a control narrower than the line reports the line width: width 92 and
        // maxWidth 100 give 100, and a hidden field gives maxWidth.
        return full ? Config.max(width, maxWidth) : width;
    }

    public final int getHeight() {
        return height;
    }

    /** A field whose text is typed in. */
    public final boolean isText() {
        // Only text (120) and password (112); hidden fields and selects do not count.
        return type == 120 || type == 112;
    }

    /** A control that sends its form. */
    public final boolean isSubmit() {
        // The image input counts as a submit control even though measure gives it no size.
        return type == 117 || type == 37 || type == 105;
    }

    private String caption() {
        if (value != null && value.length() > 0) {
            return value;
        }
        // Order of choice: a non-empty value, then "»" for type 37, then the name, then "".
        return type == 37 ? "\u00bb" : name == null ? "" : name;
    }

    /** The text shown in a select: its chosen option, or their count. */
    public final String selectedLabel() {
        // With options A, B, C and B, C chosen, the result is "2/3"; with only B chosen, "B". With
        // none chosen, a single select shows labels[0], the option appendTo sends, and a multiple
        // select shows "".
        String shown = null;
        int n = 0;
        for (int i = 0; i < optionCount; i++) {
            if (selected[i]) {
                if (shown == null) {
                    shown = labels[i];
                }
                n++;
            }
        }
        if (n > 1) {
            return n + "/" + optionCount;
        }
        return shown != null ? shown : optionCount > 0 && !multiSelect ? labels[0] : "";
    }

    /** Adds this field's name=value pairs (URL-encoded) to a form query; submit is the button used. */
    public final void appendTo(StringBuffer query, PageItem submit) {
        // Check boxes and radios send only when checked, a select sends one pair per chosen value,
        // buttons send only when used, objects send nothing, and every other kind (text, password,
        // hidden) always sends its value.
        switch (type) {
            case 99:
            case 114:
                if (checked) {
                    add(query, name, value);
                }
                break;
            case 115:
                boolean any = false;
                for (int i = 0; i < optionCount; i++) {
                    if (selected[i]) {
                        add(query, name, values[i]);
                        any = true;
                    }
                }
                // a single select sends its first option when none is marked
                if (!any && !multiSelect && optionCount > 0) {
                    add(query, name, values[0]);
                }
                break;
            case 117:
            case 37:
            case 105:
                // An identity test, so only the button that was actually used sends, and only when
                // its value is non-empty.
                if (this == submit && value != null && value.length() > 0) {
                    add(query, name, value);
                }
                break;
            case 85:
                break;
            default:
                add(query, name, value);
                break;
        }
    }

    /**
     * Pairs without a name are dropped; '&' goes between pairs, so the first pair has none. A
     * named field with a null value is still sent as "name=".
     */
    private static void add(StringBuffer query, String name, String value) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(Config.urlCode(name, true, true)).append('=').append(Config.urlCode(value == null ? "" : value, true, true));
    }

    /** Draws the control with its top left corner at x, y. */
    public final void paint(Graphics g, int x, int y, boolean focused) {
        Font f = font();
        g.setFont(f);
        int w = width;
        int h = height;
        // Focus colour from Config.colors[3], else grey; the box kinds below use it for their
        // frames.
        int frame = focused ? Config.colors[3] : 0x808080;
        switch (type) {
            case 104:
            case 105:
                // At the zero width measure gives these kinds, nothing is drawn.
                if (focused && w > 0) {
                    g.setColor(frame);
                    g.drawRect(x, y, w - 1, h - 1);
                }
                break;
            case 99:
                g.setColor(0xFFFFFF);
                // The box is an h-sided square even though measure makes the width h+2, which
                // leaves a gap after it.
                g.fillRect(x + 1, y + 1, h - 2, h - 2);
                g.setColor(frame);
                g.drawRect(x, y, h - 1, h - 1);
                if (focused) {
                    g.drawRect(x + 1, y + 1, h - 3, h - 3);
                }
                if (checked) {
                    g.setColor(0);
                    // The tick is drawn twice, one pixel apart, to make it two pixels thick.
                    g.drawLine(x + 3, y + h / 2, x + h / 2 - 1, y + h - 4);
                    g.drawLine(x + h / 2 - 1, y + h - 4, x + h - 4, y + 3);
                    g.drawLine(x + 3, y + h / 2 - 1, x + h / 2 - 1, y + h - 5);
                    g.drawLine(x + h / 2 - 1, y + h - 5, x + h - 4, y + 2);
                }
                break;
            case 114:
                g.setColor(0xFFFFFF);
                // A circle of diameter h-1; when checked, a dot inset by 3 pixels is filled in.
                g.fillArc(x, y, h - 1, h - 1, 0, 360);
                g.setColor(frame);
                g.drawArc(x, y, h - 1, h - 1, 0, 360);
                if (focused) {
                    g.drawArc(x + 1, y + 1, h - 3, h - 3, 0, 360);
                }
                if (checked) {
                    g.setColor(0);
                    g.fillArc(x + 3, y + 3, h - 7, h - 7, 0, 360);
                }
                break;
            case 117:
            case 37:
                g.setColor(focused ? Config.colors[3] : 0xDDDDDD);
                g.fillRoundRect(x, y, w - 1, h - 1, 6, 6);
                g.setColor(focused ? 0xFFFFFF : 0x808080);
                g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
                g.setColor(focused ? Config.colors[4] : 0);
                drawClipped(g, caption(), x + 4, y + 2, w - 8);
                break;
            default:
                g.setColor(0xFFFFFF);
                g.fillRect(x, y, w - 1, h - 1);
                g.setColor(frame);
                g.drawRect(x, y, w - 1, h - 1);
                if (focused) {
                    g.drawRect(x + 1, y + 1, w - 3, h - 3);
                }
                g.setColor(0);
                String shown;
                if (type == 115) {
                    shown = selectedLabel();
                    // Arrow size from the height: h 18 gives a = 6, a 12-pixel-wide triangle
                    // ending 4 pixels from the right edge. The text area then shrinks by 16 so the
                    // label cannot run under the arrow.
                    int a = h / 3;
                    int ax = x + w - 4 - 2 * a;
                    g.fillTriangle(ax, y + a + 1, ax + 2 * a, y + a + 1, ax + a, y + 2 * a + 1);
                    w -= 2 * a + 4;
                } else if (type == 85) {
                    shown = name;
                } else if (type == 112 || (constraints & TextField.PASSWORD) != 0) {
                    StringBuffer stars = new StringBuffer();
                    for (int i = value.length(); i > 0; i--) {
                        stars.append('*');
                    }
                    shown = stars.toString();
                } else {
                    shown = value;
                }
                drawClipped(g, shown, x + 3, y + 2, w - 6);
                break;
        }
    }

    /**
     * Saves the clip, narrows it to the text box (clipRect intersects with the current clip),
     * draws, and then restores the clip so later painting is not cut off. A null string or a width
     * of 0 or less draws nothing.
     */
    private static void drawClipped(Graphics g, String s, int x, int y, int w) {
        if (s == null || w <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, g.getFont().getHeight());
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("dk"); }
    public static void staticSuperCleaningRoutine() {}
}
