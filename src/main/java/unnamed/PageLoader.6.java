package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import multime.io.FakeConnector;

/**
 * Gestor de carga de páginas. Envía la petición al gateway (HTTP o socket) con
 * los parámetros del dispositivo, o lee la página desde un archivo local, y
 * mantiene las tablas de entradas, fuentes y rangos de la página cargada.
 */
public final class PageLoader implements Runnable {
    public int state;
    public Image image;
    public Image secondImage;
    private DataOutputStream out;           // Stream para escribir al buffer
    public Chunk[] items;
    private AppMain canvas;                 // Canvas principal (UI)
    public Config currentPage;              // Página actual
    public boolean[] selected;
    public boolean busy3;                   // True si la carga fue cancelada
    private Chunk currentItem;
    private long lastTime;
    private String[] labels;
    public SoftKeyCommand theme;
    private HttpConnection connection;      // Conexión HTTP POST
    private InputStream input;
    private RecordInflater dataSource;
    public boolean[] enabledFlags;
    public int[] widths;
    public int[] heights;
    public int[] colCounts;
    private int frameIndex;                 // Último índice de rango válido
    public int[] counts;
    private boolean hasLabel;
    public int[] rangeStarts;
    private int[] xs;
    private byte[] iconData;
    public Image[] imageCache;
    private int[] labelIds;
    public int[] rangeEnds;
    public int scrollOffset;
    public int byteOffset;
    private ByteStream buffer;              // Bytes de la página
    private int blockCapacity;
    private int clipX;                      // Índice base de la tabla de fuentes
    private int clipY;
    private int clipHeight;
    private int contentLength;
    public int[] heights2;
    public int[] entryTypes;                // Tipo de cada entry
    public int[] charWidths;
    public String currentUrl;
    private int count;                      // Total de entries
    public int[] entryOffsets;
    public int itemCount;
    public Object[] arguments;
    public int loadState;
    public int depth2;
    private int lastEntry;
    public int authLevel;
    public boolean active;
    public boolean bodyLoaded;
    public boolean aborted;                 // True si la página se lee de un archivo local
    public boolean cancelPending;
    private int errorCode;                  // Código de error de la última carga
    private int responseCode;               // Código de respuesta HTTP
    private StringBuffer commandBuffer;     // Parámetros de la petición
    public Font[] fonts;
    public int[] colors2;
    private int[] colors3;
    private boolean closing;

    // Cola compartida de cargadores en espera
    public static Vector activeLoaders;

    // Conexión estática reutilizable
    private static HttpConnection connection2;
    private static DataInputStream sharedInput;
    public ByteArrayOutputStream recordBuffer; // Registros crudos para persistencia

    /**
     * Crea la tabla de fuentes con las 13 fuentes predefinidas a partir del
     * índice base.
     */
    private void initFontTable(int size) {
        // Uses clipX as the base index, so the first clipX slots are left for page fonts.
        colors2 = new int[size];
        colors3 = new int[size];
        fonts = new Font[size];
        setFont(0, 0, clipX);
        setFont(2, 0, 1 + clipX);
        setFont(0, 0, 2 + clipX);
        setFont(2, 0, 3 + clipX);
        setFont(0, 8421504, 4 + clipX);
        setFont(0, 10066329, 5 + clipX);
        setFont(2, 16777215, 6 + clipX);
        setFont(0, 18858, 7 + clipX);
        setFont(2, 18858, 8 + clipX);
        setFont(0, 16777215, 9 + clipX);
        setFont(2, 16711680, 10 + clipX);
        setFont(2, 56576, 11 + clipX);
        setFont(18, 0, 12 + clipX);
    }

