package com.soltario.nxzd.ui.ulit;

/**
 * Process-wide state shared by the screens.
 */
public class DemoCache {

    /**
     * This is static, so it lasts as long as the process and not as long as one screen.
     */
    private static boolean mainTaskLaunching;

    public static void setMainTaskLaunching(boolean launching) {
        mainTaskLaunching = launching;
    }
}
