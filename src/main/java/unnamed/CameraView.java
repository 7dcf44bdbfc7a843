package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;
import multime.media.Manager;

/**
 * The photo of page 117: the capture player and its viewfinder (on this screen when the
 * viewfinder has a screen of its own), the photo taken, its preview, and its upload to "pu:".
 */
public final class CameraView extends Canvas {
    public Player player;
    public VideoControl videoControl;
    public byte[] photoData;
    public int photoWidth;
    public int photoHeight;
    /** The camera of the next capture, -1 the device's own choice. */
    public static int cameraId = -1;
    private final AppMain canvas;
    /** The upload object the photo is sent as (its form action is "pu:"). */
    private final PageItem item;

    static { MultiME.classLoaded("cv"); }

    public CameraView(AppMain canvas, PageItem item) {
        this.canvas = canvas;
        this.item = item;
    }

    /** True when the device can take photos. */
    public static boolean supported() {
        String[] protocols = Manager.getSupportedProtocols(null);
        for (int i = 0; protocols != null && i < protocols.length; i++) {
            if ("capture".equals(protocols[i])) {
                return true;
            }
        }
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    /** Ends the viewfinder and drops the player. */
    public final void release() {
        if (player != null) {
            try {
                if (videoControl != null) {
                    videoControl.setVisible(false);
                }
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        videoControl = null;
        if (canvas.display.getCurrent() == this) {
            canvas.display.setCurrent(canvas);
        }
    }

    /**
     * Takes the photo at the size of the viewfinder, ends the viewfinder and shows page 117 with
     * the preview.
     */
    public final void capture() {
        if (videoControl == null) {
            return;
        }
        try {
            photoWidth = videoControl.getDisplayWidth();
            photoHeight = videoControl.getDisplayHeight();
            photoData = videoControl.getSnapshot(photoWidth > 0 ? "encoding=png&width=" + photoWidth + "&height=" + photoHeight : null);
        } catch (Exception e) {
            release();
            canvas.showAlert(e.toString());
            return;
        }
        release();
        Config.previewImages[2] = null;
        canvas.cameraMode = false;
        canvas.openPage(117);
    }

    /**
     * The photo data is not PNG (CloseTask 23): it is decoded here, off the page builder, and the
     * page shows it once that is done.
     */
    public final void preparePhoto() {
        try {
            Image image = Image.createImage(photoData, 0, photoData.length);
            photoWidth = image.getWidth();
            photoHeight = image.getHeight();
            Config.previewImages[2] = image;
        } catch (Throwable e) {
            photoWidth = 0;
        }
        canvas.openPage(117);
        Config.pendingTask = null;
    }

    /** Sends the photo to the gateway as the upload of the object's form action. */
    public final void post() {
        byte[] data = photoData;
        photoData = null;
        Config.previewImages[2] = null;
        canvas.camera = null;
        canvas.cameraMode = false;
        canvas.activeWindow.openUrl(item.formAction, false, true, "", item.name, data);
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Any key of the separate camera screen takes the photo. */
    protected final void keyPressed(int keyCode) {
        capture();
    }

    protected final void pointerPressed(int x, int y) {
        capture();
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("cv"); }
    public static void staticSuperCleaningRoutine() { cameraId = -1; }
}
