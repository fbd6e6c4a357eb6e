package com.qiyukf.unicorn.util;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Enables or disables the view and all views inside it, so their enabled state lists apply.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses into nested groups, so every descendant gets the state, not just direct
                // children.
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }
}
