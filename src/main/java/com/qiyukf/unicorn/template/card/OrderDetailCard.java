/*
 * Holds an "order_detail" card: label, status, user name, address and order number as strings,
 * plus a list of date strings, all copied from one JSON object by parseJson. The getters return
 * whatever the latest parseJson stored and are null before it runs.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "order_detail")
public class OrderDetailCard extends BaseCard {

    private String label;
    private String status;
    private String userName;
    private String address;
    private String orderNo;
    private List<String> dates;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        status = JsonHelper.getString(jsonObject, "status");
        userName = JsonHelper.getString(jsonObject, "user_name");
        address = JsonHelper.getString(jsonObject, "address");
        // The order number uses the camel-case "orderNo" key, unlike the snake-case "user_name"
        // above, and the "date" array is read as plain strings through parseStringList.
        orderNo = JsonHelper.getString(jsonObject, "orderNo");
        dates = parseStringList(JsonHelper.getJSONArray(jsonObject, "date"));
    }

    public final String getStatus() {
        return status;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getAddress() {
        return address;
    }

    public final String getOrderNo() {
        return orderNo;
    }

    public final List<String> getDates() {
        return dates;
    }
}
