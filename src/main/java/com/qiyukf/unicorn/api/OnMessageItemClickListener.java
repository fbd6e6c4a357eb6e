package com.qiyukf.unicorn.api;

import android.content.Context;

/**
 * Handles the links in chat messages.
 */
public interface OnMessageItemClickListener {
    /**
     * Receives the tapped message link and a Context to act on it.
     */
    void onURLClicked(Context context, String url);
}
