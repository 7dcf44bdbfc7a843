package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays text out into lines; per-line arrays are indexed by byteOffset: entryOffsets holds each
 * line's start in the output buffer, entryTypes its x offset, and charWidths its extent, which is
 * summed into widths.
 */
public final class PageLoader
		implements Runnable {

	public int itemCount;
	public Image background;
	private DataOutputStream out;
	public byte[] data;
	private AppMain canvas;
	public int cursor;
	public Config currentPage;
	public boolean[] selected;
	public SoftKeyCommand theme;
	private HttpConnection connection;
	private int depth3;
	private InputStream input;
	private RecordInflater dataSource;
	public int[] entryOffsets;
	public int[] charWidths;
	public int[] entryTypes;
	private int frameIndex;
	public int[] widths;
	private boolean closed;
	public boolean isLoading;
	public int[] heights;
	private int[] xs;
	public Image[] imageCache;
	private int[] colCounts;
	public int[] counts;
	private boolean busy2;
	private boolean dirty;
	private boolean pendingLabel;
	private boolean overflowed;
	public int byteOffset;
	public int selectedItem;
	private ByteStream buffer;
	private int blockCapacity;
	private int clipX;
	private int clipWidth;
	private int contentLength;
	public int[] colors;
	public int[] rowValues;
	private int bottom;
	private int indentWidth;
	private int alignMode;
	public String currentUrl;
	private int currentLine;
	public boolean hasFocus;
	public int[] keys;
	private byte[] copyBuffer;
	public boolean changed;
	public String fragment;
	public boolean compactText;
	public boolean dirty2;
	public SoftKeyCommand activeTab;
	private int available;
	public int errorCode2;
	private int extraSpacing;
	public boolean isRoot;
	public Font[] fonts;
	private int[] alignments;
	private byte[] buffer2 = null;
	private boolean drained;

	private void endLine() throws IOException {
		// An empty line produces no output.
		if (this.bottom == 0)
			return;
		int indent = 0;
		int nextIndent = 0;
		// With no frame the bounds are MAX_VALUE and -1, so the indent test below cannot pass.
		int frameStart = this.frameIndex < 0 ? Integer.MAX_VALUE : this.heights[this.frameIndex];
		int frameEnd = this.frameIndex < 0 ? -1 : this.counts[this.frameIndex];
		if (this.byteOffset > frameStart && this.byteOffset <= frameEnd && frameStart != frameEnd) {
			indent = 6;
			nextIndent = 6;
		}
		// errorCode2 keeps the widest line seen.
		if (this.bottom > this.errorCode2) {
			this.errorCode2 = this.bottom;
		}
		this.pendingLabel = false;
		if (this.byteOffset == this.charWidths.length - 1) {
			// Grown while one slot is still free, because byteOffset is incremented below and
			// entryOffsets[byteOffset] is then written for the next line.
			this.charWidths = Config.resizeArray(this.charWidths, this.byteOffset + 10);
			this.entryTypes = Config.resizeArray(this.entryTypes, this.byteOffset + 10);
			this.entryOffsets = Config.resizeArray(this.entryOffsets, this.byteOffset + 10);
			this.widths = Config.resizeArray(this.widths, this.byteOffset + 10);
		}
		this.charWidths[this.byteOffset] += this.extraSpacing;
		if (!this.busy2 || this.byteOffset > frameStart) {
			switch (this.alignMode) {
				case 0:
					this.entryTypes[this.byteOffset] = indent;
					break;
				case 1:
					// Centres between the indent and the right edge; e.g. available 120, bottom
					// 60, indent 6 gives (54 >> 1) + 6 = 33.
					this.entryTypes[this.byteOffset] = (short) (this.available - this.bottom - indent >> 1) + indent;
					break;
				case 2:
					this.entryTypes[this.byteOffset] = (short) (this.available - this.bottom);
					break;
				default:
					break;
			}
		}
		this.indentWidth = nextIndent;
		this.bottom = this.indentWidth;
		// Adding the difference makes the frame's opening line take this line's value.
		if (this.frameIndex > 0 && this.byteOffset == this.heights[this.frameIndex] && closed) {
			this.charWidths[this.heights[this.frameIndex - 1]] += this.charWidths[this.byteOffset]
					- this.charWidths[this.heights[this.frameIndex - 1]];
		}
		this.byteOffset++;
		this.entryOffsets[this.byteOffset] = this.buffer.size();
		if (this.dirty) {
			this.depth3++;
		}
		this.dirty = false;
		this.overflowed = false;
		this.flushPending();
		if (this.out != null) {
			this.out.write(68);
			this.out.writeInt(this.contentLength);
		}
	}

	public static Vector readRecords(DataInputStream stream,
			boolean fromResource, String name, int recordId) {
		DataInputStream localDataInputStream = stream;
		Vector localVector = null;
		boolean extended = false;
		try {
			if ((fromResource) && (stream == null)) {
				localDataInputStream = new DataInputStream(
						new ByteArrayInputStream(Config.loadResource(name)));
				extended = "h2".equals(name);
				if ("b4".equals(name))
					Command2.flag = true;
			} else {
				try {
					if (stream == null) {
						localDataInputStream = Config.openStream(recordId);
					}
				} catch (Exception localException) {
				}
			}
			// If no stream could be opened this throws and null is returned; a failure partway
			// returns the entries read so far.
			int total = localDataInputStream.readUnsignedShort();
			localVector = new Vector(total);
			int size = 0;
			for (int index = 0; index < total; index++) {
				if ((fromResource) && ("eu".equals(name))) {
					localVector.addElement(localDataInputStream.readUTF());
				} else if ("hk1".equals(name)) {
					if (index >= 2) {
						int[] values = new int[size];
						for (int k = 0; k < size; k++) {
							values[k] = localDataInputStream.readInt();
						}
						localVector.addElement(values);
						break;
					}
					if (fromResource) {
						size = localDataInputStream.readUnsignedShort();
						localVector.addElement(new Integer(size));
						if (index == 1)
							size = ((Integer) localVector.elementAt(0)).intValue();
					} else {
						localVector.addElement(new Integer(total));
						int second = localDataInputStream.readUnsignedShort();
						localVector.addElement(new Integer(second));
						size = total;
						// Jumping to index 1 makes the next pass read the int array, total ints
						// long.
						index = 1;
					}
				} else {
					int id = -1;
					if (fromResource)
						id = localDataInputStream.readUnsignedShort();
					Object[] entry = new Object[extended ? 14 : 5];
					entry[0] = localDataInputStream.readUTF();
					entry[1] = localDataInputStream.readUTF();
					byte[] payload = new byte[localDataInputStream.readShort()];
					localDataInputStream.readFully(payload);
					entry[2] = payload;
					if (extended) {
						entry[3] = localDataInputStream.readUTF();
					} else {
						byte tag = localDataInputStream.readByte();
						entry[3] = new Byte(tag);
						// Command2.flag, set when "b4" is loaded, stays true only while no entry
						// carries tag 3.
						Command2.flag &= tag != 3;
					}
					if (fromResource) {
						entry[4] = localDataInputStream.readUTF();
					} else {
						entry[4] = Config.emptyString;
					}
					// These two entries are dropped unless the matching Config flag is set; if
					// kept, their label is replaced by a looked-up string.
					if (entry[1].equals("o:X")) {
						if (!Config.flagU)
							continue;
						entry[1] = Config.lookupString(400);
					} else if (entry[0].equals("o:u")) {
						if (!Config.flagW)
							continue;
						entry[1] = Config.lookupString(146);
					}
					Config.insertEntry(localVector, entry, id);
				}
			}
		} catch (Throwable localThrowable) {
		} finally {
			Config.closeStream(localDataInputStream);
		}
		return localVector;
	}

	private void wrapText(int mode, char[] text, int start, int len, boolean flagTerm, boolean isNoDefault) throws IOException
	{
		if (start >= 0 && len > 0 && text.length > start + len) {
			boolean atFrameStart = closed && busy2 && byteOffset == heights[frameIndex];
			if (overflowed)
				return;
			// A line does not start with a space unless isNoDefault keeps the text as-is.
			if (bottom == indentWidth && text[start] == ' ' && !isNoDefault) {
				start++;
				len--;
			}
			int fit = len;
			int pos = start;
			int remaining = len;
			if (!isNoDefault) {
				if (bottom < available) {
					while (remaining > 0) {
						int wordLen;
						// A word ends after a hyphen, or after a space that is not the run's last
						// character.
						for (wordLen = text[pos] != ' ' ? 0 : 1; wordLen < remaining; wordLen++) {
							if (text[pos + wordLen] == '-' || text[pos + wordLen] == ' ' && wordLen < remaining - 1) {
								wordLen++;
								break;
							}
						}
						int wordWidth = measureText(text, pos, wordLen);
						bottom += wordWidth;
						if (bottom > available) {
							if (indentWidth + wordWidth > available) {
								// the word does not fit on an empty line either: split it
								bottom -= wordWidth;
								// Proportional first guess at how many characters fit, refined one
								// character at a time below; e.g. a 20-character word 200 wide
								// with available 120 gives 120*100/200 = 60 percent, so k starts
								// at 12.
								int k = wordLen * (available * 100 / wordWidth) / 100;
								int partWidth = measureText(text, pos, k);
								while (bottom + partWidth < available) {
									partWidth += measureText(text, pos + k, 1);
									k++;
								}
								for (; bottom + partWidth > available; partWidth -= measureText(text, pos + k, 1)) {
									k--;
								}
								bottom += partWidth;
								fit = fit - remaining + k;
								break;
							}
							bottom -= wordWidth;
							fit -= remaining;
							break;
						}
						remaining -= wordLen;
						pos += wordLen;
					}
				} else {
					fit = 0;
				}
			}
			if (fit >= 0)
				dirty = true;
			if (fit == 0) {
				// At a frame's opening line text is not wrapped; overflowed makes later calls
				// return at once until endLine clears it.
				if (atFrameStart) {
					overflowed = true;
					return;
				}
				if (!isNoDefault)
					endLine();
			} else {
				if (clipWidth != -1 && fonts != null && fonts[clipWidth] != null) {
					setLineAdvance(Config.styleFlags(fonts[clipWidth], compactText));
					alignMode = alignments[clipWidth];
				}
				if (flagTerm) {
					flushPending();
				}
				// Record layout: type byte, 2-byte width, 2-byte encoded length, then the text,
				// which encodeRun places after those 4 bytes.
				out.write(isNoDefault ? 8 : mode);

				int encodedLen = Config.encodeRun(text, start, fit, copyBuffer, 4, false);
				Config.writeShortAt((short) measureText(text, start, fit), copyBuffer, 0);
				Config.writeShortAt((short) encodedLen, copyBuffer, 2);
				out.write(copyBuffer, 0, encodedLen + 4);
				start += fit;
			}
			if (fit < len && !atFrameStart)
				wrapText(mode, text, start, len - fit, false, isNoDefault);
			return;
		}
	}

	public static boolean matchesTag(Object[] entry, int tag) {
		if (tagOf(entry) == tag)
			return true;
		return false;
	}

	public static byte tagOf(Object[] entry) {
		// Entries whose slot 3 is not a Byte, such as the String in "h2" entries, report tag 0.
		try {
			return ((Byte) entry[3]).byteValue();
		} catch (Throwable e) {
			return 0;
		}
	}

	private int measureText(char[] text, int i, int len) {
		// With no font selected every width is 0, so every run fits on the current line.
		if (clipWidth == -1)
			return 0;
		if (fonts == null)
			return 0;
		if (fonts[clipWidth] == null) {
			return 0;
		}
		return Config.measureRun(fonts[clipWidth], text, i, len,
				compactText);
	}

	public static boolean writeRecords(DataOutputStream dataOS, String fname, Vector records) {

		boolean saved = false;
		boolean retry = false;
		boolean usePreExist = false;

		ByteStream localByteStream = null;
		if (fname == null || records == null)
			return false;
		usePreExist = dataOS != null;

		// a failed save is attempted once more
		for (int i = 0; retry ? i < 2 : i < 1; i++) {
			try {
				if (!usePreExist) {
					localByteStream = new ByteStream();
					dataOS = new DataOutputStream(localByteStream);
				}
				dataOS.writeShort(records.size());
				for (int j = 0; j < records.size(); j++) {
					if ("eu".equals(fname))
						dataOS.writeUTF((String)records.elementAt(j));
					else if ("hk1".equals(fname))	{
						Object obj;
						if ((obj = records.elementAt(j)) instanceof Integer)
							dataOS.writeShort(((Integer)obj).intValue());
						else if (obj instanceof int[])
							for (i = 0; i < ((int[])obj).length; i++)
								dataOS.writeInt(((int[])obj)[i]);
					} else {

						Object[] arr = (Object[])records.elementAt(j);
						dataOS.writeShort(j);
						dataOS.writeUTF((String)arr[0]);
						// A missing label is stored as the name, so reading back never yields null
						// there.
						dataOS.writeUTF(arr[1] == null ? (String)arr[0] : (String)arr[1]);
						byte[] val;
						if ((val = (byte[])arr[2]) == null)
							dataOS.writeShort(0);
						else {
							dataOS.writeShort(val.length);
							dataOS.write(val);
						}
						if (arr.length > 3) {
							if(arr[3] == null) {
								if ("h2".equals(fname))
									dataOS.writeUTF("");
								else
									dataOS.writeByte(0);
							}
							else if(!(arr[3] instanceof String))
								dataOS.writeByte(((Byte)arr[3]).byteValue());
							else
								dataOS.writeUTF((String)arr[3]);
						} else {
							dataOS.writeByte(0);
						}
						if (arr.length > 4 && arr[4] != null) {
							if ((arr[4] instanceof String))
								dataOS.writeUTF((String)arr[4]);
							else
								dataOS.writeUTF("");
						} else
							dataOS.writeUTF("");
					}
				}
				saved = true;
				// Only a locally built buffer is persisted; with a caller's stream, success means
				// the bytes were written.
				if (!usePreExist && !(saved = Config.saveRecords(fname, localByteStream.copyBytes()))) {
					retry = true;
					saved = false;
					AppMain.errorPanel.report(1, AppMain.errorPanel.theme);
				}
			} catch (Exception e) {
				retry = true;
				saved = false;
			}
		}
		return saved;
	}

	private void setLineAdvance(int flag) {
		charWidths[byteOffset] = Config.mergeFlags(charWidths[byteOffset],(short)flag);
	}

	// Writes the data as framed blocks of at most 2048 bytes: sequence and length header, payload, trailer
	public static void writeChunk(byte[] data, int offset, int len)throws IOException {
		byte[] buf = null;
		if(len == 0)
			return;
		// E.g. 5000 bytes become blocks of 2048, 2048 and 904.
		if(len > 2048) {
			writeChunk(data,offset,2048);
			writeChunk(data,offset + 2048,len - 2048);
			return;
		}
		buf = new byte[32];
		// The sequence number goes into the cipher but is never written, so blocks must be read
		// back in the order they were produced.
		buf[0] = (byte)(Config.sequence >> 24);
		buf[1] = (byte)(Config.sequence >> 16);
		buf[2] = (byte)(Config.sequence >> 8);
		buf[3] = (byte)Config.sequence;

		Config.sequence++;

		buf[4] = 4;
		buf[5] = (byte)(len >> 8);
		buf[6] = (byte)len;

		Config.cipher.update(buf,0,7);
		Config.checksum.update(buf,4,3);

		Config.fileOut.write(buf,4,3);

		Config.cipher.update(data,offset,len);
		Config.checksum.update(data,offset,len);

		Config.fileOut.write(data,offset,len);

		// The 32-byte trailer is added to the checksum after the header and payload, then written.
		Config.cipher.finish(buf,0);
		Config.checksum.update(buf,0,32);

		Config.fileOut.write(buf);

	}

	public final int byteAt(int offset) {
		if (data == null)
			return -1;
		if (offset < 0)
			return -1;
		if (offset >= data.length)
			return -1;
		// Bytes come back sign-extended, so a stored 0xFF also reads as -1.
		return data[offset] ;
	}

	/**
	 * Returns the first listed offset after offset whose line is visible; with wrap, searches once
	 * more from the start.
	 */
	public final int findVisibleAfter(int offset, boolean wrap) {
		if (keys == null)
			return -1;
		for (int i1 = 0; i1 < currentLine; i1++) {
			int i;
			if ((i = colors[i1]) > offset)
				if (isVisible(lineForOffset(i)))
					return i;
		}
		if (wrap)
			return findVisibleAfter(0, false);
		return -1;
	}

	public final int lineForOffset(int offset) {
		int low = 0;
		// Shadows the field and serves as the upper bound of the search.
		int byteOffset = this.byteOffset;
		while (byteOffset - low > 1) {
			// Finds the last line whose start is strictly before offset; with starts {0,10,25},
			// offset 12 gives 1 and offset 10 gives 0.
			int mid = byteOffset + low >>> 1;
			if (entryOffsets[mid] < offset)
				low = mid;
			else
				byteOffset = mid;
		}
		if (entryOffsets[byteOffset] < offset)
			return byteOffset;
		return low;
	}

	public final int findVisibleBefore(int start, boolean wrap) {
		for (int i = currentLine - 1; i >= 0; i--) {
			int i2 = colors[i];
			if (i2 < start)
				if (isVisible(lineForOffset(i2)))
					return i2;
		}
		if (wrap && data != null)
			return findVisibleBefore(data.length, false);
		return -1;
	}

	public final int pageForPosition(int x) {
		int i = Config.unmapPosition(x);
		int prev = 0;
		for (int j = 0;j<=byteOffset;j++) {
			// widths holds cumulative line ends, so the first line whose end reaches the position
			// is returned; -1 past the last line.
			int i2 = widths[j];
			if (i >= prev && i <= i2)
				return j;
			prev = i2;
		}
		return -1;
	}

	public final int indexOfHeader(int offset) {
		if (data == null)
			return -1;
		if (offset < 0 || offset > data.length)
			return -1;
		int start = offset;
		int end = currentLine;
		int[] colors = this.colors;
		int low = -1;
		// colors must be ascending over its first currentLine entries; only an exact match is
		// returned.
		while (end - low > 1) {
			int mid = end + low >>> 1;
			if (colors[mid] > start)
				end = mid;
			else
				low = mid;
		}
		if (low != -1 && colors[low] == start)
			return low;
		return -1;
	}

	public final String readString(int offset) {
		if (data == null)
			return null;
		if (offset < 0)
			return null;
		if (offset >= data.length)
			return null;
		// Only these record types have a length at offset+1 and text from offset+3.
		if (data[offset] != 76 && data[offset] != 87 && data[offset] != 94
				&& data[offset] != 80 && data[offset] != 109 && data[offset] != 90) {
			return null;
		}
		int byteLen = Config.readLength(data, offset + 1);
		String strOut;
		try {
			// scratchBuf is shared, so decoding and building the String happen under its lock.
			synchronized (Config.scratchBuf) {
				strOut = new String(Config.scratchBuf,
						0,Config.decodeInto(data, offset + 3, byteLen,Config.scratchBuf));
			}
		} catch (Exception localException) {
			return null;
		}
		return strOut;
	}

	public final String[] readStringArray(int offset) {
		if (offset < 0 || offset >= data.length) {
			return null;
		}
		if (data[offset] != 76 && data[offset] != 87 && data[offset] != 94
				&& data[offset] != 80 && data[offset] != 109	&& data[offset] != 90) {
			return null;
		}
		synchronized (data) {
			try {
				return (String[]) Config.fetchPage(offset, this, false,
						512, null, false, false, false).firstElement();
			} catch (Exception localException) {
			}
		}
		return null;
	}

	public final boolean isVisible(int lineIndex) {
		int i;
		if ((i = findRange(lineIndex)) == -1)
			return true;
		return selected[i];
	}

	public final void setVisible(int itemOffset, boolean visible) {

		int range;
		if ((range = findRange(itemOffset)) == -1)
			return;
		if (selected[range] == visible)
			return;

		selected[range] = visible;
		int pageOffset =counts[range];
		int i2 = 0;
		// Inside the range the delta grows line by line; past its end it stays fixed, shifting
		// every later cumulative offset by the range's whole extent.
		for (int i = heights[range]; i <= byteOffset; i++) {
			if (i <= pageOffset)
				if (visible)
					i2 += charWidths[i];
				else
					i2 -= charWidths[i];
			widths[i] += i2;
		}
		itemCount = widths[byteOffset];

		if (!visible) {
			// After collapsing, if too little remains below the current top, the view is pulled
			// back to end at the last content, or to the top when everything fits.
			int x2 = pageForPosition(currentPage.scrollTop);
			if (widths[byteOffset] - widths[x2] < currentPage.scrollLimit) {
				if (itemCount > currentPage.scrollLimit)
					currentPage.scrollTop = currentPage.scrollLimit - itemCount;
				else
					currentPage.scrollTop = 0;
			}
		}
		canvas.repaint();
	}

	public final byte[] readEntryData(int colorIndex) {
		if (colorIndex < 0) {
			return null;
		}
		if (colorIndex >= this.blockCapacity) {
			return null;
		}
		try {
			int dataStart;
			// The length sits 8 bytes after the record's type byte and the payload follows it; a
			// payload reaching the last byte of data is rejected.
			int len = Config.readInt(this.data, xs[colorIndex] + 1 + 7);
			if ((dataStart = xs[colorIndex] + 1 + 7 + 4) < 0)
				return null;
			if (len < 1)
				return null;
			if (dataStart + len >= this.data.length)
				return null;
			byte[] buf = new byte[len];
			System.arraycopy(this.data, dataStart, buf, 0, len);
			return buf;
		} catch (Throwable localThrowable) {
		}
		return null;
	}

	public final boolean isDone() {
		return this.drained;
	}

	public static String getQueryParam(String query, String key) {
		if (query == null)
			return null;
		if (key == null)
			return null;
		// Wrapping in '&' lets the first and last pairs match the same pattern; e.g. in "a=1&b",
		// key "b" gives "" and key "a" gives "1".
		String str2 = new StringBuffer().append('&')
				.append(query).append('&').toString();
		if (str2.indexOf(new StringBuffer().append('&').append(key).append('&').toString()) != -1)
			return "";

		int i = str2.indexOf(new StringBuffer().append('&').append(key)
				.append('=').toString());
		if (i != -1) {
			i += (key.length() + 2);
			// The appended '&' ensures an end is always found.
			return str2.substring(i, str2.indexOf('&', i));
		}
		return null;
	}

	private Config buildPage() throws IOException {
		// The home page gets compact text and skips theme selection and the title header.
		boolean flag = currentPage == canvas.homePage;
		dirty2 = flag;
		hasFocus = flag;
		compactText = flag;

		this.writeHeader(0);

		if (!flag) {
			theme = AppMain.themes[AppMain.themeIndex];
			activeTab = AppMain.themes[AppMain.activeIndex];
			sendHeader(Config.lookupString(30));
		}
		if (!flag || canvas.showHeader) {
			this.addInfoRows(35, flag);
		}
		this.writeByte2(66);
		if (!flag || canvas.showMenu) {

			sendMenuItem('0', 35, null, flag);
			char count = '\0';
			for (int i = 0; i < Config.menuItems.items.size(); ++i) {
				Object[] item;
				// At most nine tagged items, numbered '1' to '9'; '0' is the entry sent above.
				if (matchesTag(item = Config.getMenuItem(i),1) && count < '\t') {
					String label = (String) item[1];
					String name = (String) item[0];
					String s = Config.localize(label != null && label.length() != 0 ? label : name);
					this.sendMenuItem((char)('0' + ++count), 0, s, flag);
				}
			}
			this.addInfoRows(42, flag);
		}
		if (flag && canvas.showFooter) {
			sendChunked(Config.lookupString(606), 9);
			this.sendTerminator();
			this.writeByte2(66);
			String[] parts = canvas.loadStrings(canvas.pageIndex << 16
					| canvas.itemIndex, true);
			String s = new StringBuffer().append(parts[0])
					.append(parts[1]).toString();
			sendChunked(s, 10);
			this.writeByte2(66);
		}

		return parseResult();
	}

	/**
	 * Sends rows at startLevel; on the home page the value is laid out in the width left after its
	 * label.
	 */
	private void addInfoRows(int startLevel, boolean clear) {
		StringBuffer b = new StringBuffer();
		for (int index = 0; index < Config.menuCount; index++) {
			if(AppMain.levelOf(index, true) == startLevel && AppMain.levelOf(index, false) != 0) {
				this.canvas.mode = 95;
				String s = this.canvas.loadStrings(AppMain.levelOf(index, false) << 16, true)[0];
				int idx = Config.menuIndexes[index + Config.menuCount];
				if (startLevel != -1 || s != null) {
					if (clear) {
						this.sendChunked(b.append(s).append(" ").toString(),10);
					} else {
						this.sendChunked(b.append((char)startLevel).append(", ").append(s).append(": ").toString(),3);
					}
					b.setLength(0);
					if(idx != 0)
						b.append(Config.lookupString(idx));
					String paramStr = clear ? Config.layoutLabel(this.fonts[9 + this.clipX],b.toString(), this.currentPage.areaWidth - Config.gutter - this.currentPage.borderRight - this.currentPage.borderLeft - this.fonts[10 + this.clipX].stringWidth(new StringBuffer().append(s).append(" ").toString()),this.compactText, null) : b.toString();
					this.sendChunked(paramStr,clear ? 9 : 0);
					this.writeByte2(66);
				}
				b.setLength(0);
			}
		}
	}
}
