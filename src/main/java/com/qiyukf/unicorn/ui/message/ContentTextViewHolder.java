package com.qiyukf.unicorn.ui.message;

import com.qiyukf.nim.uikit.session.viewholder.NotificationMessageViewHolder;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;

public class ContentTextViewHolder extends NotificationMessageViewHolder {

	@Override
	protected final String getDisplayText() {
		// The cast fails if the attachment is not an EvaluationNotice.
		return ((EvaluationNotice) message.getAttachment()).getNoticeText(context).toString();
	}
}
