// Part of the gateway stand-in (GatewayServer): the gateway's own services that are not web
// pages. "pu:" takes an upload (the client's photo or file) and tells what arrived. /sync on the
// stand-in's own address keeps the bookmarks a user sends (the client's list records, "b4") and
// gives them back as the client's sync page. GET /feeds lists the stand-in's pages as the feed
// items of the client's link service.
package gateway;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Services {
    private final Map<String, List<Object[]>> bookmarks = new ConcurrentHashMap<String, List<Object[]>>();
    private final File pages;
    private final int port;

    Services(File pages, int port) {
        this.pages = pages;
        this.port = port;
    }

    /** Answers the request when it is for one of the services; false for a web page. */
    boolean answer(PageWriter page, String url, String form, byte[] upload) throws IOException {
        if ("pu:".equals(url)) {
            upload(page, form, upload);
            return true;
        }
        URL own;
        try {
            own = new URL(url);
        } catch (Exception e) {
            return false;
        }
        if (own.getPort() != port || !("127.0.0.1".equals(own.getHost()) || "localhost".equals(own.getHost()))) {
            return false;
        }
        page.address(url);
        if (own.getPath().equals("/sync")) {
            Map<String, String> query = GatewayServer.parseQuery(own.getQuery());
            String user = query.containsKey("u") ? query.get("u") : "";
            if (upload.length > 0) {
                List<Object[]> entries = readRecords(upload);
                bookmarks.put(user, entries);
                page.title("Synchronize");
                page.text(entries.size() + " bookmarks of " + user + " were saved.", PageWriter.BODY);
            } else {
                syncPage(page, url, user);
            }
            return true;
        }
        return false;
    }

    private static void upload(PageWriter page, String name, byte[] data) throws IOException {
        page.title("Upload received");
        String size = "";
        if (data.length > 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 16, 8));
            size = ", PNG " + in.readInt() + "x" + in.readInt();
        }
        page.text("Received " + (name == null || name.length() == 0 ? "upload" : name) + ": " + data.length + " bytes" + size, PageWriter.BODY);
    }

    /** The records of the client's list writer: count, then index, url, label, data, tag, path. */
    private static List<Object[]> readRecords(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        List<Object[]> entries = new ArrayList<Object[]>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.readShort();
            String url = in.readUTF();
            String label = in.readUTF();
            byte[] icon = new byte[in.readUnsignedShort()];
            in.readFully(icon);
            in.readByte();
            String path = in.readUTF();
            entries.add(new Object[] {url, label, icon, path.length() == 0 ? "/" : path});
        }
        return entries;
    }

    /**
     * The page the client syncs from: the address first, then the marker "#bookmarks", then per
     * entry a link whose text is its address, its icon, and its label as "label"`; a link
     * starting with 'o' names the folder of the entries after it.
     */
    private void syncPage(PageWriter page, String url, String user) throws IOException {
        page.text(url, PageWriter.BODY);
        page.text("#bookmarks", PageWriter.BODY);
        List<Object[]> entries = bookmarks.containsKey(user) ? bookmarks.get(user) : new ArrayList<Object[]>();
        for (int pass = 0; pass < 2; pass++) {
            String folder = "/";
            for (Object[] entry : entries) {
                boolean root = "/".equals(entry[3]);
                if (root != (pass == 0)) {
                    continue;
                }
                if (!folder.equals(entry[3])) {
                    folder = (String) entry[3];
                    item(page, "o:" + folder, null, folder);
                }
                item(page, (String) entry[0], (byte[]) entry[2], (String) entry[1]);
            }
        }
    }

    private static void item(PageWriter page, String link, byte[] icon, String label) throws IOException {
        page.linkStart(link);
        page.text(link, PageWriter.LINK);
        page.linkEnd();
        page.image(icon == null || icon.length == 0 ? PageWriter.BLANK_ICON : icon, 12, 12);
        page.text("\"" + label + "\"`", PageWriter.BODY);
        page.lineBreak();
    }

    /** The feed items of the link service (GET /feeds): per page of the site, "address TAB title". */
    byte[] feeds() throws IOException {
        StringBuilder list = new StringBuilder();
        File[] files = pages.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".html")) {
                continue;
            }
            String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            int start = html.indexOf("<title>");
            int end = html.indexOf("</title>");
            String title = start >= 0 && end > start ? html.substring(start + 7, end).trim() : file.getName();
            list.append("http://127.0.0.1:").append(port).append("/pages/").append(file.getName()).append('\t').append(title).append('\n');
        }
        return list.toString().getBytes("UTF-8");
    }
}
