// Stand-in for the browser's gateway server, which is not available. It does the gateway's work
// plainly, on this machine only (127.0.0.1): it takes the client's request (an HTTP POST, or the
// multiplexed socket protocol of unnamed.MuxChannel, on the same port), fetches the requested URL
// over HTTP, turns the HTML's title, text, headings, paragraphs, links, images and forms into the
// page records the client reads, and answers. Both exchanges are spoken: the plain one and the
// secure one (key agreed in a type-2 header record, SHA-256 keystream, HMAC-SHA-256 per record;
// see unnamed.Config.RecordCipher). It also serves a small site of its own for runs and tests:
// the HTML files of stubs/gateway/pages/ at /pages/..., and /echo, which lists the form fields
// it receives. A connection that starts with a TLS ClientHello (ssl://, https://) is served the
// same way inside TLS, with a self-signed key for 127.0.0.1 (see keyFile).
//
//    java -cp target/classes gateway.GatewayServer [port [pages folder]]    (port 8080 by default)
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each accepted connection runs on its own daemon thread, where handle looks at the first byte:
 * 0x16 wraps the socket in TLS and handles it again, 0 starts the socket protocol, and anything
 * else is read as HTTP, whose POST bodies starting with 0 carry the same plain or secure exchange.
 * Every exchange ends in page, which parses the request values, registers clients that lack value
 * c, and lets Services answer its own addresses before fetching the URL and converting it with
 * HtmlConverter. All threads share the form methods learned from converted pages, the client
 * registry, and the single key pair made when the server is constructed.
 */
public final class GatewayServer {
    public static final int DEFAULT_PORT = 8080;

    private final ServerSocket server;
    private final File pages;
    private final Map<String, String> formMethods = new ConcurrentHashMap<String, String>();
    // the clients registered: name and the two values of their record 119, by client id (q)
    private final Map<String, String[]> clients = new ConcurrentHashMap<String, String[]>();
    private Services services;
    private volatile boolean running = true;

    // the key offered in type-2 header records, one for the server's run
    private final SecureRandom random = new SecureRandom();
    private final BigInteger modulus = BigInteger.probablePrime(1280, random);
    private final BigInteger secret = new BigInteger(256, random);
    private final BigInteger publicValue = BigInteger.valueOf(2).modPow(secret, modulus);
    private final byte[] keyData = new byte[16];
    private final long keyId;

