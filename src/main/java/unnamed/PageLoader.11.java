package unnamed;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Builds the built-in screens (file listings, file info, system info, settings, status, resource
 * view) by writing drawing ops to a stream, then parsing the result into a page.
 */
public final class PageLoader implements Runnable
{
	// Fields
	public int code;

	public int[] widths, counts;

	public int[]colors, colCounts;
	public Style theme;
	public Style activeTab;
	public int bgColor;
	public boolean active;
	private DataOutputStream out;
	public int mode;
	public int itemCount;
	public int cursor;
	public int scrollOffset;
	private int clipX, clipWidth;
	public String currentUrl;
	public Browser currentPage;
	public Object[] arguments;
	public boolean needsRefresh;
	public int fontHeight;
	public boolean busy4;
	public String commandText;
	private ByteStream buffer;
	public int extraSpacing;
	public boolean cancelled2;
	public boolean cancelled3;
	public boolean cancelled4 = false;
	public boolean expired = false;
	public boolean dropRequested;
	public boolean allowCache;
	public Image background;
	public Image logoImage;
	public static ByteStream sharedBuffer;
	public boolean hasFocus;
	private static HttpConnection connection2;
	public static boolean editing;

	// Directory listing
	private Browser renderDirectory(boolean remote)
	throws IOException
	{
		busy4 = true;
		// cancelled4 records which side is listed; later theme choice and renderFileInfo read it
		// back.
		cancelled4 = remote;

		if (!remote || Browser.localFiles != null)
		{
			int pathStart = 0;
			String base, path;
			String[] files;
			Vector marks;
			
			// This is an assignment, not a comparison: expired takes !remote, and it is that
			// branch (remote false) that reads the remote listing.
			if (expired = !remote)
			{
				Browser.loadRemoteListing(false, false);
				base = Browser.remoteFiles.listedPath;
				path = Browser.remotePath = Browser.remoteFiles.getPath();
				files = Browser.remoteFiles.entries;
				marks = Browser.remoteFiles.selected;
				pathStart = RemoteListing.firstIndex;
			}
			else
			{
				if (!Browser.simpleLists || currentPage.screenId == 1 || currentPage.screenId == 15 || currentPage.screenId == 20)
				{
					mode = 2;
				}

				files = Browser.localFiles.entries;
				marks = Browser.localFiles.selected;
				base = Browser.localFiles.listedPath;
				pathStart = FileUtil.firstIndex;
				path = Browser.localFiles.getPath();
			}

			bgColor = Browser.layoutMetrics[10];
			fontHeight = Browser.layoutMetrics[12];
			activeTab = Skin.styles[Skin.systemTab];

			int len;

			if (files != null && (len = files.length) > 0)
			{
				// A saved start index past the end of a shorter listing restarts paging at the
				// first entry.
				if (pathStart > len)
				{
					pathStart = 0;
				}

				{
					int itemCount = Browser.paging ? Browser.pageSize : len;
					// The header is sized for 20 entries more than will be listed, e.g. a page
					// size of 10 declares 30; this local shadows the itemCount field.
					writeHeader(itemCount += 20);
				}

				// The ">>" link appears only when entries remain after this page; "<<" below
				// appears only when this is not the first page.
				if (Browser.paging && pathStart + Browser.pageSize < len)
				{
					writeField(Browser.actionUrl(61472), ">>");
					drawFrame(false, 0, 2);
				}

				sendHeader(path);

				boolean atRoot = path.length() == 0;
				needsRefresh = true;
				writeByte2(66);

				int idx = Browser.paging ? pathStart : 0;

				// The loop stops at the page end or the list end, whichever comes first.
				for (int end = Browser.paging ? idx + Browser.pageSize : len; idx < end && idx < len; ++idx)
				{
					String file = files[idx];
					// An entry shows as marked only when the listing being shown is the same path
					// the selection was made in.
					int mark = marks != null && base != null && marks.contains(file) && base.equals(path) ? 23 : -1;
					writeItem(file, file, FileUtil.iconFor(file, atRoot), null, mark, false, mark == -1 ? 7 : 8, false);
					writeByte2(66);
				}

				if (Browser.paging && pathStart > 0)
				{
					drawFrame(false, 0, 2);
					writeField(Browser.actionUrl(61473), "<<");
				}

				theme = remote && atRoot ? Skin.styles[Skin.backStyle] : Skin.styles[0];
			}
			else
			{
				writeHeader(0);
				sendHeader(path);

				// An empty remote listing uses the back style, and an empty local one uses the
				// default style.
				theme = cancelled4 ? Skin.styles[Skin.backStyle]: Skin.styles[0];
			}

			Skin.current.loading = false;
			return parseResult();
		}
		else
		{
			Browser.openScreen(currentPage.screenId);
		}

		return null;
	}

