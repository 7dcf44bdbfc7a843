package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * The connection set-up of pages 17457/17458: the gateway address with the proxy host, user and
 * key it is reached through, kept in record store "cm".
 */
public final class ConnectionManager {
    private String url;
    private String key = "";
    private String proxyUser = "";
    private String proxyHost = "";

    public ConnectionManager() {
        url = Config.connectionUrl;
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore("cm", true, "cm");
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                url = in.readUTF();
                key = in.readUTF();
                proxyUser = in.readUTF();
                proxyHost = in.readUTF();
            }
        } catch (Exception e) {
        }
        Config.closeRecordStore(rs);
    }

    public String getUrl() {
        return url;
    }

    public String getProxy() {
        return proxyUser;
    }

    public String getKey() {
        return key;
    }

    /** Keeps the values; on the first run they are also put to use. */
    public void configure(String url, String key, String proxyUser, String proxyHost, boolean first) {
        this.url = url;
        this.key = key;
        this.proxyUser = proxyUser;
        this.proxyHost = proxyHost;
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(url);
            out.writeUTF(key);
            out.writeUTF(proxyUser);
            out.writeUTF(proxyHost);
            byte[] data = bytes.toByteArray();
            rs = MultiME.openRecordStore("cm", true, "cm");
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        Config.closeRecordStore(rs);
        if (first) {
            connect(proxyHost);
        }
    }

    /** Makes the configured address the gateway (reached through host when one is given) and opens the start page. */
    public void connect(String host) {
        Config.connectionUrl = url;
        Config.setSecureExchange(Config.isSecureUrl(url));
        Config.proxyAddress = host.length() > 0 ? Config.parseHost(host) : null;
        Config.save();
        AppMain.instance.openPage(65);
    }
}
