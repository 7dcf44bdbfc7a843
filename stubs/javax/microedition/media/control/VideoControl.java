// Stand-in for javax.microedition.media.control.VideoControl (JSR-135, Mobile Media API).
// MicroEmulator's microemu-midp has only the MIDP 2 audio subset of javax.microedition.media
// (Manager, Player, Control, ToneControl, VolumeControl, ...), not VideoControl or GUIControl.
// The members the program calls, with JSR-135's constants and exceptions; the GUIControl
// members (initDisplayMode, USE_GUI_PRIMITIVE) are declared here directly. The camera stand-in
// multime.media.CameraPlayer implements it.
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

   byte[] getSnapshot(String imageType) throws MediaException;
}