	private void writeItem(String icon, String label, int alt, byte[] data, int marker, boolean LinkGlyph, int label_format, boolean alt_icons)
	throws IOException
	{
		// Every item opens with 'L' and closes with 69 then 66; the marker, icon and label are
		// written between them in that order.
		writeByte2('L');
		writeUtf(icon);

		if (marker != -1)
		{
			drawImage(String.valueOf(marker), null, true);
			sendShortOp(2);
		}
		else
		{
			sendShortOp(1);
		}

		if (alt_icons)
		{
			if (alt != -1)
			{
				drawImage(String.valueOf(alt), null, true);
				sendShortOp(5);
			}
		}
		else
		{
			// For file URLs, the type icon is drawn, an op -9 is sent, and icon 17 is drawn after
			// it.
			if (icon.startsWith("file:///"))
			{
				drawImage(String.valueOf(FileUtil.iconFor(icon, false)), null, true);
				sendShortOp(-9);
				drawImage(String.valueOf(17), null, true);
			}
			else
			{
				drawImage(alt == -1 ? icon : String.valueOf(alt), data, !LinkGlyph);
			}

			sendShortOp(5);
		}

		if (label == null)
		{
			label = "";
		}

		// long labels are sent in chunks of 512 characters
		for (; label.length() > 512; label = label.substring(512))
		{
			sendChunked(label.substring(0, 512), label_format);
		}

		// normal item
		out.write(89);
		// The label format and clipX share one byte, so their sum must stay within 0 to 255.
		out.write(label_format + clipX);
		out.write(8);
		out.writeUTF(label);
		writeByte2(69);
		writeByte2(66);
	}

