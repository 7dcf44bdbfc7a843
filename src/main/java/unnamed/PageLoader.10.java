package unnamed;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
   public int itemCount;
   public Config currentPage;
   public Image background;
   public boolean dirty2;
   public boolean needsRefresh;
   public int cursor;
   public int errorCode2;
   public byte[] data;
   public int mode;
   public int index;
   public int[] entryOffsets;
   public int[] colCounts;
   public int[] heights2;
   public int[] heights;
   public String currentUrl;
   private AppMain canvas;
   public int[] counts;
   private int clipWidth;
   public int[] widths;
   public int count2;
   public SoftKeyCommand activeTab;
   public SoftKeyCommand theme;
   public static boolean busy;

   /**
    * Both branches first point the soft keys at save and back and request a refresh.
    */
   private Config loadSettings() {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.saveCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      this.needsRefresh = true;
      String target;
      // A null path means nothing was submitted, so the form is built. Otherwise the submitted
      // values are applied and null is returned.
      if((target = this.getPath()) == null) {
         // busy stays true while the form is open; the apply branch clears it.
         busy = true;
         this.canvas.refresh(false);
         this.canvas.refresh(true);
         this.addLocalized(187, 29508);
         this.sendCommand(Config.getString(115), null);
         this.writeByte2(86);
         this.writeField("sk:select", new StringBuffer().append(Config.getString(113)).append("...").toString());
         this.writeByte2(66);
         this.writeByte2(86);
         this.appendCheckbox("I", 14, this.currentPage.imagesEnabled || Config.loadImages);
         this.writeByte2(86);
         this.appendCheckbox("H", 83, Config.saveHistory);
         this.sendChunked(Config.getString(84), 4);
         this.writeByte2(86);
         this.appendCheckbox("l", 13, Config.loadLastPage);
         this.writeByte2(86);
         this.appendCheckbox("A", 112, Config.askOnExit);
         if(!Config.proxyLocked) {
            this.writeByte2(86);
            this.appendCheckbox("O", 108, Config.proxyMode);
         }

         int reloadNeeded = 0;
         // one font size per byte; 255 marks a size that is not offered
         int fontSizes = 268437759;
         // When the default font and size 8 have the same height, the top two bytes are set to
         // 255, so those sizes are not offered.
         if(Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
            fontSizes |= -65536;
         }

         if(fontSizes != -63233) {
            this.writeByte2(86);
            this.sendChunked((new StringBuffer()).append(Config.getString(117)).append(": ").toString(), 0);
            this.writeByte2(66);
            this.writeByte2(62);
            // A select field is written as 115, its name, 0 and an option count. Each option
            // follows as 111, label, value and a selected flag.
            this.writeByte2(115);
            this.writeUtf("F");
            this.writeByte2(0);
            this.writeShort(4);

            for(int sizeIndex = 0; sizeIndex < 4; ++sizeIndex) {
               // Bytes are read from the lowest up, so the sizeIndex-th byte pairs with string
               // sizeIndex + 108.
               int size = fontSizes & 255;
               fontSizes >>= 8;
               if(size != 255) {
                  this.writeByte2(111);
                  this.writeUtf(Config.getString(sizeIndex + 108));
                  this.writeUtf(String.valueOf(size));
                  this.writeByte2(Config.fontSize != size?0:1);
               }
            }

            this.writeByte2(66);
         }

         this.writeByte2(86);
         this.sendCommand(Config.getString(116), null);
         this.writeByte2(86);
         this.appendCheckbox("4", 26, Config.autoConnect);
         this.appendCheckbox("5", 439, Config.keepAlive);
         this.writeByte2(86);
         this.sendChunked((new StringBuffer()).append(Config.getString(85)).append(" ").toString(), 0);
         this.writeByte2(62);
         this.writeByte2(115);
         this.writeUtf("Z");
         this.writeByte2(0);
         this.writeShort(48);
         String currentZone = AppMain.formatTime(-1, true, null);
         int minutes = AppMain.calendar(false, false).get(12);
         Calendar currentTime = AppMain.calendar(false, false);
         Calendar nextHourTime = AppMain.calendar(true, false);

         // two choices per hour: on the hour and on the half hour
         for(int slot = 0; slot < 48; slot += 2) {
            int hour = slot >> 1;
            String zone = AppMain.formatTime(hour, false, minutes < 30?currentTime:nextHourTime);
            this.writeByte2(111);
            this.writeUtf(zone);
            this.writeUtf(String.valueOf(slot));
            this.writeByte2(zone.equals(currentZone)?1:0);
            zone = AppMain.formatTime(hour, false, minutes < 30?nextHourTime:currentTime);
            this.writeByte2(111);
            this.writeUtf(zone);
            this.writeUtf(String.valueOf(slot + 1));
            this.writeByte2(zone.equals(currentZone)?1:0);
         }

         this.drawFrame(false, 0, 2);
         this.appendCheckbox("g", 577, Config.showGraphics);
         this.appendCheckbox("i", 469, Config.showIcons);
         this.appendCheckbox("t", 415, !Config.titleHidden);
         this.appendCheckbox("p", 416, Config.pagedScrolling);
         this.appendCheckbox("_", 574, Config.underlineLinks);
         this.appendCheckbox("-", 575, Config.showSeparators);
         this.appendCheckbox("b", 417, Config.nightMode);
         this.appendCheckbox("s", 418, Config.soundEnabled);
         // An inline checkbox is written as 99, a zero short, name, value "1" and a checked flag.
         this.writeByte2(99);
         this.writeShort(0);
         this.writeUtf("f");
         this.writeUtf("1");
         this.writeByte2(Config.textScale != 2?0:1);
         this.sendChunked(Config.getString(466), 10);
         this.writeByte2(66);
         this.appendCheckbox("S", 603, Config.scaleImages);
         this.appendCheckbox("k", 476, Config.keyRepeat);
         this.appendCheckbox("y", 490, Config.smoothScroll);
         this.appendCheckbox("z", 487, Config.zoomEnabled);
         this.sendChunked(Config.getString(488), 4);
         this.appendHiddenField(1, "1", String.valueOf(Config.zoomInPercent));
         this.sendChunked(Config.getString(489), 4);
         this.appendHiddenField(1, "2", String.valueOf(Config.zoomOutPercent));
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("V", 468, Config.verticalScrollbar);
         this.appendCheckbox("v", 462, Config.vibrate);
         this.appendCheckbox("D", 404, Config.drawBorders);
         this.appendCheckbox("0", 555, Config.compactLayout);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("a", 556, Config.antialias);
         this.sendChunked((new StringBuffer()).append(Config.getString(207)).append("[").append(Config.getString(210)).append("]").toString(), 0);
         this.appendHiddenField(1, "e", String.valueOf(Config.autoSaveInterval));
         this.sendCommand(Config.getString(272), null);
         this.writeByte2(115);
         this.writeUtf("r");
         this.writeByte2(0);
         this.writeShort(4);

         // Rotation offers 0, 90, 180 and 270 degrees, with the current one selected.
         for(int step = 0; step < 4; ++step) {
            this.writeByte2(111);
            int angle = step * 90;
            this.writeUtf(String.valueOf(angle));
            this.writeUtf(String.valueOf(angle));
            this.writeByte2(angle != AppMain.rotation?0:1);
         }

         this.writeByte2(86);
         this.appendCheckbox("I0", 419, AppMain.fullScreen);
         this.sendChunked(Config.getString(420), 4);
         this.writeByte2(66);
         this.writeByte2(99);
         this.writeShort(0);
         this.writeUtf("R");
         this.writeUtf("1");
         this.writeByte2(Config.rightToLeft?1:0);
         this.sendChunked(Config.getString(421), 10);
         this.writeByte2(66);
         this.sendChunked(Config.getString(422), 4);
         this.writeByte2(66);
         this.appendCheckbox("d", 474, Config.doubleBuffer);
         this.sendChunked(Config.getString(475), 4);
         this.drawFrame(false, 0, 2);
         if(Config.supportsHighColor) {
            this.appendCheckbox("6", 477, Config.highColor);
         }

         this.appendCheckbox("8", 557, Config.lowColor);
         if(Config.supportsOffline) {
            this.appendCheckbox("o", 507, Config.offlineMode);
         }

         this.appendCheckbox("c", 350, Config.cacheEnabled);
         this.drawFrame(false, 0, 2);
         this.appendCheckbox("j", 533, Config.scrollByAmount);
         this.sendChunked(Config.getString(534), 0);
         this.appendHiddenField(1, "m", String.valueOf(Config.scrollAmount));
         this.drawFrame(false, 0, 2);
         this.sendChunked(Config.getString(596), 0);
         this.appendHiddenField(1, "M", String.valueOf(Config.historySize));
         if(Config.supportsLightApi || Config.supportsLightControl || Config.platformType == 1 || Config.supportsBrightness) {
            this.sendCommand(Config.getString(211), null);
            this.sendChunked((new StringBuffer()).append(Config.getString(212)).append("[").append(Config.getString(209)).append("]").toString(), 0);
            this.writeByte2(115);
            this.writeUtf("B");
            this.writeByte2(0);
            this.writeShort(27);

            // Steps are 5 seconds below 30, then 10 seconds up to 240.
            for(int timeout = 10; timeout <= 240; timeout += 5) {
               if(timeout < 30 || timeout % 10 == 0) {
                  this.writeByte2(111);
                  this.writeUtf(String.valueOf(timeout));
                  this.writeUtf(String.valueOf(timeout));
                  this.writeByte2(timeout == Config.backlightTimeout?1:0);
               }
            }

            if(Config.supportsBrightness) {
               if(Config.platformType == 3) {
                  this.appendCheckbox("2", 592, Config.dimBacklight);
               }

               this.writeByte2(86);
               this.sendChunked((new StringBuffer()).append(Config.getString(213)).append("[%]").toString(), 0);
               this.writeByte2(66);
               this.writeByte2(115);
               this.writeUtf("L");
               this.writeByte2(0);
               this.writeShort(11);

               // Levels run 0 to 100 in steps of 10, which gives the 11 options declared.
               for(int level = 0; level <= 100; level += 10) {
                  this.writeByte2(111);
                  this.writeUtf(String.valueOf(level));
                  this.writeUtf(String.valueOf(level));
                  this.writeByte2(level == Config.backlightLevel?1:0);
               }
            }

            this.writeByte2(86);
            this.appendCheckbox("E", 208, Config.backlightEnabled);
         }

         this.sendCommand(Config.getString(423), null);
         // A custom size of 0 means none is set, so the current screen dimensions are offered
         // instead.
         this.appendHiddenField(1, "w", String.valueOf(this.canvas.customWidth != 0?this.canvas.customWidth:AppMain.screenWidth()));
         this.appendHiddenField(1, "h", String.valueOf(this.canvas.customHeight != 0?this.canvas.customHeight:AppMain.screenHeight()));
         this.writeByte2(66);
         this.sendCommand(Config.getString(30), null);
         this.writeByte2(115);
         this.writeUtf("hk1");
         this.writeByte2(0);
         // One option per key, which is half the array length.
         this.writeShort((short)Config.hotkeys.length >> 1);
         StringBuffer label = new StringBuffer();

         // the first half holds key codes, the action labels follow at the action offset
         for(int key = 0; key < Config.hotkeys.length >> 1; ++key) {
            String[] names = this.canvas.keyNames(Config.hotkeys[key], true);
            this.writeByte2(111);
            label.setLength(0);
            this.writeUtf(label.append(key + 1).append(":").append(Config.getString(Config.hotkeys[key + Config.hotkeyActionOffset])).append("/").append(names[0]).append(names[1]).toString());
            this.writeUtf(String.valueOf(Config.hotkeys[key]));
            this.writeByte2(0);
         }

         this.writeByte2(86);
         this.drawFrame(false, 0, 2);
         String storedPassword = Config.emptyIfNull(Config.password);
         this.sendChunked(Config.getString(598), storedPassword.length() > 0?11:1);
         this.drawFrame(false, 0, 2);
         // Both password fields are always sent empty, so the stored password never appears in the
         // form.
         this.appendHiddenField(5, "31", "");
         this.sendChunked((new StringBuffer()).append(Config.getString(601)).append(" ").toString(), 0);
         this.writeByte2(66);
         this.appendHiddenField(5, "41", "");
         this.appendCheckbox("11", 599, Config.lockOnStart);
         this.appendCheckbox("21", 600, Config.lockSettings);
         this.drawFrame(false, 0, 2);
         this.sendChunked(Config.getString(495), 10);
         this.writeByte2(102);
         return this.parseResult();
      } else {
         Config.showGraphics = Config.hasFlag(target, "g");
         Config.showIcons = Config.hasFlag(target, "i");
         Config.titleHidden = !Config.hasFlag(target, "t");
         Config.pagedScrolling = Config.hasFlag(target, "p");
         Config.underlineLinks = Config.hasFlag(target, "_");
         Config.showSeparators = Config.hasFlag(target, "-");
         this.canvas.reloadStyles();
         Config.drawBorders = Config.hasFlag(target, "D");
         Config.compactLayout = Config.hasFlag(target, "0");
         Config.antialias = Config.hasFlag(target, "a");
         Config.autoSaveInterval = Config.parseInt(this.getQueryParam(target, "e"), 10);
         Config.keyRepeat = Config.hasFlag(target, "k");
         Config.zoomEnabled = Config.hasFlag(target, "z");
         Config.zoomInPercent = Config.parseInt(this.getQueryParam(target, "1"), 120);
         Config.zoomOutPercent = Config.parseInt(this.getQueryParam(target, "2"), 100);
         Config.smoothScroll = Config.hasFlag(target, "y");
         Config.vibrate = Config.hasFlag(target, "v");
         // Turning night mode on forces the alternate colours and clears the saved and toggled
         // states. Turning it off restores the saved state, which is false after night mode was
         // on.
         if(Config.nightMode = Config.hasFlag(target, "b")) {
            Config.altColors = true;
            Config.altColorsSaved = false;
            Config.altColorsToggled = false;
         } else {
            Config.altColors = Config.altColorsSaved;
         }

         Config.soundEnabled = Config.hasFlag(target, "s");
         Config.textScale = Config.hasFlag(target, "f")?2:1;
         // Image scaling can stay on only with text scale 2.
         Config.scaleImages = Config.hasFlag(target, "S") && Config.textScale == 2;
         this.canvas.updateFonts();
         Config.verticalScrollbar = Config.hasFlag(target, "V");
         String value = this.getQueryParam(target, "r");
         if(value != null) {
            int newRotation = Config.parseInt(value, 0);
            // Relayout runs only when the rotation actually changes; fullscreen and right-to-left
            // below follow the same rule.
            if(newRotation != AppMain.rotation) {
               AppMain.rotation = newRotation;
               this.canvas.relayout();
            }
         }

         boolean oldFullScreen = AppMain.fullScreen;
         if((AppMain.fullScreen = Config.hasFlag(target, "I0")) != oldFullScreen) {
            this.canvas.relayout();
         }

         boolean oldRightToLeft = Config.rightToLeft;
         if((Config.rightToLeft = Config.hasFlag(target, "R")) != oldRightToLeft) {
            this.canvas.relayout();
         }

         Config.doubleBuffer = Config.hasFlag(target, "d");
         Config.highColor = Config.hasFlag(target, "6");
         Config.lowColor = Config.hasFlag(target, "8");
         Config.offlineMode = Config.hasFlag(target, "o");
         Config.cacheEnabled = Config.hasFlag(target, "c");
         value = this.getQueryParam(target, "B");
         if(value != null) {
            Config.backlightTimeout = Config.parseInt(value, 10);
         }

         Config.dimBacklight = Config.hasFlag(target, "2");
         value = this.getQueryParam(target, "L");
         if(value != null) {
            Config.backlightLevel = Config.parseInt(value, 100);
         }

         Config.backlightEnabled = Config.hasFlag(target, "E");
         Config.scrollByAmount = Config.hasFlag(target, "j");
         Config.scrollAmount = Config.abs(Config.parseInt(this.getQueryParam(target, "m"), 25));
         Config.historySize = Config.max(Config.abs(Config.parseInt(this.getQueryParam(target, "M"), 32)), 16);
         String heightValue;
         // The custom size is applied only when both w and h are submitted. Width is kept only if
         // it exceeds the screen width; height is kept only if it exceeds the screen height and
         // the width was kept. Otherwise both reset to 0. For example, on a 240x320 screen, w=480
         // with h=300 resets both. Relayout runs whenever both are present.
         if((value = this.getQueryParam(target, "w")) != null && (heightValue = this.getQueryParam(target, "h")) != null) {
            int width = Config.abs(Config.parseInt(value, 0));
            if(width > AppMain.screenWidth()) {
               this.canvas.customWidth = width;
            } else {
               this.canvas.customWidth = 0;
            }

            int height = Config.abs(Config.parseInt(heightValue, 0));
            if(height > AppMain.screenHeight() && this.canvas.customWidth != 0) {
               this.canvas.customHeight = height;
            } else {
               this.canvas.customWidth = 0;
               this.canvas.customHeight = 0;
            }

            this.canvas.relayout();
         }

         if(this.currentPage.pendingHotkeys != null) {
            // Codes are taken from the pending form values for the first half of the array only;
            // the action labels in the second half stay unchanged.
            for(int key = Config.hotkeys.length >> 1; --key >= 0; Config.hotkeys[key] = Integer.parseInt(this.currentPage.pendingHotkeys.values[key])) {
               ;
            }

            this.currentPage.pendingHotkeys = null;
            Vector hotkeyRecord;
            (hotkeyRecord = new Vector(3)).addElement(new Integer(Config.hotkeys.length));
            hotkeyRecord.addElement(new Integer(Config.hotkeyFormat));
            hotkeyRecord.addElement(Config.hotkeys);
            this.writeRecords(null, "hk1", hotkeyRecord);
         }

         this.canvas.setAntialias(Config.antialias);
         this.currentPage.imagesEnabled = Config.loadImages = Config.hasFlag(target, "I");
         boolean reloadNeeded = false;
         boolean newProxyMode;
         // Changing the proxy mode or the font size needs a full reload: cached page, history and
         // view are reset below. Other changes only invalidate the current page.
         if((newProxyMode = Config.hasFlag(target, "O")) != Config.proxyMode) {
            Config.proxyMode = newProxyMode;
            reloadNeeded = true;
         }

         String sizeValue;
         if((sizeValue = this.getQueryParam(target, "F")) != null) {
            int newFontSize = Integer.parseInt(sizeValue);
            if(Config.fontSize != newFontSize) {
               reloadNeeded = true;
               Config.fontSize = newFontSize;
            }
         }

         Config.autoConnect = Config.hasFlag(target, "4");
         Config.keepAlive = Config.hasFlag(target, "5");
         String zoneValue;
         if((zoneValue = this.getQueryParam(target, "Z")) != null) {
            try {
               // the zone value is the hour times two, plus one for the half hour
               int zone = Integer.parseInt(zoneValue);
               int hour = AppMain.calendar(false, false).get(11);
               int minute = AppMain.calendar(false, false).get(12);
               // The submitted value is relative to the current local time. For example, value 5
               // means hour 2 plus the half-hour flag. At 0:10 local, hours = 2 - 0 = 2, and the
               // flag does not match minute < 30, so the offset becomes +2:30. At 0:40 the flag
               // matches, so the offset is +2:00.
               Config.timeZoneHours = (zone >> 1) - hour;
               if((zone & 1) == 0 && minute < 30 || (zone & 1) == 1 && minute >= 30) {
                  Config.timeZoneMinutes = 0;
               } else {
                  Config.timeZoneMinutes = 30;
                  // When the half-hour flag disagrees with the clock after minute 30, the 30
                  // minutes are carried from the previous hour, so one hour is taken off.
                  if(minute >= 30) {
                     --Config.timeZoneHours;
                  }
               }
            } catch (Exception e) {
               ;
            }
         }

         busy = false;
         this.canvas.refresh(false);
         this.canvas.refresh(true);
         Config.saveHistory = Config.hasFlag(target, "H");
         Config.askOnExit = Config.hasFlag(target, "A");
         Config.password = Config.emptyIfNull(Config.password);
         Config.lockOnStart = Config.hasFlag(target, "11");
         Config.lockSettings = Config.hasFlag(target, "21");
         String newPassword = Config.emptyIfNull(this.getQueryParam(target, "31"));
         // The password changes in two cases: a password exists, the old one typed in field 41
         // matches it, and the new one differs; or no password exists and the new one is not
         // empty. A correct old password with an empty new one therefore clears the password.
         if(Config.password.length() > 0 && Config.password.equals(this.getQueryParam(target, "41")) && !Config.password.equals(newPassword) || Config.password.length() == 0 && newPassword.length() > 0) {
            Config.password = newPassword;
            this.canvas.showMessage(-1, Config.getString(602), null);
         }

         Config.applyPassword();
         this.canvas.updateClock();
         Config.loadLastPage = Config.hasFlag(target, "l");
         Config.save();
         Config.writeSettings((DataOutputStream)null);
         Config.updateTheme();
         Config.updateLayout();
         this.canvas.applySettings();
         if(reloadNeeded) {
            this.currentPage.textView.theme = AppMain.commands[AppMain.menuCommand];
            this.currentPage.textView.activeTab = AppMain.commands[AppMain.menuCommand];
            this.canvas.resetView();
            this.currentPage.scrollX = 0;
            this.currentPage.scrollY = 0;
            Config.pageCache[0] = null;
            this.canvas.clearHistory();
            this.canvas.reload();
            this.canvas.refresh(Config.lastUrl);
         } else {
            this.currentPage.invalidate(false);
         }

         return null;
      }
   }

   private Config loadDurationMenu() {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.saveCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      this.needsRefresh = true;
      String target;
      if((target = this.getPath()) != null) {
         String interval;
         if((interval = this.getQueryParam(target, "t")) != null) {
            // An interval that does not parse becomes 87. It is also stored as the default for
            // Config.
            this.currentPage.autoScrollInterval = Config.parseInt(interval, 87);
            Config.defaultAutoScrollInterval = this.currentPage.autoScrollInterval;
         }

         this.currentPage.autoScrollEnabled = Config.hasFlag(target, "a");
         this.currentPage.invalidate(false);
         // Auto scroll is restarted or stopped only after the page is invalidated.
         this.currentPage.setAutoScroll(this.currentPage.autoScrollEnabled);
         Config.save();
         return null;
      } else {
         this.addLocalized(206, 28786);
         this.sendCommand(Config.getString(206), null);
         this.sendChunked((new StringBuffer(Config.getString(207))).append("[").append(Config.getString(209)).append("]").toString(), 0);
         this.writeByte2(115);
         this.writeUtf("t");
         this.writeByte2(0);
         this.writeShort(36);

         // The 36 options run from 5 to 180 seconds in steps of 5.
         for(int seconds = 5; seconds <= 180; seconds += 5) {
            this.writeByte2(111);
            this.writeUtf(String.valueOf(seconds));
            this.writeUtf(String.valueOf(seconds));
            this.writeByte2(seconds == this.currentPage.autoScrollInterval?1:0);
         }

         this.writeByte2(86);
         this.appendCheckbox("a", 208, this.currentPage.autoScrollEnabled);
         return this.parseResult();
      }
   }

   private boolean selectLevel(String text, int start, boolean caseSensitive, boolean wholeWord) {
      // Empty or null text, or a start outside the data, returns false without searching.
      if(text != null && text.length() > 0 && start >= 0 && start < this.data.length) {
         boolean found = false;

         boolean result;
         try {
            Object first;
            // An empty search result makes firstElement throw; the catch turns that into false. A
            // first element that is not a String also gives false.
            if((first = Config.search(start, this, true, 512, caseSensitive?text:Config.toLowerCase(text), caseSensitive, wholeWord, false).firstElement()) instanceof String) {
               int position = Config.parseInt((String)first, 0);
               int line = 0;

               // find the line whose offset range holds the match
               while(line < this.entryOffsets.length - 1) {
                  // A line matches when its offset equals the position, or when the position lies
                  // strictly between the offsets of neighbouring lines. The neighbour indexes are
                  // clamped to the array bounds.
                  if(this.entryOffsets[line] == position || this.entryOffsets[line > 1?line - 1:0] < position && this.entryOffsets[line < this.entryOffsets.length - 2?line + 1:this.entryOffsets.length - 1] > position) {
                     start = line;
                     break;
                  }

                  ++line;
               }

               // start now holds a line index. A match on line 0 returns false and does not
               // scroll.
               if(start > 0) {
                  found = true;
                  this.currentPage.scrollToLine(start);
               }
            }

            result = found;
         } catch (Exception e) {
            return false;
         } finally {
            // The progress indicator is hidden on every path, including the exception return.
            AppMain.progress.show(false, this.currentPage);
         }

         return result;
      } else {
         return false;
      }
   }

   private Config loadSearchMenu() {
      this.mode = 2;
      this.theme = AppMain.commands[AppMain.findCommand];
      this.activeTab = AppMain.commands[AppMain.backCommand];
      String target;
      if((target = this.getPath()) != null) {
         this.currentPage.searchText = Config.decode(this.getQueryParam(target, "S"), false, false);
         boolean replace = Config.hasFlag(target, "r");
         this.currentPage.replaceText = Config.decode(this.getQueryParam(target, "R"), false, false);
         this.currentPage.caseSensitive = Config.hasFlag(target, "C");
         this.currentPage.fromStart = this.getQueryParam(target, "O").equals("s");
         if(replace && this.currentPage.searchText != null && this.currentPage.searchText.length() > 0 && this.currentPage.replaceText != null && this.currentPage.text != null && this.currentPage.text.length > 0) {
            int replaced = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.currentPage.text);

            // Scanning starts at 0 when searching from the start, otherwise at the cursor offset
            // captured when the form was built.
            for(int pos = this.currentPage.fromStart?0:this.currentPage.cursorOffset; pos < buffer.length(); ++pos) {
               if(Config.charsEqual(this.currentPage.searchText.charAt(0), buffer.charAt(pos), this.currentPage.caseSensitive)) {
                  int matched = 1;

                  for(int offset = 0; offset < this.currentPage.searchText.length(); ++offset) {
                     if(pos + offset >= buffer.length() || !Config.charsEqual(this.currentPage.searchText.charAt(offset), buffer.charAt(pos + offset), this.currentPage.caseSensitive)) {
                        matched = 0;
                        break;
                     }
                  }

                  if(matched != 0) {
                     buffer.delete(pos, pos + this.currentPage.searchText.length());
                     if(this.currentPage.replaceText.length() > 0) {
                        buffer.insert(pos, this.currentPage.replaceText);
                     }

                     // go on right after the inserted replacement
                     pos += this.currentPage.replaceText.length() - 1;
                     ++replaced;
                  }
               }
            }

            // The page text is rebuilt from the buffer even when nothing was replaced; modified is
            // set only when at least one match was replaced.
            this.currentPage.text = null;
            this.currentPage.text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), this.currentPage.text, 0);
            if(replaced > 0) {
               this.currentPage.modified = true;
               this.canvas.showMessage(0, (new StringBuffer()).append(Config.getString(549)).append(replaced).toString(), null);
            }
         }

         // matchOffset is cleared when selectLevel already scrolled to a match. Otherwise the view
         // scrolls to the cursor offset if it is above 0. It always ends as 0.
         this.currentPage.matchOffset = this.currentPage.cursorOffset;
         this.canvas.setStatus(30323);
         if(!replace && this.currentPage.searchText.length() > 0 && this.currentPage.textView.selectLevel(this.currentPage.searchText, this.currentPage.fromStart?0:this.currentPage.cursorOffset, this.currentPage.caseSensitive, this.currentPage.wholeWord)) {
            this.currentPage.matchOffset = 0;
         }

         if(this.currentPage.matchOffset > 0) {
            this.currentPage.textView.currentPage.scrollToLine(this.currentPage.textView.lineForOffset(this.currentPage.matchOffset));
         }

         this.currentPage.matchOffset = 0;
         return null;
      } else {
         this.addLocalized(175, 53251);
         this.sendCommand(Config.getString(175), null);
         this.appendHiddenField(0, "S", this.currentPage.searchText);
         this.appendCheckbox("r", 547, false);
         this.appendHiddenField(0, "R", this.currentPage.replaceText);
         this.writeByte2(66);
         this.appendCheckbox("C", 333, this.currentPage.caseSensitive);
         this.sendCommand(Config.getString(334), null);
         this.appendFormField("O", "c", 335, !this.currentPage.fromStart);
         this.appendFormField("O", "s", 336, this.currentPage.fromStart);
         // The selection start is used when a selection exists, otherwise the caret. This must be
         // set before the form is shown, because the submit step reads cursorOffset.
         this.currentPage.cursorOffset = this.currentPage.selectionStart >= 0?this.currentPage.selectionStart:this.currentPage.textView.caretOffset;
         return this.parseResult();
      }
   }
}
