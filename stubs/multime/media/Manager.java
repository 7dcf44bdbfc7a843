// Stand-in for the multi-MIDlet host's media manager (multime.media.Manager): the host hands
// every locator to javax.microedition.media.Manager, and answers the camera locators
// "capture://image" and "capture://video" itself. MicroEmulator has no camera (its Manager
// returns null for every capture locator), so here the camera is CameraPlayer: a player whose
// VideoControl gives a blank PNG snapshot of the requested size.
package multime.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Manager {
   public static final String TONE_DEVICE_LOCATOR = javax.microedition.media.Manager.TONE_DEVICE_LOCATOR;

   private Manager() {
   }

   public static Player createPlayer(String locator) throws IOException, MediaException {
      if (locator != null && locator.startsWith("capture://")) {
         return new CameraPlayer(locator);
      }
      return javax.microedition.media.Manager.createPlayer(locator);
   }

   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      return javax.microedition.media.Manager.createPlayer(stream, type);
   }

   public static String[] getSupportedContentTypes(String protocol) {
      return javax.microedition.media.Manager.getSupportedContentTypes(protocol);
   }

   // The host's protocols and "capture".
   public static String[] getSupportedProtocols(String contentType) {
      String[] own = javax.microedition.media.Manager.getSupportedProtocols(contentType);
      int n = own == null ? 0 : own.length;
      String[] all = new String[n + 1];
      for (int i = 0; i < n; i++) {
         all[i] = own[i];
      }
      all[n] = "capture";
      return all;
   }

   public static void playTone(int note, int duration, int volume) throws MediaException {
      javax.microedition.media.Manager.playTone(note, duration, volume);
   }
}
