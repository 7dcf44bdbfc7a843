package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

public final class PageLoader implements Runnable {
    private int status;
    public int itemCount;
    public Image leftImage;
    public Image rightImage;
    private DataOutputStream out;
    public Chunk[] chunks;
    private AppMain app;
    public int selectedIndex;
    public Config currentPage;
    public boolean loading;
    public Theme theme;
    public int[] offsets;
    public int[] heights;
    private int[] starts;
    private int[] ends;
    private int[] widths;
    public int[] positions;
    private boolean styleWritten;
    public boolean hasContent;
    public boolean dirty;
    public int scrollY;
    public int textColor;
    private int baseStyle;
    private int styleOffset;
    private int pendingStyle;
    public int[] rowStarts;
    public int[] rowEnds;
    public int[] rowTypes;
    public String title;
    public boolean settingsMode;
    public int[] links;
    private byte[] buffer;
    public Object[] entries;
    public int entryCount;
    public boolean listMode;
    public int backgroundColor;
    public boolean compact;
    public boolean editable;
    public Theme activeTab;
    private int columns;
    public int sizeIndex;
    public boolean savedPagesShown;
    public boolean bookmarksShown;
    public boolean closed = false;
    private boolean reusing;
    public int layoutMode;
    public Font[] fonts;
    private byte[] pageData = null;
    public boolean cameraActive;
    private static HttpConnection connection;
    public static int requestCount;

    private void writeText(String text, int width) {
        try {
            if (text == null)
                text = "";
            // long texts are written in chunks of 512 characters
            while (text.length() > 512) {
                writeText(text.substring(0, 512), width);
                text = text.substring(512);
            }
            out.write(89);
            // out.write keeps only the low 8 bits, so width plus styleOffset must stay within
            // 0..255.
            out.write(width + styleOffset);
            out.write(84);
            out.writeUTF(text);
        } catch (Throwable e) {
            // The throw lets the compiler treat the method as ending here, so helpers need no
            // throws clause for IOException.
            throw rethrow(e);
        }
    }

