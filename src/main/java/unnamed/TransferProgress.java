/*
 * Keeps and draws the state of a progress screen for transfers and file operations, and lets a
 * worker thread post a step to the UI and block until it is shown. updateProgress turns byte
 * counts and timing into percentage, size, remaining-time and speed texts, which setState stores;
 * paint lays them out top to bottom while this display is active. start and stop run a CloseTask
 * ticker on the app timer every 250 ms. runAndWait and run form a handshake: the worker queues
 * this object through Config.runSerially and waits on its thread's monitor until run has shown the
 * status and notified it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransferProgress implements Runnable {
    /**
     * setState fills these from the total and done ints it receives, which updateProgress passes
     * in kilobytes; paint hands them to the progress bar.
     */
    public long bytesDone;
    public long bytesTotal;
    /**
     * When set, paint leaves out the warning line.
     */
    private boolean isDownload;
    private String title;
    String subtitle;
    /**
     * Zero hides the elapsed-time line in paint; any other value is the start of that measurement.
     */
    public long startTime;
    private String detailOne;
    private String detailTwo;
    private String header;
    private String warning;
    private String footnote;
    /**
     * Non-null only between start and stop.
     */
    private CloseTask ticker;
    /**
     * Picks the source or target item for the header and the page action, and hides the warning
     * line when set.
     */
    public boolean isCompact = false;
    /**
     * Reused by every concatParts call; each call clears it and returns a new String.
     */
    private StringBuffer textBuffer = new StringBuffer(60);
    public Config display;
    /**
     * Thread whose monitor runAndWait waits on and run notifies; null when no waiting is done.
     */
    private Thread worker;
    private String label;
    private String path;
    /**
     * Cleared by staticSuperCleaningRoutine.
     */
    public static String cachedText;

    public TransferProgress(Config display) {
        this.display = display;
    }

    public final void start() {
        this.bytesDone = 0L;
        this.bytesTotal = 0L;
        this.ticker = new CloseTask(29);
        this.ticker.startTime = System.currentTimeMillis();
        // The ticker fires at once and then every 250 ms until stop cancels it.
        AppMain.instance.timer.scheduleAtFixedRate(this.ticker, 0L, 250L);
    }

    public final void stop() {
        // Guarding on ticker makes a second stop, or a stop without start, do nothing.
        if (this.ticker != null) {
            this.bytesDone = 0L;
            this.bytesTotal = 0L;
            this.ticker.startTime = -1L;
            this.ticker.cancel();
            this.ticker = null;
        }
    }

    public final void updateProgress(boolean indeterminate, long startMillis, long totalBytes, long doneBytes, long prevDone, boolean repaint, String note) {
        long speed = 0L;
        // Indeterminate mode shows only the total, in KB when known and "?" otherwise; the bar
        // gets the KB total with 0 done.
        if (indeterminate) {
            if (totalBytes > 0L) {
                long totalKb = totalBytes >> 10;
                this.setState(false, "", this.concatParts(-1, Config.text(308), (int) totalKb, Config.text(310), -1, null), "", "", (int) totalKb, 0, repaint, note);
            } else {
                this.setState(false, "", this.concatParts(-1, Config.text(308), -1, "?", -1, null), "", "", 0, 0, repaint, note);
            }
        } else {
            long totalKb = totalBytes >> 10;
            long doneKb = doneBytes >> 10;
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startMillis) != 0L) {
                // Speed is bytes per second over the bytes since prevDone: 51200 bytes in 2000 ms
                // gives 25600. A zero elapsed time leaves speed 0.
                speed = (int) (1000L * (doneBytes - prevDone) / elapsed);
            }

            if (totalKb > 0L) {
                long eta;
                if (speed != 0L) {
                    // Remaining bytes, rebuilt as (totalKb - doneKb) << 10, divided by speed give
                    // seconds: 100 KB left at 25600 B/s gives 4. With speed 0 the remaining byte
                    // count is used as is.
                    eta = (totalKb - doneKb << 10) / speed;
                } else {
                    eta = totalKb - doneKb << 10;
                }

                long remainingMs = Config.roundDuration(1000L * eta);
                // The percentage uses KB counts: 300 done of 1200 total gives 25%.
                this.setState(false, 100L * doneKb / totalKb + "%", this.concatParts((int) doneKb, Config.text(310), -1, "/", (int) totalKb, Config.text(310)), this.concatParts(-1, Config.text(313), -1, Config.formatDuration(Config.roundDuration(remainingMs)), -1, null), this.concatParts(-1, Config.text(314), (int) speed, Config.text(315), -1, null), (int) totalKb, (int) doneKb, repaint, note);
            } else {
                // With no known total the bar gets doneKb as total and half of it as done.
                this.setState(false, "", this.concatParts((int) doneKb, Config.text(310), -1, null, -1, null), this.concatParts(-1, Config.text(314), (int) speed, Config.text(315), -1, null), "", (int) doneKb, (int) doneKb >> 1, repaint, note);
            }
        }
    }

    public final void setState(boolean isDownload, String title, String subtitle, String detailOne, String detailTwo, int total, int done, boolean repaint, String footnote) {
        // A download state with this display on screen first opens the progress page in mode 0.
        if (isDownload && AppMain.instance.activeWindow == this.display) {
            this.showProgressPage(0);
        }

        // The header is the file name of the source or target path, fitted to the screen width
        // minus 6.
        this.header = Config.fitText(Config.textFont, FileUtil.fileName(isCompact ? Config.sourceItem.sourcePath : Config.targetItem.targetPath), AppMain.screenWidth() - 6, true, true);
        if (!isCompact) {
            this.warning = Config.targetItem.resumed ? Config.text(11) : Config.text(12);
        }

        this.isDownload = isDownload;
        this.subtitle = subtitle;
        this.title = title;
        this.detailOne = detailOne;
        this.detailTwo = detailTwo;
        // A non-positive total falls back to done: total 0 with done 40 stores 40 for both.
        this.bytesTotal = total > 0 ? total : done;
        this.bytesDone = done;
        this.footnote = footnote;
        // Repaints only while this display is the active window.
        if (repaint && AppMain.instance.activeWindow == this.display) {
            AppMain.instance.repaint();
        }
    }

    public final void setStatus(String subtitle, boolean repaint) {
        this.subtitle = subtitle;
        if (repaint) {
            // The repaint is requested and then serviced at once instead of left queued.
            AppMain.instance.repaint();
            AppMain.instance.serviceRepaints();
        }
    }

    public final void showProgressPage(int mode) {
        if (this.display == null) {
            // With no bound display the active window is adopted and kept for later calls.
            this.display = AppMain.instance.activeWindow;
        }

        this.display.dialogType = mode;
        this.display.dialogState = 2;
        // The page action id depends on isCompact.
        this.display.openUrl(Config.actionUrl(this.isCompact ? 61456 : 17456), false, false, null, null, null);
    }

    /**
     * Draws only while this display is on screen, or when none is bound.
     */
    public final void paint(Graphics graphics, int clipHeight) {
        if (AppMain.instance.activeWindow != null && (this.display == null || AppMain.instance.activeWindow == this.display)) {
            // Rows stack down from contentTop: header, subtitle, bar with the title over it, then
            // the optional elapsed time, detailOne, detailTwo, warning and a footnote below a
            // rule.
            int rowHeight = Config.titleFont.getHeight() + 2;
            int fontHeight = Config.textFont.getHeight();
            // pad adds 2 pixels of spacing on platform 0 only.
            int pad = Config.platform == 0 ? 2 : 0;
            int left = AppMain.instance.activeWindow.contentLeft;
            int top = AppMain.instance.activeWindow.contentTop;
            int width = AppMain.instance.activeWindow.contentRight - left;
            graphics.setColor(16777215);
            // The area is cleared across the full screen width from contentLeft, clipHeight pixels
            // down, before anything is drawn.
            graphics.fillRect(left, top, AppMain.screenWidth(), clipHeight);
            int headerY = top + (pad + 2);
            graphics.setColor(0);
            int centerX = left + (width >> 1);
            graphics.setFont(Config.textFont);
            if (this.header != null) {
                graphics.drawString(this.header, centerX, headerY, Graphics.HCENTER | Graphics.TOP);
            }

            int subtitleY = headerY + (fontHeight + 1);
            if (this.subtitle != null) {
                graphics.drawString(this.subtitle, left + 3, subtitleY, Graphics.LEFT | Graphics.TOP);
            }

            int barY = subtitleY + (fontHeight + 1);
            Config.drawProgressBar(graphics, left + 2, barY, AppMain.screenWidth() - 6, rowHeight, (int) this.bytesTotal, (int) this.bytesDone, false);
            // titleY sits just inside the bar, so the title is drawn over it.
            int titleY = barY + (pad + 1);
            graphics.setFont(Config.titleFont);
            if (this.title != null) {
                graphics.drawString(this.title, centerX, titleY, Graphics.HCENTER | Graphics.TOP);
            }

            int y = titleY + pad;
            graphics.setFont(Config.textFont);
            if (this.startTime != 0L) {
                y += rowHeight + 2;
                graphics.drawString(Config.text(316) + Config.formatDuration(System.currentTimeMillis() - this.startTime), left + 3, y, Graphics.LEFT | Graphics.TOP);
            }

            if (this.detailOne != null && this.detailOne.length() != 0) {
                y += fontHeight + 2;
                graphics.drawString(this.detailOne, left + 3, y, Graphics.LEFT | Graphics.TOP);
            }

            // The detailTwo row always takes space, even when detailTwo is null.
            y += fontHeight + 2;
            if (this.detailTwo != null) {
                graphics.drawString(this.detailTwo, left + 3, y, Graphics.LEFT | Graphics.TOP);
            }

            // The warning line needs a state that is neither a download nor compact.
            if (this.warning != null && !this.isDownload && !this.isCompact) {
                y += fontHeight + 2;
                graphics.drawString(this.concatParts(-1, Config.text(303), -1, ": ", -1, this.warning), left + 3, y, Graphics.LEFT | Graphics.TOP);
            }

            if (this.footnote != null && this.footnote.length() > 0) {
                graphics.setColor(10066329);
                y += fontHeight + 2;
                y = y + 2;
                // The rule runs from x 0, not from left, and is width pixels long.
                graphics.drawLine(0, y, width, y);
                y += pad + 2;
                graphics.setColor(0);
                graphics.drawString(this.concatParts(-1, Config.text(537), -1, this.footnote, -1, null), left + 3, y, Graphics.LEFT | Graphics.TOP);
            }

        }
    }

    public final String concatParts(int numA, String textA, int numB, String textB, int numC, String textC) {
        // Each number is appended only when not -1 and each text only when non-null, in argument
        // order. Example: (5, "KB", -1, "/", 10, "KB") gives "5KB/10KB"; a real value of -1 cannot
        // be printed.
        this.textBuffer.setLength(0);
        if (numA != -1) {
            this.textBuffer.append(numA);
        }

        if (textA != null) {
            this.textBuffer.append(textA);
        }

        if (numB != -1) {
            this.textBuffer.append(numB);
        }

        if (textB != null) {
            this.textBuffer.append(textB);
        }

        if (numC != -1) {
            this.textBuffer.append(numC);
        }

        if (textC != null) {
            this.textBuffer.append(textC);
        }

        return this.textBuffer.toString();
    }

    public final void runAndWait(String label, String path) {
        this.label = label;
        this.path = path;

        try {
            // On platform 3 worker is null, so runAndWait returns as soon as run is queued.
            this.worker = Config.platform == 3 ? null : Config.fileOperation.thread;
            Config.runSerially(this);
            if (this.worker != null) {
                // The wait is on the file operation's thread object and ends when run calls notify
                // on the same object; exceptions, interruption included, are swallowed.
                synchronized(this.worker) {
                    this.worker.wait();
                }
            }

            // Cleared so a later run does not notify a thread that is no longer waiting.
            this.worker = null;
        } catch (Exception e) {
        }
    }

    public final void run() {
        // The path is shown as the status text, the label as its detail.
        AppMain.instance.showStatus(this.path, this.label);
        // Notifying wakes the thread waiting in runAndWait; with worker null nothing waits.
        if (this.worker != null) {
            synchronized(this.worker) {
                this.worker.notify();
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dx");
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the cached text so it can be released.
        cachedText = null;
    }

    static {
        MultiME.classLoaded("dx");
    }
}
