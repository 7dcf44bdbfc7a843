// Stand-in for com.motorola.io.FileSystemRegistry (older vendor file API, used by
// unnamed.FileAccessor). listRoots gives the JSR-75 roots of MicroEmulator's file system
// unchanged ("c/"), which FileAccessor uses as they are in "file:///" + root.
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
   private FileSystemRegistry() {
   }

   public static String[] listRoots() {
      Vector roots = new Vector();
      Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
      while (e != null && e.hasMoreElements()) {
         roots.addElement(e.nextElement());
      }
      String[] result = new String[roots.size()];
      roots.copyInto(result);
      return result;
   }
}
