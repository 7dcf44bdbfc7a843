// Stand-in for com.motorola.io.file.FileSystemRegistry (newer vendor file API, used by
// unnamed.FileAccess). listRoots gives the JSR-75 roots of MicroEmulator's file system, each
// with one leading '/' ("/c/"): FileAccess.listRoots cuts off the first character.
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
   private FileSystemRegistry() {
   }

   public static Enumeration listRoots() {
      Vector roots = new Vector();
      Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
      while (e != null && e.hasMoreElements()) {
         roots.addElement("/" + e.nextElement());
      }
      return roots.elements();
   }
}
