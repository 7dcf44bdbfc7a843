// Part of the gateway stand-in (GatewayServer): reads HTML loosely and writes its title, text,
// headings, paragraphs, line breaks, lists, links, images (fetched from the page's server) and
// simple forms (text and password fields, checkboxes, selects, hidden fields, submit buttons) as
// page records. Scripts, styles and all other markup are left out.
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Walks the HTML string once: text between tags is decoded and buffered, and each tag is handed to
 * element, except script, style, title, textarea and select, whose contents convert takes directly
 * up to their closing tag. Each tag that element handles first calls flush, which collapses
 * whitespace in the buffer and writes it in a font chosen from inLink, then headingDepth, then
 * boldDepth, so those counters change only after the text before the tag has been written. Each
 * form's resolved action goes into the caller's formMethods map as post or get. Image and link
 * addresses are resolved against base. Image width comes from the device description in params
 * 'd', and the encoding from params 'k'.
 */
final class HtmlConverter {
    private final PageWriter page;
    private final URL base;
    private final Map<String, String> formMethods;
    private final StringBuilder text = new StringBuilder();
    private int headingDepth;
    private int boldDepth;
    private boolean inLink;
    private boolean titleWritten;
    private boolean spaced;
    private final Map<Character, String> params;

    HtmlConverter(PageWriter page, URL base, Map<String, String> formMethods, Map<Character, String> params) {
        this.page = page;
        this.base = base;
        this.formMethods = formMethods;
        this.params = params;
    }

