package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * FileStore implementation on top of RMS. Every file is kept in a record
 * store of its own, named by the time stamp of its creation.
 * <p>
 * The index record store "FatRms" maps these store names to file paths. Its
 * single record starts with the format byte 'F', followed by the number of
 * entries as an int and then, per entry, the store name and the path as UTF
 * strings.
 * <p>
 * A file record starts with the format byte 'P', followed by the data length
 * as an int and the data itself.
 */
public final class RmsFileStore implements FileStore {
	/**
	 * path is the full path as set, such as "RMS:/docs/a.txt"; basePath is its normalized form
	 * without the five-character "RMS:/" prefix, here "docs/a.txt".
	 */
	private String path, basePath;
	
	// index entries: {record store name, path}
	private static Vector entries = null;
	// the last store name given, so that no two new files share one
	private static long lastName;
	static { MultiME.classLoaded("de"); }
	/**
	 * Drops the cached index, so the next constructor or lookup reads it again from the record
	 * store.
	 */
	public static void clearCache() {
		if (entries!=null) {
			entries.removeAllElements();
			entries = null;
		}
	}

	/**
	 * The index is shared by all instances and is loaded only once until it is cleared.
	 */
	public RmsFileStore() {
		if (entries==null) loadIndex();
		path = basePath = "";
	}
	
	// ---------------------- internal methods and fields ----------------------

	private static final String INDEX_STORE = "FatRms";
	
	private static void loadIndex() {
		RecordStore rms = null;
		// The list exists before reading starts, so entries is never null after this method, even
		// when loading fails.
		entries = new Vector();
		try {
			rms = MultiME.openRecordStore(INDEX_STORE, false, "de");
			// If the store could not be opened, this call throws and the catch leaves the list
			// empty.
			rms.getSizeAvailable();
			RecordEnumeration recs = rms.enumerateRecords(null, null, false);
			// Only the first record is read. A record without the 'F' byte yields an empty list.
			if (recs.hasNextElement()) {
				byte[] data = recs.nextRecord();
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
				int format = is.readUnsignedByte();
				if (format=='F') {
					// A truncated record ends the loop with an exception, and the entries read
					// before it stay in the list.
					for (int length=is.readInt(); length-->0; )
						entries.addElement(new String[] {is.readUTF(),is.readUTF()});
				}	
			}
		}
		catch (Throwable t) {
			// a missing or unreadable index leaves the list empty
		}
		finally {
			Config.closeRecordStore(rms);
		}
	}
	private static void saveIndex() {
		if (entries == null) return;
		
		RecordStore rms = null;
		// The store is deleted and recreated, so it always holds the single record that loadIndex
		// reads. If writing fails after the delete, no index store remains and the in-memory list
		// is unchanged.
		Config.deleteRecordStore(INDEX_STORE);
		try {
			rms = MultiME.openRecordStore(INDEX_STORE, true, "de");
			if (rms==null) return;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeByte('F');
			int size = entries.size();
			dos.writeInt(size);
			for (int index=0; index<size; index++) {
				Object[] entry = (Object[])entries.elementAt(index);
				dos.writeUTF(Config.prepareForUtf((String)entry[0]));
				dos.writeUTF(Config.prepareForUtf((String)entry[1]));	
			}
			rms.addRecord(bytes.toByteArray(),0,bytes.size());
		}
		catch (Throwable t) {
		}
		finally {
			Config.closeRecordStore(rms);
		}
	}
	
	// index of the entry last found by findStoreName(), or -1
	private int selectedIndex = -1;
	// returns the record store name mapped to the passed path or "-" if
	// there is no such entry
	private String findStoreName(String path) {
		if (entries==null) loadIndex();
		// selectedIndex belongs to this call only. Callers read it right after, before the list
		// changes.
		selectedIndex = -1;
		if (entries==null) return "-";
		
		// search file entry with this "path" (realPath)
		int index = entries.size();
		// Because the search runs from the end, the entry with the highest index wins when paths
		// are duplicated.
		while (--index>=0) {
			Object[] entry = (Object[])entries.elementAt(index);
			if (entry[1].equals(path)) {
				// found a matching entry, return its store name
				selectedIndex = index;
				return (String)entry[0];
			}
		}
		return "-";
	}
	
