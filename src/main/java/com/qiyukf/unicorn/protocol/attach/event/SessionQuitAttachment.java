package com.qiyukf.unicorn.protocol.attach.event;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * Marks in the chat where the user left the session (shown as a separator).
 */
@AttachmentCmd(cmd = 60)
public class SessionQuitAttachment extends CustomAttachment {
}