    /**
     * Carga una página desde el gateway o desde un archivo local.
     *
     * @param url URL de página a cargar
     * @param retries número de reintentos
     * @param fallback reintentos a usar si el servidor pide repetir la petición
     * @param isMainPage true si se debe informar el estado de carga
     * @param name dirección del gateway
     * @return la página cargada o null si hubo error o se canceló
     */
    public final Config openPage(String url, int retries, int fallback, boolean isMainPage, String name) {
        try {
            String path = Config.normalizeUrl(url, false);
            boolean useFakeUrl = currentPage.fakeUrl;
            if (path.startsWith("file:///")) {
                // Cargar archivo local
                aborted = true;
                (Config.localFile = Config.ensureFile(Config.localFile)).open(path.substring(8));
            }
            Config newPage = null;
            if (!aborted) {
                closing = true;
                if (!Config.rawMode) {
                    if (isMainPage) {
                        setLoadState(12);
                    }
                    Config.prepareConnection();
                    if (busy3) {
                        return null;
                    }
                }
                // The keep-alive connection is static and shared by every loader. It is opened
                // only when either half is missing. Failures are swallowed, and the page load goes
                // on without it.
                if (Config.keepAlive && (connection2 == null || sharedInput == null)) {
                    try {
                        sharedInput = (connection2 = (HttpConnection) FakeConnector.open(Config.pingUrl,
                                Connector.READ_WRITE, Config.connectTimeouts)).openDataInputStream();
                        // Traffic counters use estimates here: URL length plus 220 bytes sent and
                        // 150 received. A 30-char ping URL counts 250 bytes sent.
                        int requestSize = Config.pingUrl.length() + 220;
                        Config.bytesSent += (long) requestSize;
                        Config.totalTraffic += (long) requestSize;
                        Config.bytesReceived += 150L;
                        Config.totalTraffic += 150L;
                    } catch (Exception e) {
                        closeStaticStreams();
                    }
                }
                // Only calls with retries >= 0 run the warm-up. The task runs twice, each time
                // followed by waits of up to 30 s and 5 s on connectLock. That lock is notified
                // once an HTTP connection opens below.
                if (Config.preconnect && !Config.connectedOnce && retries >= 0) {
                    CloseTask warmUpTask;
                    Config.runTask(warmUpTask = new CloseTask(canvas, 25));
                    Config.waitOn(Config.connectLock, 30000);
                    Config.waitOn(Config.connectLock, 5000);
                    Config.runTask(warmUpTask);
                    Config.waitOn(Config.connectLock, 30000);
                    Config.waitOn(Config.connectLock, 5000);
                }

                // This is a 240000 ms (4 minute) watchdog, scheduled only in compressed mode with
                // no upload data. It is cancelled in the finally that wraps response reading.
                CloseTask closeTask = new CloseTask(canvas, 11);
                if (!Config.rawMode && getData() == null) {
                    canvas.timer.schedule(closeTask, 240000L);
                }

                if (isMainPage) {
                    setLoadState(1);
                }

                // The loader first removes any earlier copy of itself, then appends itself, so it
                // sits in the queue once, at the tail. With an empty queue it proceeds at once.
                // Otherwise it polls every 400 ms until some other code removes it from the
                // vector.
                if (!Config.rawMode) {
                    // Remover de la cola y volver a encolarse
                    synchronized (activeLoaders) {
                        activeLoaders.removeElement(this);
                    }

                    if (activeLoaders.isEmpty()) {
                        // No hay nadie adelante, procede directamente
                        synchronized (activeLoaders) {
                            activeLoaders.addElement(this);
                        }
                    } else {
                        synchronized (activeLoaders) {
                            activeLoaders.addElement(this);
                        }

                        // Esperar a que los anteriores terminen
                        while (activeLoaders.contains(this)) {
                            // A cancel during the wait takes the loader out of the queue itself,
                            // so it does not block the loaders behind it.
                            if (busy3) {
                                activeLoaders.removeElement(this);
                                return null;
                            }
                            // Layout, paint and the indicator repaint keep the screen alive during
                            // the wait. The repainted strip is the width and height of icons[13],
                            // starting at the indicator's x.
                            canvas.layoutPage(true, currentPage);
                            canvas.paintPage(false, currentPage);
                            Config.waitOn(this, 400);
                            canvas.repaintRegion(AppMain.getIndicatorX(), 0,
                                    AppMain.getIndicatorX() + Config.icons[13].getWidth(),
                                    Config.icons[13].getHeight());
                        }
                    }
                }

                boolean isStreamingPort = name.startsWith("socket://") || name.startsWith("ssl://");

                if (!isStreamingPort) {
                    String connectUrl = name;

                    // Agregar la URL destino a la dirección del gateway
                    if (Config.proxyMode && !useFakeUrl) {
                        String queryParams = getPath();
                        String encodedUrl;
                        int protocolIndex = (encodedUrl = Config.encodeUrl(url)).indexOf("https://");
                        int hostEnd = encodedUrl.indexOf('/', protocolIndex + 8);

                        StringBuffer encodedSB = new StringBuffer(encodedUrl);
                        if (queryParams != null && queryParams.length() > 0 && protocolIndex == -1) {
                            encodedSB.append('?').append(queryParams);
                        }
                        if (protocolIndex != -1 && hostEnd != -1) {
                            encodedSB.delete(hostEnd, encodedSB.length());
                        }

                        // Quitar caracteres no imprimibles y, en los parámetros
                        // agregados, los valores que contienen un punto
                        boolean inKey = false;
                        boolean hasDot = false;
                        // Scanning runs from the end so that deleteCharAt never shifts characters
                        // still to be visited. Anything outside '!'..'~' (spaces, control and
                        // non-ASCII chars) is removed wherever it is.
                        for (int charIndex = encodedSB.length() - 1; charIndex > -1; charIndex--) {
                            char chr;
                            if ((chr = encodedSB.charAt(charIndex)) >= '!' && chr <= '~') {
                                // Because the scan is backwards, a '.' in a value is seen before
                                // its '='. From that '=' leftwards, the '=' and the key are
                                // dropped until an '&' resets both flags. The '&' itself is never
                                // dropped.
                                if (chr == '=') {
                                    inKey = true;
                                } else if (chr == '&') {
                                    hasDot = false;
                                    inKey = false;
                                }
                                if (chr == '.') {
                                    hasDot = true;
                                }
                                // Only indexes past the encoded URL's length are candidates, i.e.
                                // the appended query after the '?'. The '?' sits exactly at that
                                // length and is kept.
                                if (charIndex > encodedUrl.length() && inKey && hasDot) {
                                    encodedSB.deleteCharAt(charIndex);
                                }
                            } else {
                                encodedSB.deleteCharAt(charIndex);
                            }
                        }
                        // Truncar a 127 chars máximo
                        encodedSB.setLength(127);

                        String cleaned = encodedSB.toString().trim();

                        connectUrl = new StringBuffer().append(connectUrl).append(cleaned).toString();
                    }

                    // Each failure kind leaves its own errorCode: 1 security, 2 not found, 16 I/O,
                    // 3 bad argument, 4 anything else. Only code 3 is retried. The retry restores
                    // fakeUrl so the next attempt sees the same value.
                    try {
                        connection = (HttpConnection) FakeConnector.open(connectUrl,
                                Connector.READ_WRITE, Config.connectTimeouts);
                        // This wakes the warm-up waits on connectLock.
                        Config.notifyLock(Config.connectLock);
                        int urlLength = connectUrl.length();
                        Config.bytesSent += (long) urlLength;
                        Config.totalTraffic += (long) urlLength;
                    } catch (SecurityException se) {
                        errorCode = 1;
                        throw se;
                    } catch (ConnectionNotFoundException cnf) {
                        errorCode = 2;
                        throw cnf;
                    } catch (IOException ie) {
                        errorCode = 16;
                        throw ie;
                    } catch (IllegalArgumentException iae) {
                        errorCode = 3;
                        if (retries > 0) {
                            closeStreams();
                            currentPage.fakeUrl = useFakeUrl;
                            return openPage(url, retries - 1, fallback, isMainPage, name);
                        }
                        throw iae;
                    } catch (Throwable e) {
                        errorCode = 4;
                        return null;
                    }
                }

                // This is cleared after any recursive retry above, so the parameter list is
                // rebuilt from nothing for this request.
                commandBuffer = null;

                try {
                    if (!isStreamingPort) {
                        connection.setRequestMethod("POST");
                    }
                } catch (IOException ie) {
                    errorCode = 6;
                    throw ie;
                }

                try {
                    if (Config.forceJpeg || !Config.imageSupport) {
                        appendParam(107, "image/jpeg");
                    }

                    if (!isStreamingPort) {
                        connection.setRequestProperty("Content-Type", "application/xml");
                        // Each request header is counted as an estimated 30 bytes.
                        Config.bytesSent += 30L;
                        Config.totalTraffic += 30L;

                        if (Config.proxyMode) {
                            connection.setRequestProperty("X-OperaMini-URL", url);
                            appendParam(86, "1");
                            Config.bytesSent += 30L;
                            Config.totalTraffic += 30L;
                        }
                    }

                    if (hasLabel) {
                        appendParam(120, "1");
                    } else {
                        appendParam(120, "0");
                    }

                    appendParam(90, "1");

                    appendParam(111, String.valueOf(285));

                    appendParam(117, Config.escape(
                        new StringBuffer()
                            .append("/obml/")
                            .append(url)
                            .append(useFakeUrl ? new StringBuffer().append("?").append(url).toString() : "")
                            .toString(),
                        false, true));

                    appendParam(113, Config.clientId);
                    appendParam(118, Config.sessionId);
                    appendParam(105, Config.authCode);
                    appendParam(115, String.valueOf(Config.settingsVersion));
                    appendParam(71, Config.languageCode);

                    if (Config.secureMode) {
                        appendParam(72, "1");
                    }

                    if (Config.reducedColors) {
                        appendParam(109, "1");
                    }

                    // Propiedades del sistema
                    setLocalizedText(65, "microedition.configuration");
                    setLocalizedText(66, "microedition.profiles");
                    setLocalizedText(67, "microedition.platform");
                    setLocalizedText(68, "microedition.locale");
                    setLocalizedText(69, "microedition.encoding");

                    // Datos de pantalla y memoria
                    appendParam(100, new StringBuffer(55)
                        .append("w:").append(canvas.customWidth != 0 ? canvas.customWidth : AppMain.getScreenWidth()).append(";")
                        .append("h:").append(canvas.customHeight != 0 ? canvas.customHeight : AppMain.getScreenHeight()).append(";")
                        .append("c:").append(canvas.display.numColors()).append(";")
                        .append("m:").append(Config.totalMemory - Config.reservedMemory).append(";")
                        .append("i:").append(currentPage.imagesOn || currentPage.fakeUrl ? 1 : 2).append(";")
                        .append("q:").append(currentPage.imagesOn && Config.highQuality || currentPage.fakeUrl ? 1 : 0).append(";")
                        .append("f:").append(Config.fontSmoothing ? 1 : 0).append(";")
                        .append("l:").append(canvas.display.numAlphaLevels()).append(";")
                        .append("F:").append(Config.fullScreen ? 1 : 0)
                            .toString());

                    if (!Config.rawMode && retries >= 0) {
                        appendParam(99, Config.getStoredValue(1));
                    }

                    appendParam(104, Config.getStoredValue(0));
                    appendParam(97, Config.getStoredValue(2));
                    appendParam(102, currentUrl);
                    appendParam(106, getPath());

                    appendParam(103, "1");

                    appendParam(98, "mod3.10test3");

                    appendParam(121, Config.clientId);
                    appendParam(116, String.valueOf(Config.variant));

                    appendParam(119, new StringBuffer(Config.loadedOnce ? "1" : "0")
                        .append(";")
                        .append(Config.connectedOnce ? "1" : "0")
                            .toString());

                    // resetPending is one-shot: it is cleared as soon as it has been sent once.
                    if (Config.resetPending) {
                        appendParam(114, "1");
                        Config.resetPending = false;
                    }

                    appendParam(101, "def");

                    if (Config.debugMode || Config.debugLevel != -1) {
                        appendParam(75, "1");
                    }

                    if (!Config.inlineUpload) {
                        appendParam(108, "1");
                    }

                    // Traffic is counted on the uncompressed parameter length.
                    int length = commandBuffer.length();
                    Config.bytesSent += (long) length;
                    Config.totalTraffic += (long) length;

                } catch (IOException ie) {
                    errorCode = 7;
                    throw ie;
                }

                // Verificar cancelación tras armar los parámetros
                if (busy3) {
                    return null;
                }

                // getBytes() uses the platform default encoding.
                byte[] pooledBA = commandBuffer.toString().getBytes();
                commandBuffer = null;

                byte[] gzipData = getData();
                if (gzipData != null) {
                    // Data is appended after the parameters when inline upload is on or an earlier
                    // upload is still pending. Otherwise it is kept in pendingUpload, and
                    // arguments[13] is cleared.
                    if (Config.inlineUpload || Config.pendingUpload != null) {
                        // Agregar los datos a continuación de los parámetros
                        byte[] merged = new byte[pooledBA.length + gzipData.length];
                        System.arraycopy(pooledBA, 0, merged, 0, pooledBA.length);
                        System.arraycopy(gzipData, 0, merged, pooledBA.length, gzipData.length);
                        pooledBA = merged;
                    } else {
                        // Guardar los datos para enviarlos aparte
                        Config.pendingUpload = gzipData;
                        arguments[13] = null;
                    }
                }

                if (!isStreamingPort) {
                    try {
                        DataOutputStream dos;
                        (dos = connection.openDataOutputStream()).writeByte(0);

                        if (Config.rawMode) {
                            // Enviar sin comprimir
                            dos.writeByte(0);
                            dos.write(pooledBA);
                            Config.bytesSent += (long) pooledBA.length;
                            Config.totalTraffic += (long) pooledBA.length;
                        } else {
                            dos.writeByte(1);
                            DataOutputStream gzipOut;
                            if ((gzipOut = Config.compress(dos)) != null) {
                                gzipOut.write(pooledBA);
                            }
                            Config.finishCompression(false);
                        }
                        dos.close();

                    } catch (Exception exc) {
                        // With no retries left, a write failure is not thrown; execution goes on
                        // to read a response.
                        errorCode = 3;
                        if (retries > 0) {
                            closeStreams();
                            return openPage(url, retries - 1, fallback, isMainPage, name);
                        }
                    }
                }

                try {
                    if (!isStreamingPort) {
                        input = connection.openInputStream();
                    } else {
                        input = new MuxChannel();
                        ((MuxChannel) input).open(pooledBA, name, this,
                            !currentPage.fakeUrl && !cancelPending, true);
                    }
                } catch (InterruptedIOException ex) {
                    errorCode = 8;
                    closeStreams();
                    return null;
                } catch (Exception exc) {
                    errorCode = 3;
                    if (retries > 0) {
                        closeStreams();
                        currentPage.fakeUrl = useFakeUrl;
                        return openPage(url, retries - 1, fallback, isMainPage, name);
                    }
                    if (retries < 0) {
                        closeStreams();
                        return null;
                    }
                }

                if (!isStreamingPort) {
                    try {
                        responseCode = connection.getResponseCode();
                        Config.bytesReceived += 100L;
                        Config.totalTraffic += 100L;
                    } catch (IOException ie) {
                        errorCode = 9;
                        throw ie;
                    }
                }

                if (responseCode == 502) {
                    errorCode = 18;
                    throw new IOException();
                }
                // At most 127 bytes of the 403 body become errorMessage. Content-Length 300 reads
                // 127 bytes. Content-Length 40 reads 40, and trim() drops the unused zero bytes.
                if (responseCode == 403) {
                    errorCode = 19;
                    int remaining = (int) connection.getLength();
                    if (input != null && remaining > 0) {
                        byte[] errorResponse = new byte[127];
                        new DataInputStream(input).readFully(errorResponse, 0,
                            Config.min(remaining, 127));
                        Config.errorMessage = new String(errorResponse).trim();
                    }
                    throw new IOException();
                }

                try {
                    if (busy3) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(2);
                    }

                    try {
                        if (isStreamingPort) {
                            newPage = new Config(input);
                        } else {
                            dataSource = new RecordInflater(this,
                                input, !currentPage.fakeUrl && !cancelPending, true);

                            // El servidor pide repetir la petición
                            if (!Config.rawMode && dataSource.readHeaderRecord()) {
                                closeStreams();
                                if (fallback < 0) {
                                    throw Config.restartSignal;
                                }
                                currentPage.fakeUrl = useFakeUrl;
                                return openPage(url, fallback, -1, isMainPage, name);
                            }

                            newPage = new Config(dataSource);
                        }
                    } catch (Exception ex) {
                        errorCode = 3;
                        // restartSignal is also caught here. With retries left it is retried like
                        // any other failure, and it is rethrown only once retries are used up.
                        if (retries > 0) {
                            closeStreams();
                            currentPage.fakeUrl = useFakeUrl;
                            return openPage(url, retries - 1, fallback, isMainPage, name);
                        }
                        if (ex == Config.restartSignal) {
                            throw Config.restartSignal;
                        }
                    }

                    // This is also reached when parsing failed with no retries left, and then
                    // newPage is null.
                    Config.connectedOnce = true;
                    Config.loadedOnce = true;

                    if (busy3) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(3);
                    }
                    return newPage;
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    // The errorCode is appended to the message. A message "x" with code 9 becomes
                    // "x9", and a null message gives "null9".
                    throw new Exception(msg + errorCode);
                } finally {
                    closeTask.cancel();
                }
            }
            // Carga desde archivo local
            try {
                try {
                    if (busy3) {
                        return null;
                    }

                    if (isMainPage) {
                        setLoadState(2);
                    }

                    byte[] recordData;
                    // .omc layout: a short header length, the header bytes, two UTF strings, an
                    // int data length, then the record data. Only the data is used.
                    if (path.toLowerCase().endsWith(".omc")) {
                        // Saltar la cabecera y los dos textos antes de los datos
                        DataInputStream fileStream;
                        byte[] header = new byte[(fileStream = new DataInputStream(Config.localFile.openStream())).readShort()];
                        fileStream.readFully(header);
                        fileStream.readUTF();
                        fileStream.readUTF();
                        recordData = new byte[fileStream.readInt()];
                        fileStream.readFully(recordData);
                        fileStream.close();
                    } else {
                        recordData = Config.localFile.readAll();
                    }

                    newPage = new Config(new ByteArrayInputStream(recordData));

                    if (Config.recordPages) {
                        // recordBuffer must be non-null whenever recordPages is set.
                        recordBuffer.write(recordData);
                    }

                    if (!busy3) {
                        if (isMainPage) {
                            setLoadState(3);
                        }
                        return newPage;
                    }
                    return null;

                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    throw new Exception(msg + errorCode);
                }
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Agrega una entry del tipo dado, ampliando los arrays de a 10 si hace
     * falta.
     */
    private void addEntry(int type) {
        // All four arrays grow together by 10 so they keep the same length. count is cast to
        // short, so it wraps past 32767.
        if (count >= entryTypes.length) {
            entryTypes = Config.grow(entryTypes, entryTypes.length + 10);
            charWidths = Config.grow(charWidths, charWidths.length + 10);
            heights2 = Config.grow(heights2, heights2.length + 10);
            entryOffsets = Config.grow(entryOffsets, entryOffsets.length + 10);
        }
        entryTypes[count] = type;
        charWidths[count] = byteOffset;
        heights2[count] = byteOffset;
        lastEntry = count;
        count = (short) (count + 1);
    }

    /**
     * Busca el valor asociado a una etiqueta.
     *
     * @return el valor, o -1 si no se encuentra
     */
    public final int findLabelId(String label) {
        // Returns the id of the first matching label. Every labels element must be non-null once
        // both tables are set.
        int result = -1;
        if (label != null && label.length() > 0 && labels != null && labelIds != null) {
            for (int idx = 0; idx < labels.length; idx++) {
                if (labels[idx].equals(label)) {
                    return labelIds[idx];
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Libera los datos de la página.
     */
    public final void releaseData() {
        // selected and enabledFlags are nulled so that the next initFromSession allocates them
        // again. colCounts, rangeStarts and rangeEnds are kept.
        buffer = null;
        out = null;
        entryOffsets = null;
        charWidths = null;
        heights2 = null;
        labels = null;
        labelIds = null;
        items = null;
        imageCache = null;
        xs = null;
        widths = null;
        heights = null;
        counts = null;
        selected = null;
        enabledFlags = null;
        System.gc();
    }

    public final void setLoadState(int loadState) {
        // States 1 and 10 always pass. Other states are dropped for a fake-URL page or while a
        // cancel is pending.
        if (!currentPage.fakeUrl && !cancelPending || loadState == 1 || loadState == 10) {
            if (getLocation() != null) {
                getLocation().equals(Config.homeUrl);
            }
            this.loadState = loadState;
            if (currentPage != null) {
                currentPage.onLoadStateChanged(this);
            }
        }
    }

    public final int getHeight2At(int index) {
        // Accepts index == count, one past the last added entry. Returns -1 only for negative or
        // larger indexes.
        if (index <= count && index >= 0) {
            return heights2[index];
        }
        return -1;
    }

    public final int getCharWidthAt(int index) {
        if (index <= count && index >= 0) {
            return charWidths[index];
        }
        return -1;
    }

    /**
     * Prepara el buffer y las tablas a partir de la página recibida.
     *
     * @param session página recibida
     * @return true si la inicialización fue exitosa
     */
    private boolean initFromSession(Config session) {
        try {
            if (session == null) {
                return false;
            }

            buffer = new ByteStream(Config.unpack(session.data));
            out = new DataOutputStream(buffer);

            // Sized for text plus chunk entries. addEntry grows these if more arrive.
            int totalItems = session.textCount + session.chunkCount;
            entryTypes = new int[totalItems];
            entryOffsets = new int[totalItems];
            charWidths = new int[totalItems];
            heights2 = new int[totalItems];

            authLevel = session.pageLevel;
            items = new Chunk[session.chunkCount];
            blockCapacity = session.imageCount;
            imageCache = new Image[blockCapacity];
            xs = new int[blockCapacity];

            labels = new String[session.labelCount];
            labelIds = new int[session.labelCount];
            widths = new int[session.sectionCount];
            heights = new int[session.sectionCount];
            colCounts = new int[session.sectionCount];
            counts = new int[session.sectionCount];

            scrollOffset = session.flagCount;

            // On a reload with a body already loaded, the flag and range arrays are kept.
            // scrollOffset still takes the new flagCount, so their length can differ from it.
            if (!bodyLoaded || selected == null) {
                selected = new boolean[scrollOffset];
                enabledFlags = new boolean[scrollOffset];
                for (int i = 0; i < scrollOffset; i++) {
                    selected[i] = false;
                    enabledFlags[i] = false;
                }
                rangeStarts = new int[scrollOffset];
                rangeEnds = new int[scrollOffset];
            }

            arguments[5] = new Short((short) session.backCount);
            arguments[6] = new Short((short) session.forwardCount);

            // The page's own fonts come first, and the 13 built-ins follow them. With fontCount 4
            // the table holds 17 entries, and the built-ins sit at 4..16. clipX must be set before
            // initFontTable.
            clipX = session.fontCount;
            initFontTable(session.fontCount + 13);

            if (session.fontCount > 0) {
                clipY = 0;
            } else {
                clipY = 13;
            }

            // Requires sectionCount >= 1. Otherwise the index error is caught and false is
            // returned.
            widths[0] = buffer.size();
            contentLength = 0xffffff;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Libera memoria hasta tener al menos la cantidad pedida o hasta que ya no
     * se pueda liberar más.
     *
     * @param requiredBytes cantidad mínima de memoria requerida
     */
    public final void ensureFreeMemory(int requiredBytes) {
        Config.freeCaches();

        long freeMemory = Runtime.getRuntime().freeMemory();
        boolean hasFreed = true;
        // Stops as soon as enough memory is free or a release frees nothing. It may return with
        // less than requiredBytes.
        while (hasFreed && freeMemory < requiredBytes) {
            hasFreed = canvas.releaseMemory(currentPage, false);
            freeMemory = Runtime.getRuntime().freeMemory();
        }
    }

    /**
     * Busca el rango (rangeStarts[i]..rangeEnds[i]) que contiene el valor dado.
     *
     * @param searchKey valor a buscar
     * @return índice del rango que lo contiene, o -1 si no se encuentra
     */
    private int findRange(int searchKey) {
        // The first range holding the key wins, and both ends are inclusive. frameIndex must be
        // below the length of rangeStarts and rangeEnds.
        for (int idx = 0; idx <= frameIndex; idx++) {
            if (searchKey >= rangeStarts[idx] && searchKey <= rangeEnds[idx]) {
                return idx;
            }
        }
        return -1;
    }
}