	private Browser renderFileInfo()
	{
		boolean isNetwork;
		int rowCount = 0;
		
		// The source is network unless the current page's loader has cancelled4 set; only the
		// local source can bail out, and only when no local listing exists.
		if (!(isNetwork = !currentPage.loader.cancelled4) && Browser.localFiles == null)
		{
			return null;
		}

		mode = 2;
		cancelled4 = !isNetwork;
		expired = isNetwork;

		// rowCount becomes 1 when the focused entry is ".." with no multi-selection; it then
		// changes the theme and hides the attribute rows below.
		if (isNetwork ? Browser.remoteFiles.currentEntry.equals("..") && !Browser.remoteFiles.multiSelect : Browser.localFiles.currentEntry.equals("..") && !Browser.localFiles.multiSelect)
		{
			rowCount = 1;
		}

		if (isNetwork)
		{
			Browser.selectedRemote = Browser.remoteFiles.currentEntry;
		}
		else
		{
			Browser.selectedLocal = Browser.localFiles.currentEntry;
		}

		// Local items use the back style on platform 4 or on "..", and everything else uses the
		// form style.
		theme = !isNetwork && (Browser.platform == 4 || rowCount != 0) ? Skin.styles[Skin.backStyle] : Skin.styles[Skin.formStyle];
		activeTab = Skin.styles[Skin.infoTab];

		String action;

		if ((action = getPath()) == null)
		{
			addLocalized(274, 53262);
			if (isNetwork)
			{
				if (Browser.remoteFiles.multiSelect)
				{
					sendField(Browser.text(392), new StringBuffer().append(Browser.remotePath).append(String.valueOf(Browser.remoteFiles.selected.size())).append(Browser.text(467)).toString(), false);
				}
				else
				{
					sendChunked(new StringBuffer().append(Browser.text(392)).append(": ").toString(), 1);
					appendHiddenField(0, "", new StringBuffer().append(Browser.remotePath).append(Browser.remoteFiles.currentEntry).toString());
				}
			}
			else
			{
				// With rowCount set, this opens the first selected name under multi-selection, or
				// else the bare directory path.
				Browser.fileInfo.open(new StringBuffer().append(Browser.localFiles.getPath()).append(rowCount != 0 ? Browser.localFiles.multiSelect ? Browser.localFiles.selected.elementAt(0) : "" : Browser.localFiles.currentEntry).toString());
				if (Browser.localFiles.multiSelect)
				{
					sendField(Browser.text(392), new StringBuffer().append(Browser.localFiles.getPath()).append(String.valueOf(Browser.localFiles.selected.size())).append(Browser.text(467)).toString(), false);
				}
				else
				{
					sendChunked(new StringBuffer().append(Browser.text(392)).append(": ").toString(), 1);
					appendHiddenField(0, "", new StringBuffer().append(Browser.localFiles.getPath()).append(Browser.localFiles.currentEntry).toString());
				}
			}

			writeByte2(66);

			long size;
			StringBuffer text = new StringBuffer(0);

			if (isNetwork)
			{
				if (Browser.remoteFiles.multiSelect)
				{
					size = 0;
					for (int i = 0, len = Browser.remoteFiles.selected.size(); i < len; ++i)
					{
						size += Browser.remoteFiles.getSize((String) Browser.remoteFiles.selected.elementAt(i));
					}
				}
				else
				{
					size = Browser.remoteFiles.getSize(Browser.remoteFiles.currentEntry);
				}
			}
			else
			{
				if (Browser.localFiles.multiSelect)
				{
					size = 0L;
					for (int i = 0, len = Browser.localFiles.selected.size(); i < len; i++)
					{
						// One buffer is reused for each selected path, so it must be cleared after
						// every use or paths would run together.
						Browser.fileInfo.open(text.append(Browser.localFiles.getPath()).append((String) Browser.localFiles.selected.elementAt(i)).toString());
						size += FileUtil.fileSize(text.toString());
						text.setLength(0);
					}
				}
				else
				{
					Browser.fileInfo.open(text.append(Browser.localFiles.getPath()).append(Browser.localFiles.currentEntry).toString());
					size = FileUtil.fileSize(text.toString());
				}
			}

			text.setLength(0);
			sendField(Browser.text(75), text.append(Browser.formatSize(size)).append(" (").append(size).append(Browser.text(309)).append(')').toString(), false);
			text.setLength(0);

			// Local attribute checkboxes are shown except on platform 4, and for ".." only under
			// multi-selection.
			if (!isNetwork && Browser.platform != 4 && (rowCount == 0 || rowCount != 0 && Browser.localFiles.multiSelect))
			{
				sendField(Browser.text(393), "", false);
				writeByte2(66);
				appendCheckbox("h", 394, Browser.fileInfo.isHidden());
				appendCheckbox("w", 395, !Browser.fileInfo.canWrite());

				if (Browser.fileApiVersion == 3)
				{
					appendCheckbox("r", 538, !Browser.fileInfo.canRead());
				}
			}
			else if (isNetwork && (rowCount == 0 || rowCount != 0 && Browser.remoteFiles.multiSelect))
			{
				// Under multi-selection there is no single entry to read, so a blank
				// nine-character permission string is shown.
				String perms = Browser.remoteFiles.multiSelect ? "---------" : Browser.remoteFiles.getColumn(Browser.remoteFiles.currentEntry, 3);
				sendField(Browser.text(393), perms, false);
				writeByte2(66);
				appendHiddenField(1, "c", RemoteListing.encodePermissions(perms));
				writeByte2(66);
				sendField("Owner", Browser.remoteFiles.multiSelect ? "" : Browser.remoteFiles.getColumn(Browser.remoteFiles.currentEntry, 4), false);
				writeByte2(66);
				sendField("Group", Browser.remoteFiles.multiSelect ? "" : Browser.remoteFiles.getColumn(Browser.remoteFiles.currentEntry, 5), false);
			}

			writeByte2(66);
			sendField(Browser.text(299), isNetwork ? Browser.remoteFiles.getDate(Browser.remoteFiles.currentEntry) : Browser.formatDate(Browser.fileInfo.lastModified(), true), false);

			if (!isNetwork)
			{
				size = Browser.fileInfo.totalSpace();
				// Shifting right by 10 gives whole kilobytes, e.g. 5242880 bytes shows as 5120.
				sendField(Browser.text(396), text.append(Browser.formatSize(size)).append(" (").append(size >> 10).append(Browser.text(310)).append(')').toString(), false);
				text.setLength(0);

				size = Browser.fileInfo.usedSpace();
				sendField(Browser.text(397), text.append(Browser.formatSize(size)).append(" (").append(size >> 10).append(Browser.text(310)).append(')').toString(), false);
			}

			return parseResult();
		}

		if (isNetwork)
		{
			int pos;

			if ((pos = Browser.parseInt(getQueryParam(action, "c"), -1)) != -1)
			{
				Browser.remoteFiles.setPermissions(pos);
			}
		}
		else
		{
			Browser.localFiles.setAttributes(Browser.isChecked(action, "h"), Browser.isChecked(action, "w"), Browser.isChecked(action, "r"));
		}

		return null;
	}

