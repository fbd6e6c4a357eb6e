package com.qiyukf.nim.uikit.session.viewholder;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which holder shows which attachment. A message is shown by the holder registered for its
 * attachment's class or the nearest registered superclass; a message without one (plain text)
 * by {@link BaseTextViewHolder}.
 */
public final class ViewHolderFactory {

    /**
     * Static and without locking: register from one thread, and before any list's adapter is set.
     */
    private static final Map<Class<?>, Class<? extends MessageViewHolder>> holders = new HashMap<>();
    /** Distinct holder classes, the fallback first; a holder's index is its view type. */
    private static final List<Class<? extends MessageViewHolder>> types = new ArrayList<>();

    static {
        types.add(BaseTextViewHolder.class);
    }

    private ViewHolderFactory() {
    }

    public static void register(Class<? extends MsgAttachment> attachment, Class<? extends MessageViewHolder> holder) {
        holders.put(attachment, holder);
        // A holder shared by several attachments keeps one index, and so one view type.
        if (!types.contains(holder)) {
            types.add(holder);
        }
    }

    public static Class<? extends MessageViewHolder> getViewHolderByType(IMMessage message) {
        MsgAttachment attachment = message.getAttachment();
        // Follows only the class chain up to Object; a holder registered for an interface is never
        // found.
        for (Class<?> type = attachment == null ? null : attachment.getClass(); type != null; type = type.getSuperclass()) {
            Class<? extends MessageViewHolder> holder = holders.get(type);
            if (holder != null) {
                return holder;
            }
        }
        // The fallback covers a message with no attachment, or one whose classes were never
        // registered.
        return BaseTextViewHolder.class;
    }

    /** A new holder for the message, not yet created into a view. */
    public static MessageViewHolder create(IMMessage message) {
        try {
            // Needs a public no-arg constructor; without one, creating the row throws
            // IllegalStateException.
            return getViewHolderByType(message).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getViewTypeCount() {
        return types.size();
    }

    public static int getViewType(IMMessage message) {
        // Never -1: the fallback sits at index 0, and register adds every holder to types.
        return types.indexOf(getViewHolderByType(message));
    }
}
