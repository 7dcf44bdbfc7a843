/*
 * Provides an InputStream with two modes, chosen by the constructor. The one-argument constructor
 * inflates a DEFLATE stream: reads fill a 32 KB sliding window from stored, fixed-Huffman or
 * dynamic-Huffman blocks and copy each finished run out. The PageLoader constructor reads framed
 * records instead. With verification on and countBytes set, each record is numbered, checked
 * through Config.checksum and Config.cipher and decrypted before its payload is served from
 * scratch; otherwise raw bytes pass through. Payloads can also be copied to the loader's
 * recordBuffer, and several fields mean different things in each mode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class RecordInflater extends InputStream {
	/**
	 * Source index in window of the match being copied.
	 */
	private int windowStart;
	private InputStream input;
	/**
	 * Current DEFLATE block state; see the switch in read.
	 */
	private int state;
	private byte[] scratch;
	private byte[] window;
	/**
	 * Next write position in window; output runs end at windowEnd.
	 */
	private int windowPos;
	private int windowEnd;
	/**
	 * Pending match length when inflating; in record mode, the count of payload bytes received.
	 */
	public int bytesRead;
	/**
	 * Final-block flag when inflating; record sequence counter in record mode.
	 */
	private int blockFlag;
	/**
	 * Bit reservoir when inflating; in record mode, the read index into scratch.
	 */
	private int bitBuffer;
	/**
	 * Bits left in bitBuffer when inflating; in record mode, bytes left in scratch.
	 */
	private int bitCount;
	private short[] literalTable;
	private short[] distanceTable;
	private byte[] codeLengths;
	/**
	 * 1 selects record mode; -1 selects inflating.
	 */
	private int mode;
	private DataInputStream dataIn;
	private boolean capture;
	private PageLoader context;
	private boolean countBytes;

	static {
		MultiME.classLoaded("dp");
	}

	public RecordInflater(InputStream inputSource) {
		mode = -1;
		state = 6;
		window = new byte[32768];
		literalTable = new short[574];
		distanceTable = new short[62];
		codeLengths = new byte[288];
		scratch = new byte[1];
		input = inputSource;
		// Fills the shared base tables once, on the first instance; a zero first entry marks them
		// unset. Distance bases run 1, 2, then i=1 gives 1+1+1 = 3, i=4 gives 4+2+1 = 7 and i=5
		// gives 4+4+1 = 9.
		if (Config.distBase[0] == 0) {
			Config.distBase[0] = 1;
			Config.distBase[1] = 2;

			for (int i = 1; i < 29; i++) {
				Config.distBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			}

			// Length bases start at 3 and step by 1 for the first eight codes, then by 2, 4, 8 and
			// 16 every four codes: entry 8 is 11, 9 is 13, 12 is 19 and 13 is 23. Entry 28 is set
			// to 258 separately.
			for (int j = 3, k = 0; k < 28; k++) {
				Config.lengthBase[k] = j;
				j += k < 8 ? 1 : 1 << (k - 4 >> 2);
			}

			Config.lengthBase[28] = 258;
		}
	}

	/**
	 * Record mode leaves window, the tables and input unset, so only the mode-1 branches may run
	 * on such an instance.
	 */
	private RecordInflater(InputStream istream, int i) {
		mode = 1;
		scratch = new byte[2112];
		dataIn = new DataInputStream(istream);
	}

	public RecordInflater(PageLoader loader, InputStream istream, boolean captureRecords, boolean countRecords) {
		this(istream, 0);
		context = loader;
		capture = captureRecords;
		countBytes = countRecords;
	}

	public final void close() throws IOException {
		if (mode != 1) {
			input.close();
		} else {
			dataIn.close();
		}
	}

	/**
	 * When inflating, reads one byte through the block reader. In record mode, serves
	 * scratch[bitBuffer], first loading one more record when the buffer is empty; returns -1 at
	 * end of stream.
	 */
	public final int read() throws IOException {
		if (mode != 1) {
			if (read(scratch, 0, 1) < 0) {
				return -1;
			}
			return scratch[0] & 255;
		}
		if (bitCount < 1) {
			bitBuffer = 0;
			bitCount = -1;

			{
				if (!Config.skipVerify && countBytes) {
					// sequence number, then a 3-byte header: type and payload length
					scratch[0] = (byte) (blockFlag >> 24);
					scratch[1] = (byte) (blockFlag >> 16);
					scratch[2] = (byte) (blockFlag >> 8);
					scratch[3] = (byte) blockFlag;
					// Records are numbered from 0 by this counter, which is never read from the
					// stream.
					blockFlag++;
					dataIn.readFully(scratch, 4, 3);
					Config.checksum.update(scratch, 4, 3);
					Config.cipher.apply(scratch, 0, 7);
					int len = (scratch[5] & 0xff) << 8 | scratch[6] & 0xff;
					// Only type 4 is accepted, with a payload of at most 2048 bytes, so the
					// payload and two 32-byte digests fit the 2112-byte scratch.
					if (scratch[4] != 4 || len > 2048) {
						throw new IOException("Invalid DATA record.");
					}
					// Reads the payload plus 32 received digest bytes. The check below reads up to
					// index len+63, which for len 2048 is 2111, the last slot.
					dataIn.readFully(scratch, 0, 32 + len);
					Config.checksum.update(scratch, 0, 32 + len);
					Config.cipher.apply(scratch, 0, len);
					Config.cipher.verify(scratch, 32 + len);
					// Traffic counts 35 + len: 3 header bytes, the payload and a 32-byte digest.
					// bytesRead counts the payload only.
					Config.bytesReceived += 35 + len;
					Config.totalTraffic += 35 + len;
					bytesRead += len;
					// received digest must match the computed one
					for (int l = 0; l < 32; l++) {
						if (scratch[l + len] != scratch[l + len + 32]) {
							throw new IOException("Invalid DATA record.");
						}
					}

					if (Config.connectionUrl.startsWith("http") && context != null && context.recordBuffer != null && (Config.captureEnabled || Config.captureAll)
							&& capture) {
						for (int k = 0; k < len; k++) {
							context.recordBuffer.write(scratch[k]);
						}

					}
					// With bitBuffer reset to 0, bitCount now holds the payload bytes left to
					// serve.
					bitCount = len;
				} else {
					bitCount = dataIn.read(scratch, 0, 2112);
					if (bitCount > 0) {
						capturePlain(scratch, 0, bitCount);
						if (countBytes) {
							Config.bytesReceived += bitCount;
							Config.totalTraffic += bitCount;
						}
						bytesRead += bitCount;
					}
				}
			}
			if (bitCount < 0) {
				return -1;
			}
		}
		bitCount--;
		return scratch[bitBuffer++] & 255;
	}

	/**
	 * Walks a table-encoded Huffman tree one bit at a time, taking each input byte's least
	 * significant bit first. A non-negative entry indexes the next node pair; a negative one ends
	 * the walk, and its low 12 bits give the symbol. Running out of input raises EOFException.
	 */
	private int decodeSymbol(short table[]) throws IOException {
		short s = 0;
		while (s >= 0) {
			if (bitCount == 0) {
				if ((bitBuffer = input.read()) < 0) {
					throw new EOFException();
				}
				bitCount = 8;
			}
			s = table[s + (bitBuffer & 1)];
			bitBuffer >>>= 1;
			bitCount--;
		}

		return s & 4095;
	}

	/**
	 * Collects i bits, least significant first: readBits(5) on the bits 1,0,1,0,0 gives 1 + 4 = 5.
	 */
	private int readBits(int i) throws IOException {
		int j = 0;
		for (int k = 0; k < i; k++) {
			if (bitCount == 0) {
				if ((bitBuffer = input.read()) < 0) {
					throw new EOFException();
				}
				bitCount = 8;
			}
			j |= (bitBuffer & 1) << k;
			bitBuffer >>>= 1;
			bitCount--;
		}

		return j;
	}

	/**
	 * InputStream.markSupported returns false, so this returns false in both modes.
	 */
	public final boolean markSupported() {
		if (mode == 1 && super.markSupported()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decodes i code lengths. Symbols below 16 are literal lengths; 16 repeats the previous length
	 * 3 to 6 times; 17 writes 3 to 10 zeros; 18 writes 11 to 138 zeros. Codes 16 and 17 read j -
	 * 14 extra bits, that is 2 and 3, while 18 reads 7 bits and adds 8 to the base of 3.
	 */
	private byte[] decodeLengths(short table[], int i) throws IOException {
		byte lengths[] = new byte[i];
		int j;
		for (int k = 0; k < i;) {
			if ((j = decodeSymbol(table)) < 16) {
				lengths[k++] = (byte) j;
				continue;
			}
			int l = readBits(j != 18 ? j - 14 : 7) + 3;
			if (j == 18) {
				l += 8;
			}
			for (byte value = j > 16 ? 0 : lengths[k - 1]; l-- > 0;) {
				lengths[k++] = value;
			}

		}

		return lengths;
	}

	/**
	 * Copies the pending match of bytesRead bytes from windowStart, wrapping the source at 32768.
	 * Returns true as soon as windowPos reaches windowEnd, leaving the remainder in bytesRead for
	 * the next call.
	 */
	private boolean copyMatch() {
		while (bytesRead-- > 0) {
			window[windowPos++] = window[windowStart++];
			if (windowStart == 32768) {
				windowStart = 0;
			}
			if (windowEnd == windowPos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes symbols until end-of-block 256, returning false, or until the requested run is
	 * filled, returning true. A match cut off by the previous call is finished first.
	 */
	private boolean decodeBlock() throws IOException {
		if (bytesRead > 0 && copyMatch()) {
			return true;
		}
		int j;
		while ((j = decodeSymbol(literalTable)) != 256) {
			if (j > 256) {
				int i;
				// Length symbol 257 + i. Codes 8 to 27 take (i>>2)-1 extra bits, so i=8 adds one
				// bit to base 11 for lengths 11 to 12.
				bytesRead = Config.lengthBase[i = j - 257];
				if (i > 7 && i != 28) {
					bytesRead += readBits((i >> 2) - 1);
				}
				// Distance codes above 3 take (i>>1)-1 extra bits; code 4 has base 5 plus one bit,
				// giving 5 or 6.
				int k = Config.distBase[i = decodeSymbol(distanceTable)];
				if (i > 3) {
					k += readBits((i >> 1) - 1);
				}
				if ((windowStart = windowPos - k) < 0) {
					windowStart = 32768 + windowStart;
				}
				if (copyMatch()) {
					return true;
				}
			} else {
				window[windowPos++] = (byte) j;
			}
			if (windowEnd == windowPos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When inflating, fills the window from windowPos to windowEnd and copies just that run to
	 * buffer. count is capped at the space before the window's end: with windowPos 32000 and len
	 * 4096, only 768 bytes come back, and the next call restarts at 0.
	 */
	public final int read(byte buffer[], int off, int len) throws IOException {
		if (mode != 1) {
			if (windowPos == 32768) {
				windowPos = 0;
			}
			int count = Config.min(len, 32768 - windowPos);
			windowEnd = windowPos + count;
			while (windowEnd != windowPos) {
				// States 0, 1 and 2 are a stored, fixed or dynamic block header just read; 3, 4
				// and 5 continue those blocks; 7 is end of stream. The initial 6 falls to default,
				// so the first header gets read.
				switch (state) {
					case 0:
						// stored block
						bitCount = 0;
						bytesRead = readBits(16);
						Config.skipBytes(input, 2L);
						state = 3;
						// fall through

					case 3:
						while (bytesRead > 0) {
							bytesRead--;
							int b;
							if ((b = input.read()) < 0) {
								throw new EOFException();
							}
							window[windowPos++] = (byte) b;
							if (windowEnd == windowPos) {
								System.arraycopy(window, windowPos - count, buffer, off, count);
								return count;
							}
						}
						break;

					case 1:
						{
							// fixed Huffman codes
							int n;
							for (n = 0; n < 144; n++) {
								codeLengths[n] = 8;
							}

							for (; n < 256; n++) {
								codeLengths[n] = 9;
							}

							for (; n < 280; n++) {
								codeLengths[n] = 7;
							}

							for (; n < 288; n++) {
								codeLengths[n] = 8;
							}

							Config.buildTable(codeLengths, 288, literalTable);
							for (int m = 0; m < 32; m++) {
								codeLengths[m] = 5;
							}

							Config.buildTable(codeLengths, 32, distanceTable);
							state = 4;
						}
						// fall through

					case 4:
						if (decodeBlock()) {
							System.arraycopy(window, windowPos - count, buffer, off, count);
							return count;
						}
						break;

					case 2:
						{
							// dynamic Huffman codes
							int literalCount = readBits(5) + 257;
							int distanceCount = readBits(5) + 1;
							int codeCount = readBits(4) + 4;
							for (int n = 0; n < 19; n++) {
								// Maps n to the code-length order 16, 17, 18, 0, 8, 7, 9, 6 and so
								// on: n=4 gives 8, n=5 gives 7 and n=6 gives 9.
								int index = n >= 3 ? n != 3 ? (n & 1) != 1 ? 8 + (n - 4 >>> 1) : 7 - (n - 5 >>> 1) : 0 : n + 16;
								codeLengths[index] = n >= codeCount ? (byte) 0 : (byte) readBits(3);
							}

							short codeTable[] = new short[36];
							Config.buildTable(codeLengths, 19, codeTable);
							Config.buildTable(decodeLengths(codeTable, literalCount), literalCount, literalTable);
							Config.buildTable(decodeLengths(codeTable, distanceCount), distanceCount, distanceTable);
							state = 5;
						}
						// fall through

					case 5:
						if (!decodeBlock()) {
							break;
						}
						System.arraycopy(window, windowPos - count, buffer, off, count);
						return count;

					case 7:
						return -1;

					default:
						break;
				}
				// When a block ends, a set final flag ends the stream; otherwise the next 1-bit
				// final flag and 2-bit type are read.
				if (blockFlag == 1) {
					state = 7;
					break;
				}
				blockFlag = readBits(1);
				state = readBits(2);
			}
			// the final block ended: only the bytes made so far are returned
			count -= windowEnd - windowPos;
			System.arraycopy(window, windowPos - count, buffer, off, count);
			return count == 0 && len > 0 ? -1 : count;
		}
		int total = 0;
		// Bytes left over from the last record are handed out first.
		if (bitCount > 0) {
			int n = Config.min(bitCount, len);
			System.arraycopy(scratch, bitBuffer, buffer, off, n);
			bitCount -= n;
			bitBuffer += n;
			off += n;
			len -= n;
			total = n;
		}
		if (!Config.skipVerify && countBytes) {
			// Secure records are checked and decrypted only by read(); the next record is waited
			// for only while nothing has been copied yet.
			if (total > 0 || len == 0) {
				return total;
			}
			int c;
			if ((c = read()) < 0) {
				return -1;
			}
			buffer[off] = (byte) c;
			int n = Config.min(bitCount, len - 1);
			System.arraycopy(scratch, bitBuffer, buffer, off + 1, n);
			bitCount -= n;
			bitBuffer += n;
			return n + 1;
		}
		// Plain mode reads until len is filled or the stream ends, capturing and counting each
		// chunk.
		while (len > 0) {
			int n;
			if ((n = dataIn.read(buffer, off, len)) < 0) {
				if (total == 0) {
					return -1;
				} else {
					return total;
				}
			}
			capturePlain(buffer, off, n);
			bytesRead += n;
			total += n;
			off += n;
			len -= n;
		}
		return total;
	}

	// A plain page stream read over HTTP is copied for "save page" like decrypted records.
	private void capturePlain(byte[] data, int off, int len) {
		if (Config.connectionUrl.startsWith("http") && context != null && context.recordBuffer != null
				&& (Config.captureEnabled || Config.captureAll) && capture) {
			context.recordBuffer.write(data, off, len);
		}
	}

	/**
	 * Reads one handshake record. Type 2 passes the values read to Config.agreeKey and returns
	 * true; type 3 carries a 32-byte digest, checked as for DATA records, and returns false;
	 * anything else throws. With Config.skipVerify, nothing is read.
	 */
	public final boolean readHeaderRecord() throws IOException {
		if (Config.skipVerify) {
			return true;
		}
		switch (dataIn.read()) {
			case 2:
				byte data[] = new byte[dataIn.readUnsignedByte()];
				dataIn.readFully(data);
				dataIn.readFully(scratch, 0, 160);
				int[] keys = Config.readKeys(scratch, 160);
				// The length byte counts four-byte units over a base of 128: 5 gives 148 bytes,
				// and the maximum of 255 gives 1148, which fits in scratch.
				int i = (dataIn.readUnsignedByte() << 2) + 128;
				long l = dataIn.readLong();
				dataIn.readFully(scratch, 0, i);
				Config.agreeKey(data, keys, Config.readKeys(scratch, i), l);
				return true;

			case 3:
				dataIn.readFully(scratch, 0, 32);
				Config.checksum.update(scratch, 0, 32);
				Config.cipher.verify(scratch, 32);
				for (int j = 0; j < 32; j++) {
					if (scratch[j] != scratch[j + 32]) {
						throw new IOException();
					}
				}

				return false;

			default:
				throw new IOException();
		}
	}

	/**
	 * Repeats the class-load call made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dp");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
