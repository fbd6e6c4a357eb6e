package com.qiyukf.unicorn.protocol.attach.receive;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * A rich-text (HTML) message from the service, such as its welcome text, shown in a bubble.
 */
@AttachmentCmd(cmd = 30)
public class TextAttachment extends CustomAttachment {

    /**
     * Read from "content", not "text"; it holds HTML rather than plain text.
     */
    @JsonKey(name = "content")
    private String text;

    public String getText() {
        return text;
    }
}
