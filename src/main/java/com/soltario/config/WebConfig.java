package com.soltario.config;

/**
 * Names shared by the web pages and the native screens.
 */
public class WebConfig {
    /**
     * Name of the preferences file that holds the values the page saves (such as the
     * account {@code appidliantian}).
     */
    public static final String saveKey = "webconfig";
}
