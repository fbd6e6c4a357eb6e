package com.qiyukf.unicorn.protocol.attachment.outgoing;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * A message of the app's own kind, shown by its generic text.
 */
@AttachmentCmd(cmd = 70)
public class CustomMessageAttachment extends CustomAttachment {
}
