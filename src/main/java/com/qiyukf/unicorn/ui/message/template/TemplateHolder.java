/*
 * Base class for template card holders. Subclasses call super.bindContent to get the card
 * background, then use the helpers here to build labels and buttons, open links and send action
 * replies. The left and right background ids return 0, while bindContent sets no-padding
 * backgrounds on the card view itself.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qiyukf.nim.uikit.session.viewholder.MessageViewHolder;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.OnBotEventListener;
import com.qiyukf.unicorn.attachment.custom.ActionAttachment;
import com.qiyukf.unicorn.template.message.TextTemplate;

public abstract class TemplateHolder extends MessageViewHolder {

    /**
     * Links go to the onBotEventListener from the SDK options. When none is set, the click does
     * nothing.
     */
    protected final void openUrl(String link) {
        OnBotEventListener listener = UnicornCore.getOptions().onBotEventListener;
        if (listener != null) {
            listener.onUrlClick(context, link);
        }
    }

    /**
     * The attachment stores the template's JSON, taken before setTemplate runs, so that JSON
     * reflects the template with only its text set. The template then carries the attachment and
     * is sent as the custom message body.
     */
    protected final void sendActionMessage(String target, String params, String text) {
        TextTemplate template = new TextTemplate();
        template.setText(text);

        ActionAttachment attachment = new ActionAttachment();
        attachment.setTarget(target);
        attachment.setParams(params);
        attachment.setTemplate(template.toJsonObject());
        template.setTemplate(attachment);

        // The session type here is always Ysf, whereas ListMessageHolder copies the message's own
        // session type.
        IMMessage reply = MessageBuilder.createCustomMessage(
                message.getSessionId(), SessionTypeEnum.Ysf, template);
        getMsgAdapter().getEventListener().sendMessage(reply);
    }

    protected final TextView createLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(context.getResources().getColor(R.color.ysf_grey_666666));

        return label;
    }

    protected final Button createButton(String text) {
        // Passing 0 as the default style attribute skips the theme's button style, so the button's
        // look comes only from the settings below.
        Button button = new Button(context, null, 0);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(15);
        button.setTextColor(context.getResources().getColor(R.color.ysf_blue_5092e1));
        button.setBackgroundResource(R.drawable.ysf_btn_white_blue_bg_selector);

        return button;
    }

    @Override
    protected void bindContent() {
        // The first child of contentContainer is treated as the card content, and with no child nothing
        // changes. Received and sent messages get left and right backgrounds without padding.
        View contentView = this.contentContainer.getChildAt(0);
        if (contentView != null) {

            contentView.setBackgroundResource(isReceivedMessage()
                    ? R.drawable.ysf_message_left_bg_no_padding
                    : R.drawable.ysf_message_right_bg_no_padding);
        }
    }

    @Override
    protected final int getLeftBackgroundId() {
        // Both sides return 0, and the card background comes from bindContent instead.
        return 0;
    }

    @Override
    protected final int getRightBackgroundId() {
        return 0;
    }
}
