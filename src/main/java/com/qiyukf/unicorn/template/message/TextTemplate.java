/*
 * Holds the text of a "qiyu_template_text" message. parseJson reads it from the "label" key and
 * toJsonObject writes it back under that same key next to the template id, so parsing that output
 * again yields the same text.
 */
package com.qiyukf.unicorn.template.message;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;

import org.json.JSONObject;

@TemplateType(id = "qiyu_template_text")
public class TextTemplate extends TemplateBase {

    private String text;

    public final JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        JsonHelper.put(object, "label", text);
        addTemplateId(object, getClass());
        return object;
    }

    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        text = JsonHelper.getString(jsonObject, "label");
    }

    public final String getText() {
        return text;
    }
}
