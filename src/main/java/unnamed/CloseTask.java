package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A job for the canvas timer or the background runner (Config.runTask). The code says which job:
 * 9 reload after the gateway dropped the session, 11 the four-minute load watchdog, 18 the idle
 * check of the shared socket, 20 close the collected streams and connections, 23 prepare the
 * captured photo, 25 the connection warm-up, 29 the transfer progress tick.
 */
public final class CloseTask extends TimerTask {
    public Vector resources = new Vector();
    public long startTime = -1L;
    private AppMain canvas;
    private int code;

    static { MultiME.classLoaded("ct"); }

    public CloseTask(int code) {
        this(AppMain.instance, code);
    }

    public CloseTask(AppMain canvas, int code) {
        this.canvas = canvas;
        this.code = code;
    }

    public final void run() {
        try {
            switch (code) {
                case 23:
                    if (canvas != null && canvas.camera != null) {
                        canvas.camera.preparePhoto();
                    }
                    break;
                case 29:
                    if (startTime != -1L && AppMain.instance != null) {
                        if (Config.fileOperation != null) {
                            Config.fileOperation.tick(startTime);
                        }
                        AppMain.instance.repaint();
                    }
                    break;
                default:
                    // 9, 11, 18, 20 and 25 are jobs of the network path
                    Config.runNetworkTask(this, code, canvas, resources);
                    break;
            }
        } catch (Throwable e) {
        }
    }

    public static void copyStream(InputStream in, OutputStream out, int len) throws IOException {
        byte[] buffer = new byte[4096];
        // the stores copy within the file operation: its progress counts the bytes, and a cancel
        // stops inside the file (a failed copy, so a move keeps its source)
        FileOperation operation = Config.fileOperation;
        if (operation != null) {
            operation.bytesTotal += len;
        }
        while (len > 0) {
            if (operation != null && operation.cancelled) {
                throw new IOException();
            }
            int n = in.read(buffer, 0, len < buffer.length ? len : buffer.length);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            len -= n;
            if (operation != null) {
                operation.bytesDone += n;
            }
        }
        out.flush();
    }

    /**
     * Null when the bytes are no image; running out of memory is left to the caller.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        try {
            return Image.createImage(data, offset, length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("ct"); }
    public static void staticSuperCleaningRoutine() {}
}
