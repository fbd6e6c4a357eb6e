/*
 * Represents an "order_list" card: a label, a list of orders and one action. parseJson hands each
 * "list" entry to OrderListItem, which in turn parses its "goods" array into
 * GoodsTemplate.GoodsTemplateData objects, so one card can hold several orders, each with several
 * goods. The "action" object is read into OrderListAction, which carries a label, target and
 * params.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;
import com.qiyukf.unicorn.template.message.GoodsTemplate;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "order_list")
public class OrderListCard extends BaseCard {

    private String label;
    private List<OrderListItem> items;
    private OrderListAction action;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        items = parseList(OrderListItem.class, JsonHelper.getJSONArray(jsonObject, "list"));
        action = parseObject(OrderListAction.class, JsonHelper.getJSONObject(jsonObject, "action"));
    }

    public final List<OrderListItem> getItems() {
        return items;
    }

    public final OrderListAction getAction() {
        return action;
    }

    public static class OrderListItem implements CardElement {

        private String name;
        private String status;
        private List<GoodsTemplate.GoodsTemplateData> goods;

        public final String getName() {
            return name;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            // Order name and status use the "s_" prefixed keys, while the goods entries inside use
            // the "p_" keys that GoodsTemplateData reads.
            name = JsonHelper.getString(jsonObject, "s_name");
            status = JsonHelper.getString(jsonObject, "s_status");
            // parseList is reached through OrderListCard because OrderListItem is a plain
            // CardElement, not a card, and each goods element keeps a reference to its own source
            // JSON object.
            goods = OrderListCard.parseList(GoodsTemplate.GoodsTemplateData.class, JsonHelper.getJSONArray(jsonObject, "goods"));
        }

        public final String getStatus() {
            return status;
        }

        public final List<GoodsTemplate.GoodsTemplateData> getGoods() {
            return goods;
        }
    }

    /**
     * Holds the card-level action; unlike ActionListCard.ActionItem it has no type and takes its
     * text from "label".
     */
    public static class OrderListAction implements CardElement {

        private String label;
        private String target;
        private String params;

        public final String getLabel() {
            return label;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            label = JsonHelper.getString(jsonObject, "label");
            target = JsonHelper.getString(jsonObject, "target");
            params = JsonHelper.getString(jsonObject, "params");
        }

        public final String getTarget() {
            return target;
        }

        public final String getParams() {
            return params;
        }
    }
}