	// ---------------- implementation of FileStore interface ----------------
	
	// set the path of the FileStore object
	public final void setPath(String path) {
		this.path = path;
		// The path needs at least five characters, since the first five, as in "RMS:/", are cut
		// off. Other methods cut path.substring(5) without normalizing.
		basePath = Config.normalizePath(this.path).substring(5);

	}

	// return the current path of the FileStore object
	public final String getPath() {
		return path;
	}

	// nothing to synchronize; index changes are saved immediately
	public final void close() {
	}

	// return the available space to save the data
	public final long availableSize() {
		long ret = -1;
		RecordStore rms = null;
		try {
			rms = MultiME.openRecordStore(INDEX_STORE, false, "de");
			ret = rms.getSizeAvailable();
		}
		catch (RecordStoreException e) {
		}
		finally {
			Config.closeRecordStore(rms);
		}
		return ret;
	}

	// write an empty file
	public final boolean create() {
		return writeBytes(new byte[0]);
	}

	// delete all files below the current path if it is a directory,
	// otherwise the file at the current path
	public final boolean delete(boolean reportProgress) {
		if (entries==null) loadIndex();
		boolean ok = false;
		boolean deleted = false;
		// This local copy is not normalized, unlike the field of the same name.
		String basePath = path.substring(5);
		try {
			// A file path deletes its single entry instead. For a directory, ok is the result of
			// the last store deletion, or false when nothing matched.
			if (isDirectory()) {
				// Matching is by plain prefix, so the directory "a/" also matches "a/b/c".
				for (int index=0; index< entries.size(); index++) {
					Object[] entry = (Object[])entries.elementAt(index);
					String realPath = (String)entry[1];
					if (realPath.startsWith(basePath)) {
						String storeName = findStoreName(realPath);
						if (!storeName.equals("-")) {
							ok = Config.deleteRecordStore(storeName);
							if (selectedIndex!=-1 && selectedIndex<entries.size()) {
								entries.removeElementAt(selectedIndex);
								entries.trimToSize();
								// Removing an entry shifts the following ones down, and stepping
								// back makes the loop visit the one now at this index.
								index--;
							}
							deleted = true;
						}
					}
				}
				// The index is written once, after all removals.
				if (deleted) saveIndex();
			} else ok = deletePath(basePath);

			return ok;
		} catch (Throwable t) {
			return false;
		}
	}

	// delete the file with the passed index path
	public final boolean deletePath(String path) {
		return deleteEntry(path);
	}
	private boolean deleteEntry(String realPath) {
		boolean ok = false;
		String storeName = findStoreName(realPath);
		if (!storeName.equals("-")) {
			ok = Config.deleteRecordStore(storeName);
			if (selectedIndex!=-1 && selectedIndex<entries.size()) {
				entries.removeElementAt(selectedIndex);
				// Unlike delete(boolean), each single deletion is saved at once.
				saveIndex();
			}
		}
		return ok;
	}

	// return the total size of the files directly below the current path or
	// -1 if errors occurred
	public final long directorySize(boolean includeSubDirs) {
		long ret = 0;
		if (exists() && isDirectory()) {
			try {
				String[] list = list();	
				int i = list.length;
				String dirPath = basePath;
				while (--i>=0) {
					String fileName = list[i];// real name
					String filePath= "RMS:/"+dirPath+fileName;
					// setPath changes this object's path. After the loop it points at the child at
					// index 0, or stays unchanged if there are no children.
					setPath(filePath);
					// list() never returns empty names, so the last character exists.
					// Directory names end with '/' and add nothing to the total.
					if (fileName.charAt(fileName.length()-1) != '/') {
						// filePath is file and not directory
						ret += fileSize();
					} 
				}
			} catch (Exception e) {
				ret = -1;
			}
		} else ret = -1;
		return ret;
	}

