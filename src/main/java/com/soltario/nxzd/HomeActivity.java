/*
 * A MainActivity variant that adds the same web view, then makes it fully transparent.
 */
package com.soltario.nxzd;

public class HomeActivity extends MainActivity {
    @Override
    protected void addWebView() {
        super.addWebView();
        mwebView.setAlpha(0f);
    }
}
