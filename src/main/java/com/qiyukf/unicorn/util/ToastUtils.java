/*
 * Shows short toasts with the module's stored context, so callers need no context of their own.
 */
package com.qiyukf.unicorn.util;

import android.widget.Toast;

import com.qiyukf.unicorn.UnicornCore;

/**
 * Short toasts over the app.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * The resource id is resolved to text through that same context.
     */
    public static void showToast(int resId) {
        showToast(UnicornCore.getContext().getString(resId));
    }

    public static void showToast(String text) {
        Toast.makeText(UnicornCore.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
