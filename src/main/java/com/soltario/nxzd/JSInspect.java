package com.soltario.nxzd;

import android.webkit.JavascriptInterface;

/**
 * The page's script bridge on {@code mwebView}.
 */
public class JSInspect {

    /**
     * The user type the page last reported; "1" shows the P2P chat's top button.
     */
    public static String type = "";

    @JavascriptInterface
    public void setType(String value) {
        type = value;
    }
}
