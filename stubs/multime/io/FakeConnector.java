// Stand-in for multime.io.FakeConnector, the multi-MIDlet host's replacement for
// javax.microedition.io.Connector. Hands every URL on to Connector.open, except file: URLs
// when the stand-in device offers a vendor file API (system property unnamed.fileapi):
//    jsr75 (default)  file: gives MicroEmulator's javax.microedition.io.file.FileConnection
//    vendor-file      file: gives a com.motorola.io.file.FileConnection
//    vendor           file: gives a com.motorola.io.FileConnection
// The vendor connections are backed by the JSR-75 connection, so MicroEmulator must run
// with its file system (--impl org.microemu.cldc.file.FileSystem) in every case.
package multime.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FakeConnector {
   public static final String FILE_API_PROPERTY = "unnamed.fileapi";
   public static final String FILE_API_JSR75 = "jsr75";
   public static final String FILE_API_VENDOR_FILE = "vendor-file";
   public static final String FILE_API_VENDOR = "vendor";

   private FakeConnector() {
   }

   public static Connection open(String url) throws IOException {
      return wrap(url, Connector.open(url));
   }

   public static Connection open(String url, int mode) throws IOException {
      return wrap(url, Connector.open(url, mode));
   }

   public static Connection open(String url, int mode, boolean timeouts) throws IOException {
      return wrap(url, Connector.open(url, mode, timeouts));
   }

   // The file API the stand-in device offers: one of the FILE_API_* values.
   public static String fileApi() {
      String api = null;
      try {
         api = System.getProperty(FILE_API_PROPERTY);
      } catch (Throwable t) {
      }
      if (FILE_API_VENDOR_FILE.equals(api)) {
         return FILE_API_VENDOR_FILE;
      }
      if (FILE_API_VENDOR.equals(api)) {
         return FILE_API_VENDOR;
      }
      return FILE_API_JSR75;
   }

   private static Connection wrap(String url, Connection connection) throws IOException {
      if (connection == null || !url.toLowerCase().startsWith("file:")) {
         return connection;
      }
      String api = fileApi();
      if (FILE_API_JSR75.equals(api)) {
         return connection;
      }
      javax.microedition.io.file.FileConnection file;
      try {
         file = (javax.microedition.io.file.FileConnection) connection;
      } catch (ClassCastException e) {
         connection.close();
         throw new IOException("file: did not give a JSR-75 FileConnection");
      }
      if (FILE_API_VENDOR_FILE.equals(api)) {
         return new VendorFileConnection(file);
      }
      return new VendorIoConnection(file, url);
   }
}
