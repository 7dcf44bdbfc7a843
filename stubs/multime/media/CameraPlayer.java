// Part of the multime.media.Manager stand-in: the camera. A player for "capture://..." that
// goes through the player states, and whose VideoControl reports a 640x480 video and gives a
// snapshot: a blank (white) PNG of the size asked for ("width=W&height=H" in the image type),
// else of the display size. Nothing is drawn for the viewfinder.
package multime.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
   private final String locator;
   private int state = UNREALIZED;
   private int width = 640;
   private int height = 480;

   CameraPlayer(String locator) {
      this.locator = locator;
   }

   public void realize() throws MediaException {
      check();
      if (state < REALIZED) {
         state = REALIZED;
      }
   }

   public void prefetch() throws MediaException {
      realize();
      if (state < PREFETCHED) {
         state = PREFETCHED;
      }
   }

   public void start() throws MediaException {
      prefetch();
      state = STARTED;
   }

   public void stop() throws MediaException {
      check();
      if (state == STARTED) {
         state = PREFETCHED;
      }
   }

   public void deallocate() {
      if (state > REALIZED && state != CLOSED) {
         state = REALIZED;
      }
   }

   public void close() {
      state = CLOSED;
   }

   private void check() throws MediaException {
      if (state == CLOSED) {
         throw new IllegalStateException("closed");
      }
   }

   public long setMediaTime(long now) throws MediaException {
      return 0;
   }

   public long getMediaTime() {
      return TIME_UNKNOWN;
   }

   public int getState() {
      return state;
   }

   public long getDuration() {
      return TIME_UNKNOWN;
   }

   public String getContentType() {
      return locator.startsWith("capture://image") ? "image/png" : "video/x-raw";
   }

   public void setLoopCount(int count) {
   }

   /**
    * The listener is dropped, so no player events are ever delivered, unlike JSR-135, which
    * reports each state change to its listeners.
    */
   public void addPlayerListener(PlayerListener listener) {
   }

   public void removePlayerListener(PlayerListener listener) {
   }

   /**
    * The list is returned even before realize or after close, where JSR-135 throws
    * IllegalStateException.
    */
   public Control[] getControls() {
      return new Control[] {this};
   }

   /**
    * Any type ending in "VideoControl" matches, and an unrealized player gives null, whereas
    * JSR-135 throws IllegalStateException there.
    */
   public Control getControl(String type) {
      return type != null && type.endsWith("VideoControl") && state != UNREALIZED ? this : null;
   }

   // ---- VideoControl

   public Object initDisplayMode(int mode, Object arg) {
      // null comes back for USE_GUI_PRIMITIVE too, where JSR-135 gives a GUI object (such as an
      // Item) to show.
      return null;
   }

   public void setDisplayLocation(int x, int y) {
   }

   public void setDisplaySize(int w, int h) throws MediaException {
      if (w <= 0 || h <= 0) {
         throw new IllegalArgumentException("size");
      }
      width = w;
      height = h;
   }

   public int getDisplayWidth() {
      return width;
   }

   public int getDisplayHeight() {
      return height;
   }

   public void setVisible(boolean visible) {
   }

   public byte[] getSnapshot(String imageType) throws MediaException {
      if (state == UNREALIZED || state == CLOSED) {
         throw new IllegalStateException("not realized");
      }
      // The encoding is ignored, so the result is always PNG: with the default size,
      // "encoding=jpeg&width=160" gives a 160x480 PNG.
      int w = param(imageType, "width", width);
      int h = param(imageType, "height", height);
      try {
         return blankPng(w, h);
      } catch (IOException e) {
         throw new MediaException(e.toString());
      }
   }

   private static int param(String type, String key, int fallback) {
      if (type == null) {
         return fallback;
      }
      int at = ("&" + type).indexOf("&" + key + "=");
      if (at < 0) {
         return fallback;
      }
      int start = at + key.length() + 1;
      int end = type.indexOf('&', start);
      try {
         int v = Integer.parseInt(type.substring(start, end < 0 ? type.length() : end));
         return v > 0 ? v : fallback;
      } catch (NumberFormatException e) {
         return fallback;
      }
   }

   // A white 8-bit greyscale PNG of w x h.
   static byte[] blankPng(int w, int h) throws IOException {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      byte[] row = new byte[w + 1];
      for (int x = 1; x <= w; x++) {
         row[x] = (byte) 0xFF;
      }
      for (int y = 0; y < h; y++) {
         raw.write(row);
      }
      Deflater deflater = new Deflater();
      deflater.setInput(raw.toByteArray());
      deflater.finish();
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!deflater.finished()) {
         packed.write(buf, 0, deflater.deflate(buf));
      }
      deflater.end();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(png);
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream hd = new DataOutputStream(header);
      hd.writeInt(w);
      hd.writeInt(h);
      hd.write(new byte[] {8, 0, 0, 0, 0});
      chunk(out, "IHDR", header.toByteArray());
      chunk(out, "IDAT", packed.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return png.toByteArray();
   }

   private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
      out.writeInt(data.length);
      byte[] t = type.getBytes("ISO-8859-1");
      out.write(t);
      out.write(data);
      CRC32 crc = new CRC32();
      crc.update(t);
      crc.update(data);
      out.writeInt((int) crc.getValue());
   }
}
