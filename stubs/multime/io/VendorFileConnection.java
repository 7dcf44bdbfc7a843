// Part of the multime.io.FakeConnector stand-in: the connection it returns for file: URLs when
// the stand-in device offers the newer vendor file API (unnamed.fileapi=vendor-file). Implements
// com.motorola.io.file.FileConnection by handing each call on to MicroEmulator's JSR-75
// connection. Calls that report success through an exception rethrow a JSR-75 IOException as
// an unchecked exception, since the vendor interface declares no checked exceptions.
package multime.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

final class VendorFileConnection implements com.motorola.io.file.FileConnection {
   private final javax.microedition.io.file.FileConnection file;

   VendorFileConnection(javax.microedition.io.file.FileConnection file) {
      this.file = file;
   }

   static RuntimeException failed(IOException e) {
      return new RuntimeException("IOException: " + e.getMessage());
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

   public boolean canRead() {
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

   public long fileSize() {
      try {
         return file.fileSize();
      } catch (IOException e) {
         return -1L;
      }
   }

   public long directorySize(boolean includeSubDirs) {
      try {
         return file.directorySize(includeSubDirs);
      } catch (IOException e) {
         return -1L;
      }
   }

   public Enumeration list(String filter, boolean includeHidden) {
      try {
         return file.list(filter, includeHidden);
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public void create() {
      try {
         file.create();
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public void mkdir() {
      try {
         file.mkdir();
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public boolean delete() {
      try {
         file.delete();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public void rename(String newName) {
      try {
         file.rename(newName);
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public void truncate(long byteOffset) {
      try {
         file.truncate(byteOffset);
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public void setHidden(boolean hidden) {
      try {
         file.setHidden(hidden);
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public void setWriteable(boolean writeable) {
      try {
         file.setWritable(writeable);
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public InputStream openInputStream() {
      try {
         return file.openInputStream();
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public OutputStream openOutputStream() {
      try {
         return file.openOutputStream();
      } catch (IOException e) {
         throw failed(e);
      }
   }

   public OutputStream openOutputStream(long byteOffset) {
      try {
         return file.openOutputStream(byteOffset);
      } catch (IOException e) {
         throw failed(e);
      }
   }
}
