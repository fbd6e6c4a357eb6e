/*
 * Renders a list attachment as a clickable list with a header, a footer and an evaluation state,
 * supplying each part through the base holder's hooks. Every hook reads the ListAttachment on the
 * bound message. A click turns the chosen item into a reply sent through the adapter's event
 * listener, and an evaluation change is sent to the server before the attachment is updated.
 * Evaluation appears only when the attachment's session id matches the session time of the
 * message's session. getHeaderText and getItems share one condition, so a single titled item with
 * no header is shown as the header instead of as a list row.
 */
package com.qiyukf.unicorn.ui.message;

import android.text.TextUtils;
import android.widget.TextView;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.RequestCallbackWrapper;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.msg.MsgStatusEnum;
import com.qiyukf.unicorn.protocol.attach.event.EvaluateRequest;
import com.qiyukf.unicorn.protocol.attach.event.ListReplyAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.session.RequestService;

import java.util.List;

public class ListMessageHolder extends ClickableListViewHolder {

    /**
     * A list matches only when it carries a non-zero session id equal to the server id for
     * message's session. A zero id never matches.
     */
    private boolean isSessionMatch(ListAttachment attachment) {
        return attachment.getSessionId() != 0
                && attachment.getSessionId() == UnicornCore.getSession().getSessionTime(message.getSessionId());
    }

    @Override
    protected final void bindItemText(TextView contentView, Object item) {
        ListAttachment.ListItem listItem = (ListAttachment.ListItem) item;
        contentView.setText(listItem.text);
    }

    @Override
    protected final void onItemClicked(Object item) {
        ListAttachment.ListItem listItem = (ListAttachment.ListItem) item;

        // The reply form depends on the robot status. When it is 1, the item key and text go out
        // as a structured ListReplyAttachment; otherwise only the item text is sent as a plain
        // text message.
        if (UnicornCore.getSession().getRobotStatus(message.getSessionId()) == 1) {
            ListReplyAttachment attachment = new ListReplyAttachment();
            attachment.setKey(listItem.key);
            attachment.setText(listItem.text);
            IMMessage reply = MessageBuilder.createCustomMessage(
                    message.getSessionId(), message.getSessionType(), attachment);
            getMsgAdapter().getEventListener().sendMessage(reply);
        } else {
            IMMessage reply = MessageBuilder.createTextMessage(
                    message.getSessionId(), message.getSessionType(), listItem.text);
            // Only the text reply is marked success before it reaches the listener; the custom
            // reply keeps the status it was built with.
            reply.setStatus(MsgStatusEnum.success);
            getMsgAdapter().getEventListener().sendMessage(reply);
        }
    }

    @Override
    protected final void updateEvaluateState(final int state) {
        // The base class updates first, while the attachment keeps its old state until the server
        // answers.
        super.updateEvaluateState(state);

        final ListAttachment attachment = (ListAttachment) message.getAttachment();
        EvaluateRequest request = new EvaluateRequest();
        request.setUuid(message.getUuid());
        request.setEvaluateState(state);
        RequestService.sendRequest(request, message.getSessionId(), false).setCallback(new RequestCallbackWrapper() {
            @Override
            public final void onResult(int code, Object result, Throwable exception) {
                // Only a 200 code writes the new state into the attachment and saves the message
                // through MsgService. Any other result leaves the stored evaluation unchanged. The
                // callback uses the attachment and state captured as finals at call time.
                if (code == 200) {
                    attachment.setEvaluateState(state);
                    NIMClient.getService(MsgService.class).updateIMMessageStatus(message, false);
                }
            }
        });
    }

    @Override
    protected final String getHeaderText() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();

        List<ListAttachment.ListItem> items = attachment.getItems();

        // Example: with an empty header and one item titled "A", this returns "A", and getItems
        // returns null for the same message, so the title is not shown twice. With two items and
        // an empty header, the result falls through to null.
        if (TextUtils.isEmpty(attachment.getHeaderText()) && items != null && items.size() == 1
                && !TextUtils.isEmpty(items.get(0).title)) {
            // 只有在“没有标题”并且“只有一条数据”，并且数据“有标题”的时候显示标题
            return items.get(0).title;
        }

        // An empty header is turned into null, so callers only need to check for null.
        return !TextUtils.isEmpty(attachment.getHeaderText()) ? attachment.getHeaderText() : null;
    }

    @Override
    protected final String getFooterText() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        return attachment.getFooterText();
    }

    @Override
    protected final List<ListAttachment.ListItem> getItems() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();

        List<ListAttachment.ListItem> items = attachment.getItems();
        // This must match the condition in getHeaderText exactly. If the two differ, the single
        // item is shown twice or not at all.
        if (TextUtils.isEmpty(attachment.getHeaderText()) && items != null && items.size() == 1
                && !TextUtils.isEmpty(items.get(0).title)) {
            // 只有在“没有标题”并且“只有一条数据”，并且数据“有标题”的时候显示标题
            return null;
        }
        return items;
    }

    @Override
    protected final boolean isHeaderRichText() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        return attachment.isHeaderRichText();
    }

    @Override
    protected final boolean isFooterRichText() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        return attachment.isFooterRichText();
    }

    @Override
    protected final boolean hasEvaluate() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        // Both parts are required. An evaluation state of 0 or less, or a session mismatch, hides
        // the evaluation.
        return attachment.getEvaluateState() > 0 && isSessionMatch(attachment);
    }

    @Override
    protected final boolean canEvaluate() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        // Unlike hasEvaluate, this ignores the current state, so a matching list can be evaluated
        // before any state is set.
        return isSessionMatch(attachment);
    }

    @Override
    protected final int getEvaluateState() {
        ListAttachment attachment = (ListAttachment) message.getAttachment();
        return attachment.getEvaluateState();
    }
}