    private void writeTitle(String hdr) {
        try {
            writeByte(43);
            out.write(84);
            out.writeUTF(hdr);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeBackground(int v) {
        try {
            out.write(68);
            out.writeInt(v);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeByte(int b) {
        try {
            out.write(b);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeFlag(String label, boolean simple) {
        writeField(label, simple ? Config.text(11) : Config.text(12));
    }

    private void writeShort(int s) {
        try {
            out.writeShort(s);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeString(String text) {
        try {
            out.writeUTF(text);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeGap(int param) throws IOException {
        writeByte(122);
        out.writeShort(param);
    }

    private Config buildEntryForm(Command2 item, Object[] cmd, int caller) {
        item.editing = false;
        item.editName = "";
        item.modified = false;

        int q;
        boolean paged;
        if (paged = item == Config.bookmarks)
            bookmarksShown = true;
        else if (item == Config.savedPages)
            savedPagesShown = true;
        layoutMode = 2;

        theme = AppMain.themes[AppMain.formTheme];
        activeTab = AppMain.themes[AppMain.formTabTheme];

        String url;
        // A non-null path means the form was submitted. The entry is stored and saved and null is
        // returned, so no page is built.
        if ((url = getPath()) != null) {
            String id = getQueryParam(url, "i");
            String name = getQueryParam(url, "t");
            String path = getQueryParam(url, "u");
            boolean paging = Config.hasParam(url, "f");
            if (path != null && path.length() != 0) {
                path = Config.unescape(path, paged, false);
                if (paged)
                    path = Config.normalizeUrl(path);
                if (name == null || name.length() == 0) {
                    // without a title, the quoted start of the address is shown
                    int len = Config.min(32, path.length());
                    // Example: a 40-character address gives a quote, its first 32 characters with
                    // control characters dropped, "..." and a closing quote.
                    StringBuffer buf = new StringBuffer(len + 2);
                    buf.append('"');
                    for (q = 0; q < len; q++)
                        if (path.charAt(q) > '\u001f')
                            buf.append(path.charAt(q));
                    if (path.length() > 32)
                        buf.append("...");
                    buf.append('"');
                    name = buf.toString();
                } else {
                    name = Config.unescape(name, true, false);
                }
                Object[] upload;
                (upload = new Object[5])[0] = path;
                upload[1] = name;
                upload[2] = paged ? Config.pendingBytes : null;
                upload[3] = new Byte((byte) ((paged && paging) ? 1 : 0));
                upload[4] = item.path;
                // Cleared once taken so the bytes attach to this entry only.
                Config.pendingBytes = null;
                if (id != null)
                    item.insert(item.entries, upload, Integer.parseInt(id));
                else
                    item.entries.addElement(upload);
            }

            if (paged)
                Config.saveBookmarks();
            else
                Config.saveSavedPages();
            item.selection = -1;
            currentPage.finish(false);
            return null;
        }

        String name = (cmd != null && cmd[1] != null) ? (String) cmd[1] : "";
        String path = paged
                ? ((cmd != null && cmd[0] != null) ? Config.formatUrl((String) cmd[0], false) : "www.")
                : ((cmd != null) ? Config.localPath((String) cmd[0]) : "");
        byte[] password = (paged && cmd != null && cmd[2] != null)
                ? (byte[]) cmd[2]
                : null;
        // The checkbox state is read from the entry only when an existing entry is edited.
        boolean totals = (paged && cmd != null && cmd[3] != null && caller != -1)
                ? matchesTag(cmd, 1)
                : false;

        if (paged)
            addLocalized(86, 101);
        else
            addLocalized(431, 53266);
        writeHeading(Config.text(87), null);
        // The old position travels as the "i" value so the submission replaces the entry instead
        // of appending a copy.
        if (caller != -1) {
            writeByte(104);
            writeString("i");
            writeString(String.valueOf(caller));
        }
        writeInput(4, "t", name);
        if (!paged) {
            writeHeading(Config.text(431), null);
            writeByte(120);
            writeByte(0);
        } else {
            // Only an address that passes isValidUrl goes out under tag 104 like the "i" value.
            // Any other address gets a heading and a field written with tag 120, type 3.
            if (!Config.isValidUrl(path)) {
                writeHeading(Config.text(82), null);
                writeByte(120);
                writeByte(3);
            } else {
                writeByte(104);
            }
        }
        writeString("u");
        writeString(path);
        if (paged) {
            writeByte(66);
            writeByte(86);
            writeText(Config.text(89) + ": ", 1);
            writeByte(99);
            writeShort(0);
            writeString("f");
            writeString("1");
            writeByte(totals ? 1 : 0);
            writeByte(102);
            writeByte(66);
            writeByte(86);
            writeText(Config.text(25), 4);
            writeByte(66);
            writeByte(86);
        }
        // The entry's bytes are held in pendingBytes while the form is open, so line 180 can store
        // them again on submit.
        Config.pendingBytes = password;
        return parseResult();
    }

    private Config buildFolderForm(Command2 item, Object[] cmd, int caller) {
        int q = 0;
        boolean paged;
        if (paged = item == Config.bookmarks)
            bookmarksShown = true;
        else if (item == Config.savedPages)
            savedPagesShown = true;

        layoutMode = 2;
        theme = AppMain.themes[AppMain.formTheme];
        activeTab = AppMain.themes[AppMain.formTabTheme];

        String url;
        if ((url = getPath()) != null) {
            String id = getQueryParam(url, "i");
            String name = getQueryParam(url, "t");
            if ((name = Config.unescape(name, true, false)) == null || name.length() == 0)
                name = Config.text(107);
            // '/' becomes '-' because folder paths are joined as item.path + title.
            String title = Config.sanitize(name.replace('/', '-'));
            Object[] upload;
            (upload = new Object[5])[q++] = Config.link(26210);
            upload[q++] = title;
            upload[q++] = null;
            upload[q++] = new Byte((byte) 4);
            upload[q] = item.path;

            if (paged && Config.bookmarks == null)
                Config.loadBookmarks();
            else
                Config.loadSavedPages();
            // A duplicate bookmark folder name under the same parent is made unique. The entry's
            // own index is passed, so keeping its old name is allowed.
            if (paged && Command2.contains(item.entries, (String) upload[1], (String) upload[4], item.entryIndex(Config.parseInt(id, -1)))) {
                upload[1] = item.uniqueName((String) upload[1], (String) upload[4], false);
            }

            if (id != null) {
                item.insert(item.entries, upload, Config.parseInt(id, -1));
                // editName still holds the name from line 317, so contents move from the old
                // folder path to the new one.
                item.renameFolder(item.path + item.editName, item.path + title);
            } else {
                item.entries.addElement(upload);
            }

            if (paged)
                Config.saveBookmarks();
            else
                Config.saveSavedPages();
            item.editing = false;
            item.selection = -1;
            item.editName = "";
            currentPage.finish(false);
            return null;
        }

        writeTitleLink(item.getTitle(), Config.link(paged ? 153 : 53267));
        String path = (cmd != null && cmd[1] != null) ? (String) cmd[1] : "";
        writeHeading(Config.text(87), null);
        if (caller != -1) {
            writeByte(104);
            writeString("i");
            writeString(String.valueOf(caller));
        }
        writeInput(4, "t", Config.encode(path));
        // Remembered for the rename in the submitted branch.
        item.editName = path;
        item.editing = true;
        return parseResult();
    }

    private Config buildEntryList(Command2 group, boolean force) throws IOException {
        // A forced rebuild during a refresh keeps the current layout mode.
        if (!force || !Config.refreshing)
            layoutMode = 2;

        // A null group falls back to the bookmarks.
        if (group == null || group == Config.bookmarks) {
            Config.loadBookmarks();
            group = Config.bookmarks;
        } else if (group == Config.savedPages) {
            Config.loadSavedPages();
            savedPagesShown = true;
        }

        // On a reused rebuild, the view state set on the first build is kept.
        if (!reusing) {
            bookmarksShown = group == Config.bookmarks;
            if (group.children == null)
                group.children = new Vector(0);
            listMode = true;
            backgroundColor = Config.colors[10];
            textColor = Config.colors[12];
            // restoreScroll is one-shot. The position is taken only from a live document.
            if (group.restoreScroll && group == Config.bookmarks) {
                group.restoreScroll = false;
                if (currentPage.activeDocument != null && !currentPage.activeDocument.isDisposed())
                    currentPage.restorePosition = currentPage.activeDocument.position;
                else
                    currentPage.restorePosition = null;
            }
            theme = AppMain.themes[0];
            activeTab = AppMain.themes[AppMain.listTabTheme];
        }

        if (group == null)
            return null;

        String[] authentication;
        // The last opened folder is restored only if the bookmarks still contain it.
        if (group == Config.bookmarks && Config.restorePending && Config.lastPath != null && Config.lastPath.length() > 0 &&
                Command2.contains(group.entries, (authentication = Command2.splitPath(Config.lastPath))[1], authentication[0], -1)) {
            group.path = Config.lastPath;
            // The pending flag survives a reused rebuild, so the first full build still sees it.
            if (!reusing)
                Config.restorePending = false;
        }
        writeHeader(0);
        writeTitle(group.getTitle());
        // The visible list is rebuilt from scratch on every build.
        group.visible = new Vector(0);
        group.loaded = true;

        if (group == Config.bookmarks)
            renderEntries(false);
        else if (group == Config.savedPages)
            renderRootEntries();

        if (!group.entries.isEmpty())
            hasContent = true;
        return parseResult();
    }

    private void writeTextColor(int b) throws IOException {
        out.write(12);
        out.writeInt(b);
    }

    private void writeHeading(String text, String str) {
        writeByte(86);
        writeByte(66);
        // With a link target, the heading text is wrapped between a 76 link record and a closing
        // 69.
        if (str != null) {
            writeByte(160);
            writeByte(76);
            writeString(str);
            writeText(text, 8);
            writeByte(69);
        } else {
            writeText(text, 1);
        }
        writeBreak(false, 0, 2);
    }

    private void writeField(String item, String text) {
        writeText(item + ": ", 1);
        writeText(text, 0);
        writeByte(66);
    }

    private void writeLinkedField(String text, String command, boolean suffix) {
        writeText(text + ":", suffix ? 12 : 0);
        writeByte(66);
        writeText(command, 1);
        writeByte(66);
    }

    private void writeAbout() {
        writeText(Config.text(68) + " " + Config.text(69), 0);
        writeByte(86);
        writeText(Config.text(55), 0);
        writeByte(86);
        writeText(Config.formatText(66, Config.appVersion), 0);
    }

    private void writeMenuItem(int index, int id, String label, boolean selected) {
        if (id != 0)
            label = Config.text(id);

        // A selected item shows only its index character, or a space for -1. The label is cut to
        // the width left after the scrollbar, both margins and the index text.
        if (selected)
            writeText(index != -1 ? ((char) index) + "" : " ", 10);
        else
            writeText('*' + ", " + ((char) index) + ": ", 3);

        // The label is measured with the style 9 font it is drawn with.
        writeText(selected ? Config.truncate(fonts[9 + styleOffset], label,
                currentPage.viewWidth - Config.scrollbarWidth -
                        currentPage.leftMargin - currentPage.rightMargin -
                        fonts[10 + styleOffset].stringWidth(index + " "),
                compact, null) : label, selected ? 9 : 0);

        writeByte(66);
    }

    private void writeOption(int type, int param, boolean optional) {
        int message = param;
        int i = Config.iconTable.length;
        int icon;
        // look up the icon slot of this message, 95 when there is none
        while (true) {
            i--;
            if (i < Config.iconCount) {
                icon = 95;
                break;
            }
            if (message == Config.iconTable[i] && Config.iconTable[i - Config.iconCount] != 0) {
                icon = i - Config.iconCount;
                break;
            }
        }
        // The slot is sent offset by 128 in one byte, so the 95 fallback goes out as 223.
        writeByte(icon + 128);

        // Only a non-optional option is a link, so only then is the closing 69 written.
        if (!optional) {
            writeByte(76);
            // Type 65 links to homeLink instead of a numbered link.
            writeString(type == 65 ? Config.homeLink : Config.link(type));
        }

        // Type 24889 draws an icon instead of text.
        if (type != 24889)
            writeText(Config.text(param), optional ? 5 : 2);
        else
            writeDrawCommand(7, 12, 12, 32, 32666);

        switch (type) {
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 291:
            case 292:
            case 299:
            case 300:
                writeDrawCommand(21, 4, 7, 20, 32666);
                writeDrawCommand(22, 4, 7, 24, 32666);
                break;
            case 288:
            case 289:
            case 293:
            case 21325:
                writeDrawCommand(21, 4, 7, 68, 32666);
                writeDrawCommand(22, 4, 7, 72, 32666);
                break;
            case 24886:
                if (Config.menuOptionEnabled)
                    writeCheckMark();
                break;
            case 30568:
                if (app.canvasOptionEnabled)
                    writeCheckMark();
                break;
            case 45092:
                if (AppMain.globalOptionEnabled)
                    writeCheckMark();
                break;
            case 53253:
                if (Config.selectedMode == 0)
                    writeCheckMark();
                break;
            case 53254:
                if (Config.selectedMode == 1)
                    writeCheckMark();
                break;
            case 53255:
                if (Config.selectedMode == 2)
                    writeCheckMark();
                break;
            case 53256:
                if (Config.selectedMode == 3)
                    writeCheckMark();
                break;
            case 53257:
                if (Config.selectedMode == 6)
                    writeCheckMark();
                break;
            case 53258:
                if (Config.modeOptionEnabled)
                    writeCheckMark();
                break;
            case 61490:
                if (Config.extraOptionEnabled)
                    writeCheckMark();
                break;
            default:
                break;
        }
        if (!optional)
            writeByte(69);

        writeByte(66);
    }

    private void writeCheckMark() {
        writeDrawCommand(23, 5, 5, 132, 32666);
        writeDrawCommand(24, 5, 5, 136, 32666);
    }

    private void writeFileItem() throws IOException {
        if (FileUtil.currentFile != null) {
            writeOption(24889, 112, false);
            writeSeparator();
        }
    }

    private void writeSeparator() throws IOException {
        writeByte(82);
        out.writeInt(11184810);
    }

    private void setupSettingsPage() {
        writeHeader(-1);
        layoutMode = 2;
        listMode = true;
        compact = true;
        settingsMode = true;
        backgroundColor = Config.colors[7];
        textColor = Config.colors[9];
        columns = 2;
        editable = true;
        hasContent = true;
        writeBackground(15132390);
    }

    private Config buildSearchPage() throws IOException {
        if (!reusing) {
            sizeIndex = (byte) Config.fontSizeIndex;
            theme = AppMain.themes[AppMain.searchTheme];
            activeTab = AppMain.themes[AppMain.listTabTheme];
            listMode = true;
            hasContent = true;
            backgroundColor = 13421772;
            textColor = 0;
            columns = 4;
        }

        writeHeader(0);
        writeTitle(Config.text(44));
        for (int i = 0; i < Config.searchEngines.size(); i++)
            writeItem("setsrh:///" + i, (String) Config.searchEngineField(i, 1), -1, (byte[]) Config.searchEngineField(i, 2), -1, true, 0, false);

        writeByte(66);
        writeByte(86);
        writeCommandLink("se:", Config.text(114));
        return parseResult();
    }

    private Config buildRecentPage() throws IOException {
        if (!Config.refreshing)
            layoutMode = 2;
        if (!reusing) {
            theme = AppMain.themes[0];
            activeTab = AppMain.themes[AppMain.listTabTheme];
            hasContent = true;
        }

        addLocalized(17, 45058);
        if (this.currentPage != null) {
            // The mode is set before the entries are written, and entries are written only when a
            // current page exists.
            this.currentPage.mode = 3;
            int size = Config.recentEntries.size();
            Object[] item;
            for (int j = 0; j < size; j++) {
                item = (Object[]) Config.recentEntries.elementAt(j);
                writeEntry(null, item, true, false, -1, ' ', true);
                writeByte(66);
            }
        }

        return parseResult();
    }

    private Config buildPhotoPage() {
        try {
            layoutMode = 2;
            cameraActive = true;
            app.cameraMode = true;
            theme = AppMain.themes[AppMain.cameraTheme];
            activeTab = AppMain.themes[AppMain.formTabTheme];

            writeHeader(0);

            if (app.camera == null)
                app.camera = new CameraView(app, new Chunk(85, "photo", "", "pu:", 0, 0, 0));
            // With no photo and a capture handler, the page shows the live viewfinder; otherwise
            // it shows the captured result.
            if (app.camera.photoData == null && (app.view.captureHandler != null)) {
                writeTitle(Config.text(125));
                app.repaint();

                try {
                    CameraView view = app.camera;
                    // A pending camera id is used once and then reset to 0; -1 is used when none
                    // is pending.
                    if (AppMain.cameraId != 0) {
                        CameraView.cameraId = AppMain.cameraId;
                        AppMain.instance.view.pendingCamera = 0;
                        AppMain.cameraId = 0;
                        AppMain.instance.updateLayout();
                    } else
                        CameraView.cameraId = -1;

                    // Any previous player is released before a new capture player is made.
                    view.release();

                    try {
                        view.player = Manager.createPlayer("capture://image");
                    } catch (Exception e) {
                        view.player = Manager.createPlayer("capture://video");
                    }
                    view.player.realize();

                    if ((view.videoControl = (VideoControl) view.player.getControl("javax.microedition.media.control.VideoControl")) != null) {
                        if (AppMain.separateCameraScreen)
                            view.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, view);
                        else
                            view.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppMain.instance);
                    }

                    int width = view.videoControl.getDisplayWidth();
                    int height = view.videoControl.getDisplayHeight();

                    int fitWidth = AppMain.instance.getWidth();
                    int fitHeight = AppMain.instance.getHeight() - AppMain.instance.bottomBarHeight -
                            (Config.topBarVisible ? AppMain.instance.topBarHeight : 0);
                    if (!AppMain.fixedVideoSize) {
                        // A reported size of 0 is replaced by 640x480 before scaling.
                        if (width == 0)
                            width = 640;
                        if (height == 0)
                            height = 480;
                        // When the scaled height still fits, landscape video takes the full width;
                        // otherwise it takes the full height. Example: 640x480 video, fitWidth
                        // 240, fitHeight 280 gives 240x180, later placed 50 pixels below the top
                        // bar.
                        if (width > height && fitWidth * height / width <= fitHeight)
                            view.videoControl.setDisplaySize(fitWidth, fitWidth * height / width);
                        else
                            view.videoControl.setDisplaySize(fitHeight * width / height, fitHeight);
                        // Read back because the player may apply a size other than the one
                        // requested.
                        width = view.videoControl.getDisplayWidth();
                        height = view.videoControl.getDisplayHeight();
                    }
                    view.videoControl.setDisplayLocation((fitWidth - width) >> 1, (Config.topBarVisible ? AppMain.instance.topBarHeight : 0) + ((fitHeight - height) >> 1));
                    view.player.start();
                    view.videoControl.setVisible(true);
                    if (AppMain.separateCameraScreen)
                        AppMain.instance.display.setCurrent(view);
                } catch (Exception e) {
                    // Any failure drops the camera, closes the page and shows the error, so no
                    // half-set-up player is kept.
                    app.camera.release();
                    app.camera = null;
                    currentPage.finish(false);
                    app.showError(e.getMessage());
                    return null;
                }
            } else {
                writeTitle(Config.text(126));

                if (Config.previewImages[2] == null && Config.pendingTask == null) {
                    // data that is not PNG is not decoded here
                    if (app.camera.photoData == null || (app.camera.photoData[0] != -119)) {
                        // pendingTask stops a second CloseTask from being scheduled while one is
                        // pending.
                        Config.schedule(Config.pendingTask = new CloseTask(app, 23));
                        writeByte(86);
                        writeText(Config.text(128), 0);
                        return parseResult();
                    }
                    try {
                        Config.previewImages[2] = Image.createImage(app.camera.photoData, 0, app.camera.photoData.length);
                    } catch (Exception e) {
                        // the page is shown without a preview
                    }
                }

                if (Config.previewImages[2] != null) {
                    int w = Config.previewImages[2].getWidth();
                    int h = Config.previewImages[2].getHeight();
                    out.write(75);
                    out.writeShort(w);
                    out.writeShort(h);
                    out.writeShort(32766);
                    out.writeByte(1);
                } else {
                    writeByte(86);
                    writeText("[" + Config.text(127) + "]", 12);
                    writeByte(86);
                }
                // A photoWidth of 0 leaves the dimensions out.
                writeText(Config.formatSize((long) app.camera.photoData.length) +
                        ((app.camera.photoWidth == 0) ? "" : (", " + app.camera.photoWidth + "x" + app.camera.photoHeight)), 12);
                writeByte(66);
                Config.pendingTask = null;
            }
            writeByte(66);
            return parseResult();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writePendingStyle() throws IOException {
        if (pendingStyle != -1 && !styleWritten) {
            // A style up to 255 goes out as tag 89 with one byte, a larger one as tag 121 with a
            // short. It is written once until styleWritten is cleared, and -1 means no pending
            // style.
            if (pendingStyle <= 255) {
                out.write(89);
                out.writeByte(pendingStyle);
            } else {
                out.write(121);
                out.writeShort(pendingStyle);
            }
            styleWritten = true;
        }
    }
}