	private Browser renderSystemInfo()
	{
		mode = 2;
		needsRefresh = true;
		theme = Skin.styles[Skin.formStyle];
		activeTab = Skin.styles[Skin.systemTab];

		String action;
		// A null path means the page is being drawn; otherwise the path carries submitted form
		// values to apply.
		if ((action = getPath()) == null)
		{
			addLocalized(179, 45069);
			sendField(Browser.text(98), Skin.deviceInfo(), true);
			sendField(Browser.text(355), new StringBuffer().append(Browser.formatSize(Browser.bytesIn)).append('/').append(Browser.formatSize(Browser.bytesInTotal)).toString(), false);
			sendField(Browser.text(356), new StringBuffer().append(Browser.formatSize(Browser.bytesOut)).append('/').append(Browser.formatSize(Browser.bytesOutTotal)).toString(), false);
			writeField(Browser.actionUrl(25392), new StringBuffer().append('[').append(Browser.text(20)).append(']').toString());
			writeByte2(66);
			sendField(new StringBuffer().append(Browser.text(99)).append(' ').toString(), new StringBuffer().append(Browser.formatSize(Browser.trafficTotal)).append(" (").append(Browser.trafficTotal >> 10).append(Browser.text(310)).append(')').toString(), true);
			writeField(Browser.actionUrl(25393), new StringBuffer().append('[').append(Browser.text(20)).append(']').toString());
			drawFrame(false, 0, 2);
			sendField(Browser.text(357), "", true);
			sendField(Browser.text(279), new StringBuffer(). append(Runtime.getRuntime().freeMemory()).append(Browser.text(309)).toString(), false);
			sendField(Browser.text(358), new StringBuffer().
					append(Browser.memoryLimit).
					append(Browser.text(309)).
					append(Browser.staticMemory ? " (Static)" : " (Dynamic)").
					toString(), false);
			sendField(Browser.text(360), new StringBuffer().
					append(Runtime.getRuntime().totalMemory()).
					append(Browser.text(309)).
					toString(), false);	
			sendCommand(Browser.text(16), new StringBuffer().append(Browser.commandPrefix).append("0").toString());
			writeByte2('(');
			sendChunked(Browser.text(485), 0);
			appendHiddenField(1, "m", String.valueOf(Browser.memoryLimit));
			sendChunked(Browser.text(486), 0);
			appendHiddenField(1, "t", String.valueOf(Browser.cacheSize));
			writeByte2(66);
			writeField(Browser.actionUrl(25394), Browser.text(359));
			writeByte2(')');
			return parseResult();
		}

		// On a missing or unparsable value, the current setting is kept as the fallback.
		Browser.memoryLimit = Browser.parseInt(getQueryParam(action, "m"), (int) Browser.memoryLimit);
		Browser.cacheSize = Browser.parseInt(getQueryParam(action, "t"), Browser.cacheSize);

		Browser.saveSettings();
		currentPage.refresh(false);

		return null;
	}

