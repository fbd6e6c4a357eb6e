/*
 * Carries a target, params and a template JSON object for command 202; the parser passes it to
 * AttachmentFactory.createTemplate, which picks a TemplateBase by the template's "id".
 */
package com.qiyukf.unicorn.attachment.custom;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

import org.json.JSONObject;

@AttachmentCmd(cmd = 202)
public class ActionAttachment extends CustomAttachment {

    @JsonKey(name = "target")
    private String target;

    @JsonKey(name = "params")
    private String params;

    /**
     * transient has no effect on the reflection in fillFields and toJson, which look only for
     * JsonKey, so this object is still filled and serialized.
     */
    @JsonKey(name = "template")
    private transient JSONObject template;

    public final void setTarget(String target) {
        this.target = target;
    }

    public final JSONObject getTemplate() {
        return template;
    }

    public final void setParams(String params) {
        this.params = params;
    }

    public final void setTemplate(JSONObject template) {
        this.template = template;
    }
}
