/*
 * Models an "order_logistic" card made of a label, a header, a list of tracking steps and a
 * closing action, all read from one JSON object. parseJson sends the "title" object to
 * LogisticHeader, each "list" element to LogisticStep and the "action" object to LogisticAction.
 * Each nested type therefore reads keys only from its own sub-object.
 */
package com.qiyukf.unicorn.template.card;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import java.util.List;

import org.json.JSONObject;

@TemplateType(id = "order_logistic")
public class OrderLogisticCard extends BaseCard {

    private String label;
    /**
     * The header is an object with its own "label" key, separate from the card's label field.
     */
    private LogisticHeader title;
    private List<LogisticStep> steps;
    private LogisticAction action;

    public final String getLabel() {
        return label;
    }

    @Override
    public final void parseJson(JSONObject jsonObject) {
        label = JsonHelper.getString(jsonObject, "label");
        title = parseObject(LogisticHeader.class, JsonHelper.getJSONObject(jsonObject, "title"));
        steps = parseList(LogisticStep.class, JsonHelper.getJSONArray(jsonObject, "list"));
        action = parseObject(LogisticAction.class, JsonHelper.getJSONObject(jsonObject, "action"));
    }

    public final LogisticHeader getTitle() {
        return title;
    }

    public final List<LogisticStep> getSteps() {
        return steps;
    }

    public final LogisticAction getAction() {
        return action;
    }

    public static class LogisticHeader implements CardElement {

        private String label;

        public final String getLabel() {
            return label;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            label = JsonHelper.getString(jsonObject, "label");
        }
    }

    public static class LogisticStep implements CardElement {

        private String logistic;
        /**
         * Kept as the raw string from JSON; nothing here parses it into a number or a date.
         */
        private String timestamp;

        public final String getLogistic() {
            return logistic;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            logistic = JsonHelper.getString(jsonObject, "logistic");
            timestamp = JsonHelper.getString(jsonObject, "timestamp");
        }

        public final String getTimestamp() {
            return timestamp;
        }
    }

    /**
     * The action name is read from "p_name", as in ActionListCard.ActionItem, and unlike the other
     * actions it has no params field.
     */
    public static class LogisticAction implements CardElement {

        private String name;
        private String target;

        public final String getName() {
            return name;
        }

        @Override
        public final void parseJson(JSONObject jsonObject) {
            name = JsonHelper.getString(jsonObject, "p_name");
            target = JsonHelper.getString(jsonObject, "target");
        }

        public final String getTarget() {
            return target;
        }
    }
}
