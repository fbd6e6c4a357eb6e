package com.qiyukf.unicorn.protocol.attachment.incoming;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * The server ended the session; close type 1 means staff closed it.
 */
@AttachmentCmd(cmd = 6)
public class SessionEndAttachment extends CustomAttachment {

    /**
     * Only 1 (staff closed) has a meaning given here; other values are passed on as received.
     */
    @JsonKey(name = "closetype")
    private int closeType;

    public int getCloseType() {
        return closeType;
    }
}
