package com.qiyukf.unicorn.message.attachment.request;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * Asks the server to close the session.
 */
@AttachmentCmd(cmd = 5)
public class CloseRequest extends CustomAttachment {
}
