/*
 * Rates one robot answer, naming it by its client-side message id under "msgidClient"; the state
 * takes the same 2 (useful) or 3 (useless) codes ListAttachment keeps in its evaluateState.
 */
package com.qiyukf.unicorn.protocol.attach.event;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * Tells the server whether a robot answer was useful (2) or useless (3).
 */
@AttachmentCmd(cmd = 33)
public class EvaluateRequest extends CustomAttachment {

    @JsonKey(name = "msgidClient")
    private String uuid;

    @JsonKey(name = "evaluation")
    private int evaluateState;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setEvaluateState(int evaluateState) {
        this.evaluateState = evaluateState;
    }
}
