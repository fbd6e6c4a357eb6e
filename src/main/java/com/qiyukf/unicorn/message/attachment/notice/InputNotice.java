package com.qiyukf.unicorn.message.attachment.notice;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * The server tells the client that staff is typing.
 */
@AttachmentCmd(cmd = 20)
public class InputNotice extends CustomAttachment {
}
