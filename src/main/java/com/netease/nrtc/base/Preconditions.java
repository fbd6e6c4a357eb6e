package com.netease.nrtc.base;

/** Argument checks of the engine's public calls. */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws without a message; use the two-argument form to say which argument was null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * Logs the outcome of the step {@code what} of {@code tag} and returns {@code ok}, so the
     * caller can branch on it.
     */
    public static boolean checkResult(boolean ok, String tag, String what) {
        // Success logs at info level and failure at error level, so with a filter of 4 only the
        // failures are written.
        if (ok) {
            Trace.info(tag, what + " success");
        } else {
            Trace.error(tag, what + " failed");
        }
        return ok;
    }
}
