package com.qiyukf.unicorn.protocol.attachment.incoming;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * A notice the server broadcasts, handed to the message center.
 */
@AttachmentCmd(cmd = 502)
public class NoticeAttachment extends CustomAttachment {

    /**
     * The broadcast text, read from "content"; MessageCenter keeps every notice it is handed.
     */
    @JsonKey(name = "content")
    private String content;

    public String getContent() {
        return content;
    }
}
