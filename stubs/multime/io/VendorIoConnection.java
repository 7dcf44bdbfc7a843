// Part of the multime.io.FakeConnector stand-in: the connection it returns for file: URLs when
// the stand-in device offers the older vendor file API (unnamed.fileapi=vendor). Implements
// com.motorola.io.FileConnection by handing each call on to MicroEmulator's JSR-75 connection:
// list() turns JSR-75 names into root-relative paths, rename(url) renames within the directory.
package multime.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

final class VendorIoConnection implements com.motorola.io.FileConnection {
   private final javax.microedition.io.file.FileConnection file;
   // Root-relative path of this connection without a leading '/', e.g. "c/dir/" or "c/a.txt".
   private final String path;

   VendorIoConnection(javax.microedition.io.file.FileConnection file, String url) {
      this.file = file;
      this.path = pathOf(url);
   }

   // "file:///c/dir/" or "file://host/c/dir/" gives "c/dir/".
   static String pathOf(String url) {
      String s = url;
      if (s.toLowerCase().startsWith("file://")) {
         s = s.substring(7);
         int slash = s.indexOf('/');
         s = slash < 0 ? "" : s.substring(slash);
      }
      while (s.startsWith("/")) {
         s = s.substring(1);
      }
      return s;
   }

   // Everything up to and including the last '/' before the final name ("" for "c/").
   static String parentOf(String p) {
      String s = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
      return s.substring(0, s.lastIndexOf('/') + 1);
   }

   public void close() {
      try {
         file.close();
      } catch (IOException e) {
      }
   }

   public long availableSize() {
      return file.availableSize();
   }

   public long totalSize() {
      return file.totalSize();
   }

   public boolean canRead() throws IOException {
      return file.canRead();
   }

   public boolean canWrite() {
      return file.canWrite();
   }

   public boolean isHidden() {
      return file.isHidden();
   }

   public boolean exists() {
      return file.exists();
   }

   public long lastModified() {
      return file.lastModified();
   }

   public long fileSize() throws IOException {
      return file.fileSize();
   }

   public long directorySize(boolean includeSubDirs) {
      try {
         return file.directorySize(includeSubDirs);
      } catch (IOException e) {
         return -1L;
      }
   }

   public String[] list() {
      Vector names = new Vector();
      try {
         Enumeration e = file.list("*", true);
         while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
         }
      } catch (IOException e) {
         return null;
      }
      String dir = path.endsWith("/") || path.length() == 0 ? path : path + "/";
      String[] paths = new String[names.size()];
      for (int i = 0; i < paths.length; i++) {
         paths[i] = dir + names.elementAt(i);
      }
      return paths;
   }

   public void create() {
      try {
         file.create();
      } catch (IOException e) {
      }
   }

   public void mkdir() throws IOException {
      file.mkdir();
   }

   public boolean delete() {
      try {
         file.delete();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public boolean rename(String newUrl) {
      String target = pathOf(newUrl);
      if (target.endsWith("/")) {
         target = target.substring(0, target.length() - 1);
      }
      String newName = target.substring(target.lastIndexOf('/') + 1);
      // A single segment is a bare new name; a longer path must stay in the same directory.
      if (target.indexOf('/') >= 0 && !parentOf(target).equals(parentOf(path))) {
         return false;
      }
      if (newName.length() == 0) {
         return false;
      }
      try {
         file.rename(newName);
         return true;
      } catch (IOException e) {
         return false;
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   public void setHidden(boolean hidden) {
      try {
         file.setHidden(hidden);
      } catch (IOException e) {
         throw VendorFileConnection.failed(e);
      }
   }

   public void setWriteable(boolean writeable) {
      try {
         file.setWritable(writeable);
      } catch (IOException e) {
         throw VendorFileConnection.failed(e);
      }
   }

   public InputStream openInputStream() {
      try {
         return file.openInputStream();
      } catch (IOException e) {
         throw VendorFileConnection.failed(e);
      }
   }

   public OutputStream openOutputStream() {
      try {
         return file.openOutputStream();
      } catch (IOException e) {
         throw VendorFileConnection.failed(e);
      }
   }
}
