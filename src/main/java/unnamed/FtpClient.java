package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * The client of a remote file server account (Config.session): an FTP control connection over a
 * socket, with passive-mode data connections for listings and transfers, or active-mode ones
 * (PORT, a MIDP server socket) when passive is off. Replies that are not the expected ones throw
 * an IOException with the server's reply as its message.
 */
public final class FtpClient {
    private StreamConnection control;
    private InputStream in;
    private OutputStream out;
    private StreamConnection data;
    private String host;
    private int timeout;
    private boolean passive;
    private TimerTask keepAlive;
    /** The last reply line of the server, e.g. "550 No such file". */
    public String reply = "";

    public boolean isConnected() {
        return control != null;
    }

    /**
     * Opens the control connection and logs in, with ACCT account when the server asks for it;
     * timeout is in seconds (0 for none), and with keepAlive a NOOP goes every timeout seconds
     * while connected and idle. On any failure the connection is closed again.
     */
    public void connect(String host, int port, String user, String password, String account, int timeout, boolean passive, boolean keepAlive) throws IOException {
        disconnect();
        this.host = host;
        this.timeout = timeout;
        this.passive = passive;
        try {
            control = (StreamConnection) FakeConnector.open("socket://" + host + ":" + port, Connector.READ_WRITE, timeout > 0);
            in = control.openInputStream();
            out = control.openOutputStream();
            expect(readReply(), 2);
            int code = command("USER " + user);
            if (code == 3) {
                code = command("PASS " + password);
            }
            if (code == 3) {
                code = command("ACCT " + account);
            }
            expect(code, 2);
            expect(command("TYPE I"), 2);
            if (keepAlive && timeout > 0) {
                this.keepAlive = new TimerTask() {
                    public void run() {
                        noop();
                    }
                };
                AppMain.instance.timer.schedule(this.keepAlive, timeout * 1000L, timeout * 1000L);
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /** Logs out and closes the connections; never throws. */
    public void disconnect() {
        if (control != null) {
            try {
                command("QUIT");
            } catch (Exception e) {
            }
        }
        close();
    }

    // the keep-alive: NOOP on the control connection while no file operation uses it
    private synchronized void noop() {
        try {
            if (Config.fileOperation == null) {
                command("NOOP");
            }
        } catch (IOException e) {
        }
    }

    private void close() {
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        closeData();
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (control != null) {
                control.close();
            }
        } catch (Exception e) {
        }
        in = null;
        out = null;
        control = null;
    }

    /** The lines of the server's listing of the folder path ("LIST"). */
    public synchronized String[] list(String path) throws IOException {
        InputStream listing = openData("LIST " + path, 0L).openInputStream();
        Vector lines = new Vector();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        try {
            while ((c = listing.read()) != -1) {
                if (c == '\n') {
                    addLine(lines, line);
                } else if (c != '\r') {
                    line.write(c);
                }
            }
            addLine(lines, line);
        } finally {
            listing.close();
        }
        finishTransfer();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void addLine(Vector lines, ByteArrayOutputStream line) throws IOException {
        if (line.size() > 0) {
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
            line.reset();
        }
    }

    /** Checks that path is a folder the server can enter. */
    public void changeDirectory(String path) throws IOException {
        expect(command("CWD " + path), 2);
    }

    /** Deletes the file path, or the empty folder path (ending in '/'). */
    public void delete(String path) throws IOException {
        if (FileUtil.isFile(path)) {
            expect(command("DELE " + path), 2);
        } else {
            expect(command("RMD " + path.substring(0, path.length() - 1)), 2);
        }
    }

    public void rename(String from, String to) throws IOException {
        if (!FileUtil.isFile(from)) {
            from = from.substring(0, from.length() - 1);
        }
        if (!FileUtil.isFile(to)) {
            to = to.substring(0, to.length() - 1);
        }
        expect(command("RNFR " + from), 3);
        expect(command("RNTO " + to), 2);
    }

    public void makeDirectory(String path) throws IOException {
        expect(command("MKD " + path), 2);
    }

    /** Sets the permissions of path ("SITE CHMOD"); mode holds the octal digits, 755 for rwxr-xr-x. */
    public void setPermissions(String path, int mode) throws IOException {
        expect(command("SITE CHMOD " + mode + " " + path), 2);
    }

    /** The data of the file path from offset on; finishTransfer follows the end of the stream. */
    public InputStream retrieve(String path, long offset) throws IOException {
        return openData("RETR " + path, offset).openInputStream();
    }

    /** A stream that writes the file path; finishTransfer follows its close. */
    public OutputStream store(String path) throws IOException {
        return openData("STOR " + path, 0L).openOutputStream();
    }

    /** Closes the data connection and reads the server's closing reply of the transfer. */
    public void finishTransfer() throws IOException {
        closeData();
        expect(readReply(), 2);
    }

    // PASV (or PORT), then the command on the control connection; offset > 0 resumes with REST first
    private StreamConnection openData(String cmd, long offset) throws IOException {
        closeData();
        if (!passive) {
            // the server connects to a server socket of ours, at the address of the control connection
            ServerSocketConnection server = (ServerSocketConnection) FakeConnector.open("socket://:0");
            try {
                String address = ((SocketConnection) control).getLocalAddress();
                int port = server.getLocalPort();
                expect(command("PORT " + address.substring(address.lastIndexOf('/') + 1).replace('.', ',') + "," + (port >> 8) + "," + (port & 255)), 2);
                if (offset > 0L) {
                    expect(command("REST " + offset), 3);
                }
                expect(command(cmd), 1);
                return data = server.acceptAndOpen();
            } finally {
                server.close();
            }
        }
        expect(command("PASV"), 2);
        int open = reply.indexOf('(');
        int close = reply.indexOf(')', open);
        if (open < 0 || close < 0) {
            throw new IOException(reply);
        }
        int[] numbers = new int[6];
        int n = 0;
        int value = 0;
        for (int i = open + 1; i <= close && n < 6; i++) {
            char c = reply.charAt(i);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
            } else {
                numbers[n++] = value;
                value = 0;
            }
        }
        // the address of the reply is ignored: the data connection goes to the control host
        int port = numbers[4] * 256 + numbers[5];
        data = (StreamConnection) FakeConnector.open("socket://" + host + ":" + port, Connector.READ_WRITE, timeout > 0);
        if (offset > 0L) {
            expect(command("REST " + offset), 3);
        }
        expect(command(cmd), 1);
        return data;
    }

    private void closeData() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
            }
            data = null;
        }
    }

    // sends one command and gives the first digit of its reply
    private synchronized int command(String cmd) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write((cmd + "\r\n").getBytes("UTF-8"));
        out.flush();
        return readReply();
    }

    // reads a reply, also one of several lines ("150-..." up to "150 ..."); gives its first digit
    private int readReply() throws IOException {
        String line = readLine();
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            while (!line.startsWith(end)) {
                line = readLine();
            }
        }
        reply = line;
        if (line.length() < 3 || line.charAt(0) < '1' || line.charAt(0) > '5') {
            throw new IOException(line);
        }
        return line.charAt(0) - '0';
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                close();
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    private void expect(int code, int wanted) throws IOException {
        if (code != wanted) {
            throw new IOException(reply);
        }
    }

    static {
        MultiME.classLoaded("fc");
    }
}
