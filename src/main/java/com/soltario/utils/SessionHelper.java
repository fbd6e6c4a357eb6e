/*
 * Builds and installs one shared P2P chat customization for the NIM UI kit; init() registers it.
 * The customization is created lazily on the first call and cached in static fields. It has an
 * empty extra action list, stickers enabled, and a top options button. Every outgoing message
 * passes through checkLocalAntiSpam, which lets the local NIM filter replace the text, block the
 * send, or flag the message. Each time the customization is fetched, the button list is attached
 * only when JSInspect.type equals "1" and removed otherwise.
 */
package com.soltario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.LocalAntiSpamResult;
import com.soltario.baseclass.BaseActivity;
import com.soltario.nxzd.JSInspect;
import com.soltario.nxzd.R;

import java.util.ArrayList;

public class SessionHelper {
    // 默认开启本地反垃圾
    public static final boolean USE_LOCAL_ANTISPAM = true;
    /**
     * Cached for the process; buttons is held separately so it can be attached or detached without
     * rebuilding the customization.
     */
    private static SessionCustomization p2pCustomization;
    public static BaseActivity mActivity;
    private static ArrayList<SessionCustomization.OptionsButton> buttons;

    /**
     * 会话窗口的定制初始化。
     */
    public static void init() {
        // 设置会话中定制
        NimUIKit.setCommonP2PSessionCustomization(getP2pCustomization());
    }


    private static SessionCustomization getP2pCustomization() {
        // Built only on the first call; later calls reuse the same object and button list, so the
        // setup below runs once.
        if (p2pCustomization == null) {
            p2pCustomization = new SessionCustomization() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    super.onActivityResult(activity, requestCode, resultCode, data);

                }

                /**
                 * 如果返回false，则该消息不被发送，即发送失败
                 * */
                @Override
                public boolean isAllowSendMessage(final IMMessage message) {
                    return checkLocalAntiSpam(message);
                }

            };
            // 定制加号点开后可以包含的操作, 默认有图片、视频、录音等, 也可以定制Action来替换它
            ArrayList<BaseAction> actions = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            }
            p2pCustomization.actions = actions;
            p2pCustomization.withSticker = true;


            //添加顶部按钮
            buttons = new ArrayList<>();
            SessionCustomization.OptionsButton optionsButton = new SessionCustomization.OptionsButton() {
                @Override
                public void onClick(Context context, View view, String sessionId) {
                    Log.e("嘀嘀嘀嘀嘀嘀嘀嘀", "onClick: ");
                }
            };
            // The button shows the geren drawable, and its click handler only writes a log line.
            optionsButton.iconId = R.drawable.geren;
            buttons.add(optionsButton);
        }
        // Checked on every call, not only at creation, so calling init() again after
        // JSInspect.type changes toggles the button.
        if (JSInspect.type.equals("1")) {
            p2pCustomization.buttons = buttons;
        } else {
            p2pCustomization.buttons = null;
        }
        return p2pCustomization;
    }
    private void showButton() {
        ArrayList<SessionCustomization.OptionsButton> buttons = new ArrayList<>();
    }


    /**
     * 本地反垃圾：发送消息时同步检查
     * 在发送前检查一遍消息是否是垃圾
     */
    private static boolean checkLocalAntiSpam(IMMessage message) {
        LocalAntiSpamResult localAntiSpamResult = NIMClient.getService(MsgService.class).checkLocalAntiSpam(message.getContent(), "**");
        // A null result maps to operator 0, which reaches the default branch and allows sending.
        int operator = localAntiSpamResult == null ? 0 : localAntiSpamResult.getOperator();
        boolean allowSend = true;
        // Operator 1 swaps in the filtered content from the result and sends, 2 cancels the send,
        // 3 sends but sets the client anti-spam flag on the message, and any other value sends
        // unchanged.
        switch (operator) {
            case 1:
                message.setContent(localAntiSpamResult.getContent());
                allowSend = true;
                break;
            case 2:
                allowSend = false;
                break;
            case 3:
                allowSend = true;
                message.setClientAntiSpam(true);
                break;
            default:
                allowSend = true;
                break;
        }
        return allowSend;
    }
}
