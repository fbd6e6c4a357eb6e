/*
 * Holds an "action_list" card: a label plus a list of actions, each with a name, type, target and
 * params, filled from a JSON object. parseJson reads the top-level keys and hands each element of
 * the "list" array to ActionItem.parseJson through the inherited parseList. The getters return
 * meaningful values only after parseJson has run; before that the fields are null.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "action_list")
public class ActionListCard extends BaseCard {

    private String label;
    private List<ActionItem> items;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        items = parseList(ActionItem.class, JsonHelper.getJSONArray(jsonObject, "list"));
    }

    public final List<ActionItem> getItems() {
        return items;
    }

    public static class ActionItem implements CardElement {

        private String name;
        private String type;
        private String target;
        private String params;

        public final String getName() {
            return name;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            // The display name comes from the "p_name" key rather than "name", the same key the
            // goods and logistic action elements read.
            name = JsonHelper.getString(jsonObject, "p_name");
            type = JsonHelper.getString(jsonObject, "type");
            target = JsonHelper.getString(jsonObject, "target");
            params = JsonHelper.getString(jsonObject, "params");
        }

        public final String getType() {
            return type;
        }

        public final String getTarget() {
            return target;
        }

        public final String getParams() {
            return params;
        }
    }
}
