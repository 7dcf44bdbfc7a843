package unnamed;

import java.util.TimerTask;

import multime.MultiME;

/**
 * Background check loads: on the canvas timer, loads a page quietly in a window of its own
 * (Config.backgroundCheck, finished and syncing set, so the synced entries are brought up to date)
 * once the check interval has passed since Config.lastTime. A failed load moves it back
 * (PageLoader.run), a finished one stores it. The canvas keeps the running task in
 * AppMain.backgroundTask.
 */
public final class BackgroundTask extends TimerTask {
    /** A check load is under way. */
    public boolean running;
    private final AppMain canvas;
    private final String url;
    private final long interval;
    private Config window;

    static { MultiME.classLoaded("bt"); }

    public BackgroundTask(AppMain canvas, String url, long interval) {
        this.canvas = canvas;
        this.url = url;
        this.interval = interval;
    }

    /** Makes the task the canvas's one and schedules it every period ms. */
    public final void start(long period) {
        if (canvas.backgroundTask != null) {
            canvas.backgroundTask.stop();
        }
        canvas.backgroundTask = this;
        canvas.timer.schedule(this, period, period);
    }

    public final void run() {
        if (running && window != null && window.loading) {
            return;
        }
        running = false;
        long now = System.currentTimeMillis();
        if (now - Config.lastTime < interval) {
            return;
        }
        Config.lastTime = now;
        window = new Config(canvas, 0);
        window.backgroundCheck = true;
        window.finished = true;
        window.syncing = true;
        running = true;
        window.openUrl(url, false, false, null, null, null);
    }

    /** Ends the task and a check load that is under way. */
    public final void stop() {
        cancel();
        if (running && window != null && window.nextLoader != null) {
            window.nextLoader.cancel();
        }
        running = false;
        if (canvas.backgroundTask == this) {
            canvas.backgroundTask = null;
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("bt"); }
    public static void staticSuperCleaningRoutine() {}
}
