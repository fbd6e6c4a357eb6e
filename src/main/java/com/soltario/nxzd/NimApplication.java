package com.soltario.nxzd;

import android.app.Application;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.qiyukf.unicorn.UnicornCore;
import com.soltario.utils.SessionHelper;

/**
 * The application: sets up the IM client and its UI kit, then the chat customisation, then the
 * customer-service module.
 */
public class NimApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The IM client and the UI kit are set up first, because the chat customisation that
        // follows works on the kit's chats.
        NIMClient.init(this);
        NimUIKit.init(this);
        SessionHelper.init();
        UnicornCore.init(this, null);
    }
}
