/*
 * Holds a "refund_detail" card: a label, a state object with a type and a name, and a list of step
 * strings. parseJson passes the "state" object to RefundState through parseObject and reads "list"
 * as plain strings with parseStringList, so the steps carry no nested fields.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "refund_detail")
public class RefundDetailCard extends BaseCard {

    private String label;
    /**
     * The state's type and name are kept as raw strings; nothing here checks type against a fixed
     * set of values.
     */
    private RefundState state;
    private List<String> steps;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        state = parseObject(RefundState.class, JsonHelper.getJSONObject(jsonObject, "state"));
        steps = parseStringList(JsonHelper.getJSONArray(jsonObject, "list"));
    }

    public final RefundState getState() {
        return state;
    }

    public final List<String> getSteps() {
        return steps;
    }

    public static class RefundState implements CardElement {

        private String type;
        private String name;

        public final String getType() {
            return type;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            type = JsonHelper.getString(jsonObject, "type");
            name = JsonHelper.getString(jsonObject, "name");
        }

        public final String getName() {
            return name;
        }
    }
}
