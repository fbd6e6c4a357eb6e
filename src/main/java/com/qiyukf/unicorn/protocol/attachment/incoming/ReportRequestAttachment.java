package com.qiyukf.unicorn.protocol.attachment.incoming;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * The server asks the client to upload its usage analytics.
 */
@AttachmentCmd(cmd = 163)
public class ReportRequestAttachment extends CustomAttachment {
}
