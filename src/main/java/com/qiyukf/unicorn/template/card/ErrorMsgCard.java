/*
 * Carries the single label of an "error_msg" card, which parseJson reads from JSON or setLabel
 * sets directly when the card is built in code instead of parsed.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;

import org.json.JSONObject;

@TemplateType(id = "error_msg")
public class ErrorMsgCard extends BaseCard {

    private String label;

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
    }
}