	// Settings page
	private Browser renderSettings()
	{
		mode = 2;
		cancelled3 = true;
		theme = Skin.styles[0];
		activeTab = Skin.styles[Skin.infoTab];
		needsRefresh = true;

		String action;
		String url;
		String proxyHost;
		String proxyUser;
		String proxyPass;

		if ((action = getPath()) == null)
		{
			Skin.current.view.state = 0;
			// Nothing is written when there is no connection manager, and the caller receives
			// null.
			if (Browser.connectionManager == null)
			{
				return null;
			}

			url = Browser.connectionManager.getUrl();
			proxyUser = Browser.normalize(Browser.connectionManager.getProxy());
			proxyPass = Browser.normalize(Browser.connectionManager.getKey());

			addEntry(Browser.text(188), Browser.actionUrl(17458));
			sendCommand(Browser.text(297), null);
			appendHiddenField(3, "U", url);
			writeByte2(66);
			
			appendCheckbox("a", 364, NetConfig.loadImages);
			
			sendCommand(Browser.text(322), Browser.actionUrl(17461));

			appendHiddenField(3, "s", NetConfig.formatHost(Browser.hostOf(url)));
			
			sendCommand(Browser.text(478), null);
			appendCheckbox("e", 479, NetConfig.proxyEnabled);
			
			appendHiddenField(3, "R", proxyUser);
			
			appendCheckbox("u", 440, NetConfig.useLogin);
			appendHiddenField(4, "A", Browser.authString);
			
			appendCheckbox("k", 590, NetConfig.keyEnabled);
			appendHiddenField(0, "K", Browser.normalize(proxyPass));

			appendCheckbox("w", 543, false);
			appendHiddenField(4, "W", NetConfig.tunnelHost != null && NetConfig.tunnelHost.length() > 0 ? NetConfig.tunnelHost : "-");

			appendCheckbox("x", 587, NetConfig.tunnelEnabled);

			sendCommand(Browser.text(365), null);

			if (Browser.platform == 2 || Browser.platform == 3)
			{
				appendFormField("l", "1", 366, Browser.fullLayout && !NetConfig.altLayout);
			}

			appendFormField("l", "2", 502, NetConfig.altLayout);
			appendFormField("l", "3", 503, !Browser.fullLayout && !NetConfig.altLayout);

			sendCommand(Browser.text(367), null);
			appendCheckbox("b", 368, Browser.largeFont);
			appendCheckbox("h", 369, Browser.hideStatus);

			sendCommand(Browser.text(468), null);
			appendFormField("V", "1", 12, !NetConfig.protocolV2 && !NetConfig.protocolV3);
			appendFormField("V", "2", 505, NetConfig.protocolV2);
			appendFormField("V", "3", 506, NetConfig.protocolV3);

			drawFrame(false, 0, 2);
			sendChunked(Browser.text(370), 0);
			appendHiddenField(1, "B", String.valueOf(Browser.backlight));
			return parseResult();
		}

		url = Browser.decode(getQueryParam(action, "U"), true, false);
		if (!url.startsWith("http://"))
		{
			url = new StringBuffer().append("http://").append(url).toString();
		}

		proxyHost = Browser.decode(getQueryParam(action, "s"), true, false);
		proxyUser = Browser.decode(getQueryParam(action, "R"), true, false);
		// The assignment stores the checkbox state; when the box is unchecked, the user value read
		// above is dropped.
		if (!(NetConfig.proxyEnabled = Browser.isChecked(action, "e")))
		{
			proxyUser = null;
		}
		if (!(NetConfig.keyEnabled = Browser.isChecked(action, "k")))
		{
			proxyPass = null;
		}
		else
		{
			proxyPass = Browser.decode(getQueryParam(action, "K"), true, false);
		}

		Browser.authString = Browser.decode(getQueryParam(action, "A"), true, false);

		Browser.settingsChanged = true;
		NetConfig.useLogin = Browser.isChecked(action, "u");
		NetConfig.loadImages = Browser.isChecked(action, "a");
		// Only "1" selects the full layout and only "2" the alternate one; "3" leaves both off.
		Browser.fullLayout = getQueryParam(action, "l").equals("1");
		NetConfig.altLayout = getQueryParam(action, "l").equals("2");
		if (Browser.isChecked(action, "w"))
		{
			NetConfig.tunnelHost = getQueryParam(action, "W");
			NetConfig.tunnelEnabled = Browser.isChecked(action, "x");
		}
		else
		{
			NetConfig.tunnelHost = null;
			NetConfig.tunnelEnabled = false;
		}

		String tempBacklight;
		boolean refreshRequired = false;
		boolean flag;

		if ((flag = Browser.isChecked(action, "b")) != Browser.largeFont)
		{
			Browser.largeFont = flag;
			refreshRequired = true;
		}

		Browser.hideStatus = Browser.isChecked(action, "h");
		Browser.proxyAddress = Browser.parseHost(proxyHost);

		// Each protocol flag is true only for its own value, so "1" clears both; any change forces
		// a settings save.
		if ((flag = "2".equals(getQueryParam(action, "V"))) != NetConfig.protocolV2)
		{
			NetConfig.protocolV2 = flag;
			refreshRequired = true;
		}

		if ((flag = "3".equals(getQueryParam(action, "V"))) != NetConfig.protocolV3)
		{
			NetConfig.protocolV3 = flag;
			refreshRequired = true;
		}

		if ((tempBacklight = getQueryParam(action, "B")) != null)
		{
			// An unparsable level falls back to 5, and the result is clamped to at most 255.
			int level = Browser.clampUpper(Browser.clampLower(Browser.parseInt(tempBacklight, 5)), 255);
			if (Browser.backlight != level)
			{
				Browser.backlight = level;
				refreshRequired = true;
			}
		}

		// Settings are saved here only when font, protocol or backlight changed.
		if (refreshRequired)
		{
			Browser.saveSettings();
		}

		String host = Browser.normalize(url);
		String base = Browser.normalize(proxyHost);
		proxyUser = Browser.normalize(proxyUser);
		String user = Browser.normalize(proxyPass);

		if (Browser.connectionManager != null)
		{
			// firstRun is cleared before configuring, so the first-run configuration happens once;
			// an edit returns to screen 1 instead of connecting.
			if (NetConfig.firstRun)
			{
				NetConfig.firstRun = false;
				Browser.connectionManager.configure(host, user, proxyUser, base, true);
			}
			else if (editing)
			{
				editing = false;
				Browser.connectionManager.configure(host, user, proxyUser, base, false);
				Browser.openScreen(1);
			}
			else
			{
				Browser.connectionManager.configure(host, user, proxyUser, base, false);
				Browser.connectionManager.connect(base);
			}
		}

		return null;
	}
	
