package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Implements Runnable so a loader can run on its own thread. Each instance holds the state of one
 * load, while every static field is shared by all instances and threads.
 */
public final class PageLoader implements Runnable {
   private int state;
   public int mode;
   public Image image;
   public Image backgroundImage;
   private DataOutputStream output;
   public int page;
   public PageItem[] items;
   public byte[] data;
   private AppMain canvas;
   /**
    * Static, so this one buffer is created once and shared by every loader instance.
    */
   public static ByteStream sharedBuffer;
   public int code;
   public Config config;
   public boolean[] flags;
   public boolean dirty;
   private PageItem currentItem;
   private long startTime;
   private String[] lines;
   public SoftKeyCommand command;
   private HttpConnection connection;
   private int bytesRead;
   private InputStream input;
   private RecordInflater dataSource;
   public boolean[] visible;
   public int[] offsets;
   public int[] lengths;
   public int[] positions;
   private int position;
   public int[] widths;
   private boolean loading;
   private boolean loaded;
   public boolean cancelled;
   public int[] heights;
   private int[] columnX;
   private int[] rowY;
   private byte[] buffer;
   public Image[] images;
   private int[] imageIds;
   public int[] colors;
   private boolean pending;
   public int depth;
   private boolean connected;
   private boolean finished;
   private boolean closing;
   public boolean changed;
   public boolean active;
   public int errorCode;
   public int count;
   private ByteStream stream;
   private int left;
   private int top;
   private int width;
   private int height;
   private int scrollY;
   public int[] startIndices;
   public int[] endIndices;
   public int[] styles;
   private int cursor;
   private int selected;
   private int firstVisible;
   private int lastVisible;
   public String url;
   private int retries;
   public boolean expired;
   public int[] linkTargets;
   private String pendingUrl;
   private int contentStart;
   private int blockSize;
   public int byteOffset;
   private byte[] chunk;
   public Object[] arguments;
   public int index;
   public boolean wrapText;
   public int authLevel;
   public int reserved;
   public boolean confirmed = false;
   public int total;
   public boolean hasFocus;
   public String fragment;
   private int scrollX;
   private int maxScroll;
   public int lineHeight;
   private int lineCount;
   private int pageHeight;
   private int pageWidth;
   private int margin;
   public String linkText;
   public boolean editable;
   public int textColor;
   private int backgroundColor;
   public int linkColor;
   public boolean bold;
   public boolean allowCache;
   public SoftKeyCommand theme;
   public boolean bodyLoaded;
   public boolean headerLoaded;
   private int timeout;
   public int status;
   private int elapsed;
   public boolean autoRetry;
   private int attempt;
   public int progress;
   public boolean dropRequested;
   public boolean cancelPending;
   public boolean aborted;
   public boolean capturing;
   public boolean stale;
   public boolean cancelRequested = false;
   public boolean redirected = false;
   public boolean secure;
   public boolean cached;
   public boolean compressed;
   public boolean hidden;
   public boolean locked;
   public boolean ready;
   private boolean gotHeader = false;
   private boolean interrupted = false;
   private boolean done = false;
   public boolean showProgress;
   private boolean dialogShown;
   private boolean keepAlive;
   public int bytesLoaded;
   private int readPosition;
   private int readLimit;
   private StringBuffer commandBuffer;
   private Vector pendingRecords;
   public Font[] fonts;
   public int[] fontHeights;
   private int[] charWidths;
   private String encoding = "";
   private byte[] postData = null;
   private boolean posting = false;
   private short requestId;
   public byte actionCode;
   /**
    * Static, so a single flag covers all loaders rather than one per instance.
    */
   public static boolean busy;
   public boolean modified;
   private boolean running;
   public static Vector activeLoaders;
   private static HttpConnection sharedConnection;
   private static DataInputStream sharedInput;
   private int recordCount;
   private boolean recording = false;
   public ByteArrayOutputStream recordBuffer;
   public String contentType = "";
   public String host;
   public String mainAlias;
   public String commandText;
   public int contentSize;
   private boolean useProxy;
   public static boolean offline;
   /**
    * Static, so the count is shared across the class rather than held per loader.
    */
   public static int instanceCount;
   public static String baseUrl;
   public static String[] cookies;

   static {
      // Runs first during class initialization, before any static field below is assigned.
      MultiME.classLoaded("cx");
      // One buffer is created here for the whole class, so every loader sees the same ByteStream.
      sharedBuffer = new ByteStream();
      // Starts empty rather than null, so the list can be used without a null check.
      activeLoaders = new Vector<>();
      // Shared connection and input start unset; code reading them must handle null until they are
      // assigned.
      sharedConnection = null;
      sharedInput = null;
      // Stays null until cookies are stored, so readers must treat null as having no cookies.
      cookies = null;
   }
}
