// Stand-in for the IM UI kit's P2P chat screen: a title bar with the customisation's buttons, the
// messages sent, and an input whose send passes through the customisation.
package com.netease.nim.uikit.business.session.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class P2PMessageActivity extends UI {

    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_ANCHOR = "anchor";

    private final List<IMMessage> sent = new ArrayList<>();
    private String account;
    private LinearLayout titleBar;
    private LinearLayout messageList;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the account is read: the anchor extra is ignored and no earlier messages are
        // loaded, unlike the real chat screen.
        account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(this);
        TextView title = new TextView(this);
        title.setText(account);
        titleBar.addView(title);
        final SessionCustomization customization = NimUIKit.getCommonP2PSessionCustomization();
        if (customization != null && customization.buttons != null) {
            for (final SessionCustomization.OptionsButton button : customization.buttons) {
                ImageView icon = new ImageView(this);
                icon.setImageResource(button.iconId);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button.onClick(P2PMessageActivity.this, v, account);
                    }
                });
                titleBar.addView(icon);
            }
        }
        root.addView(titleBar);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        root.addView(messageList);
        input = new EditText(this);
        root.addView(input);
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(input.getText().toString());
            }
        });
        root.addView(send);
        setContentView(root);
    }

    private void sendText(String text) {
        if (text.trim().isEmpty()) {
            return;
        }
        IMMessage message = MessageBuilder.createTextMessage(account, SessionTypeEnum.P2P, text);
        SessionCustomization customization = NimUIKit.getCommonP2PSessionCustomization();
        if (customization != null && !customization.isAllowSendMessage(message)) {
            return;
        }
        // Nothing goes to a server here: the message is only kept in sent and shown as text,
        // whereas the real screen hands it to the SDK to send.
        sent.add(message);
        TextView view = new TextView(this);
        view.setText(message.isClientAntiSpam() ? message.getContent() + " (!)" : message.getContent());
        messageList.addView(view);
        input.setText("");
    }

    /** The messages this screen has sent, in order. */
    public List<IMMessage> getSentMessages() {
        return sent;
    }

    public LinearLayout getTitleBar() {
        return titleBar;
    }
}
