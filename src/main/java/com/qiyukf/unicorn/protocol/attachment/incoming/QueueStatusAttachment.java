/*
 * Answer to a queue poll; besides the 200 and 302 codes it gives the queue start time, the count
 * reported under "before", the waiting flag and the queue tag, exposed through read-only getters.
 */
package com.qiyukf.unicorn.protocol.attachment.incoming;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * The server's answer to a queue poll: code 200 still queued (with the position), 302 the queue
 * was left.
 */
@AttachmentCmd(cmd = 15)
public class QueueStatusAttachment extends CustomAttachment {

    @JsonKey(name = "code")
    private int code;

    @JsonKey(name = "starttime")
    private long startTime;

    /**
     * The field is named position, but the server sends it under the key "before".
     */
    @JsonKey(name = "before")
    private int position;

    @JsonKey(name = "waiting")
    private boolean waiting;

    @JsonKey(name = "queueTag")
    private String queueTag;

    public int getCode() {
        return code;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPosition() {
        return position;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public String getQueueTag() {
        return queueTag;
    }
}
