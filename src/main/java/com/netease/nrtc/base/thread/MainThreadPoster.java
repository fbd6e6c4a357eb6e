package com.netease.nrtc.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Posting to the engine's handlers and to the main thread, and waiting for what was posted. */
public final class MainThreadPoster {
    private static final String TAG = "MainThreadPoster";
    private static Handler mainHandler;

    private MainThreadPoster() {
    }

    /** Posts {@code r} to {@code handler}; false when there is no handler or its looper quit. */
    public static boolean post(Handler handler, Runnable r) {
        return handler != null && handler.post(r);
    }

    /** Posts {@code r} to the main looper of {@code context}'s application. */
    public static boolean post(Context context, Runnable r) {
        // A null context falls back to the process's main looper; each call makes a new Handler.
        Looper looper = context != null ? context.getMainLooper() : Looper.getMainLooper();
        return new Handler(looper).post(r);
    }

    public static boolean postDelayed(Handler handler, Runnable r, long delayMs) {
        return handler != null && handler.postDelayed(r, delayMs);
    }

    public static void removeCallbacks(Handler handler, Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    /** Runs {@code r} on the main thread: inline when already there, else posted. */
    public static void runOnMainThread(Runnable r) {
        // On the main thread r has finished when this returns; from any other thread it runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(mainHandler(), r);
        }
    }

    /** Logs a warning when the engine's device calls are made off the main thread. */
    public static boolean checkThread() {
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        if (!main) {
            Trace.warn(TAG, "called off the main thread: " + Thread.currentThread().getName());
        }
        return main;
    }

    /** Waits for {@code latch} without giving up on interrupts; the interrupt flag is restored. */
    public static void await(CountDownLatch latch) {
        boolean interrupted = false;
        // Loops until the latch reaches zero; an interrupt is only noted, so it never cuts the
        // wait short.
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits at most {@code timeoutMs} for {@code latch}; true when it reached zero. */
    public static boolean await(CountDownLatch latch, long timeoutMs) {
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt ends the wait early, but it still counts as done when the latch had
            // already reached zero.
            return latch.getCount() == 0;
        }
    }

    /**
     * Made lazily under the class lock, so every post from runOnMainThread shares one handler.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