	// return a value indicating whether a file exists
	public final boolean exists() {
		if (entries==null) loadIndex();
		RecordStore rms = null;
		String storeName = findStoreName(path.substring(5));
		if (storeName.equals("-")) return false;

		try {
			rms = MultiME.openRecordStore(storeName, false, "de");
			return rms!=null;
		}
		catch (RecordStoreException e) {
			return false;
		}
		finally {
			Config.closeRecordStore(rms);
		}
	}

	// return the file size
	public final long fileSize() {
		if (entries==null) loadIndex();
		long result = -1;
		RecordStore rms = null;
		String storeName = findStoreName(path.substring(5));
		if (storeName.equals("-")) return -1;
		
		try {
			rms = MultiME.openRecordStore(storeName, false, "de");
			result = rms.getSize();
		}
		catch (RecordStoreException e) {
		}
		finally {
			Config.closeRecordStore(rms);
		}
		return result;
	}
	
	/**
	 * @return true unless the current path is recognized as a file path
	 */
	private boolean isDirectory() {
		// true for anything not recognized as a file path, which callers treat as a directory.
		if (!FileUtil.isFile(path)) return true;
		return false;
	}

	// file properties: never hidden, always readable and writable
	public final boolean isHidden() {
		return false;
	}
	public final boolean canRead() {
		return true;
	}
	public final boolean canWrite() {
		return true;
	}

	// return the modification time of the file or -1
	public final long lastModified() {
		if (entries==null) loadIndex();
		long result = -1;
		RecordStore rms = null;
		String storeName = findStoreName(path.substring(5));
		if (storeName.equals("-")) return -1;
		
		try {
			rms = MultiME.openRecordStore(storeName, false, "de");
			result = rms.getLastModified();
		}
		catch (RecordStoreException e) {
		}
		finally {
			Config.closeRecordStore(rms);
		}
		return result;
	}

	// return the names of the files and directories directly below the
	// current path; directory names end with '/'
	public final String[] list() {
		// get list of files relative to current dir
		if (entries==null) loadIndex();
		int length = 0;
		int count = 0;
		// Each entry yields at most one name, so the index size bounds the result.
		String[] list = new String[length=entries.size()];
		for (int index=0; index<length; index++) {
			Object[] entry = (Object[])entries.elementAt(index);
			String realPath = (String)entry[1];
			String name = null;
			
			// With basePath "docs/", the path "docs/a/b.txt" gives "a/" and "docs/c.txt" gives
			// "c.txt". The entry equal to basePath gives an empty name and is skipped.
			if (Config.normalizePath(realPath).startsWith(basePath)) {
				String relPath = realPath.substring(basePath.length());
				int top = relPath.indexOf('/');
				name = (top==-1) ? relPath : relPath.substring(0,top+1);
				if (name.length()>0) {
					// add every name only once
					boolean found = false;
					// This is a linear search over the names found so far, so deduplication grows
					// quadratically with the number of entries.
					for (int i = count; --i>=0; ) {
						if (list[i]!=null && name.equals(list[i])) {
							found = true;
							break;
						}
					}
					if (!found)
						list[count++] = name;
				}
			}
		}
		String[] ret = new String[count];
		System.arraycopy(list,0,ret,0,count);
		return ret;
	}

	// get the root list
	public final String[] listRoots() {
		String[] ret = new String[1];
		ret[0] = "RMS:/";
		return ret;
	}

