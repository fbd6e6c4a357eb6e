/*
 * Reply sent when the user picks a question from a robot list; its setters take the key and text
 * of the chosen question, written under "key" and "text".
 */
package com.qiyukf.unicorn.protocol.attach.event;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * The user's choice from a robot list, sent as a message.
 */
@AttachmentCmd(cmd = 32)
public class ListReplyAttachment extends CustomAttachment {

    @JsonKey(name = "key")
    private String key;

    @JsonKey(name = "text")
    private String text;

    public void setKey(String key) {
        this.key = key;
    }

    public void setText(String text) {
        this.text = text;
    }
}
