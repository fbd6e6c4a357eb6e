package com.qiyukf.unicorn.ui.message;

import com.qiyukf.nim.uikit.session.viewholder.NotificationMessageViewHolder;
import com.qiyukf.unicorn.model.attachment.notice.Notice;

public class ContentTextViewHolder extends NotificationMessageViewHolder {

	@Override
	protected final String getDisplayText() {
		// The cast fails if the attachment is not a Notice.
		return ((Notice) message.getAttachment()).getNoticeText(context).toString();
	}
}