    public GatewayServer(int port, File pages) throws IOException {
        this.pages = pages;
        random.nextBytes(keyData);
        long id;
        do {
            id = random.nextLong();
        } while (id == 0);
        keyId = id;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File pages = new File(args.length > 1 ? args[1] : "stubs/gateway/pages");
        GatewayServer gateway = new GatewayServer(port, pages);
        System.out.println("gateway stand-in on http://127.0.0.1:" + gateway.getPort() + "/ and socket://127.0.0.1:"
                + gateway.getPort() + ", pages from " + pages.getAbsolutePath());
        System.out.println("TLS (ssl://127.0.0.1:" + gateway.getPort() + ", https://127.0.0.1:" + gateway.getPort()
                + "/) with the self-signed key in " + keyFile().getAbsolutePath() + " (PKCS12, password " + KEY_PASSWORD + ")");
        gateway.serve();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // the services of the gateway itself (upload, bookmark sync, feeds)
    private synchronized Services services() {
        if (services == null) {
            services = new Services(pages, getPort());
        }
        return services;
    }

    /** Starts serving on a daemon thread (for tests). */
    public GatewayServer start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "gateway");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
        }
    }

    void serve() {
        while (running) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
                continue;
            }
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        handle(socket);
                    } catch (Exception e) {
                        if (System.getProperty("gateway.debug") != null) e.printStackTrace();
                        // the client went away
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }, "gateway-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream raw = socket.getInputStream();
        int first = raw.read();
        if (first == -1) {
            return;
        }
        if (first == 0x16) {
            // a TLS ClientHello (ssl://, https://): the same exchanges inside TLS, with the stand-in's key
            Socket tls = tls().createSocket(socket, new java.io.ByteArrayInputStream(new byte[] {0x16}), true);
            try {
                handle(tls);
            } finally {
                tls.close();
            }
            return;
        }
        DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream(new byte[] {(byte) first}), raw)));
        DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
        in.mark(1);
        first = in.read();
        if (first == 0) {
            // socket://: 0, then 0 plain or 1 secure, then packets
            socketSession(in, out, in.read() == 1);
        } else if (first != -1) {
            in.reset();
            http(in, out);
        }
    }

    // ---- TLS on the same port

    private static final String KEY_PASSWORD = "gateway";
    private static File keyFile;
    private static SSLSocketFactory tlsFactory;

    /**
     * The stand-in's self-signed key for 127.0.0.1 and localhost in a PKCS12 file (password
     * "gateway"), made once by the JDK's keytool: at the path of property gateway.keystore (kept,
     * and reused when it is there), or in a temporary file.
     */
    static synchronized File keyFile() throws IOException {
        if (keyFile == null) {
            String path = System.getProperty("gateway.keystore");
            File file = path != null ? new File(path) : File.createTempFile("gateway", ".p12");
            if (path == null) {
                file.delete();
                file.deleteOnExit();
            }
            if (!file.isFile()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                        + "keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity",
                        "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                        .redirectErrorStream(true).start();
                String output = new String(readAll(keytool.getInputStream()), "UTF-8");
                try {
                    keytool.waitFor();
                } catch (InterruptedException e) {
                    throw new IOException(e.toString());
                }
                if (!file.isFile()) {
                    throw new IOException("keytool made no key: " + output);
                }
            }
            keyFile = file;
        }
        return keyFile;
    }

    private static synchronized SSLSocketFactory tls() throws IOException {
        if (tlsFactory == null) {
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                InputStream in = new java.io.FileInputStream(keyFile());
                try {
                    store.load(in, KEY_PASSWORD.toCharArray());
                } finally {
                    in.close();
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, KEY_PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), null, null);
                tlsFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e.toString());
            }
        }
        return tlsFactory;
    }

    // ---- HTTP

    private void http(DataInputStream in, DataOutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, headers);
        String path = target;
        String query = null;
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        if (path.startsWith("/pages/")) {
            File file = new File(pages, path.substring(7).replace("..", ""));
            if (file.isFile()) {
                respond(out, 200, "text/html; charset=UTF-8", Files.readAllBytes(file.toPath()));
            } else {
                respond(out, 404, "text/html; charset=UTF-8", ("<html><head><title>Not found</title></head><body><p>"
                        + escape(path) + " is not among the stand-in's pages.</p></body></html>").getBytes("UTF-8"));
            }
        } else if (path.equals("/feeds")) {
            respond(out, 200, "text/plain; charset=UTF-8", services().feeds());
        } else if (path.equals("/echo")) {
            String fields = "POST".equals(method) ? new String(body, "ISO-8859-1") : query;
            respond(out, 200, "text/html; charset=UTF-8", echoPage(method, fields).getBytes("UTF-8"));
        } else if ("POST".equals(method) && body.length >= 2 && body[0] == 0) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (body[1] == 0) {
                response.write(page(body, 2, body.length));
            } else {
                secureExchange(new DataInputStream(new java.io.ByteArrayInputStream(body, 2, body.length - 2)),
                        new DataOutputStream(response));
            }
            respond(out, 200, "application/octet-stream", response.toByteArray());
        } else {
            // the client's keep-alive ping and warm-up, and anything else
            respond(out, 200, "text/plain", "gateway stand-in\n".getBytes("UTF-8"));
        }
    }

    private static byte[] readBody(DataInputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            String size;
            while ((size = readLine(in)) != null) {
                int semicolon = size.indexOf(';');
                int n = Integer.parseInt((semicolon >= 0 ? size.substring(0, semicolon) : size).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && size.length() > 0) {
                    }
                    break;
                }
                byte[] chunk = new byte[n];
                in.readFully(chunk);
                body.write(chunk);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            byte[] data = new byte[Integer.parseInt(headers.get("content-length"))];
            in.readFully(data);
            body.write(data);
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static void respond(DataOutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String echoPage(String method, String fields) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Form received</title></head><body>");
        html.append("<h1>Form received</h1><p>The form was sent with ").append(method).append(".</p><ul>");
        Map<String, String> values = parseQuery(fields);
        if (values.isEmpty()) {
            html.append("<li>(no fields)</li>");
        }
        for (Map.Entry<String, String> field : values.entrySet()) {
            html.append("<li>").append(escape(field.getKey())).append(" = ").append(escape(field.getValue())).append("</li>");
        }
        html.append("</ul><p><a href=\"/pages/index.html\">Back to the start page</a></p></body></html>");
        return html.toString();
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (query == null) {
            return values;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            // a name sent more than once (a multiple select) lists its values
            values.put(key, values.containsKey(key) ? values.get(key) + ", " + value : value);
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- socket protocol (unnamed.MuxChannel)

    private void socketSession(DataInputStream rawIn, DataOutputStream rawOut, boolean secure) throws IOException {
        DataInputStream in = rawIn;
        OutputStream sink = rawOut;
        Keys keys = null;
        if (secure) {
            while (true) {
                keys = readPrefix(rawIn);
                if (keys != null) {
                    break;
                }
                writeKeyOffer(rawOut);
                rawOut.flush();
            }
            writeConfirm(rawOut, keys);
            rawOut.flush();
            in = new DataInputStream(new RecordInput(rawIn, keys));
            sink = new RecordOutput(rawOut, keys);
        }
        DataOutputStream out = new DataOutputStream(sink);
        Map<Integer, ByteArrayOutputStream> streams = new HashMap<Integer, ByteArrayOutputStream>();
        while (true) {
            int type;
            try {
                type = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            int length = in.readUnsignedShort();
            byte[] payload = new byte[length];
            in.readFully(payload);
            int streamId = length >= 2 ? (payload[0] & 0xff) << 8 | payload[1] & 0xff : 0;
            if (type == 5) {
                streams.put(streamId, new ByteArrayOutputStream());
            } else if (type == 10 || type == 11) {
                ByteArrayOutputStream request = streams.get(streamId);
                if (request == null) {
                    streams.put(streamId, request = new ByteArrayOutputStream());
                }
                request.write(payload, 2, length - 2);
                if (type == 11) {
                    streams.remove(streamId);
                    byte[] params = request.toByteArray();
                    byte[] page = page(params, 0, params.length);
                    for (int off = 0; off < page.length; off += 65533) {
                        int n = Math.min(65533, page.length - off);
                        out.writeByte(10);
                        out.writeShort(n + 2);
                        out.writeShort(streamId);
                        out.write(page, off, n);
                        out.flush();
                    }
                    out.writeByte(6);
                    out.writeShort(2);
                    out.writeShort(streamId);
                    out.flush();
                }
            }
            // 128 (the client's hello) and 7 (a closed stream) need no answer
        }
    }

    // ---- secure exchange

    /** The keys of one exchange (an HTTP request or a socket connection). */
    private static final class Keys {
        final Stream send;
        final Stream receive;

        Keys(byte[] master, byte[] nonce) throws IOException {
            receive = new Stream(derive(master, nonce, 1), derive(master, nonce, 2), true);
            send = new Stream(derive(master, nonce, 3), derive(master, nonce, 4), false);
        }
    }

    /** One direction: keystream, HMAC key and record number. */
    private static final class Stream {
        private final byte[] streamKey;
        private final Mac mac;
        private final boolean decrypt;
        private byte[] block = new byte[32];
        private int pos = 32;
        private int counter;
        int sequence;

        Stream(byte[] streamKey, byte[] macKey, boolean decrypt) throws IOException {
            this.streamKey = streamKey;
            this.decrypt = decrypt;
            try {
                mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        }

        void begin() {
            int n = sequence++;
            mac.update(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        }

        void crypt(byte[] data, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) {
                if (pos == 32) {
                    MessageDigest digest = sha256();
                    digest.update(streamKey);
                    digest.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
                    counter++;
                    block = digest.digest();
                    pos = 0;
                }
                if (decrypt) {
                    mac.update(data[i]);
                }
                data[i] ^= block[pos++];
                if (!decrypt) {
                    mac.update(data[i]);
                }
            }
        }

        byte[] finish() {
            return mac.doFinal();
        }
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    private static byte[] derive(byte[] master, byte[] nonce, int label) throws IOException {
        MessageDigest digest = sha256();
        digest.update(master);
        digest.update(nonce);
        digest.update((byte) label);
        return digest.digest();
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, result, length - n, n);
        return result;
    }

    /** Reads the client's prefix; null when it has no key the gateway knows. */
    private Keys readPrefix(DataInputStream in) throws IOException {
        long id = in.readLong();
        if (id == 0) {
            return null;
        }
        byte[] clientValue = new byte[in.readUnsignedShort()];
        in.readFully(clientValue);
        byte[] nonce = new byte[16];
        in.readFully(nonce);
        if (id != keyId) {
            return null;
        }
        BigInteger shared = new BigInteger(1, clientValue).modPow(secret, modulus);
        MessageDigest digest = sha256();
        digest.update(fixed(shared, 160));
        digest.update(keyData);
        return new Keys(digest.digest(), nonce);
    }

    /** Type 2: data, the 160-byte modulus, m, the key id, the public value of (m << 2) + 128 bytes. */
    private void writeKeyOffer(DataOutputStream out) throws IOException {
        out.writeByte(2);
        out.writeByte(keyData.length);
        out.write(keyData);
        out.write(fixed(modulus, 160));
        out.writeByte(8);
        out.writeLong(keyId);
        out.write(fixed(publicValue, 160));
    }

    /** Type 3: the MAC of nothing, which shows the gateway has the same keys. */
    private static void writeConfirm(DataOutputStream out, Keys keys) throws IOException {
        out.writeByte(3);
        out.write(keys.send.finish());
    }

    private void secureExchange(DataInputStream in, DataOutputStream out) throws IOException {
        Keys keys = readPrefix(in);
        if (keys == null) {
            writeKeyOffer(out);
            return;
        }
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        RecordInput records = new RecordInput(in, keys);
        byte[] buffer = new byte[2048];
        int n;
        while ((n = records.read(buffer, 0, buffer.length)) > 0) {
            params.write(buffer, 0, n);
        }
        byte[] request = params.toByteArray();
        writeConfirm(out, keys);
        RecordOutput response = new RecordOutput(out, keys);
        response.write(page(request, 0, request.length));
        response.flush();
    }

    /** Reads DATA records: type 4, length, payload, 32-byte MAC; a wrong MAC ends the exchange. */
    private static final class RecordInput extends InputStream {
        private final DataInputStream in;
        private final Stream stream;
        private byte[] data = new byte[0];
        private int pos;

        RecordInput(DataInputStream in, Keys keys) {
            this.in = in;
            this.stream = keys.receive;
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (pos == data.length) {
                byte[] header = new byte[3];
                int first = in.read();
                if (first < 0) {
                    return -1;
                }
                header[0] = (byte) first;
                in.readFully(header, 1, 2);
                stream.begin();
                stream.crypt(header, 0, 3);
                int length = (header[1] & 0xff) << 8 | header[2] & 0xff;
                if (header[0] != 4 || length > 2048) {
                    throw new IOException("Invalid DATA record.");
                }
                data = new byte[length];
                in.readFully(data);
                stream.crypt(data, 0, length);
                byte[] mac = new byte[32];
                in.readFully(mac);
                if (!MessageDigest.isEqual(mac, stream.finish())) {
                    throw new IOException("Invalid DATA record.");
                }
                pos = 0;
                if (length == 0) {
                    return 0;
                }
            }
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    /** Writes what it is given as DATA records of at most 2048 bytes when flushed. */
    private static final class RecordOutput extends OutputStream {
        private final DataOutputStream out;
        private final Stream stream;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        RecordOutput(DataOutputStream out, Keys keys) {
            this.out = out;
            this.stream = keys.send;
        }

        public void write(int b) {
            pending.write(b);
        }

        public void write(byte[] b, int off, int len) {
            pending.write(b, off, len);
        }

        public void flush() throws IOException {
            byte[] data = pending.toByteArray();
            pending.reset();
            for (int off = 0; off < data.length; off += 2048) {
                int n = Math.min(2048, data.length - off);
                byte[] record = new byte[3 + n];
                record[0] = 4;
                record[1] = (byte) (n >> 8);
                record[2] = (byte) n;
                System.arraycopy(data, off, record, 3, n);
                stream.begin();
                stream.crypt(record, 0, record.length);
                out.write(record);
                out.write(stream.finish());
            }
            out.flush();
        }
    }

    // ---- the gateway's work: request values in, page records out

    /** The request values of the last page asked for. */
    public static volatile Map<Character, String> lastParams;

    /** The page records for a request block of k=v\0 pairs (upload data after them is ignored). */
    byte[] page(byte[] body, int start, int end) throws IOException {
        Map<Character, String> params = lastParams = new HashMap<Character, String>();
        int i = start;
        while (i + 1 < end && body[i + 1] == '=') {
            int j = i + 2;
            while (j < end && body[j] != 0) {
                j++;
            }
            params.put((char) (body[i] & 0xff), new String(body, i + 2, j - i - 2, "UTF-8"));
            i = j + 1;
        }
        String url = requestedUrl(params.get('u'));
        String form = params.get('j');
        PageWriter page = new PageWriter();
        if (params.get('c') == null) {
            // a client without its value c is registered: record 119 with the values made for it
            String id = String.valueOf(params.get('q'));
            String[] client = clients.get(id);
            if (client == null) {
                client = new String[] {id, String.format("%032x", new BigInteger(128, random)),
                    String.format("%048x", new BigInteger(192, random))};
                clients.put(id, client);
            }
            page.session(client[0], client[1], client[2]);
        }
        if (services().answer(page, url, form, java.util.Arrays.copyOfRange(body, i, end))) {
            return page.finish();
        }
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            page.error("Address not supported", "The stand-in gateway fetches http:// and https:// addresses only, not "
                    + (url == null ? "an empty address" : url) + ".");
            return page.finish();
        }
        try {
            fetchInto(page, url, form, params);
        } catch (IOException e) {
            page.error("Page not available", "Fetching " + url + " failed: " + e);
        }
        return page.finish();
    }

    /** The page URL from the value u: the path prefix "/obml/" dropped, and decoded if coded. */
    static String requestedUrl(String value) throws IOException {
        if (value == null) {
            return null;
        }
        int prefix = value.indexOf("/obml/");
        if (prefix < 0 && value.toLowerCase().startsWith("%2fobml%2f")) {
            value = URLDecoder.decode(value, "UTF-8");
            prefix = value.indexOf("/obml/");
        }
        String url = prefix >= 0 ? value.substring(prefix + 6) : value;
        if (url.matches("(?i)(https?|ftp|file)%3a.*")) {
            url = URLDecoder.decode(url, "UTF-8");
        }
        int q = url.indexOf('?');
        if (q > 0 && url.length() == 2 * q + 1 && url.substring(q + 1).equals(url.substring(0, q))) {
            url = url.substring(0, q);
        }
        return url;
    }

    private void fetchInto(PageWriter page, String url, String form, Map<Character, String> params) throws IOException {
        String method = form == null ? "get" : formMethods.get(url);
        boolean post = "post".equals(method);
        String address = url;
        if (form != null && !post) {
            int hash = address.indexOf('#');
            if (hash >= 0) {
                address = address.substring(0, hash);
            }
            address += (address.indexOf('?') >= 0 ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "gateway-stand-in");
        if (post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] data = in == null ? new byte[0] : readAll(in);
        String type = connection.getContentType();
        String charset = "UTF-8";
        if (type != null && type.toLowerCase().indexOf("charset=") >= 0) {
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
        }
        String text;
        try {
            text = new String(data, charset);
        } catch (IOException e) {
            text = new String(data, "ISO-8859-1");
        }
        URL base = connection.getURL();
        connection.disconnect();
        page.address(base.toString());
        page.original = data.length;
        if (type != null && !type.toLowerCase().startsWith("text/html") && !type.toLowerCase().startsWith("application/xhtml")) {
            page.plain(base.toString(), text);
        } else {
            new HtmlConverter(page, base, formMethods, params).convert(text);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
