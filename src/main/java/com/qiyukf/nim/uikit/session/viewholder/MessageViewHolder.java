package com.qiyukf.nim.uikit.session.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qiyukf.nim.uikit.session.MsgAdapter;
import com.qiyukf.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.R;

/**
 * Base of every message row. The factory creates a holder by its public no-arg constructor, then
 * {@link #create} inflates the row (avatars and a content container), inflates the subclass's
 * content layout into the container and calls {@link #findViews}. {@link #bind} shows one message:
 * side, avatar and bubble background, then {@link #bindContent}.
 */
public abstract class MessageViewHolder {

    protected IMMessage message;
    protected Context context;
    /** The whole row. */
    protected View view;
    /** Holds the content layout, whose root is child 0. */
    protected ViewGroup contentContainer;

    private MsgAdapter adapter;
    private View leftAvatar;
    private View rightAvatar;

    /** The content layout, inflated into the content container. */
    protected abstract int getLayoutId();

    /** Finds the content views once, after the row is inflated. */
    protected abstract void findViews();

    /** Fills the content views from {@link #message}, on every bind. */
    protected abstract void bindContent();

    public final View create(ViewGroup parent, MsgAdapter adapter) {
        this.adapter = adapter;
        context = parent.getContext();
        // attachToRoot is false because the ListView adds the row itself.
        view = LayoutInflater.from(context).inflate(R.layout.ysf_message_item, parent, false);
        leftAvatar = view.findViewById(R.id.ysf_message_item_portrait_left);
        rightAvatar = view.findViewById(R.id.ysf_message_item_portrait_right);
        contentContainer = (ViewGroup) view.findViewById(R.id.ysf_message_item_content);
        // attachToRoot is true, so the content root becomes child 0 of the container.
        LayoutInflater.from(context).inflate(getLayoutId(), contentContainer, true);
        // The tag lets MsgAdapter find this holder again on a recycled row.
        view.setTag(this);
        // Runs after both inflations, so subclasses can find their content views.
        findViews();
        contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });
        return view;
    }

    /**
     * Runs again each time the row is recycled, so everything set here must be set for every
     * message, not only in some branches.
     */
    public final void bind(IMMessage message) {
        this.message = message;
        boolean middle = isMiddleItem();
        boolean received = isReceivedMessage();
        ((LinearLayout) view).setGravity(middle ? Gravity.CENTER_HORIZONTAL : received ? Gravity.LEFT : Gravity.RIGHT);
        boolean avatar = !middle && isAvatarVisible();
        // Both avatars are set on every bind, because a recycled row may have shown the other
        // side.
        leftAvatar.setVisibility(avatar && received ? View.VISIBLE : View.GONE);
        rightAvatar.setVisibility(avatar && !received ? View.VISIBLE : View.GONE);
        // Always set: 0 clears a bubble left on a recycled row.
        contentContainer.setBackgroundResource(middle ? 0 : received ? getLeftBackgroundId() : getRightBackgroundId());
        // Runs last, so subclasses can rely on message, side and background being set.
        bindContent();
    }

    protected boolean isReceivedMessage() {
        return message.getDirect() == MsgDirectionEnum.In;
    }

    /** The bubble behind received content; 0 for none. */
    protected int getLeftBackgroundId() {
        return R.drawable.ysf_message_item_left_no_padding_selector;
    }

    /** The bubble behind sent content; 0 for none. */
    protected int getRightBackgroundId() {
        return R.drawable.ysf_message_item_right_no_padding_selector;
    }

    protected void onContentClick() {
    }

    /** True for a centred row with neither avatar nor bubble (notices, separators). */
    protected boolean isMiddleItem() {
        return false;
    }

    /** Whether the sender's avatar shows beside the content. */
    protected boolean isAvatarVisible() {
        return true;
    }

    protected final View findView(int id) {
        return view.findViewById(id);
    }

    protected final MsgAdapter getMsgAdapter() {
        return adapter;
    }
}
