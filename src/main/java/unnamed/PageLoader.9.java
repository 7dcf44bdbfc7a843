package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
   public int authLevel;
   public int byteOffset;
   public byte[] data;
   private AppMain canvas;
   public Config currentPage;
   public String currentUrl;
   public SoftKeyCommand theme;
   public SoftKeyCommand activeTab;
   public Image background;
   public Image logoImage;
   public int cursor;
   public int byteStart;
   public int fontHeight;
   public Font[] fonts;
   private int clipX;
   private int clipWidth;
   public int[] xs;
   public int[] widths;
   public int[] heights;
   private int[] rowHeights;
   public int[] colors;
   public int[] keys;
   public int[] entryTypes;
   public Object[] arguments;
   public int[] counts;
   public int[] colCounts;
   public int count;
   public int itemCount;
   public int lineCount;
   public int depth;
   public int anchor;
   private int available;
   public int scrollOffset;
   private int curBlock;
   private String baseUrl;
   private int bytesRead;
   public boolean enabledFlag = false;
   public int mode;
   private static HttpConnection connection;
   private static DataInputStream sharedInput;
   public static ByteStream sharedBuffer;
   public boolean wrapText;
   public boolean allowCache;
   public boolean needsRefresh;
   public boolean isLoading;
   public boolean dropRequested;
   private DataOutputStream out;
   public boolean cancelled = false;

      /**
       * The feed list is loaded on first use. At root this first writes the header entries and the
       * new-feed link, then lists the groups.
       */
      private void renderEntries(boolean isRoot) throws IOException {
      if(Config.feedList == null) {
         Config.loadFeedList();
      }

      int shortcut;
      int index;
      int size;
      Object[] entry;
      if(isRoot) {
         this.sendCommand(Config.text(102), Config.homeUrl + "1");
         this.writeByte(40);
         this.writeByte(118);
         if(Config.feedList.items != null) {
            size = Config.feedList.items.size();

            for(index = 0; index < size; ++index) {
               entry = (Object[])((Object[])Config.feedList.items.elementAt(index));
               // Only five-field tag-3 entries whose field 4 is "/" are listed in the root header.
               if(entry != null && this.matchesTag(entry, 3) && entry.length == 5 && entry[4] != null && entry[4].equals("/")) {
                  this.renderEntry(null, entry, false, true, -1, ' ', false);
               }

               entry = null;
               this.writeByte(66);
            }
         }

         this.writeByte(118);
         this.writeByte(41);
         this.sendCommand(Config.text(7) + "...", Config.shortKey(45059));
         // The current time makes the new-feed URL differ on every render.
         Config.newFeedEntry[0] = "feed:start//" + System.currentTimeMillis();
         Config.newFeedEntry[1] = Config.text(35);
         this.renderEntry(null, Config.newFeedEntry, false, true, -1, '0', false);
      }

      Object[] unused = null;
      this.writeByte(66);
      if(Config.feedList.items == null) {
         return;
      } else {
         shortcut = 0;
         size = Config.feedList.items.size();

         for(index = 0; index < size; ++index) {
            entry = (Object[])((Object[])Config.feedList.items.elementAt(index));
            boolean isGroup = this.matchesTag(entry, 1);
            // At root only groups are listed. Below root every entry is listed, except that tag-3
            // entries are skipped while the feed list path is "/".
            if((!isRoot || isRoot && isGroup) && (isRoot || !this.matchesTag(entry, 3) || !"/".equals(Config.feedList.path))) {
               // The first nine groups get the shortcut keys '1' to '9' (shortcut + 49); later
               // groups and non-groups get ' '.
               this.renderEntry(Config.feedList, entry, false, isRoot, isRoot?-1:index, isGroup && shortcut < 9?(char)(shortcut + 49):' ', false);
               if(isGroup) {
                  ++shortcut;
               }

               entry = null;
               this.writeByte(66);
            }
         }

      }
   }

   /**
    * The bookmark list is loaded on first use and every entry is written with its index.
    */
   private void renderRootEntries() throws IOException {
      if(Config.bookmarkList == null) {
         Config.loadBookmarks();
      }

      if(Config.bookmarkList != null) {
         int count = Config.bookmarkList.items.size();

         for(int i = 0; i < count; ++i) {
            Object[] entry = (Object[])((Object[])Config.bookmarkList.items.elementAt(i));
            this.renderEntry(Config.bookmarkList, entry, false, false, i, ' ', false);
            this.writeByte(66);
         }

      }
   }

   /**
    * Nothing is written when the entry, its URL or its label is null. Cached or root-level entries
    * become links; others become items of the given folder list.
    */
   private void renderEntry(FolderList node, Object[] entry, boolean cached, boolean rootLevel, int nodeId, char prefix, boolean showParts) throws IOException {
      if(entry != null) {
         String url = (String)entry[0];
         if(url != null) {
            String label = (String)entry[1];
            if(label != null) {
               // Part numbering is added only when field 5 is above 1, e.g. 2 and 3 give "Title
               // (2/3)".
               if(showParts && entry.length > 6 && entry[5] != null && ((Short)entry[5]).shortValue() > 1) {
                  label = label + " (" + entry[5] + '/' + entry[6] + ')';
               }

               byte[] extData = (byte[])((byte[])entry[2]);
               String extDataStr = (String)entry[4];
               if(cached || rootLevel) {
                  // entries drawn as links; cached ones may be shown in the "available" style
                  boolean checkCache = showParts && (!Config.autoSync || !Config.storeOnCard) || cached;
                  this.sendShortOp(1);
                  if(url.startsWith("file:///")) {
                     this.drawImage(String.valueOf(FileUtil.iconFor(url, false)), (byte[])null, true);
                     this.sendShortOp(-9);
                     this.drawImage(String.valueOf(17), (byte[])null, true);
                  } else {
                     this.drawImage(url, extData, false);
                  }

                  this.sendShortOp(5);
                  int style = 7;
                  if(checkCache && this.canvas.findCached(this.currentPage, url, null, false) != null) {
                     style = 8;
                  }

                  // The shortcut character is sent offset by 192. For example, '1' (49) is written
                  // as 241 and ' ' (32) as 224.
                  this.writeByte(prefix + 192);
                  // An empty label falls back to the URL.
                  label = Config.cleanLabel((label == null || label.length() == 0)?url:label);
                  if(!checkCache || checkCache && !Config.wrapTitles) {
                     // The label is trimmed to the available width less 28; the font is picked by
                     // style offset by clipX.
                     label = Config.fitText(this.fonts[style + this.clipX], label, this.available - 28, false, true);
                  }

                  this.appendLink(url, label, style);
               } else {
                  // showParent is cleared once ".." is written, so the parent link appears at most
                  // once per render and never at "/".
                  if(node.showParent && !"/".equals(node.path)) {
                     node.showParent = false;
                     this.writeItem(Config.shortKey(25700), "..", 1, null, -1, false, 7, false);
                     this.writeByte(66);
                  }

                  // Only entries whose field 4 equals the node's current path are drawn. Their
                  // index is recorded in shownIndexes unless it is -1.
                  if(extDataStr != null && extDataStr.equals(node.path)) {
                     if(nodeId != -1) {
                        node.shownIndexes.addElement(new Integer(nodeId));
                     }

                     boolean isLink = false;
                     boolean isGroup = this.matchesTag(entry, 4);
                     if(!isGroup) {
                        isLink = this.matchesTag(entry, 6);
                        isGroup = isLink;
                     }

                     if(isGroup) {
                        // Group labels lose their last character, so a group label must hold at
                        // least one character.
                        label = label.substring(0, label.length() - 1);
                     }

                     byte markStyle = -1;
                     // The marked style applies only while the marked set belongs to the path
                     // being shown.
                     if(node.marked != null && node.markedPath != null && node.marked.contains(entry) && node.markedPath.equals(node.path)) {
                        markStyle = 23;
                     }

                     if(node == Config.feedList) {
                        this.writeItem(url, label, isGroup?2:-1, extData, markStyle, !isGroup, isLink?10:(markStyle != -1?8:7), false);
                     } else if(node == Config.bookmarkList) {
                        if(!isGroup) {
                           // Non-group bookmarks are addressed by their list index instead of
                           // their URL.
                           url = String.valueOf(nodeId);
                        }

                        this.writeItem(url, label, isGroup?2:-1, (byte[])null, markStyle, false, markStyle != -1?8:7, true);
                     }
                  }
               }

            }
         }
      }
   }

   private Config buildSettingsScreen() {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.okCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      this.needsRefresh = true;
      String url;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((url = this.getPath()) != null) {
         Config.storagePath = Config.decodeParam(this.getQueryParam(url, "p"), true, false);
         if(Config.storagePath == null) {
            Config.storagePath = "";
         }

         // The length is taken before the trailing '/' is added, so the "> 4" test for card
         // storage below sees the path as entered.
         int pathLength = Config.storagePath.length();
         if(!Config.endsWith(Config.storagePath, '/')) {
            Config.storagePath = Config.storagePath + '/';
         }

         Config.retention = Config.nonNegative(Config.parseInt(this.getQueryParam(url, "r"), 100));
         boolean reload = false;
         String value;
         int parsed;
         if((value = this.getQueryParam(url, "n")) != null) {
            // Only lowering the per-feed item count forces a reload; raising it just stores the
            // new value. The default is 20.
            if((parsed = Config.parseInt(value, 20)) < Config.itemsPerFeed) {
               reload = true;
            }

            Config.itemsPerFeed = parsed;
         }

         if((value = this.getQueryParam(url, "h")) != null) {
            // Lowering the history limit clears the existing history and forces a reload. The
            // default is 30.
            if((parsed = Config.parseInt(value, 30)) < Config.historyLimit) {
               this.canvas.clearHistory();
               reload = true;
            }

            Config.historyLimit = parsed;
         }

         Config.showSummaries = Config.flag(url, "s");
         boolean enabled;
         // This reads "y" without a null check, so the submission must carry it; the form below
         // emits it as a two-choice field. "l" is read the same way below.
         if((enabled = this.getQueryParam(url, "y").equals("2")) != Config.autoSync) {
            Config.autoSync = enabled;
            reload = true;
         }

         // Card storage needs the "2" choice, a non-empty path and more than 4 entered characters.
         // A change stops any running background task and reloads only when auto sync is on.
         if((enabled = this.getQueryParam(url, "l").equals("2") && Config.storagePath.length() != 0 && pathLength > 4) != Config.storeOnCard) {
            Config.storeOnCard = enabled;
            if(this.canvas.backgroundTask != null) {
               BackgroundTask task = this.canvas.backgroundTask;
               if(task.running) {
                  this.canvas.backgroundTask.stop();
               }
            }

            if(Config.autoSync) {
               reload = true;
            }
         }

         Config.fetchFullText = Config.flag(url, "f");
         Config.markAsRead = Config.flag(url, "R");
         Config.showMedia = Config.flag(url, "m");
         Config.compactView = Config.flag(url, "c");
         enabled = Config.flag(url, "S");
         // Changing the font size empties the layout and line caches so that text is measured
         // again.
         if(Config.smallFont != enabled) {
            Config.smallFont = enabled;
            if(!enabled) {
               Config.fontSize = Config.defaultFontSize;
            } else {
               Config.fontSize = 4;
            }

            Config.cachedLayout = "";
            Config.layoutCache = null;
            Config.lineCache = null;
         }

         // Settings are saved before any reload or sync starts.
         Config.saveFeedSettings((DataOutputStream)null);
         if(reload) {
            this.canvas.resetPages();
            this.currentPage.scrollPos = 0;
            this.currentPage.selectedIndex = 0;
            // A sync is started only when no background task exists. Otherwise the home page is
            // opened (reload) or the page is refreshed.
            if(Config.autoSync && Config.storeOnCard && this.canvas.backgroundTask == null) {
               Config.startSync(2);
            } else {
               this.canvas.openPage(Config.homePage);
            }
         } else if(Config.autoSync && Config.storeOnCard && this.canvas.backgroundTask == null) {
            Config.startSync(3);
         } else {
            this.currentPage.refresh(false);
         }

         return null;
      } else {
         this.beginForm(164, 29518);
         this.sendChunked(Config.text(377), 0);
         this.writeByte(115);
         this.writeUtf("n");
         this.writeByte(0);
         this.writeShort(14);

         int n;
         // This lists 1 to 4, then every multiple of 5 up to 50. That is 4 + 10 = 14 options,
         // matching the count of 14 written before the loop.
         for(n = 1; n < 51; ++n) {
            if(n < 5 || n % 5 == 0) {
               this.writeByte(111);
               this.writeUtf(String.valueOf(n));
               this.writeUtf(String.valueOf(n));
               this.writeByte(n == Config.itemsPerFeed?1:0);
            }
         }

         this.sendChunked(Config.text(378), 4);
         url = null;
         this.writeByte(66);
         this.sendChunked(Config.text(504), 0);
         this.writeByte(115);
         this.writeUtf("h");
         this.writeByte(0);
         this.writeShort(15);

         // This lists 1 to 5, then every multiple of 10 up to 100. That is 5 + 10 = 15 options,
         // matching the count of 15 written before the loop.
         for(n = 1; n <= 100; ++n) {
            if(n <= 5 || n % 10 == 0) {
               this.writeByte(111);
               this.writeUtf(String.valueOf(n));
               this.writeUtf(String.valueOf(n));
               this.writeByte(n == Config.historyLimit?1:0);
            }
         }

         this.sendCommand(Config.text(371), (String)null);
         this.appendFormField("y", "1", 372, !Config.autoSync);
         this.appendCheckbox("s", 383, Config.showSummaries || Config.autoSync);
         this.sendChunked(Config.text(384), 4);
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendFormField("y", "2", 373, Config.autoSync);
         this.sendCommand(Config.text(463), (String)null);
         this.sendChunked(Config.text(374), 0);
         this.writeByte(66);
         this.appendFormField("l", "1", 375, !Config.storeOnCard);
         this.appendFormField("l", "2", 376, Config.storeOnCard);
         this.writeByte(66);
         this.sendCommand(Config.text(379) + "...", Config.shortKey(28739));
         this.appendHiddenField(3, "p", Config.storagePath);
         this.writeByte(66);
         this.sendChunked(Config.text(380), 0);
         this.appendHiddenField(1, "r", String.valueOf(Config.retention));
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 381, Config.fetchFullText);
         this.writeByte(66);
         this.appendCheckbox("R", 382, Config.markAsRead);
         this.appendCheckbox("m", 470, Config.showMedia);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("c", 593, Config.compactView);
         // The small-font choice is hidden when the default size is already 4 or is -1.
         if(Config.defaultFontSize != 4 && Config.defaultFontSize != -1) {
            this.appendCheckbox("S", 385, Config.smallFont);
         }

         return this.parseResult();
      }
   }

   private Config buildConfigScreen() throws IOException {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.okCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      this.needsRefresh = true;
      String url;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((url = this.getPath()) != null) {
         Config.keepConnection = Config.flag(url, "S");
         Config.gatewayUrl = Config.orEmpty(Config.decodeParam(this.getQueryParam(url, "U"), true, false));
         String typePrefix;
         // On a change of connection type, this picks the first candidate with the new prefix
         // whose secure-ness matches the current URL. If none matches, the URL stays as it was.
         if((typePrefix = Config.decodeParam(this.getQueryParam(url, "c"), true, false)) != null && Config.connectionUrl != null && !Config.connectionUrl.startsWith(typePrefix)) {
            boolean wasSecure = Config.isSecureUrl(Config.connectionUrl);

            for(int i = 0; i < Config.connectionUrls.length; ++i) {
               String candidate;
               if((candidate = Config.connectionUrls[i]).startsWith(typePrefix) && wasSecure == Config.isSecureUrl(candidate)) {
                  Config.connectionUrl = candidate;
                  break;
               }
            }
         }

         int idx;
         int idx2;
         String code;
         // An empty code clears all three parts. For "a.b.c" the parts become "a", "b" and "c".
         // With no dot nothing changes, and with a single dot only part 0 is replaced, leaving
         // parts 1 and 2 as they were.
         if((code = Config.orEmpty(this.getQueryParam(url, "C"))).length() == 0) {
            Config.codeParts[0] = "";
            Config.codeParts[1] = "";
            Config.codeParts[2] = "";
         } else if((idx = code.indexOf('.', 0)) != -1) {
            Config.codeParts[0] = code.substring(0, idx++);
            if((idx2 = code.indexOf('.', idx)) != -1) {
               Config.codeParts[1] = code.substring(idx, idx2++);
               Config.codeParts[2] = code.substring(idx2);
            }
         }

         Config.traceTraffic = Config.flag(url, "T");
         // The form field is in seconds; an unparsable value gives 120 s, which is 120000 ms. The
         // next line raises anything below 5000 ms to 5000.
         Config.timeoutMs = Config.parseInt(this.getQueryParam(url, "t"), 120) * 1000;
         Config.timeoutMs = Config.atLeast(5000, Config.timeoutMs);
         Config.proxyEnabled = Config.flag(url, "1");
         Config.proxyHost = this.getQueryParam(url, "2");
         Config.proxyPort = this.getQueryParam(url, "3");
         // The proxy is switched off unless the host has at least 7 characters and the port parses
         // to a positive number.
         if(Config.proxyHost.length() < 7 || Config.parseInt(Config.proxyPort, -1) <= 0) {
            Config.proxyEnabled = false;
         }

         Config.proxyUser = this.getQueryParam(url, "4");
         Config.proxyPassword = this.getQueryParam(url, "5");
         Config.followRedirects = Config.flag(url, "f");
         String levelText;
         if((levelText = this.getQueryParam(url, "B")) != null) {
            int level;
            // The level is clamped to 0..255, and 5 is used when the text doesn't parse.
            if((level = Config.atMost(Config.nonNegative(Config.parseInt(levelText, 5)), 255)) != Config.backlightLevel) {
               Config.backlightLevel = level;
            }
         }

         // Settings are applied before the shared static streams are closed, and they are closed
         // only when keep-connection is off.
         Config.applyConnectionSettings();
         if(!Config.keepConnection) {
            this.closeStaticStreams();
         }

         this.currentPage.refresh(false);
         return null;
      } else {
         this.beginForm(185, 29509);
         this.sendCommand(Config.text(405), (String)null);
         this.appendCheckbox("S", 406, Config.keepConnection);
         this.writeByte(66);
         this.sendChunked(Config.text(407), 0);
         this.appendHiddenField(3, "U", Config.gatewayUrl);
         this.writeByte(66);
         // This picks text 408 when a kept connection and shared input are open, otherwise text
         // 409.
         this.sendChunked(Config.text(149 + (Config.keepConnection && connection != null && sharedInput != null?259:260)), 11);
         this.writeByte(66);
         this.sendTerminator();
         this.sendCommand(Config.text(52), (String)null);
         this.writeByte(86);
         this.writeField(Config.shortKey(80), Config.text(67) + "...");
         // The HTTP/Socket choice is offered only when sockets are supported, HTTP-only is off and
         // the platform is not 7.
         if(Config.socketSupported && !Config.httpOnly && Config.platform != 7) {
            this.writeByte(86);
            this.sendChunked(Config.text(58) + ": ", 0);
            this.writeByte(62);
            this.writeByte(115);
            this.writeUtf("c");
            this.writeByte(0);
            this.writeShort(2);
            this.writeByte(111);
            this.writeUtf("HTTP");
            this.writeUtf("http");
            this.writeByte(Config.connectionUrl.startsWith("http")?1:0);
            this.writeByte(111);
            this.writeUtf("Socket");
            this.writeUtf("socket");
            this.writeByte(Config.connectionUrl.startsWith("socket")?1:0);
            this.writeByte(66);
         }

         this.writeByte(86);
         this.sendChunked(Config.text(183), 0);
         this.appendHiddenField(4, "C", Config.codeString());
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("T", 410, Config.traceTraffic);
         this.writeByte(66);
         this.sendChunked(Config.text(532), 0);
         this.appendHiddenField(1, "t", String.valueOf(Config.timeoutMs / 1000));
         this.sendCommand(Config.text(411), (String)null);
         this.sendChunked(Config.text(569), 0);
         this.writeByte(66);
         this.sendChunked(Config.systemProperty("microedition.http_proxy"), 0);
         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("1", 563, Config.proxyEnabled);
         this.writeByte(66);
         this.sendChunked(Config.text(564), 0);
         this.appendHiddenField(3, "2", Config.orEmpty(Config.proxyHost));
         this.writeByte(66);
         this.sendChunked(Config.text(565), 0);
         this.appendHiddenField(1, "3", Config.orEmpty(Config.proxyPort));
         this.writeByte(66);
         this.sendChunked(Config.text(566), 0);
         this.appendHiddenField(4, "4", Config.orEmpty(Config.proxyUser));
         this.writeByte(66);
         this.sendChunked(Config.text(567), 0);
         this.appendHiddenField(5, "5", Config.orEmpty(Config.proxyPassword));
         this.writeByte(66);
         this.sendChunked(Config.text(568), 10);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 586, Config.followRedirects);
         this.drawFrame(false, 0, 2);
         this.sendChunked(Config.text(370), 0);
         this.appendHiddenField(1, "B", String.valueOf(Config.backlightLevel));
         return this.parseResult();
      }
   }

   private Config buildCacheScreen() {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.okCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      this.needsRefresh = true;
      String path;
      // A non-null path means the form was submitted: values are applied and null is returned.
      // Otherwise the form is built and parsed.
      if((path = this.getPath()) != null) {
         Config.cacheEnabled = Config.flag(path, "c");
         // Turning the cache off also clears Dialog.lastText.
         if(!Config.cacheEnabled) {
            Dialog.lastText = "";
         }

         Config.extendedCache = Config.flag(path, "e");
         // If either cache option is off, the stored dialog entries are dropped.
         if((!Config.cacheEnabled || !Config.extendedCache) && Dialog.entries != null) {
            Dialog.entries.removeAllElements();
            Dialog.entries = null;
         }

         Config.preload = Config.flag(path, "p");
         String temp;
         if((temp = this.getQueryParam(path, "n")) != null) {
            Config.maxPageSize = Config.parseInt(temp, 384);
         }

         if((temp = this.getQueryParam(path, "b")) != null) {
            Config.maxImageSize = Config.parseInt(temp, 384);
         }

         // An unparsable TTL keeps the current value.
         Config.cacheTtl = Config.parseInt(this.getQueryParam(path, "T"), Config.cacheTtl);
         // This runs after the page size, image size and TTL are updated but before the flags
         // below are read.
         Config.applyCacheSettings();
         Config.cacheMedia = Config.flag(path, "m");
         Config.cacheAll = Config.flag(path, "A");
         Config.cacheOnStart = Config.flag(path, "9");
         Config.compressCache = Config.flag(path, "C");
         Config.trimCache = Config.flag(path, "t");
         Config.clearOnExit = Config.flag(path, "R");
         Config.flushOnSave = Config.flag(path, "f");
         Config.cacheFilter = Config.normalize(Config.decodeText(this.getQueryParam(path, "S")));
         if((temp = this.getQueryParam(path, "u")) != null) {
            Config.cacheMode = Config.parseInt(temp, 2);
         }

         Config.saveCacheSettings((DataOutputStream)null);
         this.currentPage.refresh(false);
         return null;
      } else {
         this.beginForm(186, 29524);
         this.appendCheckbox("c", 424, Config.cacheEnabled);
         this.appendCheckbox("e", 496, Config.extendedCache);
         this.appendCheckbox("p", 432, Config.preload);
         this.sendChunked(Config.text(425), 0);
         this.writeByte(115);
         this.writeUtf("n");
         this.writeByte(0);
         this.writeShort(24);

         int i;
         // Page and image size steps go by 64 up to 1024, then by 1024: 128, 192 … 1024 is 15
         // choices and 2048 … 10240 is 9 more. That makes the 24 written just above, so the count
         // and the loop must change together.
         for(i = 128; i <= 10240; i += i >= 1024?1024:64) {
            this.writeByte(111);
            this.writeUtf(String.valueOf(i));
            this.writeUtf(String.valueOf(i));
            this.writeByte(i == Config.maxPageSize?1:0);
         }

         this.writeByte(66);
         this.sendChunked(Config.text(426), 0);
         this.writeByte(115);
         this.writeUtf("b");
         this.writeByte(0);
         this.writeShort(24);

         for(i = 128; i <= 10240; i += i >= 1024?1024:64) {
            this.writeByte(111);
            this.writeUtf(String.valueOf(i));
            this.writeUtf(String.valueOf(i));
            this.writeByte(i == Config.maxImageSize?1:0);
         }

         this.writeByte(66);
         this.sendChunked(Config.text(486), 0);
         this.appendHiddenField(1, "T", String.valueOf(Config.cacheTtl));
         this.writeByte(66);
         this.appendCheckbox("m", 427, Config.cacheMedia);
         this.appendCheckbox("A", 428, Config.cacheAll);
         this.appendCheckbox("9", 429, Config.cacheOnStart);
         // The compression checkbox is not written on platform 1.
         if(Config.platform != 1) {
            this.writeByte(99);
            this.writeShort(0);
            this.writeUtf("C");
            this.writeUtf("1");
            this.writeByte(Config.compressCache?1:0);
            this.sendChunked(Config.text(430), 10);
            this.writeByte(66);
         }

         this.writeByte(99);
         this.writeShort(0);
         this.writeUtf("t");
         this.writeUtf("1");
         this.writeByte(Config.trimCache?1:0);
         this.appendLink(Config.shortKey(53264), Config.text(154), 8);
         this.writeByte(66);
         this.writeByte(66);
         this.appendCheckbox("R", 433, Config.clearOnExit);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("f", 434, Config.flushOnSave);
         this.drawFrame(false, 0, 2);
         this.sendChunked(Config.text(588), 0);
         this.appendHiddenField(0, "S", Config.orEmpty(Config.cacheFilter));
         this.sendChunked(Config.text(551), 0);
         this.writeByte(115);
         this.writeUtf("u");
         this.writeByte(0);
         this.writeShort(3);

         // There are three cache modes, 0 to 2, labelled by texts 347 to 349. The count of 3 above
         // must match.
         for(i = 0; i <= 2; ++i) {
            this.writeByte(111);
            this.writeUtf(Config.text(i + 347));
            this.writeUtf(String.valueOf(i));
            this.writeByte(i == Config.cacheMode?1:0);
         }

         this.writeByte(66);
         this.drawFrame(false, 0, 2);
         this.sendChunked(Config.text(495), 10);
         return this.parseResult();
      }
   }

}
