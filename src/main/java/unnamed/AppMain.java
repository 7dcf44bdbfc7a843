package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The main canvas: windows, soft keys, key and pointer handling, painting and the actions that
 * menu items and page links ask for.
 */
public final class AppMain extends Canvas {

    // ---- layout and painting of the page on screen ----

    private char[] paintChars = new char[256];
    // entries drawn by the last paint: offset in the page data and box on screen
    private int hitCount;
    private int[] hitOffsets = new int[32];
    private int[] hitBoxes = new int[128];

    /**
     * Fits the window to the screen: title bar, soft key bar, the content area between them and
     * the text width pages are laid out for.
     */
    public final void layoutPage(boolean force, Config window) {
        if (window == null) {
            return;
        }
        Font title = Config.titleFont != null ? Config.titleFont : Font.getDefaultFont();
        Config.topBarVisible = !Config.titleHidden;
        topBarHeight = Config.topBarVisible ? title.getHeight() + 4 : 0;
        bottomBarHeight = fullScreen ? menuBar.height : 0;
        int w = getWidth();
        window.width = customWidth != 0 ? customWidth : w;
        window.contentLeft = window.leftMargin;
        window.contentRight = w - window.rightMargin - Config.scrollbarWidth;
        window.contentTop = topBarHeight;
        window.contentBottom = getHeight() - bottomBarHeight;
        window.scrollLimit = window.contentBottom - window.contentTop;
        window.maxOffset = window.scrollLimit;
        if (force && window.loader != null) {
            int content = window.loader.contentLength;
            int lowest = Config.min(0, window.scrollLimit - content);
            if (window.scrollTop < lowest) {
                window.scrollTop = lowest;
                window.scrollY = -lowest;
            }
        }
    }

    /** Lays out every window again (after a change of fonts or of the session). */
    public final void layout() {
        for (int i = 0; windows != null && i < windows.length; i++) {
            layoutPage(true, windows[i]);
        }
        if (current != null) {
            layoutPage(true, current);
        }
    }

    /**
     * The screen changed size or orientation: the windows are fitted again and the page on screen,
     * laid out for the old width, is loaded again.
     */
    public final void relayout() {
        int before = activeWindow == null ? 0 : activeWindow.width;
        layout();
        if (activeWindow != null && activeWindow.width != before && activeWindow.loader != null && activeWindow.loader.isInternal()) {
            activeWindow.reload(true);
        }
        repaint();
    }

    /** A page is about to get its body: the window is fitted before the first lines arrive. */
    public final void prepare(Config window) {
        layoutPage(true, window);
        if (window == current) {
            repaint();
        }
    }

    /** More lines of a loading page are laid out. */
    public final void pageUpdated(Config window) {
        if (window == current || window == activeWindow) {
            repaint();
        }
    }

    /** Asks for the window to be painted (pages are painted in paint, on the display's thread). */
    public final void paintPage(boolean full, Config window) {
        if (window != null && window != current) {
            return;
        }
        if (full || window == null) {
            repaint();
        } else {
            repaint(0, window.contentTop, getWidth(), window.contentBottom - window.contentTop);
        }
    }

    public final void repaintRegion(int x1, int y1, int x2, int y2) {
        repaint(x1, y1, x2 - x1, y2 - y1);
    }

    /** Where the load indicator sits in the title bar. */
    public static int getIndicatorX() {
        return screenWidth() - 14;
    }

    /** Paints the window on screen: title bar, page, scroll bar and, in full screen, the soft keys. */
    public final void paintPage(Graphics g) {
        Config window = current != null ? current : activeWindow;
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        if (window == null) {
            g.setColor(Config.colors[0]);
            g.fillRect(0, 0, w, h);
            return;
        }
        layoutPage(false, window);
        if (topBarHeight > 0) {
            paintTitle(g, window, w);
        }
        g.setClip(0, window.contentTop, w, window.contentBottom - window.contentTop);
        paintContent(g, window, w);
        // the progress page of a file operation or transfer shows its figures over the page
        int code = window.loader == null ? -1 : Config.parseCode(window.loader.getUrl());
        if ((code == 17456 || code == 61456) && Config.fileOperation != null && Config.fileOperation.progress != null) {
            Config.fileOperation.progress.paint(g, window.contentBottom - window.contentTop);
        }
        g.setClip(0, 0, w, h);
        if (bottomBarHeight > 0) {
            paintSoftKeys(g, w, h);
        }
    }

