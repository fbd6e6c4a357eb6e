/*
 * Describes an "order_status" card: a label, a title string and a list of status actions.
 * parseJson reads the two strings and passes each "list" element to OrderStatusAction, which
 * stores its target, params and valid_operation values as strings.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "order_status")
public class OrderStatusCard extends BaseCard {

    private String label;
    private String title;
    private List<OrderStatusAction> items;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        title = JsonHelper.getString(jsonObject, "title");
        items = parseList(OrderStatusAction.class, JsonHelper.getJSONArray(jsonObject, "list"));
    }

    public final String getTitle() {
        return title;
    }

    public final List<OrderStatusAction> getItems() {
        return items;
    }

    /**
     * Unlike the other action types, it carries no label or name, only target, params and an
     * operation value.
     */
    public static class OrderStatusAction implements CardElement {

        private String target;
        private String params;
        /**
         * Read from the snake-case "valid_operation" key and kept as the raw string; this class
         * does not interpret it.
         */
        private String validOperation;

        public final String getTarget() {
            return target;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            target = JsonHelper.getString(jsonObject, "target");
            params = JsonHelper.getString(jsonObject, "params");
            validOperation = JsonHelper.getString(jsonObject, "valid_operation");
        }

        public final String getParams() {
            return params;
        }

        public final String getValidOperation() {
            return validOperation;
        }
    }
}
