/*
 * Attachment for command 203 whose type code and template string steer
 * AttachmentFactory.createElement: "01" shows the string in an error card, and "11" parses it as
 * card JSON.
 */
package com.qiyukf.unicorn.attachment.custom;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

@AttachmentCmd(cmd = 203)
public class TemplateAttachment extends CustomAttachment {

    @JsonKey(name = "type")
    private String type;

    @JsonKey(name = "template")
    private String template;

    public final String getType() {
        return type;
    }

    public final String getTemplate() {
        return template;
    }

}
