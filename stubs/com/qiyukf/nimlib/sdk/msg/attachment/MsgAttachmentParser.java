// Stand-in for the customer-service IM client's attachment parser interface.
package com.qiyukf.nimlib.sdk.msg.attachment;

import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;

/**
 * Turns the JSON text of a custom message or notification into its attachment; null if unknown.
 */
public interface MsgAttachmentParser {
    MsgAttachment parse(String content);
}
