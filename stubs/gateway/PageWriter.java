// Part of the gateway stand-in (GatewayServer): writes the page records the client's page reader
// (unnamed.Config(InputStream)) takes, in the layout the client's own page builders write.
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class PageWriter {
    // fonts of the client's built-in font table
    static final int BODY = 0;
    static final int BOLD = 1;
    static final int LINK = 7;
    static final int HEADING = 12;

    // the header of an ordinary page as the client's writeHeader(0) writes it, up to the page's
    // address (a UTF string, empty in the client's own pages); finish fills in the two sizes
    // (at 6 the page sent, at 20 the original fetched)
    private static final int[] HEADER = {
        0x1D, 0x33, 0x00, 0x00, 0x27, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1E, 0x00, 0x05, 0x00, 0x14,
        0x00, 0x1E, 0x0B, 0xB8, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC8, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02};

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private int font = -1;
    boolean lineEmpty = true;
    private boolean inForm;
    private int checkboxes;

    private String address = "";
    /** The size of the original the page was made from (0: the page itself). */
    int original;

    /** The address the page really has (after redirects and with a form's query). */
    void address(String url) {
        address = url;
    }

    void title(String title) throws IOException {
        out.writeByte('+');
        out.writeByte('T');
        out.writeUTF(cut(title, 512));
    }

    /** A text run in the font; the font is selected only when it changes. */
    void text(String text, int style) throws IOException {
        for (int off = 0; off < text.length(); off += 512) {
            if (font != style) {
                out.writeByte('Y');
                out.writeByte(style);
                font = style;
            }
            out.writeByte('T');
            out.writeUTF(text.substring(off, Math.min(text.length(), off + 512)));
            lineEmpty = false;
        }
    }

    void lineBreak() throws IOException {
        out.writeByte('B');
        lineEmpty = true;
    }

    /** Ends the line if anything is on it. */
    void endLine() throws IOException {
        if (!lineEmpty) {
            lineBreak();
        }
    }

    void paragraph() throws IOException {
        endLine();
        out.writeByte('V');
    }

    void rule() throws IOException {
        endLine();
        out.writeByte('R');
        out.writeInt(0x808080);
    }

    void linkStart(String url) throws IOException {
        out.writeByte('L');
        out.writeUTF(url);
    }

    void linkEnd() throws IOException {
        out.writeByte('E');
    }

    void formStart(String action, boolean post) throws IOException {
        formEnd();
        out.writeByte('F');
        out.writeUTF(action);
        out.writeByte(post ? 1 : 0);
        out.writeUTF("");
        inForm = true;
    }

    void formEnd() throws IOException {
        if (inForm) {
            out.writeByte('f');
            inForm = false;
        }
    }

    /** Text field; kind 0 text, 5 password. */
    void textField(int kind, String name, String value) throws IOException {
        out.writeByte('x');
        out.writeByte(kind);
        out.writeUTF(name);
        out.writeUTF(value);
        lineEmpty = false;
    }

    void passwordField(String name, String value) throws IOException {
        out.writeByte('p');
        out.writeUTF(name);
        out.writeUTF(value);
        lineEmpty = false;
    }

    void hiddenField(String name, String value) throws IOException {
        out.writeByte('h');
        out.writeUTF(name);
        out.writeUTF(value);
    }

    /** Checkbox; its label is the text that follows. */
    void checkbox(String name, String value, boolean checked) throws IOException {
        out.writeByte('c');
        out.writeShort(checkboxes++);
        out.writeUTF(name);
        out.writeUTF(value);
        out.writeByte(checked ? 1 : 0);
        lineEmpty = false;
    }

    /** A 1x1 white PNG: the icon of a synced bookmark that has none. */
    static final byte[] BLANK_ICON = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0,
        0, 58, 126, -101, 85, 0, 0, 0, 10, 73, 68, 65, 84, 120, -100, 99, -8, 15, 0, 1, 1, 1, 0, -79, 56, -10, 20, 0, 0, 0, 0, 73, 69, 78,
        68, -82, 66, 96, -126};

    /** An image in the page (73): width, height, data length, 0, the data. */
    void image(byte[] data, int width, int height) throws IOException {
        out.writeByte('I');
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(data.length);
        out.writeShort(0);
        out.write(data);
        lineEmpty = false;
    }

    /** An image without its data (74): the place it takes. */
    void placeholder(int width, int height) throws IOException {
        out.writeByte('J');
        out.writeShort(width);
        out.writeShort(height);
        lineEmpty = false;
    }

    /** Select (115): name, multiple, option count, then the options (111): label, value, selected. */
    void select(String name, boolean multiple, java.util.List<String[]> options) throws IOException {
        out.writeByte('s');
        out.writeUTF(name);
        out.writeByte(multiple ? 1 : 0);
        out.writeShort(options.size());
        for (String[] option : options) {
            out.writeByte('o');
            out.writeUTF(option[0]);
            out.writeUTF(option[1]);
            out.writeByte(option[2] != null ? 1 : 0);
        }
        lineEmpty = false;
    }

    /** A file field as the client's object (85): name, value, attributes; the client takes a photo for it. */
    void object(String name) throws IOException {
        out.writeByte('U');
        out.writeUTF(name);
        out.writeUTF("");
        out.writeUTF("");
        lineEmpty = false;
    }

    /** Submit button: 117, name, caption. */
    void submit(String name, String caption) throws IOException {
        out.writeByte('u');
        out.writeUTF(name);
        out.writeUTF(caption);
        lineEmpty = false;
    }

    /**
     * Record 119: name, flag, then the two values as u16 length and bytes (ASCII, so writeUTF's
     * layout); the client sends the first back as c, the second as a. The second is the longer,
     * as the client reads it into the first one's buffer when that is big enough.
     */
    void session(String name, String value, String second) throws IOException {
        out.writeByte(119);
        out.writeUTF(name);
        out.writeByte(0);
        out.writeUTF(value);
        out.writeUTF(second);
    }

    /** A page that only says what went wrong. */
    void error(String title, String message) throws IOException {
        title(title);
        text(title, HEADING);
        lineBreak();
        paragraph();
        text(message, BODY);
    }

    /** Plain text content, line by line. */
    void plain(String url, String text) throws IOException {
        title(url);
        for (String line : text.split("\r?\n")) {
            if (line.trim().length() > 0) {
                text(line, BODY);
            }
            lineBreak();
        }
    }

    byte[] finish() throws IOException {
        formEnd();
        out.writeByte('B');
        out.writeByte('Q');
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(page);
        for (int b : HEADER) {
            header.writeByte(b);
        }
        header.writeUTF(address);
        bytes.writeTo(page);
        byte[] result = page.toByteArray();
        putInt(result, 6, result.length);
        putInt(result, 20, original > 0 ? original : result.length);
        return result;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    private static String cut(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }
}
