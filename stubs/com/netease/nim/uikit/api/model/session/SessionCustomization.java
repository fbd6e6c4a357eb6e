// Stand-in for the IM UI kit's chat customisation.
package com.netease.nim.uikit.api.model.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionCustomization implements Serializable {

    /** The actions behind the input's "+" panel. */
    public ArrayList<BaseAction> actions;

    /** Whether the sticker panel is offered. */
    public boolean withSticker;

    /** The buttons shown on the chat's title bar. */
    public ArrayList<OptionsButton> buttons;

    public static abstract class OptionsButton implements Serializable {
        public int iconId;

        public abstract void onClick(Context context, View view, String sessionId);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** Returns false to keep the message from being sent. */
    public boolean isAllowSendMessage(IMMessage message) {
        return true;
    }
}
