package com.qiyukf.unicorn.message.attachment.request;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * Asks the server to withdraw a sent message.
 */
@AttachmentCmd(cmd = 21)
public class RevokeRequest extends CustomAttachment {
}
