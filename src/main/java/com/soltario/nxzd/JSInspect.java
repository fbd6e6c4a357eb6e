package com.soltario.nxzd;

import android.webkit.JavascriptInterface;

import com.soltario.utils.SessionHelper;

/**
 * The page's script bridge on {@code mwebView}.
 */
public class JSInspect {

    /**
     * The user type the page last reported; "1" shows the P2P chat's top button.
     */
    public static String type = "";

    /**
     * The page calls this on the web view's own script thread, not on the main thread.
     */
    @JavascriptInterface
    public void setType(String value) {
        // This is static, so it holds the last value the page reported, for the whole process.
        type = value;
        // Chats opened from now on show the top button only for type "1".
        SessionHelper.init();
    }
}
