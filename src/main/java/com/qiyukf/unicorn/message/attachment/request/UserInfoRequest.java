package com.qiyukf.unicorn.message.attachment.request;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;

/**
 * Sends the user's details to the server.
 */
@AttachmentCmd(cmd = 7)
public class UserInfoRequest extends CustomAttachment {
}
