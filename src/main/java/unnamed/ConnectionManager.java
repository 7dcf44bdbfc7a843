package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * The download manager of page 17457: the address to download, the key, the proxy it is fetched
 * through and the folder it is saved to, kept in record store "cm".
 */
public final class ConnectionManager {
    private String url;
    private String key = "";
    private String proxy = "";
    private String folder = "";

    public ConnectionManager() {
        url = "http://";
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore("cm", true, "cm");
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                url = in.readUTF();
                key = in.readUTF();
                proxy = in.readUTF();
                folder = in.readUTF();
            }
        } catch (Exception e) {
        }
        Config.closeRecordStore(rs);
    }

    public String getUrl() {
        return url;
    }

    public String getProxy() {
        return proxy;
    }

    public String getKey() {
        return key;
    }

    /** Keeps the values; on the first run they are also put to use. */
    public void configure(String url, String key, String proxy, String folder, boolean first) {
        this.url = url;
        this.key = key;
        this.proxy = proxy;
        this.folder = folder;
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(url);
            out.writeUTF(key);
            out.writeUTF(proxy);
            out.writeUTF(folder);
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
            connect(folder);
        }
    }

    /** Downloads the address into folder ("c/dl/" or "file:///c/dl") while the transfer page shows it. */
    public void connect(String folder) {
        new FileOperation(FileOperation.FETCH, url, null, Config.toLocalPath(folder)).start();
    }
}
