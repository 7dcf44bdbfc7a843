// Stand-in for javax.microedition.media.control.VideoControl (JSR-135, Mobile Media API).
// MicroEmulator's microemu-midp has only the MIDP 2 audio subset of javax.microedition.media
// (Manager, Player, Control, ToneControl, VolumeControl, ...), not VideoControl or GUIControl.
// Compile-only: the members the program calls, with JSR-135's constant and exceptions; the
// GUIControl members it uses (initDisplayMode, USE_GUI_PRIMITIVE) are declared here directly.
// Under MicroEmulator, Manager.createPlayer("capture://...") returns null, so no object ever
// implements this interface at run time.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
   int USE_GUI_PRIMITIVE = 0;
   int USE_DIRECT_VIDEO = 1;

   Object initDisplayMode(int mode, Object arg);

   void setDisplayLocation(int x, int y);

   void setDisplaySize(int width, int height) throws MediaException;

   int getDisplayWidth();

   int getDisplayHeight();

   void setVisible(boolean visible);

   // Not called by the present sources; for the camera code that reads the photo.
   byte[] getSnapshot(String imageType) throws MediaException;
}
