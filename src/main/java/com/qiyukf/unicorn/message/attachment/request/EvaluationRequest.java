/*
 * Built by EvaluationManager.submitEvaluation from the invitation's session id, the chosen
 * option's value and the remark, then sent through RequestService; only a 200 answer makes the
 * manager mark the invitation evaluated and save the session's evaluation state.
 */
package com.qiyukf.unicorn.message.attachment.request;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * The user's evaluation of a service session: the chosen option's value and a remark.
 */
@AttachmentCmd(cmd = 51)
public class EvaluationRequest extends CustomAttachment {

    @JsonKey(name = "sessionid")
    private long sessionId;

    @JsonKey(name = "evaluation")
    private int value;

    @JsonKey(name = "remarks")
    private String remark;

    /**
     * Leaves every field at its default (0, 0, null) so an instance can be created before its
     * fields are filled.
     */
    public EvaluationRequest() {
    }

    /**
     * The values written under "evaluation" and "remarks" are the same ones
     * EvaluationAttachment.setEvaluated later stores.
     */
    public EvaluationRequest(long sessionId, int value, String remark) {
        this.sessionId = sessionId;
        this.value = value;
        this.remark = remark;
    }
}
