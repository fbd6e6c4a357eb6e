/*
 * Opens a peer-to-peer chat from the IM message list passed in the launching intent. The stored
 * account id from shared preferences serves both as the NimUIKit account and as the session's
 * contact id. A session is started for each message, and the activity then finishes with no exit
 * animation. Destruction clears DemoCache's main-task-launching flag, and saved state is
 * discarded.
 */
package com.soltario.nxzd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.soltario.config.WebConfig;
import com.soltario.nxzd.ui.ulit.DemoCache;

import java.util.ArrayList;

public class WelcomeActivity extends UI {

    private static final String KICK_OUT = "KICK_OUT";
    private static boolean firstEnter = true; // 是否首次进入

    private static final String TAG = "WelcomeActivity";
    private boolean customSplash = false;

    private SessionCustomization customization;//会话组件自定义接口类
    private IMMessage msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        SharedPreferences sp = getSharedPreferences(WebConfig.saveKey, Context.MODE_APPEND);
        String appidliantian = sp.getString("appidliantian", "");
        //解析数据
        ArrayList<IMMessage> messages = (ArrayList) getIntent().getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        // Zero or one message takes this branch; an empty list runs no loop pass, so nothing
        // starts and the activity stays open.
        if (messages != null && messages.size() <= 1) {
            for (int i = 0; i < messages.size(); i++) {
                Log.e(TAG, "parseNotifyIntent: " + messages + appidliantian);
                NimUIKit.setAccount(appidliantian);
                NimUIKit.startP2PSession(this, appidliantian, messages.get(i));
                finish();
            }
        } else if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                Log.e(TAG, "parseNotifyIntent: " + messages + appidliantian);
                NimUIKit.setAccount(appidliantian);
                NimUIKit.startP2PSession(this, appidliantian, messages.get(i));
                // On each pass msg is replaced with a new empty P2P message for the same id,
                // stamped with the current time.
                msg = MessageBuilder.createEmptyMessage(appidliantian, SessionTypeEnum.P2P, System.currentTimeMillis());
                // finish() is called on every pass, so later sessions are still started after the
                // first finish request.
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources suppress the closing transition, so handing off to the chat
        // screen shows no flash.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DemoCache.setMainTaskLaunching(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards everything the framework just saved, so a recreated
        // instance receives an empty bundle.
        outState.clear();
    }
}