	private Browser renderStatus(boolean dir)
	{
		mode = 2;
		allowCache = true;
		if (currentPage.userState == 0)
		{
			if (dir)
			{
				expired = true;
				if (RemoteListing.fromServer)
				{
					theme = Skin.styles[Skin.backStyle];
					activeTab = Skin.styles[Skin.statusTab];
				}
				else
				{
					theme = Skin.styles[Skin.backStyle];
					activeTab = Skin.styles[Skin.cachedTab];
				}
			}
			else
			{
				cancelled3 = true;
				theme = Skin.styles[Skin.messageStyle];
				activeTab = Skin.styles[Skin.statusTab];
			}
		}
		else
		{
			theme = Skin.styles[Skin.backStyle];
			activeTab = Skin.styles[Skin.userTab];
		}

		// A directory status links to the cached-page action; any other status links to the
		// settings action.
		if (dir)
		{
			addEntry(PageCache.cachedText, Browser.actionUrl(61456));
		}
		else
		{
			addEntry(Browser.text(188), Browser.actionUrl(17456));
		}

		return parseResult();
	}

	private Browser renderLines()
	{
		mode = 2;
		cancelled3 = true;
		theme = Skin.styles[Skin.backStyle];
		activeTab = Skin.styles[Skin.systemTab];

		addLocalized(304, 17462);
		
		sendCommand(Browser.text(304), null);

		String[] lines;
		if ((lines = Browser.split(getPath(), 0, '\0')).length == 0)
		{
			theme = Skin.styles[Skin.backStyle];
			activeTab = Skin.styles[Skin.emptyTab];
		}

		int j = 1;
		StringBuffer temp = new StringBuffer(0);

		for (int i = 0, len = lines.length; i < len; ++i)
		{
			String str;
			if ((str = lines[i]) == null || str.length() <= 0)
			{
				continue;
			}
			// j stays 1 while in the header block; the first line starting with '\001' ends that
			// block, draws a frame and is itself skipped, and later lines all go out with format
			// 4.
			if (str.charAt(0) != '\001' && j != 0)
			{
				// Inside the header, index 1 becomes a link and even indexes become "label: "
				// captions, so lines are expected in label and value pairs.
				if (i == 1)
				{
					appendLink(str, str, 8);
				}
				else
				{
					if (i % 2 == 0)
					{
						sendChunked(temp.append(str).append(": ").toString(), 0);
					}
					else
					{
						sendChunked(str, 1);
					}
				}
				temp.setLength(0);
			}
			else
			{
				// the first marked line only closes the header block
				if (j != 0)
				{
					j = 0;
					drawFrame(false, 5, 2);
					continue;
				}
				sendChunked(str, 4);
			}

			writeByte2('B');
		}

		return parseResult();
	}

	private Browser encodeResource(short headerFlag)
			throws IOException
	{
		int length;
		if (currentPage.resourceData == null || (length = currentPage.resourceData.length) < 0)
		{
			return null;
		}

		mode = 2;
		active = false;
		theme = Skin.styles[0];
		activeTab = Skin.styles[Skin.resourceTab];

		int originalSize = length;
		// The buffer gets one sixth more room than the raw data, e.g. 600 bytes gives 700; the
		// header records both the original and the grown size.
		length += length / 6;
		buffer = new ByteStream(length);
		out = new DataOutputStream(buffer);
		// fixed header before the page content
		out.write(280);
		out.write(51);
		out.writeInt(originalSize);
		out.writeInt(length);
		out.writeShort(0);
		out.writeShort(5);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeInt(0);
		out.writeShort(2000);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.write(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		sendHeader(currentPage.title != null && currentPage.title.length() > 0 ? currentPage.title : FileUtil.baseName(Browser.fileInfo.getUrl()));
		// Page links are written both before and after the resource text.
		renderPageLinks(true, (short) 0);
		renderText(currentPage.resourceData, 7);
		writeByte2('B');
		renderPageLinks(false, (short) 0);
		return parseResult();
	}
}
