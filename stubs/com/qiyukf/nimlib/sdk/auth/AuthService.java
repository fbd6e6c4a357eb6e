// Stand-in for the customer-service IM client's login service: keeps the saver mode it is given.
package com.qiyukf.nimlib.sdk.auth;

public class AuthService {

    private int saverMode;

    /**
     * 1 keeps the link busy for a live session or queue; 0 lets it idle.
     */
    public void changeSaverMode(int mode) {
        saverMode = mode;
    }

    public int getSaverMode() {
        return saverMode;
    }
}
