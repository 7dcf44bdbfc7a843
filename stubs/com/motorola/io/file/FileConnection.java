// Stand-in for com.motorola.io.file.FileConnection, the newer vendor file API used by
// unnamed.FileAccess. Written from FileAccess's calls, not from the vendor's documentation:
// only the members it calls, none of them declaring a checked exception (several calls in
// FileAccess are unguarded). Differences from JSR-75: delete() returns boolean and the
// write flag is set with setWriteable. Paths and names are JSR-75 style (list gives bare
// names, directories ending in '/'; rename takes a bare name).
// Connections come from multime.io.FakeConnector.open("file:///...") when the system property
// unnamed.fileapi is "vendor-file"; they hand every call on to a JSR-75 connection.
package com.motorola.io.file;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
   // Unlike Connection.close, declares no IOException (FileAccess.stagedClose calls it unguarded).
   void close();

   long availableSize();

   long totalSize();

   boolean canRead();

   boolean canWrite();

   boolean isHidden();

   boolean exists();

   long lastModified();

   // -1 when the size cannot be had (no such file, or a directory).
   long fileSize();

   // -1 when the size cannot be had.
   long directorySize(boolean includeSubDirs);

   // Bare names of the entries (directories end in '/').
   Enumeration list(String filter, boolean includeHidden);

   void create();

   void mkdir();

   // True when the file or directory was deleted.
   boolean delete();

   void rename(String newName);

   void truncate(long byteOffset);

   void setHidden(boolean hidden);

   void setWriteable(boolean writeable);

   InputStream openInputStream();

   OutputStream openOutputStream();

   OutputStream openOutputStream(long byteOffset);
}
