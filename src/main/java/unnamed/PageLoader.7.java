package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
	public int loadState;
	public Image image;
	private DataOutputStream out;
	public int position;
	public PageItem[] items;
	private Browser browser;
	public int headerType;
	public Config currentPage;
	public boolean[] blockFlags;
	private PageItem pendingImage;
	private String[] anchorNames;
	public Style primaryStyle;
	private int blockNumber;
	public boolean[] blockMarked;
	private int blockDepth;
	private boolean anchorLocked;
	private boolean numberedBlock;
	public boolean retainPage;
	public int[] blockStart;
	private int[] imageOffsets;
	private int[] linkStack;
	private byte[] extraData;
	public Image[] images;
	private int[] anchorLines;
	public int[] blockEnd;
	private boolean blockOpen;
	private boolean hasItems;
	private boolean fontSynced;
	public boolean ready;
	public boolean customColor;
	public int lineNumber;
	private OutputBuffer buffer;
	private int imageCapacity;
	private int fontBase;
	private int fontCount;
	private int currentFont;
	private int currentColor;
	public int[] linkLines;
	public int[] auxLines;
	public int[] auxOffsets;
	private int lineWidth;
	private int anchorLine;
	private int linkIndex;
	public int[] linkOffsets;
	private String formAction;
	private int itemCount;
	public int markLine;
	private byte[] copyBuffer;
	public Object[] pageInfo;
	public int total;
	public boolean stylesChanged;
	public String baseUrl;
	private int formMethod;
	private int formIndex;
	public int imageCount;
	private int linkSlot;
	private int anchorCount;
	public String targetAnchor;
	public boolean measureExact;
	public Style secondaryStyle;
	private int maxWidth;
	public int scrollOffset;
	private int linkDepth;
	public boolean compactMode;
	public boolean stopped;
	public boolean frozen;
	private boolean syncStarted = false;
	private boolean urlVerified = false;
	private boolean folderCreated = false;
	public boolean progressShown;
	private boolean progressUpdated;
	public int loginState;
	private Vector pendingEntries;
	public Font[] fonts;
	private String entryName = "";
	private byte[] entryData = null;
	private boolean entrySplit = false;
	private short insertIndex;
	private boolean skipLinkEnd = false;
	public String colorName;

	// Lays out one parsed token and writes its encoded form to the output stream.
	private void handleToken(Config token) {
		try {
			// Under 15000 bytes free with a page open, the first hit for a retained URL only
			// records it and runs the collector. A repeat hit for the same URL, or any hit for a
			// page that is not retained, releases memory.
			if (!Config.ignoreMemory && Runtime.getRuntime().freeMemory() < 15000L && currentPage != null) {
				String url;
				if ((url = getUrl()) == null) {
					url = "";
				}
				if (retainPage && !url.equals(Config.lowMemoryUrl)) {
					Config.lowMemoryUrl = url;
					System.gc();
				} else {
					releaseMemory(15000);
				}
			}
			// With no buffer, stream or token, the token is silently dropped.
			if (buffer != null && out != null && token != null) {
				// Embedded tokens carry a leading 43 marker byte.
				if (token.embedded) {
					out.write(43);
				}
				int itemFlags = 0;
				boolean special = false;
				// The labelled blocks route each token after the switch: break l3 opens a block,
				// break l2 creates a page item, break l1 writes a text run, and a return ends
				// handling.
				l1: {
					l2: {
						l3: {
							switch (token.type) {
								case 8:
									special = true;
									break l1;
								case 12:
									out.write(12);
									out.writeInt(token.length);
									return;
								case 35:
									if (pendingEntries == null) {
										pendingEntries = new Vector<>();
									}
									// Saved entries are replaced even when none arrived. An empty
									// set sets result code -2 and refreshes before committing.
									if ((Config.savedEntries = pendingEntries).size() == 0) {
										Config.resultCode = -2;
										Config.refresh();
									}
									pendingEntries = null;
									Config.commitEntries();
									if (currentPage.positions != null) {
										currentPage.positions.clear();
									}
									currentPage.update(false);
									return;
								case 36:
									markLine = lineNumber;
									return;
								case 37:
								case 85:
								case 99:
								case 104:
								case 105:
								case 114:
								case 115:
								case 117:
									break l2;
								case 38:
									{
										headerType = token.input.readByte();
										pageInfo[7] = token.input.readUTF();
										pageInfo[8] = token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										token.input.readUTF();
										return;
									}
								case 40:
									break l3;
								case 41:
									if (!frozen && blockDepth >= 0 && blockDepth < blockEnd.length) {
										blockEnd[blockDepth] = lineNumber;
									}
									if (numberedBlock) {
										String s = new StringBuffer().append(" [").append(blockNumber).append("]").toString();
										out.write(89);
										// The brighter font is used unless both red and green are
										// below half intensity. For example, 0x7F7FFF gets font 6
										// and 0x807F00 gets font 1.
										if ((currentColor & 0xff0000) < 8388608 && (currentColor & 0xff00) < 32768) {
											out.write(6 + fontBase);
										} else {
											out.write(1 + fontBase);
										}
										out.write(84);
										out.writeShort(measureText(s.toCharArray(), 0, s.length()));
										out.writeUTF(s);
									}
									blockOpen = false;
									return;
								case 42:
									Config.loginDone = true;
									if (!retainPage && loginState == 2) {
										// A pending post is sent only after the login page whose
										// URL has this fixed suffix. In every other case the page
										// reloads from baseUrl.
										if (getUrl().endsWith("eula:2d5mgdfk") && Config.pendingPost != null) {
											currentPage.open("pu:", false, true, "", "", Config.pendingPost);
											Config.pendingPost = null;
											return;
										}
										loginState = 0;
										pageInfo[4] = baseUrl;
										pageInfo[0] = baseUrl;
										pageInfo[3] = null;
										currentPage.reload(false);
										return;
									}
									return;
								case 64:
									{
										Style selected;
										switch (token.subValue) {
											case 1:
												selected = Browser.styles[Browser.firstStyleIndex];
												break;
											case 2:
												selected = Browser.styles[Browser.secondStyleIndex];
												break;
											case 3:
												selected = Browser.styles[0];
												customColor = true;
												colorName = token.text;
												break;
											case 4:
												selected = Browser.styles[Browser.fourthStyleIndex];
												break;
											default:
												selected = Browser.styles[Browser.defaultStyleIndex];
												break;
										}
										if (token.intValue == 1) {
											secondaryStyle = selected;
										} else {
											primaryStyle = selected;
										}
										stylesChanged = true;
										return;
									}
								case 65:
									// Anchors beyond the table size are dropped.
									if (anchorCount < 0 || anchorCount >= anchorLines.length || anchorCount >= anchorNames.length) {
										return;
									}
									anchorLines[anchorCount] = lineNumber;
									anchorNames[anchorCount] = token.label;
									// Each matching anchor moves anchorLine, and scrollMode
									// changes only if it was 0.
									if (token.label != null && currentPage != null && token.label.equals(targetAnchor) && !anchorLocked) {
										anchorLine = lineNumber;
										if (currentPage.scrollMode == 0) {
											currentPage.scrollMode = 2;
										}
									}
									anchorCount = (short) (anchorCount + 1);
									return;
								case 66:
									out.write(66);
									endLine();
									return;
								case 68:
									out.write(68);
									out.writeInt(token.intValue);
									currentColor = token.intValue;
									return;
								case 69:
									// This pairs with a type 80 token skipped while link tags are
									// disabled, so its matching end is swallowed too.
									if (skipLinkEnd) {
										skipLinkEnd = false;
										return;
									}
									out.write(69);
									if (linkDepth >= 0 && linkDepth < linkStack.length) {
										linkLines[linkStack[linkDepth]] = lineNumber;
										// A link that ends on a still-empty line belongs to the
										// previous line.
										if (lineWidth == 0) {
											linkLines[linkStack[linkDepth]]--;
										}
										linkOffsets[linkStack[linkDepth]] = buffer.size();
										linkDepth--;
										return;
									}
									return;
								case 70:
									formAction = token.text;
									formMethod = token.intValue;
									formIndex++;
									markForm(true);
									return;
								case 71:
								case 103:
									{
										byte[] data = new byte[token.input.readUnsignedShort()];
										token.input.readFully(data);
										String name = token.input.readUTF();
										String value = token.input.readUTF();
										Object[] entry;
										(entry = new Object[4])[2] = data;
										entry[1] = value;
										entry[0] = name;
										// Type 71 entries are read only to keep the stream aligned
										// and are then discarded. Type 103 entries are kept for
										// the type 35 commit.
										if (token.type == 103) {
											if (pendingEntries == null) {
												pendingEntries = new Vector<>();
											}
											pendingEntries.addElement(entry);
											return;
										}
										return;
									}
								case 73:
								case 74:
									try {
										boolean wraps = wrapsLine(token.subValue, token.intValue);
										// atLineStart is 1 only on an empty line with no open
										// link. It is sent as bit 1 of the flags byte and removes
										// the indent from the width.
										int atLineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
										if (pendingImage != null) {
											pendingImage.width = token.intValue;
											pendingImage.height = token.subValue;
											linkLines[pendingImage.linkIndex] = lineNumber;
											linkOffsets[pendingImage.linkIndex] = buffer.size();
											pendingImage = null;
										}
										if (token.type == 73) {
											byte extra = 0;
											// This extra byte is in the stream only when the
											// current URL is in the lookup index. It must be read
											// here to keep the stream aligned, and it is ORed into
											// the flags byte.
											if (Config.lookupIndex(getUrl()) != -1) {
												extra = token.input.readByte();
											}
											// Both arrays grow in steps of 10. images grows only
											// while images are enabled, so it can be shorter than
											// imageOffsets.
											if (this.imageCount >= images.length || this.imageCount >= imageOffsets.length) {
												imageCapacity += 10;
												if (Config.imagesEnabled) {
													Image[] grown = new Image[imageCapacity];
													System.arraycopy(images, 0, grown, 0, images.length);
													images = grown;
												}
												imageOffsets = Config.grow(imageOffsets, imageCapacity);
											}
											imageOffsets[this.imageCount] = buffer.size();
											if (!token.embedded) {
												out.write(73);
												out.writeShort(token.intValue);
												out.writeShort(token.subValue);
												out.writeShort(this.imageCount);
												out.write((wraps ? 1 : 0) | atLineStart << 1 | extra);
												out.writeInt(token.length);
											}
											// Embedded images are not written to the stream, and
											// their bytes go to pageInfo[2].
											if (token.embedded) {
												byte[] data = new byte[token.length];
												token.input.readFully(data);
												pageInfo[2] = data;
												this.imageCount++;
												return;
											}
											int read;
											// Image bytes are copied through copyBuffer in chunks,
											// and none is larger than copyBuffer. While syncing,
											// the same bytes also go into entryData, and
											// entrySplit stays true after a first partial chunk so
											// the sync code ignores the entry until the data is
											// complete.
											for (int remaining = token.length; remaining > 0; remaining -= read) {
												read = token.input.read(copyBuffer, 0, Config.min(remaining, copyBuffer.length));
												out.write(copyBuffer, 0, read);
												if (currentPage.syncing) {
													if (!entrySplit) {
														entryData = new byte[token.length];
													}
													System.arraycopy(copyBuffer, 0, entryData, entrySplit ? token.length - read : 0, read);
													if (entrySplit) {
														entrySplit = false;
													} else if (token.length > read) {
														entrySplit = true;
													}
												}
											}
											this.imageCount++;
										} else {
											out.write(74);
											out.writeShort(token.intValue);
											out.writeShort(token.subValue);
										}
										setLineAdvance((short) token.subValue);
										lineWidth += token.intValue - (atLineStart == 0 ? 0 : currentPage.indent);
										if (wraps) {
											endLine();
										}
										return;
									} catch (Throwable e) {
										if (e instanceof OutOfMemoryError) {
											browser.recover(currentPage, false);
										}
										return;
									}
								case 75:
									{
										byte extra = 0;
										if (Config.lookupIndex(getUrl()) != -1) {
											extra = token.input.readByte();
										}
										boolean wraps = wrapsLine(token.subValue, token.intValue);
										out.write(75);
										out.writeShort(token.intValue);
										out.writeShort(token.subValue);
										out.writeShort(token.length);
										int atLineStart = lineWidth == 0 && linkDepth < 0 ? 1 : 0;
										setLineAdvance((short) token.subValue);
										// Adds 4 pixels of padding except at a line start. For
										// example, width 20 adds 24 mid-line and 20 at the start.
										lineWidth += token.intValue + 4 + atLineStart * -4;
										out.write((wraps ? 1 : 0) | atLineStart << 1 | extra);
										if (wraps) {
											endLine();
											return;
										}
										return;
									}
								case 76:
								case 80:
								case 87:
								case 90:
								case 94:
								case 109:
									{
										// This reduces to type 80 with link tags disabled.
										if (token.type == 80 && (token.type != 80 || !Config.linkTagEnabled)) {
											skipLinkEnd = true;
											return;
										}
										linkDepth++;
										if (linkDepth >= 0 && linkDepth < linkStack.length) {
											linkStack[linkDepth] = linkIndex;
										}
										addEntry(buffer.size());
										out.write(token.type);
										int encodedLength;
										// The encoded text starts at offset 2, and its 16-bit
										// length is stored in front of it, so length + 2 bytes are
										// written.
										Config.putShort((short) (encodedLength = Config.encode(token.chars, 0, token.charCount, copyBuffer, 2, false)), copyBuffer, 0);
										out.write(copyBuffer, 0, encodedLength + 2);
										if (currentPage.syncing) {
											entryName = Config.normalize(new String(token.chars, 0, token.charCount), false);
											return;
										}
										return;
									}
								case 77:
									browser.showMessage(1, token.text, token.label);
									return;
								case 81:
									out.write(81);
									return;
								case 82:
									endLine();
									out.write(82);
									out.writeInt(token.intValue);
									lineWidth++;
									setLineAdvance(3);
									endLine();
									return;
								case 83:
									defineFont(token.fontFace, token.fontStyle, fontCount);
									this.currentFont = fontCount;
									fontSynced = false;
									fontCount++;
									return;
								case 84:
									break l1;
								case 86:
									endLine();
									lineWidth++;
									setLineAdvance(5);
									endLine();
									return;
								case 88:
									{
										byte[] data = new byte[token.length];
										token.input.readFully(data);
										extraData = data;
										return;
									}
								case 89:
								case 121:
									// Font indexes outside the fonts array are ignored.
									if (token.length >= 0 && token.length < fonts.length) {
										this.currentFont = token.length;
										fontSynced = false;
										return;
									}
									return;
								case 102:
									markForm(false);
									return;
								case 107:
									{
										int slot = token.intValue;
										// Out-of-range or unchanged titles are ignored, and only
										// slots 0 and 1 trigger a refresh.
										if (slot < 0 || slot >= Config.titles.length) {
											return;
										}
										if (Config.titles[slot] != null && Config.titles[slot].equals(token.text)) {
											return;
										}
										Config.titles[slot] = token.text;
										if (slot < 2) {
											Config.refresh();
											return;
										}
										return;
									}
								case 111:
									{
										// Adds an option to the most recently created select item.
										if (itemCount < 1 || itemCount > items.length) {
											return;
										}
										PageItem lastItem = items[itemCount - 1];
										String text = token.text;
										String label = token.label;
										boolean checked = token.checked;
										String optionLabel = label;
										String optionValue = text;
										PageItem select = lastItem;
										if (optionValue != null && optionLabel != null) {
											if (select.type == 115 && select.values != null && select.labels != null && select.selected != null
													&& select.defaultSelected != null && select.optionCount >= 0 && select.optionCount < select.capacity
												&& select.optionCount < select.values.length && select.optionCount < select.labels.length
												&& select.optionCount < select.selected.length && select.optionCount < select.defaultSelected.length) {
												select.values[select.optionCount] = optionValue;
												select.labels[select.optionCount] = optionLabel;
												select.selected[select.optionCount] = checked;
												select.defaultSelected[select.optionCount] = checked;
												// Counts 2 bytes per value char.
												select.memorySize += optionValue.length() << 1;
												select.optionCount++;
												select.state = 13;
											}
											return;
										}
										return;
									}
								case 112:
									break;
								case 118:
									lineWidth++;
									setLineAdvance(1);
									endLine();
									return;
								case 120:
									if (progressShown) {
										if (browser.display.getCurrent() instanceof ProgressScreen
												&& ((ProgressScreen) browser.display.getCurrent()).kind == 1) {
											((ProgressScreen) browser.display.getCurrent()).setText(Config.unescape(token.label));
										}
										progressUpdated = true;
									}
									switch (token.intValue) {
										case 0:
											itemFlags = 0;
											break;
										case 1:
											itemFlags = 2;
											break;
										case 2:
											itemFlags = 3;
											break;
										case 3:
											itemFlags = 4;
											break;
										case 4:
											itemFlags = 1;
											break;
										case 5:
											token.type = 112;
											break;
										case 6:
											itemFlags = 5;
											break;
										default:
											itemFlags = 0;
											break;
									}
									break;
								case 122:
									// Truncated to 16 bits so that sendShortOp and lineWidth
									// agree. For example, 70000 becomes 4464.
									token.intValue = (short) token.intValue;
									lineWidth += token.intValue;
									sendShortOp(token.intValue);
									return;
								case 123:
									// A type 123 block opening on the line where the previous
									// block ended forces a new line first.
									if (blockDepth >= 0 && blockDepth < blockEnd.length && lineNumber == blockEnd[blockDepth]) {
										if (lineWidth < 1) {
											lineWidth = 1;
										}
										endLine();
									}
									// Reserves room for a " [n]" label of up to four digits.
									lineWidth += Config.charsWidth(fonts[fontBase + 1], " [mmmm]".toCharArray(), 0, 7, measureExact);
									break l3;
								default:
									out.write(token.type);
									Config.lastType = token.type;
									return;
							}
							// A type 120 token with intValue 5 was retyped to 112 above, so it
							// also gets this flag.
							if (token.type == 112) {
								itemFlags = 65536;
							}
							break l2;
						}
						// Opens a new block.
						blockDepth++;
						if (!frozen && blockDepth >= 0 && blockDepth < blockStart.length && blockDepth < blockEnd.length
								&& blockDepth < blockMarked.length && blockDepth < blockFlags.length) {
							this.blockStart[blockDepth] = lineNumber;
							// The end stays at Integer.MAX_VALUE until a type 41 token closes the
							// block.
							blockEnd[blockDepth] = Integer.MAX_VALUE;
							blockMarked[blockDepth] = this.blockFlags[blockDepth] = token.type == 123;
							if (compactMode) {
								this.blockFlags[0] = Config.firstBlockFlag;
								this.blockFlags[1] = Config.secondBlockFlag;
							}
						}
						numberedBlock = token.type == 123;
						blockOpen = true;
						if (token.type == 40) {
							blockNumber = 0;
						}
						lineWidth += 6;
						return;
					}
					// Creates a page item for the token.
					if (token.type == 85 && !Config.showObjects && Config.objectLimit == -1) {
						return;
					}
					// These items start a new line unless the previous token was 60 or 62.
					if ((token.type == 120 || token.type == 115 || token.type == 85) && Config.lastType != 62 && Config.lastType != 60) {
						endLine();
					}
					if ((token.type == 120 || token.type == 117) && Config.lastType != 62) {
						Font font;
						int textWidth = (font = Config.defaultFont) != null && token.label != null ? font.stringWidth(token.label) : 0;
						if (lineWidth + textWidth <= maxWidth) {
							lineWidth += textWidth;
						} else {
							endLine();
						}
					}
					if (compactMode) {
						Config.lastType = 0;
					}
					int spaceLeft = maxWidth - lineWidth;
					// After a type 62 token with more than half the width free, the item gets only
					// the remaining space. For example, with maxWidth 240 and lineWidth 100, it
					// gets 140.
					int available = Config.lastType == 62 && spaceLeft > maxWidth >> 1 ? spaceLeft : maxWidth;
					PageItem item;
					if (token.type != 99 && token.type != 114) {
						if (token.type == 115) {
							item = new PageItem(token.type, token.text, token.label, formAction, formIndex, available, token.checked, token.intValue);
						} else {
							item = new PageItem(token.type, token.text, token.label, formAction, formIndex, available, itemFlags);
						}
					} else {
						item = new PageItem(token.type, token.text, token.label, formAction, token.checked, formIndex, available, (short) token.intValue);
					}
					item.attributes = token.attributes;
					item.inBlock = blockOpen;
					// The line wraps before the item only if the line already holds something.
					if (lineWidth + item.getWidth(false) > maxWidth && lineWidth > 0) {
						endLine();
					}
					if (token.type == 105) {
						pendingImage = item;
					}
					// Type 104 items get no link entry.
					if (item.type != 104) {
						item.linkIndex = linkIndex;
						addEntry(buffer.size());
					}
					// The items array grows by 10 when it is full.
					if (itemCount >= items.length) {
						PageItem[] grown = new PageItem[items.length + 10];
						System.arraycopy(items, 0, grown, 0, items.length);
						items = grown;
					}
					items[itemCount] = item;
					item.index = itemCount;
					out.write(token.type);
					out.writeShort(itemCount);
					itemCount++;
					setLineAdvance(item.getHeight());
					lineWidth += item.getWidth(false);
					if (token.type == 120 && !compactMode) {
						endLine();
					}
					if (item.type != 104) {
						linkLines[linkSlot] = lineNumber;
						linkOffsets[linkSlot] = buffer.size();
					}
					if (token.type != 104) {
						hasItems = true;
						return;
					}
					return;
				}
				// Writes a run of text.
				writeText(token.type, token.chars, 0, token.charCount, true, special);
				// While syncing, the first text run must equal the current URL, or lastSyncTime is
				// moved back and the sync aborts. Only text after the 10-char sync marker builds
				// entries.
				if (currentPage.syncing) {
					String s = new String(token.chars, 0, token.charCount);
					if (!syncStarted && !urlVerified) {
						if (!getUrl().equals(s)) {
							Config.lastSyncTime = System.currentTimeMillis() - 324000000L;
							Config.refresh();
							return;
						}
						urlVerified = true;
						return;
					}
					if (s.equals(new String(Config.syncMarker, 0, 10))) {
						insertIndex = 0;
						syncStarted = true;
						entryName = "";
						entryData = null;
						Config.store.removeType(3);
						Config.store.removeType(6);
						return;
					}
					// An entry is stored only for text wrapped in a double quote and a backtick,
					// after a link name and complete image data. A name starting with 'o' creates
					// a folder that later entries go into.
					if (entryName.length() != 0 && s.length() != 0 && s.length() > 0 && s.charAt(0) == '"'
							&& s.charAt(s.length() - 1) == '`' && entryData != null && !entrySplit && syncStarted) {
						Object[] entry;
						(entry = new Object[5])[1] = s.substring(1, s.length() - 2);
						if (entryName.charAt(0) == 'o') {
							entry[0] = Config.getString(26210);
							entry[1] = (Config.currentFolder = (String) entry[1]).substring(1);
							entry[2] = null;
							entry[3] = new Byte((byte) 6);
							entry[4] = "/";
							Config.store.addFolder((String) entry[1], "/", true);
							folderCreated = true;
						} else {
							entry[0] = entryName;
							entry[2] = entryData;
							entry[3] = new Byte((byte) 3);
							entry[4] = !folderCreated ? "/" : Config.currentFolder;
						}
						// insertIndex keeps synced entries in arrival order at the front of the
						// store, and it resets to 0 at each sync marker.
						Config.store.entries.insertElementAt(entry, insertIndex++);
						Config.store.modified = true;
						Config.entriesChanged = true;
						entryName = "";
						entryData = null;
					}
					return;
				}
				return;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
}
