/*
 * Models an "active_page" card with an image, text content and a single action, read from JSON.
 * parseJson maps "img" to image and passes the nested "action" object to
 * ActivePageAction.parseJson through the inherited parseObject, and the getters expose the values
 * from the last parse.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import org.json.JSONObject;

@TemplateType(id = "active_page")
public class ActivePageCard extends BaseCard {

    private String image;
    private String content;
    private ActivePageAction action;

    public final String getImage() {
        return image;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        image = JsonHelper.getString(jsonObject, "img");
        content = JsonHelper.getString(jsonObject, "content");
        // Only the "action" sub-object is passed on, so ActivePageAction reads "label" and "url"
        // from inside it, not from the card's own keys.
        action = parseObject(ActivePageAction.class, JsonHelper.getJSONObject(jsonObject, "action"));
    }

    public final String getContent() {
        return content;
    }

    public final ActivePageAction getAction() {
        return action;
    }

    public static class ActivePageAction implements CardElement {

        private String label;
        private String url;

        public final String getLabel() {
            return label;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            label = JsonHelper.getString(jsonObject, "label");
            url = JsonHelper.getString(jsonObject, "url");
        }

        public final String getUrl() {
            return url;
        }
    }
}
