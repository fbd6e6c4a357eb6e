package com.qiyukf.unicorn.model.attachment.notice;

import android.content.Context;

/**
 * An attachment shown as a centred notice line.
 */
public interface Notice {
    /**
     * Implemented by EvaluationNotice and SessionResponseAttachment; the text can come from the
     * context's resources.
     */
    CharSequence getNoticeText(Context context);
}
