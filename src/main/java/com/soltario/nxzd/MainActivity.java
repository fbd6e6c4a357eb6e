package com.soltario.nxzd;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.soltario.baseclass.BaseActivity;

/**
 * The screen that holds the web view.
 */
public class MainActivity extends BaseActivity {

    protected FrameLayout container;
    protected WebView mwebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        addWebView();
    }

    /**
     * Creates the web view with the page's script bridge and adds it to the screen.
     */
    protected void addWebView() {
        mwebView = new WebView(this);
        // The page can't call the bridge unless script is enabled.
        mwebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object under the global name JSInspect. Renaming the string breaks
        // every call the page makes.
        mwebView.addJavascriptInterface(new JSInspect(), "JSInspect");
        // The web view fills the container, so it covers the whole screen.
        container.addView(mwebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
