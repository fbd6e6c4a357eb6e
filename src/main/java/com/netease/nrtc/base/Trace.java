package com.netease.nrtc.base;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's log: every line goes to {@link Log} and, once {@link #setTraceFile} has been
 * called, to the trace file as well. Lines below the filter level are dropped.
 */
public final class Trace {
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;

    /** Lowest level that is written; 1 writes everything, 3 leaves out debug lines. */
    private static volatile int filter = 1;
    private static Writer writer;

    private Trace() {
    }

    /** Starts a new trace: the filter writes everything and no file is open. */
    public static synchronized void init() {
        filter = 1;
        closeFile();
    }

    public static void setTraceFilter(int level) {
        // Not synchronized: filter is volatile, so each thread applies the new level from its next
        // line on.
        filter = level;
    }

    /** Opens {@code path} for the trace; {@code append} keeps what the file already holds. */
    public static synchronized void setTraceFile(String path, boolean append) {
        // Any earlier file is closed first, so at most one writer is open; if opening fails, lines
        // go to logcat only.
        closeFile();
        try {
            writer = new FileWriter(path, append);
        } catch (IOException e) {
            Log.e("Trace", "open trace file failed: " + path, e);
        }
    }

    /** Writes the buffered lines to the trace file. */
    public static synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                Log.e("Trace", "flush failed", e);
            }
        }
    }

    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg);
    }

    public static void debug(String tag, long id, String msg) {
        write(DEBUG, tag, "[" + id + "] " + msg);
    }

    public static void info(String tag, String msg) {
        write(INFO, tag, msg);
    }

    public static void info(String tag, long id, String msg) {
        write(INFO, tag, "[" + id + "] " + msg);
    }

    public static void warn(String tag, String msg) {
        write(WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(ERROR, tag, msg);
    }

    public static void error(String tag, long id, String msg) {
        write(ERROR, tag, "[" + id + "] " + msg);
    }

    private static void write(int level, String tag, String msg) {
        // Levels run from 2 (debug) to 5 (error): a filter of 1 or 2 drops nothing, 4 keeps only
        // warnings and errors.
        if (level < filter) {
            return;
        }
        switch (level) {
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            default:
                Log.e(tag, msg);
                break;
        }
        // Logcat needs no lock; the file write takes the class lock so it can't overlap init,
        // setTraceFile or flush replacing the writer.
        synchronized (Trace.class) {
            if (writer != null) {
                try {
                    String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                    // The level letter is indexed from DEBUG: level 2 gives 'D', 5 gives 'E'.
                    writer.write(time + " " + "DIWE".charAt(level - DEBUG) + "/" + tag + ": " + msg + "\n");
                } catch (IOException e) {
                    Log.e("Trace", "write failed", e);
                }
            }
        }
    }

    private static void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            // Cleared even when close fails, so later lines never reach a closed writer.
            writer = null;
        }
    }
}