    private void paintTitle(Graphics g, Config window, int w) {
        Font f = Config.titleFont != null ? Config.titleFont : Font.getDefaultFont();
        g.setColor(Config.colors[7]);
        g.fillRect(0, 0, w, topBarHeight);
        g.setFont(f);
        g.setColor(Config.colors[9]);
        String text = window.loader == null ? null : window.loader.getDescription(true);
        if (text == null || text.length() == 0) {
            text = Config.appTitle;
        }
        String number = windows != null && windows.length > 1 ? " " + (window.windowIndex + 1) + "/" + windows.length : "";
        int room = w - 4 - f.stringWidth(number) - 16;
        g.drawString(Config.fitText(f, text, room, false, true), 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(number, w - 16, 2, Graphics.TOP | Graphics.RIGHT);
        int state = window.loadState;
        if (window.loading || state > 0 && state < 8 || state == 12) {
            // steps 1, 2, 3, 12 (connecting), 5 and 6 (reading) fill the bar from left to right
            int step = state == 12 ? 1 : state > 8 ? 0 : state;
            g.setColor(Config.colors[14]);
            g.fillRect(0, topBarHeight - 3, w * (step + 1) / 8, 3);
            g.fillRect(getIndicatorX(), 3, 10, topBarHeight - 9);
        }
    }

    private void paintSoftKeys(Graphics g, int w, int h) {
        Font f = Config.font != null ? Config.font : Font.getDefaultFont();
        int top = h - bottomBarHeight;
        g.setColor(Config.colors[13]);
        g.fillRect(0, top, w, bottomBarHeight);
        g.setColor(Config.colors[11]);
        g.drawLine(0, top, w, top);
        if (menuBar.items == null) {
            return;
        }
        g.setFont(f);
        SoftKeyCommand right = rightCommand(menuBar);
        for (int i = 0; i < 2; i++) {
            SoftKeyCommand key = menuBar.items[i];
            if (key == null || key.getLabel().length() == 0) {
                continue;
            }
            int x = key == right ? w - key.width : 0;
            if (selectedKey != noneKey && softKeys[selectedKey] == key) {
                g.setColor(Config.colors[3]);
                g.fillRect(x, top + 1, key.width, bottomBarHeight - 1);
                g.setColor(Config.colors[4]);
            } else {
                g.setColor(Config.colors[1]);
            }
            g.drawString(key.getLabel(), x + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A status line just above the soft keys. */
    public final void paintStatus(Graphics g, String text) {
        Font f = Config.font != null ? Config.font : Font.getDefaultFont();
        int bottom = getHeight() - bottomBarHeight;
        int top = bottom - f.getHeight() - 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(Config.colors[13]);
        g.fillRect(0, top, getWidth(), bottom - top);
        g.setColor(Config.colors[1]);
        g.setFont(f);
        g.drawString(Config.fitText(f, text, getWidth() - 4, false, true), 2, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the laid-out lines in view. Each record of a line is drawn in turn: texts in their
     * font and colour, images, form fields and rules; the focused entry is highlighted.
     */
    private void paintContent(Graphics g, Config window, int w) {
        int top = window.contentTop;
        int bottom = window.contentBottom;
        PageLoader page = window.loader;
        g.setColor(Config.colors[0]);
        g.fillRect(0, top, w, bottom - top);
        hitCount = 0;
        if (page == null || page.data == null || page.lineOffsets == null || page.lineBottoms == null || page.fonts == null) {
            return;
        }
        // the loader may be laying out more lines meanwhile: a line not copied yet ends the paint
        try {
            paintLines(g, window, page, w);
        } catch (RuntimeException e) {
        }
        paintScrollBar(g, window, page);
    }

    private void paintLines(Graphics g, Config window, PageLoader page, int w) {
        int top = window.contentTop;
        int bottom = window.contentBottom;
        byte[] d = page.data;
        int last = Config.min(page.lastLine, page.lineBottoms.length - 1);
        int focusEntry = window.selection >= 0 ? page.indexOfEntry(window.selection) : -1;
        int font = -1;
        int line = page.lineForPosition(window.scrollTop);
        for (line = line < 0 ? 0 : line; line <= last && page.lineOffsets[line] < d.length; line++) {
            if (!page.isVisible(line)) {
                continue;
            }
            int lh = page.lineHeights[line];
            int ly = top + window.scrollTop + page.lineBottoms[line] - lh;
            if (ly >= bottom) {
                break;
            }
            int pos = page.lineOffsets[line];
            int end = line < last && line + 1 < page.lineOffsets.length ? page.lineOffsets[line + 1] : d.length;
            end = Config.min(end, d.length);
            if (ly + lh <= top || lh <= 0) {
                continue;
            }
            // the line's background is the last colour set before anything is drawn on it
            int background = Config.colors[0];
            for (int p = pos; p < end && (d[p] == 68 || d[p] == 89 || d[p] == 121 || d[p] == 12 || d[p] == 43); ) {
                if (d[p] == 68) {
                    background = Config.readIntAt(d, p + 1);
                }
                p += d[p] == 89 ? 2 : d[p] == 121 ? 3 : d[p] == 43 ? 1 : 5;
            }
            g.setColor(background);
            g.fillRect(0, ly, w, lh);
            int x = window.contentLeft + page.lineIndents[line] - window.scrollX;
            int entry = entryAt(page, pos);
            int entryEnd = entry == -1 ? -1 : page.linkOffsets[entry];
            while (pos < end) {
                int t = d[pos] & 0xFF;
                if (entry != -1 && pos >= entryEnd) {
                    entry = -1;
                }
                if (t == 76 || t == 80 || t == 87 || t == 90 || t == 94 || t == 109 || isItem(t)) {
                    int e = page.indexOfEntry(pos);
                    if (e != -1) {
                        entry = e;
                        entryEnd = page.linkOffsets[e];
                    }
                }
                // a text found by a find (Config.findDone) is the selection too
                boolean focused = entry != -1 && entry == focusEntry || pos == window.selection;
                int startX = x;
                switch (t) {
                    case 8:
                    case 84: {
                        int tw = (short) Config.readLength(d, pos + 1);
                        int len = Config.readLength(d, pos + 3);
                        if (paintChars.length < len) {
                            paintChars = new char[len + 64];
                        }
                        int n = Config.decodeInto(d, pos + 5, len, paintChars);
                        Font f = fontOf(page, font);
                        g.setFont(f);
                        int ty = ly + (lh - f.getHeight()) / 2;
                        if (focused) {
                            g.setColor(Config.colors[3]);
                            g.fillRect(x, ty, tw, f.getHeight());
                            g.setColor(Config.colors[4]);
                        } else {
                            g.setColor(font >= 0 && font < page.fontColors.length ? page.fontColors[font] : Config.colors[1]);
                        }
                        g.drawChars(paintChars, 0, n, x, ty, Graphics.TOP | Graphics.LEFT);
                        x += tw;
                        pos += 5 + len;
                        break;
                    }
                    case 68: {
                        g.setColor(Config.readIntAt(d, pos + 1));
                        if (x > window.contentLeft + page.lineIndents[line]) {
                            g.fillRect(x, ly, w - x, lh);
                        }
                        pos += 5;
                        break;
                    }
                    case 70:
                        pos += 4 + Config.readLength(d, pos + 1);
                        break;
                    case 73: {
                        int iw = (short) Config.readLength(d, pos + 1);
                        int ih = (short) Config.readLength(d, pos + 3);
                        int id = Config.readLength(d, pos + 5);
                        int flags = d[pos + 7];
                        if ((flags & 2) != 0) {
                            x -= window.indent;
                        }
                        paintImage(g, page.getImage(id), x, ly + (lh - ih) / 2, iw, ih, focused);
                        x += iw;
                        pos += 12 + Config.readIntAt(d, pos + 8);
                        break;
                    }
                    case 74: {
                        int iw = (short) Config.readLength(d, pos + 1);
                        int ih = (short) Config.readLength(d, pos + 3);
                        paintImage(g, null, x, ly + (lh - ih) / 2, iw, ih, focused);
                        x += iw;
                        pos += 5;
                        break;
                    }
                    case 75: {
                        int iw = (short) Config.readLength(d, pos + 1);
                        int ih = (short) Config.readLength(d, pos + 3);
                        int id = Config.readLength(d, pos + 5);
                        int flags = d[pos + 7];
                        if ((flags & 2) == 0) {
                            x += 4;
                        }
                        // 0x10, 0x40 and 0x80 put the image at the right edge; 4 draws it only
                        // off the focus and 8 only on it
                        int ix = (flags & 0xD0) != 0 ? window.contentRight - iw - 2 : x;
                        if ((flags & 4) == 0 && (flags & 8) == 0 || (flags & 4) != 0 && !focused || (flags & 8) != 0 && focused) {
                            paintImage(g, page.getImage(id), ix, ly + (lh - ih) / 2, iw, ih, false);
                        }
                        x += iw;
                        pos += 8;
                        break;
                    }
                    case 76:
                    case 80:
                    case 87:
                    case 90:
                    case 94:
                    case 109:
                        pos += 3 + Config.readLength(d, pos + 1);
                        break;
                    case 82:
                        g.setColor(Config.readIntAt(d, pos + 1));
                        g.drawLine(window.contentLeft, ly + lh / 2, window.contentRight, ly + lh / 2);
                        x++;
                        pos += 5;
                        break;
                    case 89:
                        font = d[pos + 1] & 0xFF;
                        pos += 2;
                        break;
                    case 121:
                        font = Config.readLength(d, pos + 1);
                        pos += 3;
                        break;
                    case 122:
                        x += (short) Config.readLength(d, pos + 1);
                        pos += 3;
                        break;
                    case 12:
                        pos += 5;
                        break;
                    case 37:
                    case 85:
                    case 99:
                    case 104:
                    case 105:
                    case 112:
                    case 114:
                    case 115:
                    case 117:
                    case 120: {
                        int index = Config.readLength(d, pos + 1);
                        PageItem item = page.items != null && index < page.items.length ? page.items[index] : null;
                        if (item != null) {
                            item.paint(g, x, ly + (lh - item.getHeight()) / 2, focused);
                            x += item.getWidth(false);
                        }
                        pos += 3;
                        break;
                    }
                    default:
                        // 128 + k: the menu icon of slot k
                        if (t >= 128 && t - 128 < Config.systemImages.length && Config.systemImages[t - 128] != null) {
                            Image icon = Config.systemImages[t - 128];
                            g.drawImage(icon, x, ly + (lh - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            x += icon.getWidth() + 2;
                        }
                        pos++;
                        break;
                }
                if (entry != -1 && x > startX) {
                    addHit(page.entryStarts[entry], startX, ly, x - startX, lh);
                }
            }
        }
    }

    private static boolean isItem(int t) {
        return t == 37 || t == 85 || t == 99 || t == 105 || t == 112 || t == 114 || t == 115 || t == 117 || t == 120;
    }

    /** The entry whose records hold that offset (the innermost), or -1. */
    private static int entryAt(PageLoader page, int offset) {
        int found = -1;
        int n = page.getEntryCount();
        for (int i = 0; i < n && i < page.entryStarts.length && page.entryStarts[i] <= offset; i++) {
            if (offset < page.linkOffsets[i]) {
                found = i;
            }
        }
        return found;
    }

    private static Font fontOf(PageLoader page, int index) {
        if (index >= 0 && index < page.fonts.length && page.fonts[index] != null) {
            return page.fonts[index];
        }
        return Config.defaultFont != null ? Config.defaultFont : Font.getDefaultFont();
    }

    private static void paintImage(Graphics g, Image image, int x, int y, int w, int h, boolean focused) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (w > 2 && h > 2) {
            // a missing image is a blank placeholder
            g.setColor(0xEEEEEE);
            g.fillRect(x, y, w, h);
            g.setColor(0xBBBBBB);
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (focused) {
            g.setColor(Config.colors[3]);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    private void paintScrollBar(Graphics g, Config window, PageLoader page) {
        int view = window.contentBottom - window.contentTop;
        int content = page.contentLength;
        if (content <= view || view <= 0 || Config.scrollbarWidth <= 0) {
            return;
        }
        int x = window.contentRight + window.rightMargin;
        g.setColor(Config.colors[13]);
        g.fillRect(x, window.contentTop, Config.scrollbarWidth, view);
        int size = Config.max(view * view / content, 6);
        int y = window.contentTop + (view - size) * -window.scrollTop / (content - view);
        g.setColor(Config.colors[15]);
        g.fillRect(x, y, Config.scrollbarWidth, size);
    }

    private void addHit(int offset, int x, int y, int w, int h) {
        if (hitCount == hitOffsets.length) {
            hitOffsets = Config.grow(hitOffsets, hitCount * 2);
            hitBoxes = Config.grow(hitBoxes, hitCount * 8);
        }
        hitOffsets[hitCount] = offset;
        hitBoxes[hitCount * 4] = x;
        hitBoxes[hitCount * 4 + 1] = y;
        hitBoxes[hitCount * 4 + 2] = w;
        hitBoxes[hitCount * 4 + 3] = h;
        hitCount++;
    }

    // ---- focus and use of links and fields (called by the key and pointer handling) ----

    /**
     * Up and down move the focus to the previous or next link or field (scrolling where they are
     * far), left and right scroll a screen up or down.
     */
    public final boolean movePageFocus(int action) {
        Config window = current != null ? current : activeWindow;
        if (window == null) {
            return false;
        }
        boolean moved;
        if (action == UP || action == DOWN) {
            moved = window.moveFocus(action == DOWN ? 1 : -1);
        } else if (window.loader != null && window.loader.maxLineWidth > window.contentRight - window.contentLeft) {
            // lines wider than the view (word wrap off) scroll sideways by half a view
            int before = window.scrollX, view = window.contentRight - window.contentLeft;
            window.scrollX = Config.max(0, Config.min(window.loader.maxLineWidth - view, window.scrollX + (action == RIGHT ? view : -view) / 2));
            moved = before != window.scrollX;
        } else {
            int before = window.scrollTop;
            int view = window.contentBottom - window.contentTop;
            window.setScroll(window.scrollTop + (action == RIGHT ? -view : view));
            moved = before != window.scrollTop;
        }
        repaint();
        return moved;
    }

    /** A tap focuses the link or field under it; a tap on the focused one uses it. */
    public final boolean focusAt(int x, int y) {
        Config window = current != null ? current : activeWindow;
        for (int i = hitCount - 1; window != null && i >= 0; i--) {
            int bx = hitBoxes[i * 4];
            int by = hitBoxes[i * 4 + 1];
            if (x >= bx && x < bx + hitBoxes[i * 4 + 2] && y >= by && y < by + hitBoxes[i * 4 + 3]) {
                if (window.selection == hitOffsets[i]) {
                    return activateFocus();
                }
                window.selection = hitOffsets[i];
                repaint();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the focused entry: a link is followed, a check box or radio button set, a select opens
     * its list of choices (command 118), a text field its text screen, a button sends its form.
     * False when nothing is focused.
     */
    public final boolean activateFocus() {
        Config window = current != null ? current : activeWindow;
        if (window == null || window.loader == null || window.selection < 0) {
            return false;
        }
        PageLoader page = window.loader;
        String url = page.linkUrl(window.selection);
        int block = sectionOf(url);
        if (block != -1) {
            page.toggleBlock(block);
            return true;
        }
        if (url != null) {
            openLink(url);
            return true;
        }
        PageItem item = page.itemAt(window.selection);
        if (item == null) {
            return false;
        }
        switch (item.type) {
            case 99:
                item.checked = !item.checked;
                break;
            case 114:
                for (int i = 0; page.items != null && i < page.items.length && page.items[i] != null; i++) {
                    PageItem other = page.items[i];
                    if (other.type == 114 && other.formIndex == item.formIndex && other.name != null && other.name.equals(item.name)) {
                        other.checked = false;
                    }
                }
                item.checked = true;
                break;
            case 115:
                activeWindow.choices = item;
                openPage(118);
                break;
            case 85:
                // an object field takes a photo (page 117) and sends it
                openPage(117);
                break;
            case 120:
            case 112:
                editText(item.name, item.value, 1024, item.constraints, item);
                break;
            case 117:
            case 37:
            case 105:
                submitForm(window, item);
                break;
            default:
                return false;
        }
        repaint();
        return true;
    }

    /** The block a heading link opens and closes (its address is a section prefix and a number), or -1. */
    private static int sectionOf(String url) {
        String[] prefixes = {Config.sectionPrefix};
        for (int i = 0; url != null && i < prefixes.length; i++) {
            String prefix = prefixes[i];
            if (prefix != null && prefix.length() > 0 && url.length() > prefix.length() && url.startsWith(prefix)) {
                int n = Config.parseInt(url.substring(prefix.length()), -1);
                if (n >= 0) {
                    return n;
                }
            }
        }
        return -1;
    }

    /**
     * Sends the form of the focused field (or the page's first form) with the page's submit soft
     * key. The list of choices (command 118) gives its marks back to the select instead.
     */
    public final void submitForm() {
        Config window = current != null ? current : activeWindow;
        if (window == null || window.loader == null) {
            return;
        }
        PageLoader page = window.loader;
        if (page.frozen && Config.parseCode(page.getUrl()) == 118 && window.choices != null) {
            for (int i = 0; page.items != null && i < page.items.length && page.items[i] != null; i++) {
                PageItem box = page.items[i];
                if (box.type == 99 && box.id >= 0 && box.id < window.choices.optionCount) {
                    window.choices.selected[box.id] = box.checked;
                }
            }
            window.goBack();
            return;
        }
        PageItem item = page.itemAt(window.selection);
        if (item == null && page.items != null && page.items.length > 0) {
            item = page.items[0];
        }
        submitForm(window, item);
    }

    /** Sends the form item belongs to: its query goes to the form's address. */
    private void submitForm(Config window, PageItem item) {
        if (item == null || item.formAction == null) {
            return;
        }
        String query = window.loader.formQuery(item.formIndex, item);
        String action = item.formAction;
        int code = Config.parseCode(action);
        if (code == -1 && dispatch(action + (action.indexOf('?') == -1 ? '?' : '&') + query, -1)) {
            return;
        }
        window.openUrl(action, false, false, null, query, null);
    }

    /**
     * The text screen of a field closed with text: the field takes it, and a form with this one
     * text field and no button is sent at once.
     */
    public final void fieldEntered(Object target, String text) {
        if (!(target instanceof PageItem) || text == null) {
            return;
        }
        PageItem item = (PageItem) target;
        item.value = text;
        Config window = current != null ? current : activeWindow;
        if (window != null && window.loader != null && window.loader.items != null) {
            PageItem[] items = window.loader.items;
            int fields = 0;
            boolean button = false;
            for (int i = 0; i < items.length && items[i] != null; i++) {
                if (items[i].formIndex == item.formIndex && items[i].type != 104) {
                    fields++;
                    button |= items[i].isSubmit();
                }
            }
            if (fields == 1 && !button) {
                submitForm(window, item);
            }
        }
        repaint();
    }

    public static AppMain instance;
    // The window on screen: the page of the active window, or the open menu above it.
    public static Config current;
    public static MIDlet midlet;

    // Soft keys. Each page names its left and right key (PageLoader theme / activeTab) by an
    // index into softKeys.
    public static SoftKeyCommand[] softKeys;
    public static final int optionsKey = 0;
    public static final int backKey = 1;
    public static final int okKey = 2;
    public static final int closeKey = 3;
    public static final int menuKey = 4;
    public static final int exitKey = 5;
    public static final int selectKey = 6;
    public static final int yesKey = 7;
    public static final int noKey = 8;
    public static final int submitKey = 9;
    public static final int continueKey = 10;
    public static final int findKey = 11;
    public static final int saveKey = 12;
    public static final int captureKey = 13;
    public static final int cancelKey = 17;
    public static final int noneKey = 18;
    // label ids of the soft keys, by index
    private static final int[] KEY_LABELS = {610, 4, 611, 612, 613, 10, 614, 615, 616, 617, 618, 619, 620, 621, 4, 4, 4, 622, 0};
    public static int exitLabel = 10;
    // the soft key held down, drawn pressed; noneKey when none
    public static int selectedKey = noneKey;
    public static MenuBar menuBar = new MenuBar();
    public static boolean menuShown;
    public static boolean previousMenuShown;
    public static Dialog progress;
    public static ErrorPanel errorPanel = new ErrorPanel();

    public Display display;
    public Timer timer = new Timer();
    public Config[] windows;
    public Config activeWindow;
    // the menu shown above the active window, or null
    public Config menu;
    public boolean online;
    public boolean historyEnabled = true;
    public boolean simpleMode;
    public boolean needsRepaint;
    public int mode;
    public int topBarHeight;
    public int bottomBarHeight;
    public String alertTitle = "";
    public String alertText = "";
    public int targetLink = -1;
    public String smsNumber;
    public String smsText;
    public String smsStatus;
    public Config homePage;
    public boolean showHeader = true;
    public boolean showMenu = true;
    public boolean showFooter;
    public int pageIndex;
    public int itemIndex;
    private String title;
    private String status;
    // what the open text screen edits: a lock check, an address, or a form field
    private static final String LOCK = "lock";
    private static final String ADDRESS = "address";
    private int pendingCode = -1;
    // the first key of a two-key hot key, 0 for none
    private int prefixKey;
    // the password was given once this run
    private boolean unlocked;
    // what a confirmed question was about: the names its page showed, and its link
    public String confirmedNames;
    public String confirmedLink;
    private SoftKeyCommand[] shownCommands = new SoftKeyCommand[2];

    /**
     * Tells that the stored lists could not be written.
     */
    public static final class ErrorPanel {
        // the key the note is dismissed with
        public int dismissKey = closeKey;

        public final void report(int kind, int key) {
            instance.showMessage(kind, Config.text(625), null);
        }
    }

    /**
     * The bar of the two soft keys at the bottom of the screen.
     */
    public static final class MenuBar {
        public int height;
        // [0] the page's left command, [1] its right command
        public SoftKeyCommand[] items;
    }

    public AppMain(MIDlet midlet, Display display) {
        AppMain.instance = this;
        AppMain.midlet = midlet;
        this.display = display;
        setFullScreenMode(fullScreen);
        setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c instanceof SoftKeyCommand) {
                    runSoftKey((SoftKeyCommand) c);
                }
            }
        });
        softKeys = new SoftKeyCommand[KEY_LABELS.length];
        for (int i = 0; i < softKeys.length; i++) {
            softKeys[i] = new SoftKeyCommand(KEY_LABELS[i] == 0 ? "" : Config.text(KEY_LABELS[i]));
        }
        menuBar.height = Config.font.getHeight() + 4;
        bottomBarHeight = menuBar.height;
        progress = new Dialog(1, Config.appTitle, "", 0, 0, null);
        windows = new Config[] {newWindow(0)};
        setActive(windows[0]);
    }

    /**
     * Opens the first page: the lock asks for the password first, the first run looks for a
     * server (command 80), a start after a server was found opens the start (or last) page, any
     * other start shows the welcome page (command 72).
     */
    public final void start() {
        if (Config.isLocked(false)) {
            editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
            return;
        }
        openFirstPage();
    }

    private void openFirstPage() {
        if (Config.firstRun) {
            Config.firstRun = false;
            openLink(Config.actionUrl(80));
        } else if (Config.probeState == 2) {
            // a gateway was found before: no need to offer the search again
            openHome();
        } else {
            openPage(72);
        }
        // automatic updates kept from an earlier start go on as the feed settings' Save starts them
        if (Config.autoSync && Config.storeOnCard && backgroundTask == null) {
            Config.startSync(3);
        }
    }

    public final void shutdown() {
        Config.exitFlag = true;
        timer.cancel();
        Config.save();
        Config.finish();
    }

    public final void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public static int screenWidth() {
        return instance.getWidth();
    }

    public static int screenHeight() {
        return instance.getHeight();
    }

    public static SoftKeyCommand rightCommand(MenuBar bar) {
        // the command drawn at the right edge
        return Config.swapSoftKeys ? bar.items[0] : bar.items[1];
    }

    // ---- windows ----

    private Config newWindow(int index) {
        return new Config(this, index);
    }

    private void setActive(Config window) {
        activeWindow = window;
        if (menu == null) {
            current = window;
        }
        updateSoftKeys();
        repaint();
    }

    public final boolean inFrame() {
        // the remote file listing is the frame
        return activeWindow != null && activeWindow.loader != null && Config.parseCode(activeWindow.loader.getUrl()) == 61441;
    }

    public final boolean canSync() {
        return Config.syncEnabled && Config.connected;
    }

    private void newWindowAction() {
        if (windows.length >= Config.maxWindows) {
            return;
        }
        Config[] grown = new Config[windows.length + 1];
        System.arraycopy(windows, 0, grown, 0, windows.length);
        Config window = newWindow(windows.length);
        grown[windows.length] = window;
        windows = grown;
        setActive(window);
        openPage(65);
    }

    private void switchWindow(int step) {
        if (windows.length < 2) {
            return;
        }
        int index = (activeWindow.windowIndex + step + windows.length) % windows.length;
        setActive(windows[index]);
    }

    /**
     * Drops the window and its pages; the last window is never closed.
     */
    public final void closeWindow(Config window) {
        if (windows.length < 2) {
            return;
        }
        Config[] rest = new Config[windows.length - 1];
        int n = 0;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != window) {
                rest[n] = windows[i];
                rest[n].windowIndex = n;
                n++;
            }
        }
        if (n == windows.length) {
            return;
        }
        windows = rest;
        if (window.loader != null) {
            window.loader.cancel();
        }
        if (activeWindow == window) {
            setActive(windows[Config.min(window.windowIndex, windows.length - 1)]);
        }
    }

    private void closeOtherWindows() {
        for (int i = windows.length - 1; i >= 0; i--) {
            if (windows[i] != activeWindow) {
                closeWindow(windows[i]);
            }
        }
    }

    /**
     * Closes a built-in page: an open menu closes, any other page steps back in its window.
     */
    public final void closePage(boolean all, Config window) {
        if (menu != null && (window == menu || all)) {
            closeMenu();
            return;
        }
        back(window);
    }

    // ---- history ----

    /**
     * The pages of the window, the one on screen among them.
     */
    public final Vector getHistory(Config window) {
        return window == null ? null : window.history;
    }

    /**
     * Every window keeps only the page on screen.
     */
    public final void clearHistory() {
        for (int i = 0; windows != null && i < windows.length; i++) {
            Config window = windows[i];
            window.history.removeAllElements();
            window.currentIndex = -1;
            if (window.loader != null) {
                window.history.addElement(window.loader);
                window.currentIndex = 0;
            }
        }
    }

    // ---- pages ----

    private static boolean isMenu(int code) {
        return code >= 256 && code <= 262 || code >= 272 && code <= 280 || code >= 288 && code <= 301 || code == 21325 || code == 61447;
    }

    /**
     * Opens a built-in page or menu in the active window.
     */
    public final void openPage(int code) {
        if (isMenu(code)) {
            openMenu(code);
        } else {
            closeMenu();
            open(activeWindow, Config.actionUrl(code));
        }
    }

    private void open(Config window, String url) {
        window.openUrl(url, false, true, null, null, null);
        repaint();
    }

    /** A typed address: without a scheme it is a web address. */
    private void openTyped(String text) {
        open(activeWindow, text.indexOf("://") == -1 ? "http://" + text : text);
    }

    private void openMenu(int code) {
        if (menu == null) {
            menu = newWindow(activeWindow.windowIndex);
        }
        current = menu;
        open(menu, Config.actionUrl(code));
        updateSoftKeys();
    }

    public final void closeMenu() {
        if (menu != null) {
            if (menu.loader != null) {
                menu.loader.cancel();
            }
            menu = null;
            current = activeWindow;
            menuShown = previousMenuShown;
            updateSoftKeys();
            repaint();
        }
    }

    private void back(Config window) {
        if (window == menu) {
            if (menu.canGoBack()) {
                menu.goBack();
            } else {
                closeMenu();
            }
        } else if (window.canGoBack()) {
            window.goBack();
        }
        repaint();
    }

    /**
     * Follows a link or menu item: the canvas runs what it handles itself, a menu or sub-menu
     * opens in the menu, anything else is loaded into the active window.
     */
    public final void openLink(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        int code = Config.parseCode(url);
        if (code != -1 && isMenu(code)) {
            openMenu(code);
            return;
        }
        closeMenu();
        if (!dispatch(url, code)) {
            open(activeWindow, url);
        }
    }

    /**
     * Runs the command codes and URL schemes that no page builder handles. False when the URL is
     * a page to load.
     */
    public final boolean dispatch(String url, int code) {
        if (code == -1) {
            return dispatchScheme(url);
        }
        if (code >= 29508 && code <= 29524 || code == 21325 || code == 57344) {
            if (Config.isLocked(true) && !unlocked) {
                pendingCode = code;
                editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
                return true;
            }
            return false;
        }
        Config window = activeWindow;
        switch (code) {
            case 522:
                if (Config.customKeys) {
                    return false;
                }
                confirmExit();
                return true;
            case 515:
                if (!Config.askOnExit) {
                    exit();
                    return true;
                }
                return false;
            case 45086:
                newWindowAction();
                return true;
            case 45087:
                switchWindow(1);
                return true;
            case 30579:
                closeWindow(window);
                return true;
            case 30561:
                closeOtherWindows();
                return true;
            case 45092:
                showTabs = !showTabs;
                repaint();
                return true;
            case 30568:
                // turned off, the history goes: that asks first (521)
                if (historyEnabled) {
                    openPage(521);
                } else {
                    historyEnabled = true;
                }
                return true;
            case 100:
            case 24884:
            case 61442:
                return Config.askDelete(code) || runArea(code);
            case 82:
                back(window);
                return true;
            case 83:
                if (window.canGoForward()) {
                    window.goForward();
                }
                return true;
            case 84:
                window.reload(false);
                return true;
            case 45077:
                window.scrollTo(0, 0, false);
                return true;
            case 45078:
                window.scrollTo(0, window.loader == null ? 0 : window.loader.contentLength, false);
                return true;
            case 45079:
                if (Config.savedIndex != -1) {
                    window.scrollToLine(Config.savedIndex);
                }
                return true;
            case 45080:
                // the line at the top of the view
                Config.savedIndex = window.loader == null ? -1 : window.loader.lineForPosition(window.scrollTop);
                return true;
            case 57600:
                window.setScroll(window.scrollTop - window.viewHeight());
                return true;
            case 57601:
                window.setScroll(window.scrollTop + window.viewHeight());
                return true;
            default:
                break;
        }
        return runArea(code);
    }

    private boolean dispatchScheme(String url) {
        String query = null;
        int q = url.indexOf('?');
        if (q != -1) {
            query = url.substring(q + 1);
        }
        if (url.startsWith("goto:")) {
            String address = Config.urlCode(PageLoader.getQueryParam(query, "q"), false, false);
            if (address == null || address.length() == 0) {
                editText(Config.text(42), "http://", 1024, TextField.URL, ADDRESS);
            } else {
                openTyped(address);
            }
            return true;
        }
        if (url.startsWith("search:///")) {
            int engine = Config.parseInt(url.substring(10, q == -1 ? url.length() : q), -1);
            String text = Config.nonNull(Config.urlCode(PageLoader.getQueryParam(query, "q"), false, false));
            if (text.length() == 0) {
                if (engine != -1) {
                    // searching for nothing offers the choice of engine (command 114)
                    openPage(114);
                }
                return true;
            }
            if (engine == -1) {
                openTyped(text);
            } else {
                Config.loadSearchEngines();
                Config.searchEngineIndex = engine < Config.searchEngines.size() ? engine : 0;
                open(activeWindow, new StringBuffer((String) Config.searchEngineField(Config.searchEngineIndex, 0)).append(Config.urlCode(text, true, true)).toString());
            }
            return true;
        }
        if (url.startsWith("setsrh:///")) {
            Config.searchEngineIndex = Config.parseInt(url.substring(10), 0);
            Config.configChanged = true;
            Config.save();
            // the page before shows the engine chosen
            activeWindow.refresh(true);
            return true;
        }
        if (url.startsWith("fcb://")) {
            int n = Config.parseInt(url.substring(url.lastIndexOf('/') + 1), 0);
            PageItem list = activeWindow.choices;
            if (list != null) {
                for (int i = 0; i < list.optionCount; i++) {
                    list.selected[i] = i == n;
                }
            }
            // back to the form as it is (a rebuilt form would lose the choice)
            activeWindow.goBack();
            return true;
        }
        if (url.startsWith("tel:")) {
            if (activeWindow.loader != null) {
                activeWindow.loader.telUrl = url;
            }
            openPage(516);
            return true;
        }
        if (Config.runFileCommand(url)) {
            return true;
        }
        if (url.startsWith("se:") || url.startsWith("sk:") || url.startsWith("feed:") || url.startsWith("pu:") || url.startsWith("eula:") || url.startsWith("<imgs>") || url.startsWith("server:")) {
            return Config.runListCommand(url) || Config.runSettingsCommand(url) || Config.runPageCommand(url);
        }
        // the saved pages link their entries by index
        return Config.runListCommand(url);
    }

    private void confirmExit() {
        if (Config.askOnExit) {
            openPage(515);
        } else {
            exit();
        }
    }

    /**
     * The yes key of a confirmation page: exit, a call, or the confirmed action of its area.
     */
    private void confirm(PageLoader page) {
        if (page.actionCode == 5) {
            submitForm();
            exit();
        } else if (page.actionCode == 4) {
            // the question of a running file operation: a target exists
            current.refresh(false);
            Config.answerQuestion(true);
        } else if (page.callDialog && page.telUrl != null) {
            current.refresh(false);
            try {
                midlet.platformRequest(page.telUrl);
            } catch (Exception e) {
                showAlert(e.toString());
            }
        } else {
            // the area that asked the question runs it, with the names the page was given
            int code = Config.parseCode(page.getUrl());
            confirmedNames = page.getPath();
            confirmedLink = page.linkText;
            current.refresh(false);
            if (!Config.runConfirmedAction(page.actionCode, confirmedNames, confirmedLink)) {
                runArea(code);
            }
        }
    }

    /**
     * Codes of the other areas: lists and bookmarks, files, settings, network, pages.
     */
    private boolean runArea(int code) {
        return Config.runListCommand(code) || Config.runFileCommand(code) || Config.runSettingsCommand(code) || Config.runNetCommand(code) || Config.runPageCommand(code);
    }

    // ---- soft keys and keys ----

    /**
     * Copies the soft keys of the page on screen into the bar: menus offer select and back,
     * pages without keys of their own menu and back.
     */
    public final void updateSoftKeys() {
        SoftKeyCommand[] items = new SoftKeyCommand[2];
        PageLoader page = current == null ? null : current.loader;
        if (current != null && current == menu) {
            items[0] = softKeys[selectKey];
            items[1] = softKeys[backKey];
        } else {
            items[0] = page == null || page.theme == null ? softKeys[menuKey] : page.theme;
            items[1] = page == null || page.activeTab == null ? softKeys[backKey] : page.activeTab;
        }
        menuBar.items = items;
        // Without full screen the phone draws the soft keys: the two commands are handed to it,
        // both again when one changes: the phone gives the first screen command its right key and
        // the next one the left key.
        if (shownCommands[0] != (fullScreen ? null : items[0]) || shownCommands[1] != (fullScreen ? null : items[1])) {
            for (int i = 0; i < 2; i++) {
                if (shownCommands[i] != null) {
                    removeCommand(shownCommands[i]);
                }
                shownCommands[i] = fullScreen ? null : items[i];
            }
            for (int i = 1; i >= 0; i--) {
                if (shownCommands[i] != null) {
                    addCommand(shownCommands[i]);
                }
            }
        }
    }

    private static int indexOf(SoftKeyCommand key) {
        for (int i = 0; i < softKeys.length; i++) {
            if (softKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * What a soft key does, by its index.
     */
    public final void runSoftKey(SoftKeyCommand key) {
        PageLoader page = current == null ? null : current.loader;
        int code = page == null ? -1 : Config.parseCode(page.getUrl());
        switch (indexOf(key)) {
            case optionsKey:
                if (page != null && page.callDialog && page.linkText != null) {
                    openLink(page.linkText);
                } else {
                    openMenu(contextMenu(page, code));
                }
                break;
            case menuKey:
                if (menu != null) {
                    closeMenu();
                } else {
                    openMenu(256);
                }
                break;
            case exitKey:
                confirmExit();
                break;
            case yesKey:
                if (page != null) {
                    confirm(page);
                }
                break;
            case okKey:
            case continueKey:
                if (code == 72) {
                    // "Press OK to look for a gateway server."
                    openLink(Config.actionUrl(80));
                } else if (code == 80) {
                    openHome();
                } else if (page != null && page.frozen) {
                    submitForm();
                } else if (!activateFocus()) {
                    if (page != null && page.alertPage) {
                        current.refresh(false);
                    } else {
                        back(current);
                    }
                }
                break;
            case captureKey:
                // the viewfinder takes the photo, the preview sends it
                if (code == 117 && camera != null) {
                    if (camera.photoData == null) {
                        camera.capture();
                    } else {
                        openLink("pu:");
                    }
                    break;
                }
                activateFocus();
                break;
            case selectKey:
                activateFocus();
                break;
            case submitKey:
            case findKey:
            case saveKey:
                submitForm();
                break;
            case cancelKey:
                // stops the server probe
                Config.probeState = 0;
                if (page != null) {
                    page.cancel();
                }
                openHome();
                break;
            case noneKey:
                break;
            default:
                // back, close, no
                if (code == 117 && camera != null) {
                    camera.release();
                    camera = null;
                    cameraMode = false;
                }
                if (code == 80) {
                    // the probe is over (or found nothing): the server in use stays
                    openHome();
                } else if (page != null && page.actionCode == 4) {
                    current.refresh(false);
                    Config.answerQuestion(false);
                } else if (code == 17456 || code == 61456) {
                    Config.cancelFileOperation();
                    back(current);
                } else if (current == menu) {
                    back(menu);
                } else if (page != null && (page.actionCode != 0 || page.alertPage || page.smsDialog || page.callDialog)) {
                    // a question or alert leaves the history when it closes
                    current.refresh(false);
                } else if (current != null && current.canGoBack()) {
                    back(current);
                } else if (code == 72 || code == 80) {
                    confirmExit();
                }
                break;
        }
        updateSoftKeys();
        repaint();
    }

    /**
     * The menu of the Options key: the one that fits the list on screen.
     */
    private int contextMenu(PageLoader page, int code) {
        if (page == null) {
            return 256;
        }
        if (page.menuPage || page.savedPagesShown) {
            return 257;
        }
        if (page.localFilesShown || code == 61441) {
            return 258;
        }
        if (page.feedsShown) {
            return 297;
        }
        if (page.linkId != -1) {
            return 298;
        }
        switch (code) {
            case 65:
            case 45058:
                return 259;
            case 29811:
            case 30323:
                return 262;
            case 17457:
            case 17458:
                return 260;
            case 17456:
            case 61456:
                return 261;
            case 61446:
                return 61447;
            default:
                return 256;
        }
    }

    private void openHome() {
        if (Config.loadLastPage && Config.lastUrl != null) {
            closeMenu();
            open(activeWindow, Config.lastUrl);
        } else {
            openPage(65);
        }
    }

    private int softKeyAt(int keyCode) {
        // -6/-7 are the soft keys of most phones and of the emulator, 21/22 of some others
        boolean left = keyCode == -6 || keyCode == 21;
        boolean right = keyCode == -7 || keyCode == 22;
        if (!left && !right) {
            return -1;
        }
        return left != Config.swapSoftKeys ? 0 : 1;
    }

    protected final void keyPressed(int keyCode) {
        status = null;
        Config.keepLight();
        int side = softKeyAt(keyCode);
        if (side != -1) {
            updateSoftKeys();
            SoftKeyCommand key = menuBar.items[side];
            selectedKey = indexOf(key);
            repaint();
            runSoftKey(key);
            return;
        }
        if (keyCode == -8) {
            runSoftKey(softKeys[backKey]);
            return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == FIRE && (keyCode < '0' || keyCode > '9')) {
            activateFocus();
        } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            moveFocus(action);
        } else if (keyCode == '*' || keyCode == '#' || keyCode >= '0' && keyCode <= '9') {
            hotKey(keyCode);
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (Config.keyRepeat && (action == UP || action == DOWN || action == LEFT || action == RIGHT)) {
            moveFocus(action);
            repaint();
        }
    }

    protected final void keyReleased(int keyCode) {
        if (selectedKey != noneKey) {
            selectedKey = noneKey;
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        updateSoftKeys();
        for (int i = 0; i < 2; i++) {
            SoftKeyCommand key = menuBar.items[i];
            if (key != null && key.containsPoint(x, y)) {
                selectedKey = indexOf(key);
                runSoftKey(key);
                return;
            }
        }
        focusAt(x, y);
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        keyReleased(0);
    }

    /**
     * A digit, '*' or '#' runs the command the hot key table gives it; a key that starts
     * two-key hot keys waits for the second.
     */
    private void hotKey(int keyCode) {
        if (Config.hotkeys == null) {
            Config.loadHotkeys();
        }
        if (Config.hotkeys == null) {
            return;
        }
        int code = prefixKey << 16 | keyCode;
        boolean prefix = false;
        for (int i = 0; i < Config.menuCount; i++) {
            if (Config.hotkeys[i] == code) {
                prefixKey = 0;
                int command = Config.commandOf(Config.hotkeys[i + Config.menuCount]);
                if (command != -1) {
                    openLink(Config.actionUrl(command));
                }
                return;
            }
            prefix |= prefixKey == 0 && keyOf(i, true) == keyCode;
        }
        prefixKey = prefix ? keyCode : 0;
    }

    public static int keyOf(int index, boolean prefix) {
        int code = Config.hotkeys[index];
        return prefix ? code >> 16 : code & 0xFFFF;
    }

    /**
     * The names of a key code: [0] the name of the prefix key with a space, [1] the key's own.
     */
    public final String[] keyNames(int code, boolean full) {
        String[] names = {"", ""};
        int prefix = code >> 16;
        int key = code & 0xFFFF;
        if (prefix != 0) {
            names[0] = keyName(prefix) + (full ? " " : "");
        }
        if (key != 0) {
            names[1] = keyName((short) key);
        }
        return names;
    }

    private String keyName(int key) {
        if (key > 32 && key < 127) {
            return String.valueOf((char) key);
        }
        try {
            return getKeyName(key);
        } catch (Exception e) {
            return String.valueOf(key);
        }
    }

    // ---- focus, activation, text entry ----

    /**
     * Up and down move the focus, left and right turn a view of the page; left closes a
     * sub-menu.
     */
    private void moveFocus(int action) {
        if (menu != null && current == menu && action == LEFT) {
            back(menu);
        } else {
            movePageFocus(action);
        }
    }

    /**
     * Shows the text screen for an address, a password or a form field.
     */
    public final void editText(String title, String text, int maxSize, int constraints, Object target) {
        Dialog dialog = new Dialog(0, title, text, maxSize, constraints, target);
        display.setCurrent(dialog);
    }

    /**
     * The text screen closed: null when cancelled.
     */
    public final void textEntered(Dialog dialog, String text) {
        display.setCurrent(this);
        if (dialog.kind == 1) {
            if (text == null && activeWindow.nextLoader != null) {
                activeWindow.nextLoader.cancel();
                showMessage(-1, Config.text(143), null);
            }
            return;
        }
        if (dialog.target == LOCK) {
            if (text == null) {
                if (pendingCode == -1) {
                    exit();
                }
                pendingCode = -1;
            } else if (!text.equals(Config.password)) {
                showAlert(Config.text(623));
                editText(Config.text(624), "", 64, TextField.PASSWORD, LOCK);
            } else if (pendingCode != -1) {
                unlocked = true;
                int code = pendingCode;
                pendingCode = -1;
                openPage(code);
            } else {
                openFirstPage();
            }
        } else if (dialog.target == ADDRESS) {
            if (text != null && text.length() > 0 && !text.equals("http://")) {
                open(activeWindow, text);
            }
        } else if (!Config.fileTextEntered(dialog.target, text)) {
            fieldEntered(dialog.target, text);
        }
        repaint();
    }

    // ---- messages ----

    /**
     * An error while loading: shown as the alert page of the active window.
     */
    public final void showAlert(String text) {
        showAlert(-1, text, Config.text(633));
    }

    public final void showAlert(int time, String text, String title) {
        alertTitle = title == null ? "" : title;
        alertText = text == null ? "" : text;
        openPage(592);
    }

    /**
     * A short note in the status line; kind 1 names a sender.
     */
    public final void showMessage(int kind, String text, String from) {
        status = from == null ? text : new StringBuffer(from).append(": ").append(text).toString();
        repaint();
    }

    public final void showStatus(String text, String detail) {
        showMessage(0, text, detail);
    }

    public final void reportError(int code, Config window) {
        showAlert(new StringBuffer(Config.text(633)).append(" (").append(code).append(")").toString());
    }

    public final void setTitle(String text) {
        title = text;
        repaint();
    }

    public final void setStatus(int code) {
        openPage(code);
    }

    // ---- load notices from PageLoader ----

    public final void finishLoad() {
        PageLoader page = activeWindow == null ? null : activeWindow.loader;
        // a page of the web loaded in full goes first in the speed dials
        if (page != null && activeWindow.complete && !page.localPage && !page.isCached()) {
            Config.addSpeedDial(page.arguments);
        }
        updateSoftKeys();
        repaint();
    }

    public final void notifyReady() {
        repaint();
    }

    public final void restorePage(boolean keep, Config window) {
        updateSoftKeys();
        repaint();
    }

    public final void prepareRetry(int attempt, Config window) {
        // each retry frees more: the other windows' pages, then the history
        releaseMemory(window, attempt > 1);
        System.gc();
    }

    public final boolean releaseMemory(Config window, boolean all) {
        boolean freed = false;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != window && windows[i] != activeWindow && windows[i].loader != null && windows[i].loader.imageCache != null) {
                windows[i].loader.imageCache = null;
                freed = true;
            }
        }
        // then the pages in the windows' histories: one at a time, or all of them
        for (int i = 0; i < windows.length && (all || !freed); i++) {
            if (windows[i].releasePage()) {
                freed = true;
                if (all) {
                    i--;
                }
            }
        }
        return freed;
    }

    public final void attach(PageLoader loader, boolean drop) {
        for (int i = 0; i < windows.length; i++) {
            PageLoader other = windows[i].loader;
            if (other != null && other != loader && drop) {
                other.clearIcons();
            }
        }
    }

    public final void restore(Config window) {
        releaseMemory(window, true);
        System.gc();
    }

    public final PageLoader findLoader(Config window, String url, String address, boolean any) {
        for (int i = 0; i < windows.length; i++) {
            PageLoader loader = windows[i].loader;
            if (loader != null && (any || windows[i] != window) && url != null && url.equals(loader.getUrl())) {
                return loader;
            }
        }
        return null;
    }

    /**
     * The pixels of a page icon: the bytes hold count pixels of 1, 2, 4 or 8 bits, the highest
     * value darkest. The plain variant is drawn light on the title colour, the other dark on white.
     */
    public final int[] decodeIcon(byte[] data, int count, boolean dark) {
        int[] pixels = new int[count];
        int bits = data.length * 8 / count;
        bits = bits >= 8 ? 8 : bits >= 4 ? 4 : bits >= 2 ? 2 : 1;
        int max = (1 << bits) - 1;
        int background = dark ? 0xFFFFFF : Config.colors[7] & 0xFFFFFF;
        for (int i = 0; i < count && (i * bits) / 8 < data.length; i++) {
            int bit = i * bits;
            int value = (data[bit >> 3] >> (8 - bits - (bit & 7))) & max;
            int level = dark ? 255 - value * 255 / max : value * 255 / max;
            pixels[i] = value == 0 ? background : 0xFF000000 | level << 16 | level << 8 | level;
        }
        return pixels;
    }

    // ---- settings changes ----

    public final void refresh() {
        updateSoftKeys();
        repaint();
    }

    public final void refresh(boolean all) {
        if (all) {
            // the keys stay the same objects (pages hold them); only their widths follow the font
            for (int i = 0; i < softKeys.length; i++) {
                softKeys[i].width = Config.measure(Config.font, softKeys[i].getLabel(), true) + 4;
            }
            menuBar.height = Config.font.getHeight() + 4;
            bottomBarHeight = menuBar.height;
        }
        updateSoftKeys();
        repaint();
    }

    public final void refresh(String url) {
        if (url != null && url.length() > 0) {
            open(activeWindow, url);
        } else {
            openPage(65);
        }
    }

    public final void reload() {
        activeWindow.reload(false);
    }

    public final void resetView() {
        closeMenu();
        Config.previewImages[0] = null;
    }

    public final void resetPages() {
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].cache != null) {
                windows[i].cache.clear();
            }
        }
    }

    public final void applySettings() {
        setFullScreenMode(fullScreen);
        refresh(true);
    }

    public final void updateClock() {
        repaint();
    }

    public final void updateFonts() {
        refresh(true);
    }

    public final void reloadStyles() {
        repaint();
    }

    public final void setAntialias(boolean on) {
        repaint();
    }

    public final void updateLayout() {
        Config.updateLayout();
    }

    // ---- painting ----

    protected final void paint(Graphics g) {
        paintPage(g);
        if (status != null) {
            paintStatus(g, status);
        }
    }

    protected final void sizeChanged(int w, int h) {
        repaint();
    }

    // screen settings kept by Config.save
    static int rotation = 0;
    static boolean fullScreen = false;
    static boolean showTabs = false;
    int customWidth = Config.customScreenWidth;
    int customHeight = Config.customScreenHeight;


    /**
     * Now (GMT), or half an hour later; with zoned the time-zone setting is added. The zone choice
     * of the settings page (29508) pairs each hour with both half hours.
     */
    static Calendar calendar(boolean halfHourLater, boolean zoned) {
        long time = System.currentTimeMillis();
        if (halfHourLater) {
            time += 1800000L;
        }
        if (zoned) {
            time += (Config.timeZoneHours * 60L + Config.timeZoneMinutes) * 60000L;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(time));
        return calendar;
    }

    /** "hh:mm" of the calendar (the zoned clock when null), with the hour replaced unless -1. */
    static String formatTime(int hour, boolean zoned, Calendar time) {
        if (time == null) {
            time = calendar(false, zoned);
        }
        if (hour < 0) {
            hour = time.get(Calendar.HOUR_OF_DAY);
        }
        int minute = time.get(Calendar.MINUTE);
        return new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(':').append(minute < 10 ? "0" : "").append(minute).toString();
    }

    /** Platform, screen size, colours and alpha levels of this device. */
    static String deviceInfo() {
        StringBuffer info = new StringBuffer();
        String platform = System.getProperty("microedition.platform");
        info.append(platform != null ? platform : "-").append(' ').append(screenWidth()).append('x').append(screenHeight());
        if (instance != null && instance.display != null) {
            info.append(' ').append(instance.display.numColors()).append('/').append(instance.display.numAlphaLevels());
        }
        return info.toString();
    }

    // ---- network

    /** The background check loads (BackgroundTask), or null. */
    public BackgroundTask backgroundTask;

    // ---- feeds and the link service ----

    /** The feed items of page 53269: items {address, summary}, the first shown, the read ones. */
    public static final class Feeds {
        public Vector items = new Vector();
        public int offset;
        /** The read items, as "n.address" (n counted from 1). */
        public Vector readItems = new Vector();
    }

    public Feeds feeds = new Feeds();
    /** The store of the feed items; null while the link service is off. */
    public LinkService linkService;

    // ---- camera (page 117) ----

    /** The capture side of the device: a handler when it can take photos, a camera chosen. */
    public static final class Capture {
        public Object captureHandler = CameraView.supported() ? this : null;
        public int pendingCamera;
    }

    public final Capture capture = new Capture();
    public CameraView camera;
    public boolean cameraMode;
    /** A camera chosen for the next photo (0 none). */
    public static int cameraId;
    /** The viewfinder has a screen of its own rather than the canvas. */
    public static boolean separateCameraScreen;
    /** The video keeps the size the player gives. */
    public static boolean fixedVideoSize;
}
