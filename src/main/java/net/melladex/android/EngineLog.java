package net.melladex.android;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's log, kept in a file. It rotates at a cap rather than
 * growing without end, keeping one previous file.
 */
final class EngineLog {
    /** Two of these on disk at once, so the log stays under about 8 MiB. */
    private static final long MAX_BYTES = 4 * 1024 * 1024;

    private final File current;
    private final File previous;
    private final SimpleDateFormat stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Writer out;
    private long written;

    EngineLog(File dir) {
        current = new File(dir, "engine.log");
        previous = new File(dir, "engine.log.1");
        open();
    }

    /**
     * Synchronized because engine threads share the writer and the SimpleDateFormat, which is not
     * thread-safe.
     */
    synchronized void append(String line) {
        if (out == null) {
            return;
        }
        try {
            String whole = stamp.format(new Date()) + "  " + line + "\n";
            out.write(whole);
            out.flush();
            written += whole.getBytes().length;
            // Checked after the write, so a file ends slightly past the cap.
            if (written >= MAX_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // A logger that throws into the engine's threads would be worse than a log that stops. Log once and stop writing.
            Log.w("MELLADEX", "engine log file broke: " + e);
            // With out null, every later append returns at once.
            closeQuietly();
        }
    }

    /** Keeps one previous file. */
    private void rotate() {
        closeQuietly();
        if (previous.exists() && !previous.delete()) {
            Log.w("MELLADEX", "cannot drop old engine log");
        }
        // If the rename fails but the delete works, this file's lines are lost and logging starts
        // fresh.
        if (!current.renameTo(previous) && !current.delete()) {
            // Logging stops rather than let the file grow without a ceiling.
            Log.w("MELLADEX", "cannot rotate engine log");
            return;
        }
        open();
    }

    private void open() {
        try {
            // Append, not overwrite: lines from earlier runs are kept.
            out = new FileWriter(current, true);
            // Starts from the existing length, so the cap counts what earlier runs wrote.
            written = current.length();
        } catch (IOException e) {
            Log.w("MELLADEX", "no engine log file: " + e);
            out = null;
        }
    }

    private void closeQuietly() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
        out = null;
    }
}
