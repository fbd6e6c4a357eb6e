/*
 * Builds command 25, which answers a pushed message with its msgSessionId and a status; each field
 * is written to JSON under the key its annotation names.
 */
package com.qiyukf.unicorn.protocol.attachment.outgoing;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * Acknowledges a message the server pushed, by its msgSessionId.
 */
@AttachmentCmd(cmd = 25)
public class AckAttachment extends CustomAttachment {

    @JsonKey(name = "msgSessionId")
    private String msgSessionId;

    @JsonKey(name = "status")
    private int status;

    /**
     * The empty constructor leaves the id null and status 0.
     */
    public AckAttachment() {
    }

    public AckAttachment(String msgSessionId, int status) {
        this.msgSessionId = msgSessionId;
        this.status = status;
    }
}
