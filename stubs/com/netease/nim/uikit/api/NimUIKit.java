// Stand-in for the IM UI kit's entry: keeps the common P2P customisation, and opens the stand-in
// P2P chat screen.
package com.netease.nim.uikit.api;

import android.content.Context;
import android.content.Intent;

import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.business.session.activity.P2PMessageActivity;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class NimUIKit {

    private static SessionCustomization commonP2PSessionCustomization;

    /**
     * Empty in this stub, while the real kit initialises itself here; setAccount likewise drops
     * its account.
     */
    public static void init(Context appContext) {
    }

    public static void setAccount(String value) {
    }

    public static void setCommonP2PSessionCustomization(SessionCustomization customization) {
        commonP2PSessionCustomization = customization;
    }

    public static SessionCustomization getCommonP2PSessionCustomization() {
        return commonP2PSessionCustomization;
    }

    public static void startP2PSession(Context context, String account, IMMessage anchor) {
        Intent intent = new Intent(context, P2PMessageActivity.class);
        intent.putExtra(P2PMessageActivity.EXTRA_ACCOUNT, account);
        intent.putExtra(P2PMessageActivity.EXTRA_ANCHOR, anchor);
        context.startActivity(intent);
    }
}
