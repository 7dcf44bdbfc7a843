// Stand-in for com.motorola.io.FileConnection, the older vendor file API used by
// unnamed.FileAccessor. Written from FileAccessor's calls, not from the vendor's documentation:
// only the members it calls. canRead, fileSize and mkdir declare IOException (FileAccessor
// catches IOException around them); nothing else declares a checked exception. Paths are
// root-relative without a leading '/' ("c/dir/file.txt"); directories end in '/'.
// Differences from JSR-75: list() gives full paths as a String[], delete() and rename(url)
// return boolean, rename takes a file:/// URL, and the write flag is set with setWriteable.
// Connections come from multime.io.FakeConnector.open("file:///...") when the system property
// unnamed.fileapi is "vendor"; they hand every call on to a JSR-75 connection.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
   // Unlike Connection.close, declares no IOException (FileAccessor.closeTarget calls it unguarded).
   void close();

   long availableSize();

   long totalSize();

   boolean canRead() throws IOException;

   boolean canWrite();

   boolean isHidden();

   boolean exists();

   long lastModified();

   long fileSize() throws IOException;

   // -1 when the size cannot be had.
   long directorySize(boolean includeSubDirs);

   // Root-relative paths of the entries, hidden ones included, e.g. "c/dir/a.txt", "c/dir/sub/";
   // null when the connection is not a readable directory.
   String[] list();

   // Failure is silent: FileAccessor.create reports success once the connection is open.
   void create();

   void mkdir() throws IOException;

   // True when the file or directory was deleted.
   boolean delete();

   // newUrl is "file:///" plus either a bare new name or the new root-relative path, which must
   // be in the same directory (JSR-75 cannot move). True when renamed.
   boolean rename(String newUrl);

   void setHidden(boolean hidden);

   void setWriteable(boolean writeable);

   InputStream openInputStream();

   OutputStream openOutputStream();
}
