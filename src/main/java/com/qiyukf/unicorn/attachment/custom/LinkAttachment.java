/*
 * Attachment for command 204 that carries a target string and a params string; the parser returns
 * it once its fields are filled, without factory conversion.
 */
package com.qiyukf.unicorn.attachment.custom;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

@AttachmentCmd(cmd = 204)
public class LinkAttachment extends CustomAttachment {

    @JsonKey(name = "target")
    private String target;

    @JsonKey(name = "params")
    private String params;

    public final void setTarget(String target) {
        this.target = target;
    }

    public final void setParams(String params) {
        this.params = params;
    }

}