    void convert(String html) throws IOException {
        int i = 0;
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                int next = html.indexOf('<', i);
                if (next < 0) {
                    next = n;
                }
                addText(decode(html.substring(i, next)));
                i = next;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            int end = html.indexOf('>', i);
            if (end < 0) {
                break;
            }
            String tag = html.substring(i + 1, end);
            i = end + 1;
            boolean closing = tag.startsWith("/");
            String name = tagName(closing ? tag.substring(1) : tag);
            if (!closing && (name.equals("script") || name.equals("style"))) {
                int close = html.toLowerCase().indexOf("</" + name, i);
                i = close < 0 ? n : html.indexOf('>', close) + 1;
                if (i == 0) {
                    i = n;
                }
                continue;
            }
            if (!closing && name.equals("title")) {
                int close = html.toLowerCase().indexOf("</title", i);
                String title = collapse(decode(html.substring(i, close < 0 ? n : close))).trim();
                if (title.length() > 0 && !titleWritten) {
                    page.title(title);
                    titleWritten = true;
                }
                i = close < 0 ? n : html.indexOf('>', close) + 1;
                continue;
            }
            if (!closing && name.equals("textarea")) {
                int close = html.toLowerCase().indexOf("</textarea", i);
                flush();
                Map<String, String> attributes = attributes(tag);
                page.textField(0, value(attributes, "name"), decode(html.substring(i, close < 0 ? n : close)));
                i = close < 0 ? n : html.indexOf('>', close) + 1;
                continue;
            }
            if (!closing && name.equals("select")) {
                int close = html.toLowerCase().indexOf("</select", i);
                flush();
                select(attributes(tag), html.substring(i, close < 0 ? n : close));
                i = close < 0 ? n : html.indexOf('>', close) + 1;
                continue;
            }
            element(name, closing, attributes(tag));
        }
        flush();
    }

    private void element(String name, boolean closing, Map<String, String> attributes) throws IOException {
        if (name.matches("h[1-6]")) {
            flush();
            page.endLine();
            if (closing) {
                headingDepth = Math.max(0, headingDepth - 1);
                page.lineBreak();
            } else {
                headingDepth++;
            }
        } else if (name.equals("p") || name.equals("div") || name.equals("table") || name.equals("ul")
                || name.equals("ol") || name.equals("blockquote") || name.equals("pre")) {
            flush();
            page.paragraph();
        } else if (name.equals("br") || name.equals("tr")) {
            flush();
            page.lineBreak();
        } else if (name.equals("li") && !closing) {
            flush();
            page.endLine();
            text.append("\u2022 ");
        } else if (name.equals("hr")) {
            flush();
            page.rule();
        } else if (name.equals("b") || name.equals("strong")) {
            flush();
            boldDepth = Math.max(0, boldDepth + (closing ? -1 : 1));
        } else if (name.equals("a")) {
            flush();
            if (closing) {
                if (inLink) {
                    page.linkEnd();
                    inLink = false;
                }
            } else if (attributes.containsKey("href") && !inLink) {
                String href = attributes.get("href");
                if (!href.toLowerCase().startsWith("javascript:")) {
                    page.linkStart(resolve(href));
                    inLink = true;
                }
            }
        } else if (name.equals("form")) {
            flush();
            if (closing) {
                page.formEnd();
            } else {
                String action = resolve(attributes.containsKey("action") ? attributes.get("action") : "");
                boolean post = "post".equalsIgnoreCase(attributes.get("method"));
                formMethods.put(action, post ? "post" : "get");
                page.paragraph();
                page.formStart(action, post);
            }
        } else if (name.equals("input") && !closing) {
            flush();
            input(attributes);
        } else if (name.equals("label") && closing) {
            flush();
        } else if (name.equals("img") && !closing) {
            flush();
            image(attributes);
        }
    }

    /** A select and its options; an option without a value sends its text. */
    private void select(Map<String, String> attributes, String inner) throws IOException {
        List<String[]> options = new ArrayList<String[]>();
        String lower = inner.toLowerCase();
        for (int at = lower.indexOf("<option"), end; at >= 0 && (end = inner.indexOf('>', at)) > 0; at = lower.indexOf("<option", end)) {
            Map<String, String> option = attributes(inner.substring(at + 1, end));
            int textEnd = inner.indexOf('<', end);
            String label = collapse(decode(inner.substring(end + 1, textEnd < 0 ? inner.length() : textEnd))).trim();
            options.add(new String[] {label, option.containsKey("value") ? option.get("value") : label, option.containsKey("selected") ? "" : null});
        }
        page.select(value(attributes, "name"), attributes.containsKey("multiple"), options);
    }

    /**
     * An image fetched from the page's server and scaled to the screen's width (less the page's
     * margins): its data, or only its place when the client has images off or it is too big for
     * a record; its alt text when it can't be had.
     */
    private void image(Map<String, String> attributes) throws IOException {
        BufferedImage picture = null;
        try {
            URLConnection connection = new URL(resolve(value(attributes, "src"))).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            picture = ImageIO.read(connection.getInputStream());
        } catch (IOException e) {
        }
        if (picture == null) {
            text.append(value(attributes, "alt"));
            return;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int max = device("w", width + 6) - 6;
        if (width > max && max > 0) {
            height = Math.max(1, height * max / width);
            width = max;
        }
        boolean jpeg = "image/jpeg".equals(params.get('k'));
        BufferedImage scaled = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(picture, 0, 0, width, height, jpeg ? Color.WHITE : null, null);
        g.dispose();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(scaled, jpeg ? "jpeg" : "png", data);
        if (device("i", 1) == 2 || data.size() > 0xFFFF) {
            page.placeholder(width, height);
        } else {
            page.image(data.toByteArray(), width, height);
        }
    }

    /** A number of the client's device description (parameter d, "w:240;h:320;...;i:1;..."). */
    private int device(String key, int otherwise) {
        String d = ";" + (params.get('d') == null ? "" : params.get('d')) + ";";
        int at = d.indexOf(";" + key + ":");
        try {
            return at < 0 ? otherwise : Integer.parseInt(d.substring(at + key.length() + 2, d.indexOf(';', at + 1)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private void input(Map<String, String> attributes) throws IOException {
        String type = value(attributes, "type").toLowerCase();
        String name = value(attributes, "name");
        String value = value(attributes, "value");
        if (type.equals("hidden")) {
            page.hiddenField(name, value);
        } else if (type.equals("password")) {
            page.passwordField(name, value);
        } else if (type.equals("checkbox")) {
            page.checkbox(name, attributes.containsKey("value") ? value : "on", attributes.containsKey("checked"));
        } else if (type.equals("file")) {
            page.object(name);
        } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
            page.submit(name, value.length() > 0 ? value : "Submit");
        } else if (type.equals("") || type.equals("text") || type.equals("search") || type.equals("email")
                || type.equals("url") || type.equals("tel") || type.equals("number")) {
            page.textField(type.equals("number") ? 1 : type.equals("tel") ? 2 : type.equals("url") ? 3 : 0, name, value);
        }
    }

    private void addText(String s) {
        text.append(s);
    }

    /** Writes the collected text in the font its markup asks for. */
    private void flush() throws IOException {
        String s = collapse(text.toString());
        text.setLength(0);
        if (s.startsWith(" ") && (page.lineEmpty || spaced)) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return;
        }
        spaced = s.endsWith(" ");
        int font = inLink ? PageWriter.LINK : headingDepth > 0 ? PageWriter.HEADING : boldDepth > 0 ? PageWriter.BOLD : PageWriter.BODY;
        page.text(s, font);
    }

    private String resolve(String href) {
        // an absolute address stays as written (new URL turns file:///c/ into file:/c/)
        if (href.trim().matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
            return href.trim();
        }
        try {
            return new URL(base, href.trim()).toString();
        } catch (Exception e) {
            return href;
        }
    }

    private static String tagName(String tag) {
        int i = 0;
        while (i < tag.length() && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '/' && tag.charAt(i) != '>') {
            i++;
        }
        return tag.substring(0, i).toLowerCase();
    }

    private static String value(Map<String, String> attributes, String name) {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<String, String>();
        int i = tagName(tag.startsWith("/") ? tag.substring(1) : tag).length() + (tag.startsWith("/") ? 1 : 0);
        int n = tag.length();
        while (i < n) {
            while (i < n && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) {
                i++;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '=' && tag.charAt(i) != '/') {
                i++;
            }
            if (i == start) {
                i++;
                continue;
            }
            String key = tag.substring(start, i).toLowerCase();
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    char quote = tag.charAt(i++);
                    int end = tag.indexOf(quote, i);
                    if (end < 0) {
                        end = n;
                    }
                    value = tag.substring(i, end);
                    i = end + 1;
                } else {
                    int vs = i;
                    while (i < n && !Character.isWhitespace(tag.charAt(i))) {
                        i++;
                    }
                    value = tag.substring(vs, i);
                }
            }
            attributes.put(key, decode(value));
        }
        return attributes;
    }

    private static String collapse(String s) {
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                space = true;
            } else {
                if (space) {
                    out.append(' ');
                }
                space = false;
                out.append(c);
            }
        }
        if (space) {
            out.append(' ');
        }
        return out.toString();
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String entity = s.substring(i + 1, semi);
                String replacement = null;
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    try {
                        replacement = String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
                    } catch (NumberFormatException e) {
                    }
                } else if (entity.startsWith("#")) {
                    try {
                        replacement = String.valueOf((char) Integer.parseInt(entity.substring(1)));
                    } catch (NumberFormatException e) {
                    }
                } else if (entity.equals("amp")) {
                    replacement = "&";
                } else if (entity.equals("lt")) {
                    replacement = "<";
                } else if (entity.equals("gt")) {
                    replacement = ">";
                } else if (entity.equals("quot")) {
                    replacement = "\"";
                } else if (entity.equals("apos")) {
                    replacement = "'";
                } else if (entity.equals("nbsp")) {
                    replacement = " ";
                }
                if (replacement != null) {
                    out.append(replacement);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
