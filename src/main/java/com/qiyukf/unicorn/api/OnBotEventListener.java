package com.qiyukf.unicorn.api;

import android.content.Context;

/**
 * Handles the links of robot cards.
 */
public interface OnBotEventListener {
    /**
     * Receives the tapped card link and a Context to act on it.
     */
    void onUrlClick(Context context, String url);
}
