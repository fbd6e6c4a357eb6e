package com.qiyukf.unicorn.protocol.attachment.outgoing;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * Polls the server for the user's place in the queue.
 */
@AttachmentCmd(cmd = 14)
public class QueueRequestAttachment extends CustomAttachment {

    /**
     * The JSON key is foreignid. Renaming the Java field does not change what is sent.
     */
    @JsonKey(name = "foreignid")
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