	// create a new directory
	public final boolean mkdir() {
		if (entries==null) loadIndex();
		RecordStore rms = null;
		String basePath = Config.normalizePath(path).substring(5);

		// An existing entry leaves the file untouched and still returns true.
		String storeName = findStoreName(basePath);
		if (storeName.equals("-")) {
			storeName = String.valueOf(lastName = Math.max(System.currentTimeMillis(), lastName+1));
			Object[] entry = {storeName,basePath};
			try {
				rms = MultiME.openRecordStore(storeName, true, "de");
				if (rms==null) return false;
	
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bytes);
				dos.writeByte('F');
				rms.addRecord(bytes.toByteArray(),0,bytes.size());	
			}
			catch (Throwable t) {
				return false;
			}
			finally {
				Config.closeRecordStore(rms);
			}
			// The entry is added only after the store was written, so a failure leaves the index
			// unchanged.
			storeEntry(entry,-1);
		}
		return true;
	}

	// return a byte array with the read data
	public final byte[] readBytes() {
		if (entries==null) loadIndex();

		byte[] array = null;
		RecordStore rms = null;
		String storeName = findStoreName(path.substring(5));
		if (storeName.equals("-")) return null;
		
		try {
			rms = MultiME.openRecordStore(storeName, false, "de");
			// A null store makes this call throw, which ends in a null result.
			rms.getSizeAvailable();
			RecordEnumeration recs = rms.enumerateRecords(null, null, false);
			if (recs.hasNextElement()) {
				byte[] data = recs.nextRecord();
				DataInputStream is = new DataInputStream(
						new ByteArrayInputStream(data));
				int format;
				format = is.readUnsignedByte();
				// Any other format byte, or a store without records, gives null. The array gets
				// the length stored in the record.
				if (format=='P') {
					int size = is.readInt();
					array = new byte[size];
					// a short read still returns the array
					is.read(array);
				}
			} 
		}
		catch (Throwable t) {
		}
		finally {
			Config.closeRecordStore(rms);
		}
		return array;
	}

	public final boolean writeBytes(byte[] data) {
		// data must not be null.
		return writeBytes(data,0,data.length);
	}
	
	// write the byte array into the file
	public final boolean writeBytes(byte[] data, int offset, int len) {
		if (entries == null) loadIndex();
		ByteArrayOutputStream bytes = null;
		DataOutputStream dos = null;
		RecordStore rms = null;
		boolean create = false;
		Object[] entry = null;
		
		String basePath = path.substring(5);
		String storeName = findStoreName(basePath);
		if (storeName.equals("-")) {
			storeName = String.valueOf(lastName = Math.max(System.currentTimeMillis(), lastName+1));
			entry = new Object[] {storeName,basePath};
			create = true;
		}
		// An existing file keeps its store name because the store is recreated under the same
		// name, so its index entry needn't change. If recreation fails, the old content is already
		// gone.
		if (!create) {
			// replace the old file content
			Config.deleteRecordStore(storeName);
		}
		try {
			rms = MultiME.openRecordStore(storeName, true, "de");
			if (rms==null) return false;

			bytes = new ByteArrayOutputStream();
			dos = new DataOutputStream(bytes);
			// Record layout is 'P', the length, then the bytes. Three data bytes make an 8-byte
			// record.
			dos.writeByte('P');
			dos.writeInt(len);
			dos.write(data,offset,len);
			dos.flush();
			rms.addRecord(bytes.toByteArray(),0,bytes.size());	
		}
		catch (Throwable t) {
			return false;
		}
		finally {
			Config.closeRecordStore(rms);
		}
		// A new file is entered into the index only after a successful write.
		if (create) storeEntry(entry,-1);
		return true;
	}

	// not supported by RMS; ignored
	public final void setReadable(boolean b) {
		
	}

	// not supported by RMS; ignored
	public final void setWritable(boolean b) {
		
	}

	// not supported by RMS; ignored
	public final void setHidden(boolean b) {
		
	}
	
	// size of the first record of the index store or -1
	public final long totalSize() {
		RecordStore rms = null;
		int ret = -1;
		try {
			// Opening with create set makes an empty index store if none exists. Record 1 is then
			// missing, and -1 is returned.
			rms = MultiME.openRecordStore(INDEX_STORE, true, "de");
			// saveIndex recreates the store each time, so its only record has id 1.
			ret = rms.getRecordSize(1);
		}
		catch (Throwable t) {}
		finally {
			Config.closeRecordStore(rms);
		}
		return ret;
	}

	// for a directory, move all its entries to the passed name; for a file,
	// map its record store to the folder of basePath + newName
	public final boolean rename(String newName) {
		boolean ok = false;
		if (entries==null) loadIndex();
		// With basePath "docs/old/" and newName "new/", the entry "docs/old/a.txt" becomes
		// "docs/new/a.txt".
		if (isDirectory()) { // tree structure
			// move all entries below the directory
			renameEntries(basePath,newName,true);
			ok = true;
		} else { // single file
			String currentPath = path.substring(5);
			String storeName = findStoreName(currentPath);
			if (storeName.equals("-")) return ok;
			
			// The new path is the folder of the normalized current path followed by newName.
			String realPath = basePath.substring(0,basePath.lastIndexOf('/')+1)+newName;
			Object[] entry = {storeName,realPath};
			// Replaces the entry at selectedIndex, which the findStoreName call above set.
			storeEntry(entry,selectedIndex);
			ok = true;
		}
		return ok;
	}
	
	private void renameEntries(String realPath, String newPath, boolean dir) {
		// construct full path to new directory name
		String newBasePath = null;
		int ofs = 0;
		if (dir) {// move subentries to new-named dir
			StringBuffer sb = new StringBuffer();
			// Keeps realPath up to and including the '/' before its last segment. The search
			// starts at length-2 to skip a trailing '/'. A path without such a '/' keeps nothing.
			newBasePath = sb.append((realPath==null || realPath.length()<1) ? ""
					: realPath.substring(0,realPath.lastIndexOf('/',realPath.length()-2)+1)
					).append(newPath).toString();
			ofs = realPath.length();
		}
		Vector newEntries = new Vector(0);
		StringBuffer sb = new StringBuffer(0);
		// Entries are collected from the end and sorted afterwards, restoring the order storeEntry
		// keeps.
		int index = entries.size();
		while (--index>=0) {
			Object[] entry = (Object[])entries.elementAt(index);
			String fullPath = (String)entry[1];
			// Store names are kept and only paths change. findStoreName still searches the old list
			// here.
			String storeName = findStoreName(fullPath);
			// A folder matches everything below it, a file only itself.
			if (fullPath.startsWith(realPath) && (!FileUtil.isFile(realPath) || fullPath.equals(realPath))) {
				sb.setLength(0);
				fullPath = dir ? sb.append(newBasePath).append(fullPath.substring(ofs)).toString()
							: sb.append(newPath).append(fullPath.substring(realPath.length())).toString();
			}
			Object[] copy = {storeName,fullPath};
			newEntries.addElement(copy);
		}
		// sort list
		Config.sortEntries(newEntries,0,newEntries.size());
		entries = newEntries;
		saveIndex();
	}
	
	public final int copy(String src, String dst, boolean move) {
		// Without move nothing is renamed and 0 is returned. Otherwise the result is 1, even
		// if no entry matched.
		if (!move) return 0;
		if (entries==null) loadIndex();
		
		String oldPath = src.substring(5);
		String newPath = dst.substring(5);
		renameEntries(oldPath,newPath,false);
		return 1;
	}
	
	/**
	 * ofs -1 only appends, while any other value first removes the entry at that index. Every call
	 * saves the index.
	 */
	private static void storeEntry(Object[] entry, int ofs) {
		// remove old entry
		if (ofs!=-1) entries.removeElementAt(ofs);
		// add new entry & re-sort
		entries.addElement(entry);
		Config.sortEntries(entries,0,entries.size());
		// save index
		saveIndex();
	}
	
	// return a stream over the file's data or null
	public final InputStream openInputStream() {
		try {
			// A missing file makes readBytes return null, the stream constructor then throws, and
			// null is returned.
			return new ByteArrayInputStream(readBytes());
		}
		catch (Exception e) { return null; }
	}

	// not supported; returns null
	public final OutputStream openOutputStream(long offset) {
		return null;
	}

	// return an in-memory output stream
	public final OutputStream openTargetOutputStream(long offset) {
		ByteArrayOutputStream bytes = null;
		try {
			bytes = new ByteArrayOutputStream();

		}
		catch(Throwable t) {
		}
		return bytes;
	}
	
	public final void createTarget() {
		create();
	}
	
	public final long targetAvailableSize() {
		return availableSize();
	}
	
	public final long targetFileSize() {
		return fileSize();
	}
	
	public final void deleteTarget() {
		delete(false);
	}

	public final boolean openTarget(String path) {
		setPath(path);
		return true;
	}

	public final boolean targetExists() {
		return exists();
	}

	public final void closeTarget() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("de");
	}
	public static void staticSuperCleaningRoutine() {
		// The index is reloaded on next use.
		entries = null;
	}
}
