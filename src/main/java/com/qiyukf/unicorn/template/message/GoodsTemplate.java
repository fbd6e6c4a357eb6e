/*
 * Wraps one goods entry as a "qiyu_template_goods" template message and turns it back into JSON.
 * parseJson creates a fresh GoodsTemplateData and lets it read the whole object, which it keeps;
 * toJsonObject reuses that kept object, adds the template id and returns it. GoodsTemplateData is
 * also the element type OrderListCard uses for the goods in each order.
 */
package com.qiyukf.unicorn.template.message;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import org.json.JSONObject;

@TemplateType(id = "qiyu_template_goods")
public class GoodsTemplate extends TemplateBase {

    private GoodsTemplateData data;

    public final JSONObject toJsonObject() {
        // When data exists, the same JSONObject it was parsed from is returned and changed by
        // addTemplateId, so it gains an "id" key; with no data, an empty object receives only the
        // id.
        JSONObject object = data == null ? new JSONObject() : data.json;
        addTemplateId(object, getClass());
        return object;
    }

    public final void setData(GoodsTemplateData data) {
        this.data = data;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        data = new GoodsTemplateData();
        data.parseJson(jsonObject);
    }

    public final GoodsTemplateData getData() {
        return data;
    }

    public static class GoodsTemplateData implements CardElement {

        // Original JSON the data was parsed from, reused when serializing
        private transient JSONObject json;
        private String target;
        private String params;
        private String status;
        private String image;
        private String name;
        private String price;
        private String count;
        private String stock;

        public final String getTarget() {
            return target;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            // Storing the reference rather than a copy is what lets toJsonObject send back keys
            // that this class does not read into fields.
            json = jsonObject;
            target = JsonHelper.getString(jsonObject, "target");
            params = JsonHelper.getString(jsonObject, "params");
            // Product fields use the "p_" prefix, while target and params above do not.
            status = JsonHelper.getString(jsonObject, "p_status");
            image = JsonHelper.getString(jsonObject, "p_img");
            name = JsonHelper.getString(jsonObject, "p_name");
            price = JsonHelper.getString(jsonObject, "p_price");
            count = JsonHelper.getString(jsonObject, "p_count");
            stock = JsonHelper.getString(jsonObject, "p_stock");
        }

        public final String getParams() {
            return params;
        }

        public final String getStatus() {
            return status;
        }

        public final String getImage() {
            return image;
        }

        public final String getName() {
            return name;
        }

        public final String getPrice() {
            return price;
        }

        public final String getCount() {
            return count;
        }

        public final String getStock() {
            return stock;
        }
    }
}
