package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PageLoader implements Runnable {
    public Config currentPage;
    public String currentUrl;
    public Object[] arguments;
    public int mode;
    public boolean busy4;
    public boolean busy5;
    public boolean encrypted;
    public boolean dropRequested;
    public boolean cancelled3;
    public boolean needsRefresh;
    public int cursor;
    public int contentLength;
    private AppMain canvas;
    public SoftKeyCommand theme;
    public SoftKeyCommand activeTab;
    public static ByteStream sharedBuffer;
    public Image background;
    public int bgColor;
    private int clipX;
    public Chunk[] items;
    public int[] widths;
    public int[] counts;
    private int available;
    public Font[] fonts;
    public int fontHeight;
    public int[] heights2;
    public int[] colors;
    public int[] colCounts;
    private int imageCount;
    private int errorSub;
    private int extraSpacing;
    public static boolean editing;
    public static int editIndex;
    public static String baseUrl;
    public static String[] editingFields;
    public static Vector activeLoaders;
    private static HttpConnection connection2;
    private static DataInputStream sharedInput;
    public static boolean busy;
    public boolean cancelled4 = false;

    private void renderText(char[] chars, int flags) throws IOException {
        int len;
        if (chars != null && (len = chars.length) != 0) {
            int end;
            for (int start = 0; start < len; start = end) {
                int chunkSize = (start + 512 > len ? Config.abs(len - start) : 512);
                String chunk = new String(chars, start, chunkSize);
                boolean inUrl = false;
                chunk = Config.normalize(chunk);
                // find where the first link of this chunk starts
                int proto = Integer.MAX_VALUE;
                int idx = chunk.indexOf("http://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                int minIdx = Config.min(proto, idx);
                idx = chunk.indexOf("https://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("ftp://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("tel://");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                idx = chunk.indexOf("file:///");
                if (idx == -1) {
                    idx = Integer.MAX_VALUE;
                }
                minIdx = Config.min(minIdx, idx);
                if (minIdx == 0) {
                    inUrl = true;
                } else if (minIdx < chunkSize) {
                    // plain text stops where the next link begins
                    chunkSize = minIdx;
                }
                int offset = start;
                end = start;
                for (int idx2 = start; idx2 < start + chunkSize; idx2++) {
                    char c = chars[idx2];
                    if (c == 10 || c == 13 || inUrl) {
                        if (inUrl) {
                            char c2 = c;
                            boolean isValidChar = false;
                            if (c2 >= 48 && c2 <= 57) {
                                isValidChar = true;
                            } else if (c2 >= 65 && c2 <= 90) {
                                isValidChar = true;
                            } else if (c2 >= 97 && c2 <= 122) {
                                isValidChar = true;
                            } else if ("$-_.+!*,~;/?:@&=#%".indexOf(c2) != -1) {
                                isValidChar = true;
                            }
                            if (isValidChar) {
                                end = idx2 + 1;
                                continue;
                            }
                        }
                        sendIntOp(offset);
                        String segment = new String(chars, offset, end - offset);
                        if (!inUrl) {
                            sendChunked(segment, 0);
                            writeByte2(66);
                            offset = idx2 + 1;
                            end = offset;
                            continue;
                        }
                        // the link ends at the first character that cannot belong to it
                        appendLink(segment, segment, 7);
                        offset = idx2;
                        end = idx2;
                        break;
                    }
                    end = idx2 + 1;
                }
                if (end > offset) {
                    sendIntOp(offset);
                    String remainder = new String(chars, offset, end - offset);
                    if (!inUrl) {
                        sendChunked(remainder, 0);
                    } else {
                        appendLink(remainder, remainder, 7);
                    }
                    if (end < chars.length && (chars[end] == 10 || chars[end] == 13)) {
                        writeByte2(66);
                    }
                }
            }
            return;
        }
    }

    private void renderPageLinks(boolean z, short s) {
        int pageCount = currentPage.totalItems / Config.pageSize;
        if (Config.pageSize * pageCount < currentPage.totalItems) {
            pageCount++;
        }
        if (pageCount > 1) {
            if (!z) {
                drawFrame(false, 0, 2);
            }
            StringBuffer radio = new StringBuffer();
            if (currentPage.pagingMode != 2) {
                // one entry per page; the current page is plain text, the others are links
                int heightP = 1;
                while (heightP <= pageCount) {
                    radio.setLength(0);
                    radio.append(String.valueOf(heightP)).append('.');
                    String token = radio.toString();
                    if (Config.pageSize * (heightP - 1) == currentPage.pageOffset) {
                        sendChunked(token, 0);
                    } else {
                        radio.append(Config.resourceString(29798));
                        radio.append('\u0000');
                        radio.append(String.valueOf(heightP));
                        String url = radio.toString();
                        appendLink(url, token, 7);
                    }
                    heightP++;
                }
            } else if (currentPage.pagingMode == 2) {
                radio.append(Config.resourceString(29798));
                radio.append('\u0000');
                if (currentPage.pageOffset > 0) {
                    radio.append("<<");
                    String url = radio.toString();
                    appendLink(url, "<<", 7);
                }
                if (currentPage.pageOffset + ((Integer)currentPage.pageSizes.lastElement()).intValue() < currentPage.totalItems) {
                    radio.append(">>");
                    String url = radio.toString();
                    appendLink(url, ">>", 7);
                }
            }
            if (z) {
                drawFrame(false, 0, 2);
            }
        }
    }

    private Config buildHomePage() {
        if (Config.accounts == null) {
            Config.accounts = new Vector(0);
        }
        Config.resetState(false, false);
        mode = 2;
        busy4 = true;
        bgColor = Config.palette[10];
        fontHeight = Config.palette[12];
        extraSpacing = 4;
        theme = AppMain.softKeys[0];
        activeTab = AppMain.softKeys[AppMain.backKey];
        addLocalized(512, 61446);
        writeByte2(66);
        if (Config.accounts != null && !Config.accounts.isEmpty()) {
            int i = 0;
            while (i < Config.accounts.size()) {
                appendLink("setfac:///" + i,
                        '\u00bb' + ((String[])Config.accounts.elementAt(i))[0],
                        (i == Config.activeAccount && Config.session != null && Config.session.isConnected()) ? 8 : 7);
                writeByte2(66);
                i++;
            }
            needsRefresh = true;
        }
        return parseResult();
    }

    private Config buildAccountForm(String[] values, int index) {
        mode = 2;
        theme = AppMain.softKeys[AppMain.saveKey];
        activeTab = AppMain.softKeys[AppMain.backKey];
        needsRefresh = true;
        String path;
        if ((path = getPath()) != null) {
            // the form was submitted: read its fields back
            String[] fields = new String[16];
            fields[0] = Config.nonNull(Config.urlDecode(getQueryParam(path, "n"), true, false));
            fields[1] = Config.nonNull(Config.urlDecode(getQueryParam(path, "h"), true, false));
            if (fields[0] != null && fields[1] != null && fields[0].length() != 0 && fields[1].length() != 0) {
                fields[2] = Config.nonNull(Config.urlDecode(getQueryParam(path, "p"), true, false));
                fields[3] = Config.nonNull(Config.urlDecode(getQueryParam(path, "u"), true, false));
                fields[4] = Config.nonNull(Config.urlDecode(getQueryParam(path, "w"), true, false));
                fields[5] = Config.nonNull(Config.urlDecode(getQueryParam(path, "a"), true, false));
                fields[6] = (Config.hasFlag(path, "A") ? "1" : "0");
                fields[7] = Config.nonNull(Config.urlDecode(getQueryParam(path, "s"), true, false));
                fields[8] = Config.nonNull(Config.urlDecode(getQueryParam(path, "r"), true, false));
                fields[9] = (Config.hasFlag(path, "N") ? "1" : "0");
                fields[10] = Config.nonNull(Config.urlDecode(getQueryParam(path, "t"), true, false));
                fields[11] = Config.nonNull(Config.urlDecode(getQueryParam(path, "f"), true, false));
                if (fields[11].length() > 0 && fields[11].charAt(0) != '/') {
                    fields[11] = '/' + fields[11];
                }
                fields[12] = Config.nonNull(Config.urlDecode(getQueryParam(path, "l"), true, false));
                fields[13] = (Config.hasFlag(path, "P") ? "1" : "0");
                fields[14] = (Config.hasFlag(path, "C") ? "1" : "0");
                fields[15] = (Config.hasFlag(path, "1") ? "1" : "0");
                if (editing) {
                    editing = false;
                    editingFields = fields;
                    if (fields[12].length() > 0) {
                        Config.prepareStorage();
                        Config.storage.setLocalDir(Config.toLocalPath(fields[12]));
                    }
                    Config.showScreen(20);
                    return null;
                }
                if (editIndex == -1 || editIndex >= Config.accounts.size()) {
                    Config.accounts.addElement(fields);
                } else {
                    Config.replaceAt(Config.accounts, fields, editIndex);
                }
                Config.dirty = true;
                Config.save((DataOutputStream)null);
                AppMain.instance.openPage(61446);
            } else {
                canvas.closePage(false, currentPage);
                canvas.showAlert(2500, Config.localized(521), Config.localized(9));
            }
            baseUrl = null;
            editingFields = null;
            return null;
        }
        if (values == null) {
            values = new String[16];
        }
        addLocalized(9, 61448);
        editIndex = index;
        sendCommand(Config.localized(9), null);
        sendChunked(Config.localized(513), 0);
        appendHiddenField(4, "n", Config.nonNull(values[0]));
        writeByte2(66);
        sendChunked(Config.localized(514), 0);
        appendHiddenField(3, "h", Config.nonNull(values[1]));
        writeByte2(66);
        sendChunked(Config.localized(515), 0);
        appendHiddenField(1, "p", (values[2] != null ? values[2] : "21"));
        writeByte2(66);
        sendChunked(Config.localized(516), 0);
        appendHiddenField(4, "u", Config.nonNull(values[3]));
        writeByte2(66);
        sendChunked(Config.localized(517), 0);
        writeByte2(112);
        writeUtf("w");
        writeUtf(Config.nonNull(values[4]));
        writeByte2(66);
        sendChunked(Config.localized(518), 0);
        appendHiddenField(4, "a", Config.nonNull(values[5]));
        writeByte2(66);
        appendCheckbox("A", 519, (values[6] != null ? values[6].equals("1") : false));
        writeByte2(66);
        sendChunked(Config.localized(516), 0);
        appendHiddenField(4, "s", (values[7] != null ? values[7] : "anonymous"));
        writeByte2(66);
        sendChunked(Config.localized(517), 0);
        appendHiddenField(4, "r", (values[8] != null ? values[8] : "anonymous@host.domain"));
        drawFrame(false, 0, 2);
        sendChunked(Config.localized(525), 0);
        appendHiddenField(4, "f", Config.nonNull(values[11]));
        writeByte2(66);
        sendCommand(Config.localized(526), Config.resourceString(17461));
        appendHiddenField(4, "l", (baseUrl != null && baseUrl.length() > 0 ? baseUrl : Config.nonNull(values[12])));
        writeByte2(66);
        drawFrame(false, 0, 2);
        appendCheckbox("P", 578, "1".equals(values[13]));
        drawFrame(false, 0, 2);
        appendCheckbox("N", 520, "1".equals(values[9]));
        writeByte2(66);
        sendChunked(new StringBuffer().append(Config.localized(207)).append("[").append(Config.localized(209)).append("]").toString(), 0);
        appendHiddenField(1, "t", (values[10] != null ? values[10] : "90"));
        drawFrame(false, 0, 2);
        appendCheckbox("C", 535, (values[14] != null ? "1".equals(values[14]) : true));
        drawFrame(false, 0, 2);
        appendCheckbox("1", 593, "1".equals(values[15]));
        return parseResult();
    }

    private Config buildFeedList() throws IOException {
        theme = AppMain.softKeys[0];
        activeTab = AppMain.softKeys[AppMain.menuKey];
        needsRefresh = true;
        busy5 = true;
        int i;
        int count;
        Vector list = canvas.feeds.items;
        writeHeader(0);
        if (list != null && (count = list.size()) > 0) {
            if (canvas.feeds.offset > count) {
                canvas.feeds.offset = 0;
            }
            i = (Config.pagedFeeds ? canvas.feeds.offset : 0);
            count = Config.min((Config.pagedFeeds ? canvas.feeds.offset + Config.feedPageSize : count), count);
            StringBuffer sb = new StringBuffer();
            sendHeader(sb.append(Config.localized(595)).append(" [").append(i + 1).append("/").append(count).append("]").toString());
            if (Config.pagedFeeds && canvas.feeds.offset + Config.feedPageSize < list.size()) {
                writeField(Config.resourceString(53270), ">>");
                drawFrame(false, 0, 2);
            }
            Object[] item;
            for (; i < count && (item = (Object[])list.elementAt(i)) != null; i++) {
                sb.setLength(0);
                sb.append(i + 1).append('.').append((String)item[0]);
                if (canvas.feeds.readItems.contains(sb.toString())) {
                    sendShortOp(1);
                    drawImage(String.valueOf(23), (byte[])null, true);
                    sendShortOp(2);
                    appendLink((String)item[0], sb.toString(), 1);
                } else {
                    appendLink((String)item[0], sb.toString(), 0);
                }
                writeByte2(66);
                writeByte2(76);
                String link = Config.stripMarkup((String)item[1], false);
                writeUtf(link);
                link = Config.plainText(link);
                if (!Config.noWrap) {
                    link = Config.fitText(fonts[7 + clipX], link, available, false, true);
                }
                sendChunked(link, 7);
                writeByte2(69);
                drawFrame(false, 0, 2);
            }
            if (Config.pagedFeeds && canvas.feeds.offset > 0) {
                writeField(Config.resourceString(53271), "<<");
            }
        }
        return parseResult();
    }

    private void drawImage(String s, byte[] bs, boolean z) {
        int i;
        if (!(z | s.startsWith("feed:")) && s != null) {
            if (currentPage.images == null || !currentPage.images.containsKey(s)) {
                if (bs != null && bs.length != 0) {
                    if (currentPage.images != null) {
                        currentPage.images.put(s, Image.createImage(bs, 0, bs.length));
                    }
                } else {
                    writeDrawCommand((Config.iconIndex(s, -1) != 17 ? 11 : 17), 12, 12, 0, 32666);
                    return;
                }
            }
            if (!z && currentPage.images != null && imageCount < 100) {
                currentPage.imageKeys[imageCount] = s;
                writeDrawCommand(imageCount, 12, 12, 0, 32764);
                imageCount++;
                return;
            }
        }
        if ((i = Config.iconIndex(s, -1)) != -1) {
            writeDrawCommand(i, 12, 12, 0, 32666);
            return;
        }
        writeImageData(bs, 12, 12, 0);
    }

    private void appendHiddenField(int i, String s, String s1) {
        writeByte2(120);
        writeByte2(i);
        writeUtf(s);
        writeUtf(s1);
    }

    private void appendCheckbox(String s, int i, boolean z) {
        writeByte2(99);
        writeShort(0);
        writeUtf(s);
        writeUtf("1");
        writeByte2(z ? 1 : 0);
        sendChunked(Config.localized(i), 0);
        writeByte2(66);
    }

    private void appendFormField(String value, String s2, int type, boolean encoded) {
        String label = Config.localized(type);
        writeByte2(114);
        writeShort(0);
        writeUtf(value);
        writeUtf(s2);
        writeByte2(encoded ? 1 : 0);
        sendChunked(label, 0);
        writeByte2(66);
    }

    private void appendLink(String s, String s1, int i) {
        writeByte2(76);
        writeUtf(s);
        sendChunked(s1, i);
        writeByte2(69);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cx");
        sharedBuffer = new ByteStream();
        activeLoaders = new Vector();
        connection2 = null;
        sharedInput = null;
        editingFields = null;
    }

    public static void staticSuperCleaningRoutine() {
        sharedBuffer = null;
        busy = false;
        connection2 = null;
        sharedInput = null;
        editing = false;
        editIndex = 0;
        baseUrl = null;
        editingFields = null;
        activeLoaders = null;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T)t;
    }
}
