package com.netease.nrtc.base;

/** Array checks shared by the engine. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /**
     * Null counts as empty, the same as an array with no elements.
     */
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
