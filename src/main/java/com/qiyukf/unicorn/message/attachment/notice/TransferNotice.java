package com.qiyukf.unicorn.message.attachment.notice;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * The server tells the client that its session moves to other staff.
 */
@AttachmentCmd(cmd = 8)
public class TransferNotice extends CustomAttachment {
}
