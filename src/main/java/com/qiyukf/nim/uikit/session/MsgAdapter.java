package com.qiyukf.nim.uikit.session;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qiyukf.nim.uikit.session.viewholder.MessageViewHolder;
import com.qiyukf.nim.uikit.session.viewholder.ViewHolderFactory;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * The rows of a chat: one holder per message, chosen by {@link ViewHolderFactory}. Holders send
 * through {@link #getEventListener()}, which the chat screen implements.
 */
public class MsgAdapter extends BaseAdapter {

    /** What the holders ask of the chat screen. */
    public interface EventListener {
        boolean isAllowSendMessage();

        /** A holder opened a popup over the chat. */
        void onPopupShown();

        /** Sends a message of the chat's session, as the input's send button does. */
        void sendMessage(IMMessage message);
    }

    /**
     * Kept by reference: the caller changes this list and must then call notifyDataSetChanged.
     */
    private final List<IMMessage> items;
    private final EventListener eventListener;

    public MsgAdapter(List<IMMessage> items, EventListener eventListener) {
        this.items = items;
        this.eventListener = eventListener;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IMMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id moves to another message when messages are inserted above
        // it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView reads this once when the adapter is set, so every holder must be registered
        // with the factory before that.
        return ViewHolderFactory.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return ViewHolderFactory.getViewType(items.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            holder = ViewHolderFactory.create(items.get(position));
            convertView = holder.create(parent, this);
        } else {
            // A recycled row has the same view type, so its tag, set by MessageViewHolder.create,
            // is a holder of the right class.
            holder = (MessageViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }
}
