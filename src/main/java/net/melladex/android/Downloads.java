package net.melladex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.Progress;

/**
 * Downloads queued from the page: one at a time, into the shared
 * folder, with progress as a notification. The downloads themselves
 * run on a single worker thread.
 */
final class Downloads {
    /** What the downloads screen needs to follow from the page's own process. */
    interface Watcher {
        /** A line's status text, the item's caption below it, and its state. */
        void onDownload(String text, String caption, State state);

        /** Every progress tick the engine reports, unthrottled, with the item's caption. */
        void onDownloadProgress(String caption, long done, long total, String line);
    }

    /**
     * Replaces any earlier watcher; null stops the calls.
     */
    static void watch(Watcher to) {
        watcher = to;
    }

    /**
     * Read once into a local wherever it is used, so a swap mid-call cannot null it out.
     */
    private static volatile Watcher watcher;

    /** Where downloads go, directly under the system Downloads dir. */
    static File inbox() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), Mobile.downloadDirName());
    }

    static File ensureInbox() {
        File dir = inbox();
        // Failure to create is only logged; the path is returned either way.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.i(TAG, "ui| could not create the shared folder " + dir);
        }
        return dir;
    }

    private static final String TAG = "MELLADEX";
    private static final String CHANNEL = "downloads";
    /**
     * Item ids come from nextId, which starts at 1000 and only grows, so items get 1001 and up and
     * never overwrite this summary line.
     */
    private static final int SUMMARY_ID = 999;
    /** Progress repaints at most this often, however fast bytes flow. */
    private static final long NOTIFY_MS = 1000;
    /**
     * When the queue looks empty, the pump waits this long and looks
     * once more before it stops.
     */
    private static final long SETTLE_MS = 500;

    /**
     * One worker thread: downloads never overlap.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
    private static final AtomicInteger nextId = new AtomicInteger(1000);
    private static final ArrayDeque<Item> queue = new ArrayDeque<>();

    /** Whether a pump is running. Guarded by the queue lock. */
    private static boolean draining;
    /** Set by cancel(): the run in flight reports "cancelled", not "failed". */
    private static volatile boolean cancelling;
    /**
     * Set by pause(): the run in flight reports "paused" and stops,
     * and the item stays current to be taken up again by resume().
     */
    private static volatile boolean pausing;
    /** The item the pump is working on, paused included. Guarded by the queue lock. */
    private static Item current;
    /** The last url an id was minted for, so the same url asked again reuses it. */
    private static String lastUrl;
    /**
     * Zero means no id minted yet.
     */
    private static int lastId;
    /** The current batch: what was asked, which one is running, and how many finished badly. */
    private static int batchTotal, batchAt, batchFailed;

    /**
     * Called when the user stops them all. Empties the queue and
     * tells the engine to stop the task it is carrying; the slot is
     * only free again when the pump says so on the worker thread.
     */
    static void cancel(Context context) {
        Item now;
        boolean running;
        synchronized (queue) {
            queue.clear();
            now = current;
            running = draining;
            // Raised even when nothing runs; the pump lowers it when it takes up its next item.
            cancelling = true;
            // The counters are cleared here because a cancelled run leaves the pump without
            // report(), so a cancelled batch puts up no summary.
            batchTotal = 0;
            batchAt = 0;
            batchFailed = 0;
        }
        Engine engine = EngineService.engine();
        // With no engine the queue is still emptied, but a paused item keeps its slot.
        if (engine == null) {
            return;
        }
        if (running) {
            // The pump sees the flag and reports the run as cancelled.
            Log.i(TAG, "ui| download cancel requested");
            engine.cancelDownload();
        } else if (now != null) {
            // Nothing is running but an item was left paused: drop it.
            synchronized (queue) {
                // Cleared before the drop so busy() and resume() stop seeing the item.
                current = null;
            }
            drop(context, engine, now);
        }
    }

    /**
     * Marks the run in flight for pause and tells the engine to pause
     * it; the item stays current so that resume() can take it up again.
     */
    static void pause() {
        Engine engine = EngineService.engine();
        if (engine == null) {
            return;
        }
        Log.i(TAG, "ui| download pause requested");
        synchronized (queue) {
            // Raised before the engine is told, so the exception the paused download ends with is
            // read as a pause.
            pausing = true;
        }
        engine.pauseDownload();
    }

    /** Tells the engine to drop an item that is not running, and clears its line. */
    private static void drop(Context context, Engine engine, Item item) {
        Log.i(TAG, "ui| download drop " + item.url);
        try {
            engine.dropDownload(item.url, inbox().getAbsolutePath(), item.name);
        } catch (Exception e) {
            Log.i(TAG, "ui| download drop failed " + e);
        }
        show(context, item.id, Mobile.text("phone.download.cancelled"),
                item.name.isEmpty() ? item.url : item.name, State.CANCELLED);
    }

    /** Takes a paused item up again; does nothing if none waits or a pump is running. */
    static void resume(Context context) {
        synchronized (queue) {
            if (current == null || draining) {
                return;
            }
        }
        Log.i(TAG, "ui| download resume");
        // The new pump finds the item still current and runs it again.
        kick(context);
    }

    static boolean busy() {
        synchronized (queue) {
            // A paused item counts as busy.
            return current != null || !queue.isEmpty();
        }
    }

    private Downloads() {
    }

    /** What a download can be, as the engine reported it. */
    enum State {
        RUNNING, DONE, FAILED, CANCELLED,
        /** Stopped by pause(); resume() takes it up again. */
        PAUSED;

        /** It accompanies the job and must not be swipeable away. */
        boolean ongoing() {
            return this == RUNNING;
        }

        /** Running or paused: the item still holds the slot. */
        boolean live() {
            return this == RUNNING || this == PAUSED;
        }
    }

    /** Enqueues a url and returns at once; the pump drains it. */
    static void start(Context context, String url, String name) {
        // No engine, no download.
        if (EngineService.engine() == null) {
            // A fresh id, not idFor(), so each failure gets its own line and lastUrl is left
            // alone.
            show(context, nextId.incrementAndGet(), Mobile.text("phone.download.failed"),
                    Mobile.text("phone.download.noengine"), State.FAILED);
            return;
        }
        // An empty name stands for none; captions then show the url.
        if (name == null) {
            name = "";
        }
        synchronized (queue) {
            queue.add(new Item(url, name, idFor(url)));
            batchTotal++;
        }
        Log.i(TAG, "ui| download queued " + url);
        kick(context);
    }

    /**
     * Each url gets its own notification number; the same url asked
     * twice in a row keeps its number, so its line updates in place.
     */
    private static int idFor(String url) {
        // Only called under the queue lock, which guards lastUrl and lastId. Asking a, a gives
        // 1001, 1001; asking a, b, a gives 1001, 1002, 1003.
        if (url.equals(lastUrl) && lastId != 0) {
            return lastId;
        }
        lastUrl = url;
        lastId = nextId.incrementAndGet();
        return lastId;
    }

    /**
     * Starts the pump thread on the first item; the pump then goes
     * until the queue is empty, so a burst of tasks costs one thread.
     */
    private static void kick(Context context) {
        // The application context, so the pump does not keep an Activity alive after it is gone.
        final Context app = context.getApplicationContext();
        synchronized (queue) {
            // A running pump picks up the new item itself; at most one drain is ever submitted at
            // a time.
            if (draining) {
                return;
            }
            draining = true;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                drain(app);
            }
        });
    }

    /**
     * Runs the slot: one task at a time, then one notification for
     * the whole batch.
     */
    private static void drain(Context context) {
        boolean idle = false;
        for (;;) {
            Item now;
            boolean batchOver, lookAgain;
            synchronized (queue) {
                if (current == null) {
                    // Only polled when the slot is empty, so a paused item taken up by resume()
                    // runs again before anything queued after it, and batchAt is not counted
                    // twice.
                    current = queue.poll();
                    if (current != null) {
                        // Counts items taken, so the second of three shows as 2 of 3.
                        batchAt++;
                    }
                }
                now = current;
                if (now == null) {
                    // Say idle twice before leaving: an item can land between
                    // the poll above and this check, and leaving on the first
                    // look would end the batch under a task nobody will start.
                    if (idle) {
                        // Dropping the flag under the same lock as the final empty look means a
                        // start() that lands after this sees draining false and kicks a new pump,
                        // so no item is left queued with nobody to run it.
                        draining = false;
                        batchOver = true;
                        lookAgain = false;
                    } else {
                        batchOver = false;
                        lookAgain = true;
                    }
                } else {
                    // Both flags go down as each item is taken, so a cancel or pause aimed at an
                    // earlier run, or sent while idle, cannot end this one.
                    cancelling = false;
                    pausing = false;
                    batchOver = false;
                    lookAgain = false;
                }
            }
            if (batchOver) {
                // Outside the lock, as it calls the engine and the notification manager.
                report(context);
                return;
            }
            if (lookAgain) {
                idle = true;
                settle();
                continue;
            }
            idle = false;
            // Outside the lock, so cancel(), pause() and start() can get in while the download
            // runs.
            State outcome = runOne(context, now);
            synchronized (queue) {
                if (outcome == State.PAUSED) {
                    // The item keeps its place and the flag goes down, so resume() finds an item and nobody working it.
                    draining = false;
                    return;
                }
                // Only now is the slot given up.
                current = null;
                if (outcome == State.FAILED) {
                    batchFailed++;
                }
                if (outcome == State.CANCELLED && queue.isEmpty()) {
                    // Cancelling empties the queue from the UI thread, so the batch ends here;
                    // an item queued since the cancel is taken up next
                    draining = false;
                    return;
                }
            }
        }
    }

    /** Waits out the gap on the pump's own thread, outside the lock. */
    private static void settle() {
        try {
            Thread.sleep(SETTLE_MS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the pump still makes its second look.
            Thread.currentThread().interrupt();
        }
    }

    /** Downloads one item into the shared dir. */
    private static State runOne(Context context, Item item) {
        // The engine can be gone between queueing and running.
        Engine engine = EngineService.engine();
        if (engine == null) {
            show(context, item.id, Mobile.text("phone.download.failed"),
                    Mobile.text("phone.download.noengine"), State.FAILED);
            return State.FAILED;
        }
        File dir = inbox();
        final String url = item.url;
        final Ticker ticker = new Ticker(context, engine, item);
        show(context, item.id, engine.text("phone.download.running"), ticker.shown(), State.RUNNING);
        Log.i(TAG, "ui| download start " + url + " -> " + dir);
        String name;
        try {
            // This blocks until the file is saved and returns the name it got; a pause or cancel
            // ends it with an exception, told apart from a real failure only by the flags.
            name = engine.download(url, dir.getAbsolutePath(), item.name, ticker);
            Log.i(TAG, "ui| download done " + name);
            show(context, item.id, engine.text("phone.download.done"), name, State.DONE,
                    new File(dir, name));
            return State.DONE;
        } catch (Exception e) {
            // Pause is checked before cancel, so if both flags are up the item keeps its slot as
            // paused.
            if (pausing) {
                // Not a failure: the item stays current for resume()
                Log.i(TAG, "ui| download paused");
                show(context, item.id, engine.text("phone.download.paused"),
                        ticker.shown(), State.PAUSED);
                return State.PAUSED;
            }
            if (cancelling) {
                // Not a failure: the user took it out of the air, and must not see it tallied up with the real ones
                Log.i(TAG, "ui| download cancelled");
                show(context, item.id, engine.text("phone.download.cancelled"),
                        ticker.shown(), State.CANCELLED);
                return State.CANCELLED;
            }
            Log.i(TAG, "ui| download failed " + e);
            show(context, item.id, engine.text("phone.download.failed"),
                    String.valueOf(e.getMessage()), State.FAILED);
            return State.FAILED;
        }
    }

    /**
     * Adds one count for the whole batch once the queue has run dry,
     * unless the batch was one file.
     */
    private static void report(Context context) {
        int total, failed;
        synchronized (queue) {
            total = batchTotal;
            failed = batchFailed;
            // Reset before anyone can see that the batch is over.
            batchTotal = 0;
            batchAt = 0;
            batchFailed = 0;
        }
        Engine engine = EngineService.engine();
        // Covers a single-file batch, whose own line says enough, and a batch emptied by cancel().
        if (total <= 1 || engine == null) {
            return;
        }
        if (failed == 0) {
            show(context, SUMMARY_ID, engine.textWith("phone.download.done_many", "total",
                            String.valueOf(total)), "", State.DONE);
        } else {
            show(context, SUMMARY_ID, engine.textWith2("phone.download.failed_many", "n",
                    String.valueOf(failed), "total", String.valueOf(total)),
                    "", State.FAILED);
        }
    }

    private static void show(Context context, int id, String text, String sub, State state) {
        show(context, id, text, sub, state, null);
    }

    /**
     * Tells the watcher about a downloads line, then puts it up as a
     * notification, or takes the notification down for a cancelled item.
     */
    private static void show(Context context, int id, String text, String sub, State state,
            File saved) {
        Watcher to = watcher;
        if (to != null) {
            // The watcher hears of cancelled lines too, before the notification is taken down.
            to.onDownload(text, sub, state);
        }
        // A cancelled item leaves no notification behind.
        if (state == State.CANCELLED) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.cancel(id);
            }
            return;
        }
        // A running line shows the item as its title and the status below it.
        if (state == State.RUNNING) {
            // Minus one paints no bar; the Ticker adds it on its first tick.
            notifyOne(context, id, sub, text, state, -1, -1, null);
        } else {
            notifyOne(context, id, text, sub, state, -1, -1, saved);
        }
    }

    /**
     * Creating a channel with an id that exists makes no second channel, so notifyOne calls this
     * every time.
     */
    static void ensureChannel(NotificationManager nm) {
        if (nm != null) {
            // Mobile.text, not the engine's: there may be no engine yet.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    Mobile.text("phone.channel.downloads"), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static void notifyOne(Context context, int id, String title, String sub,
            State state, long done, long total, File saved) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        ensureChannel(nm);
        Notification.Builder b = new Notification.Builder(context, CHANNEL)
                .setContentTitle(title)
                .setContentText(sub)
                .setSmallIcon(state.ongoing() ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setOngoing(state.ongoing())
                .setAutoCancel(!state.ongoing())
                .setContentIntent(tapIntent(context, state, saved));
        if (done >= 0) {
            if (total > 0) {
                // Multiplied in long before dividing: 512 of 2048 bytes gives 51200 / 2048 = 25
                // percent.
                nm.notify(id, b.setProgress(100, (int) (done * 100 / total), false).build());
            } else {
                // Size unknown: an indeterminate bar, not a percentage nobody can compute.
                nm.notify(id, b.setProgress(0, 0, true).build());
            }
        } else {
            nm.notify(id, b.build());
        }
    }

    /**
     * A finished download opens what it received; anything else
     * opens the app.
     */
    private static PendingIntent tapIntent(Context context, State state, File saved) {
        if (state == State.DONE) {
            // When openFile gives nothing, the press opens the app instead.
            PendingIntent open = Ui.openFile(context, saved);
            if (open != null) {
                return open;
            }
        }
        return Ui.openApp(context);
    }

    private static final class Item {
        final String url;
        final String name;
        final int id;

        Item(String url, String name, int id) {
            this.url = url;
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Turns the engine's byte callbacks into notification progress,
     * keeping fewer of them than the engine produces.
     */
    private static final class Ticker implements Progress {
        Ticker(Context context, Engine engine, Item item) {
            this.context = context;
            this.engine = engine;
            this.item = item;
        }

        private final Context context;
        private final Engine engine;
        private final Item item;
        /**
         * Starts at 0, so the first tick paints unless the device has been up less than NOTIFY_MS.
         */
        private long lastNotify;

        /** The caption every line of this item shows, including its place in a batch. */
        String shown() {
            // Read on every call, so a file queued during a run turns 2 of 3 into 2 of 4.
            String task = item.name.isEmpty() ? item.url : item.name;
            int at, of;
            synchronized (queue) {
                at = batchAt;
                of = batchTotal;
            }
            if (of <= 1) {
                return task;
            }
            return task + " " + engine.textWith2("progress.nth", "n",
                    String.valueOf(at), "total", String.valueOf(of));
        }

        @Override
        public void onProgress(long done, long total, String line) {
            // Takes the queue lock on every tick, on the engine's thread.
            final String task = shown();
            Watcher to = watcher;
            // Before the throttle: the screen wants every tick the engine produces.
            if (to != null) {
                to.onDownloadProgress(task, done, total, line);
            }
            // Uptime clock, so changing the wall clock does not stall or speed up repaints.
            long now = SystemClock.uptimeMillis();
            if (now - lastNotify < NOTIFY_MS) {
                return;
            }
            lastNotify = now;
            notifyOne(context, item.id, task, line, State.RUNNING, done, total, null);
        }
    }
}
