package unnamed;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
   private int state;
   public int contentLength;
   public Image background;
   private DataOutputStream out;
   public int itemCount;
   public Chunk[] items;
   public byte[] data;
   private AppMain canvas;
   public static ByteStream sharedBuffer;
   public int width;
   public Config currentPage;
   public boolean[] itemFlags;
   public boolean busy3;
   private Chunk currentItem;
   private long startTime;
   private String[] labels;
   public SoftKeyCommand theme;
   private InputStream input;
   private RecordInflater dataSource;
   public int[] entryOffsets;
   public int[] widths;
   public int[] heights;
   public boolean isLoading;
   public int[] counts;
   private int[] xs;
   private int[] ys;
   private byte[] iconData;
   public Image[] imageCache;
   private int[] blockOffsets;
   public int[] yOffsets;
   public int lineCount;
   public boolean bold;
   public int byteOffset;
   private ByteStream buffer;
   private int blockCapacity;
   private int blockStart;
   public int[] blockWidths;
   public int[] blockHeights;
   public int[] blockCounts;
   private int bottom;
   private int textX;
   public boolean hasFocus;
   private String baseUrl2;
   private int pendingY2;
   public Object[] arguments;
   public int depth2;
   public boolean changed;
   public boolean enabledFlag = false;
   public String commandText;
   private int encodingId;
   private int lastImageIndex;
   private int anchor;
   private int textY;
   public String fragment;
   public boolean itemFlag;
   public SoftKeyCommand activeTab;
   public boolean cancelled;
   private int available;
   public int lineNumber;
   public int requestMode;
   public boolean dropRequested;
   public boolean showFilter;
   public boolean busy5;
   public boolean encrypted;
   public boolean pending;
   public boolean cancelled4 = false;
   public boolean expired = false;
   public boolean quietFinish;
   public boolean bodyLoaded;
   public boolean visible;
   public boolean aborted;
   private boolean closing = false;
   public boolean cancelPending;
   private boolean dialogShown;
   public int mode;
   private StringBuffer commandBuffer;
   public byte actionCode;
   private boolean byteArg;
   private static DataInputStream sharedInput;
   private int bytesRead;
   public String contentType = "";

   public final void showPage(Config page, boolean retry, boolean nxt) {
      boolean completed = false;

      try {
         if (!nxt) {
            this.isLoading = retry;
         }

         if (page == null) {
            this.cancel();
            return;
         }

         Config cfg = page;
         PageLoader loader = this;
         int cont = 0;

         do {
            if (cont != 0) {
               cfg.advance();
               if (loader.aborted && cfg.pageTitle != null && cfg.pageTitle.length() > 0) {
                  loader.arguments[0] = cfg.pageTitle;
               }

               if (!loader.currentPage.finished) {
                  loader.commandText = cfg.pageTitle;
               } else {
                  loader.commandText = null;
               }

               if (loader.commandText != null && loader.commandText.length() > 0) {
                  loader.arguments[4] = loader.arguments[0];
                  loader.arguments[0] = loader.commandText;
                  loader.arguments[3] = null;
               }

               if (!loader.bodyLoaded) {
                  loader.setLoadState(5);
               }

               if (cfg.pendingCount == 0) {
                  loader.cancelled = false;
               }

               String title = loader.commandText;
               if (title != null) {
                  int hashIndex = title.indexOf(35);
                  if (hashIndex != -1 && title.length() > hashIndex + 1) {
                     loader.fragment = title.substring(hashIndex + 1);
                  }
               }

               boolean initialized = false;
               loader.state = cfg.stateCode;
               if (!loader.isLoading && !loader.enabledFlag) {
                  loader.ensureFreeMemory(loader.bodyLoaded ? cfg.bufferSize : cfg.bufferSize << 1);
                  loader.bytesRead = cfg.bufferSize;
               }

               if (!loader.isLoading && !loader.bodyLoaded) {
                  loader.setLoadState(6);
               }

               for (int retries = 0; retries <= 3 && !(initialized = loader.initFromSession(cfg)); retries++) {
                  loader.releaseBuffers();
                  loader.canvas.prepareRetry(retries, loader.currentPage);
               }

               if (!initialized) {
                  throw new OutOfMemoryError();
               }

               if (!loader.bodyLoaded) {
                  loader.canvas.prepare(loader.currentPage);
                  loader.startTime = System.currentTimeMillis();
               }

               if (!loader.hasFocus && !loader.changed && !loader.dropRequested) {
                  loader.processPage(cfg);
               }

               // set when loading is stopped while records are read; the page is then left unfinished
               boolean stopped = false;

               while (cfg.hasMore) {
                  try {
                     cfg.step();
                     if (loader.busy3) {
                        stopped = true;
                        break;
                     }
                  } catch (Exception e) {
                     if (!loader.busy3) {
                        if (e instanceof EOFException) {
                           loader.canvas.showError(Config.text(40) + "/" + e);
                        } else {
                           loader.canvas.showError(Config.text(41) + "/" + e);
                        }
                     }
                     break;
                  } catch (OutOfMemoryError e) {
                     loader.setLoadState(9);
                     continue;
                  }

                  if (cfg.textPending && cfg.opcode == 84) {
                     loader.arguments[1] = new String(cfg.textBytes, 0, cfg.textLength);
                     if (Config.showTitle && loader.canvas.activePage == loader.currentPage) {
                        loader.canvas.setTitle((String)loader.arguments[1]);
                     }
                  } else if (cfg.opcode == 110) {
                     DataInput reader = cfg.reader;

                     try {
                        String name = reader.readUTF();
                        byte flag = reader.readByte();
                        byte[] bytes = new byte[reader.readUnsignedShort()];
                        reader.readFully(bytes, 0, bytes.length);
                        Config.checksumA = Config.updateChecksum(Config.checksumA, bytes, "b", false);
                        if (Config.checksumA == -1) {
                           loader.canvas.showError(Config.text(147));
                        } else {
                           Config.sessionName = name;
                           Config.sessionFlag = flag;
                           Config.save();
                           loader.canvas.refresh();
                           loader.canvas.layout();
                           loader.canvas.repaint();
                           loader.canvas.notifyReady();
                        }
                     } catch (Exception e) {
                     }
                  } else if (cfg.opcode == 119) {
                     DataInput reader = cfg.reader;

                     try {
                        String name = reader.readUTF();
                        byte flag = reader.readByte();
                        byte[] bytes = new byte[reader.readUnsignedShort()];
                        reader.readFully(bytes, 0, bytes.length);
                        Config.checksumB = Config.updateChecksum(Config.checksumB, bytes, "b", false);
                        int length = reader.readUnsignedShort();
                        if (length > bytes.length) {
                           bytes = new byte[length];
                        }

                        reader.readFully(bytes, 0, length);
                        Config.checksumC = Config.updateChecksum(Config.checksumC, bytes, "b", false);
                        if (Config.checksumC == -1 || Config.checksumB == -1) {
                           throw new Exception();
                        }

                        Config.pendingName = name;
                        Config.pendingFlag = flag;
                        Config.save();
                        Config.savePending = false;
                        Config.builtinImages[0] = null;
                     } catch (Exception e) {
                     }
                  } else if (cfg.opcode == 126) {
                     loader.canvas.needsRepaint = true;
                     loader.currentPage.textPending = true;
                     loader.currentPage.setDone(false);
                  } else if (cfg.opcode != 0) {
                     try {
                        loader.writeInstruction(cfg);
                     } catch (OutOfMemoryError e) {
                        loader.canvas.prepareRetry(0, loader.currentPage);
                        loader.setLoadState(9);
                        break;
                     }

                     if (System.currentTimeMillis() - loader.startTime > 500L && !loader.isLoading && !loader.cancelled4) {
                        loader.computeOffsets();
                        loader.startTime = System.currentTimeMillis();
                     }
                  }
               }

               if (!stopped) {
                  if (!loader.hasFocus) {
                     loader.processPage(cfg);
                  }

                  loader.computeOffsets();
                  loader.entryOffsets[loader.byteOffset + 1] = loader.buffer.size();
                  loader.buffer = null;
                  int code = Config.parseCode(loader.getUrl());
                  if ((Config.searchText.length() > 0 && code == 26189 || Config.urlText.length() > 0 && code == 61441) && code != 53262 || Config.inputText.length() > 0 && code == 97 || code == 45059 || Config.filterText.length() > 0 && code == 53265 || Config.queryText.length() > 0 && code == 53269) {
                     PageView view = loader.currentPage.view;
                     String searchTerm;
                     if (loader.cancelled4) {
                        searchTerm = Config.searchText;
                     } else if (loader.expired) {
                        searchTerm = Config.urlText;
                     } else if (loader.busy5) {
                        searchTerm = Config.queryText;
                     } else if (loader.encrypted) {
                        searchTerm = Config.endsWithSlash(Config.inputText, '/') ? Config.inputText.substring(0, Config.inputText.length() - 1) : Config.inputText;
                     } else {
                        searchTerm = Config.endsWithSlash(Config.filterText, '/') ? Config.filterText.substring(0, Config.filterText.length() - 1) : Config.filterText;
                     }

                     view.search(searchTerm, 0, true, true);
                     loader.currentPage.scrollTo(0, loader.currentPage.maxOffset >> 1, true);
                     if (loader.cancelled4) {
                        Config.searchText = "";
                     } else if (loader.encrypted) {
                        Config.inputText = "";
                     } else if (loader.showFilter) {
                        Config.filterText = "";
                     } else if (loader.expired) {
                        Config.urlText = "";
                     } else if (code == 53269) {
                        Config.queryText = "";
                     }

                     loader.canvas.activePage.repaintPending = true;
                     loader.canvas.repaint();
                  }

                  if (loader.currentPage.view.offset <= loader.currentPage.maxOffset) {
                     loader.currentPage.stateCode = 0;
                  }

                  if (!loader.currentPage.finished && !loader.quietFinish) {
                     loader.setLoadState(8);
                     if (!loader.isLoading) {
                        if (Config.useDescription || Config.useLabels) {
                           loader.contentType = loader.getDescription(true);
                        }

                        if (!loader.aborted) {
                           Config.dirty = true;
                        }
                     }
                  }
               }
               break;
            }

            cfg.step();
            switch(cfg.opcode) {
            case 48:
               loader.pendingY2 = cfg.count * 10;
               break;
            case 50:
            case 51:
               cont = 1;
            }
         } while (!loader.busy3);

         completed = true;
         if (this.busy3) {
            return;
         }

         this.currentPage.onLoaded();
         return;
      } catch (Throwable error) {
         if (error instanceof OutOfMemoryError) {
            Config.freeMemory();
            throw (OutOfMemoryError)error;
         }

         if (nxt) {
            return;
         }

         if (this.currentPage.finished) {
            return;
         }

         this.canvas.showError((new StringBuffer(Config.text(63))).append(" b:").append(error).toString());
         if (error instanceof IOException && error.getMessage() != null && error.getMessage().indexOf("SymbianOS") != -1) {
            this.run();
            return;
         }

         this.cancel();
         return;
      } finally {
         if (!nxt) {
            if (this.currentPage.finished) {
               Command2.exitFlag = Config.exitFlag;
               this.cancel();
               if (!Config.exitFlag && completed) {
                  Config.lastTime = System.currentTimeMillis();
                  Config.save();
                  Config.finish();
               }

               if (!Config.exitFlag && !this.closing) {
                  Config.lastTime = System.currentTimeMillis() - 324000000L;
               }
            } else if (this.cancelPending) {
               this.cancel();
               if (!this.dialogShown && this.canvas.display.getCurrent() instanceof Dialog && ((Dialog)this.canvas.display.getCurrent()).kind == 1) {
                  ((Dialog)this.canvas.display.getCurrent()).setMessage("");
               }

               this.dialogShown = false;
            }

            this.closeStreams();
         } else {
            this.canvas.restorePage(true, this.currentPage);
         }

         this.canvas.finishLoad();
      }

   }

   private void appendParam(int i, String s) {
      if (s != null && s.length() != 0) {
         if (this.commandBuffer == null) {
            this.commandBuffer = new StringBuffer();
         }

         this.commandBuffer.append((char)i).append('=').append(s).append('\u0000');
      }
   }

   public final int getWaitTime() {
      if (this.depth2 != 3 && this.depth2 != 5) {
         if (this.depth2 == 6) {
            if (this.input instanceof MuxChannel) {
               return ((MuxChannel)this.input).bytesRead;
            } else {
               return this.dataSource != null ? this.dataSource.out : 0;
            }
         } else {
            return 0;
         }
      } else {
         if (this.anchor < this.pendingY2) {
            this.anchor += (this.pendingY2 - this.anchor) / 5;
         }

         if (this.anchor < 1000) {
            this.anchor += 4;
         }

         return Config.scale(this.anchor, 1000) + 250;
      }
   }

   private void writeField(String name, String value) {
      this.writeByte2(76);
      this.writeUtf(name);
      this.sendChunked(value, 7);
      this.writeByte2(69);
   }

   private void writeSearch(int id, boolean closeTag) {
      this.writeByte2(70);
      this.writeUtf("search:///" + id);
      this.writeByte2(0);
      this.writeUtf("");
      if (closeTag) {
         this.writeByte2(62);
      }

      this.addEntry(4, "q", "");
      if (id != -1) {
         this.writeByte2(37);
         this.writeUtf("q");
         this.writeUtf("");
      }

      this.writeByte2(102);
   }

   private void writeHeader(int highlightId) {
      try {
         String activeUrl;
         int page = Config.parseCode(activeUrl = Config.encodeUrl(this.getUrl()));
         this.buffer = new ByteStream(Config.newBuffer(6000));
         this.out = new DataOutputStream(this.buffer);
         this.out.write(285);
         this.out.write(51);
         this.out.writeInt(10000);
         this.out.writeInt(3000);
         if (highlightId == -1) {
            this.out.writeShort(30);
            this.out.writeShort(0);
            this.out.writeShort(0);
            this.out.writeShort(20);
            this.out.writeShort(3000);
            this.out.writeInt(15000);
            this.out.writeShort(20);
         } else {
            int visibleRows = 30;
            int totalRows = 180;
            if ((page == 45059 || page == 97) && Config.cachedList != null && Config.cachedList.items != null) {
               totalRows = visibleRows = Config.cachedList.items.size();
            } else if (page == 53265 && Config.bookmarks != null && Config.bookmarks.items != null) {
               totalRows = visibleRows = Config.bookmarks.items.size();
            } else if (page == 45058 && Config.history != null && Config.history.size() > 30) {
               totalRows = visibleRows = Config.history.size();
            } else if (page == 53269) {
               int entryCount;
               if (Config.hasBookmarks) {
                  entryCount = Config.bookmarkCount;
               } else {
                  entryCount = this.canvas.bookmarks.entries.size();
               }

               totalRows = visibleRows = (entryCount << 1) + 20;
            }

            this.out.writeShort(visibleRows);
            this.out.writeShort(5);
            this.out.writeShort(20);
            this.out.writeShort(visibleRows);
            this.out.writeShort(3000);
            this.out.writeInt(15000);
            this.out.writeShort(highlightId != 0 ? highlightId : totalRows + 20);
         }

         this.out.writeShort(1);
         this.out.writeShort(1);
         this.out.writeShort(0);
         this.out.writeShort(0);
         this.out.writeShort(0);
         int requestType = 2;
         if (activeUrl.equals(Config.homeUrl)) {
            if (this.currentPage.pendingRequests <= 0 && this.requestMode <= 0 && Config.debugMode) {
               this.requestMode = 1;
            }
         } else if (page == 29518 || page == 45069 || page == 25392 || page == 25393) {
            requestType = 1;
         }

         this.out.write(this.requestMode);
         this.out.writeShort(0);
         this.out.writeShort(requestType);
         this.out.writeShort(0);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private void writeDrawCommand(int cmdType, int x, int y, int style, int size) {
      try {
         this.out.write(75);
         this.out.writeShort(x);
         this.out.writeShort(y);
         this.out.writeShort(size + cmdType - 100);
         this.out.writeByte(style);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   private void writeImageData(byte[] imgData, int width, int height, int flags) {
      try {
         this.out.write(73);
         this.out.writeShort(width);
         this.out.writeShort(height);
         this.out.writeShort(imgData.length);
         this.out.writeShort(0);
         this.out.writeByte(flags);
         this.out.write(imgData);
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   public final Image getImage(int imgId) {
      this.lastImageIndex = imgId;
      if (imgId >= 32764) {
         return Config.builtinImages[imgId - 32764];
      } else {
         if (imgId >= 32664 && this.currentPage.imageMap != null) {
            return (Image)this.currentPage.imageMap.get(this.currentPage.imageKeys[imgId - 32664]);
         } else if (imgId >= 32566) {
            return Config.systemImages[imgId - 32566];
         } else if (imgId >= 0 && imgId < this.blockCapacity) {
            if (this.imageCache == null) {
               this.imageCache = new Image[this.blockCapacity];
            }

            if (this.imageCache[imgId] != null) {
               return this.imageCache[imgId];
            } else {
               try {
                  int len = Config.readIntAt(this.data, this.xs[imgId] + 1 + 7);
                  int offset = this.xs[imgId] + 1 + 7 + 4;
                  if (offset < 0 || len < 1 || offset + len >= this.data.length) {
                     return null;
                  }

                  this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                  if (this.imageCache[imgId] == null || this.imageCache[imgId].getHeight() == 0) {
                     this.canvas.attach((PageLoader)null, true);
                     this.imageCache = new Image[this.blockCapacity];
                     System.gc();
                     this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                     if (this.imageCache[imgId] == null || this.imageCache[imgId].getHeight() == 0) {
                        this.canvas.restore(this.currentPage);
                        this.imageCache[imgId] = CloseTask.createImage(this.data, offset, len);
                     }
                  }
               } catch (OutOfMemoryError e) {
                  this.clearIcons();
                  this.canvas.attach(this, true);
                  this.canvas.prepareRetry(0, this.currentPage);
               } catch (Throwable e) {
                  return null;
               }

               return this.imageCache[imgId];
            }
         } else {
            return null;
         }
      }
   }

   private boolean needsFlush(int cmdLength, int height) throws IOException {
      boolean flushNeeded = cmdLength > 38 || height > 38;
      if (this.bottom + height > this.available || flushNeeded) {
         this.endLine();
      }

      return flushNeeded;
   }

   private void drawFrame(boolean active, int topBorder, int bottomBorder) {
      for (int i = 0; i < topBorder; i++) {
         this.writeByte2(118);
      }

      if (active) {
         this.writeByte2(66);
         this.sendInt(14606046);
         this.writeByte2(118);
         this.writeByte2(66);
         this.sendInt(9737364);
         this.writeByte2(118);
         this.writeByte2(66);
         this.sendInt(15658734);
         this.writeByte2(118);
      } else {
         this.writeByte2(66);
         this.sendInt(11842740);
         this.writeByte2(118);
         this.writeByte2(66);
         this.sendInt(14606046);
         this.writeByte2(118);
         this.writeByte2(66);
         this.sendInt(15658734);
         this.writeByte2(118);
      }

      this.sendInt(16777215);

      for (int i = 0; i < bottomBorder; i++) {
         this.writeByte2(118);
      }

   }

   private void writeTitle(boolean show) throws IOException {
      if (show && this.baseUrl2 != null) {
         this.out.write(70);
         this.out.writeUTF(this.baseUrl2);
         this.out.write(this.encodingId);
      } else if (!show && this.baseUrl2 != null) {
         this.out.write(102);
         this.baseUrl2 = null;
      }

   }

   private Config showErrorPage() {
      this.mode = 2;
      this.theme = AppMain.softKeys[AppMain.themeIndex];
      this.activeTab = AppMain.softKeys[AppMain.tabIndex];
      this.writeHeader(0);
      String errorDetails;
      if ((errorDetails = this.getPath()) != null && this.actionCode == 5) {
         Config.cachedData = Config.loadData(errorDetails, "r");
         return null;
      } else {
         byte actionType = this.actionCode;
         if (actionType == 1) {
            this.sendHeader(Config.text(361));
            this.sendCommand(Config.text(15) + ' ' + Config.text(362), null);
         } else if (actionType != 2 && actionType != 3) {
            if (actionType == 4) {
               this.sendHeader(Config.text(56));
               this.sendCommand(Config.text(386), null);
               this.sendChunked(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
               this.writeByte2(66);
               this.sendChunked(errorDetails.substring(errorDetails.indexOf(0) + 1), 8);
            } else if (actionType == 5) {
               this.sendHeader(Config.text(56));
               this.sendCommand(Config.text(57), null);
               this.appendCheckbox("r", 70, false);
            } else if (actionType != 6 && actionType != 10) {
               if (actionType == 7) {
                  this.sendHeader(Config.text(361));
                  this.sendCommand(Config.text(15) + "? ", null);
                  this.sendChunked(errorDetails, 1);
               } else if (actionType == 8) {
                  this.sendHeader(Config.text(361));
                  this.sendCommand(Config.text(550), null);
               } else if (actionType == 9) {
                  this.sendHeader(Config.text(361));
                  this.sendCommand(Config.text(554), null);
               } else if (actionType == 11 || actionType == 12) {
                  this.sendHeader(Config.text(361));
                  this.sendCommand(Config.text(15) + "? ", null);
               }
            } else {
               this.sendHeader(Config.text(27));
               this.sendCommand(Config.text(28), null);
               this.sendChunked(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
               this.writeByte2(66);
               this.sendChunked(errorDetails.substring(errorDetails.indexOf(0) + 1), 8);
            }
         } else {
            this.sendHeader(Config.text(361));
            this.sendCommand(Config.text(15) + "? ", null);
            this.sendChunked(errorDetails.substring(0, errorDetails.indexOf(0)), 1);
            this.sendChunked(errorDetails.substring(errorDetails.indexOf(0) + 1), 1);
         }

         return this.parseResult();
      }
   }
}
