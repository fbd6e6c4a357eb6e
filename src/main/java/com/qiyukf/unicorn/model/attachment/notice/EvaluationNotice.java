/*
 * Notice for command 50, whose nested Template and Option describe the evaluation form;
 * EvaluationAttachment.getTemplate parses its own "template" object into this Template and matches
 * the stored value against each Option's value to find the label it shows.
 */
package com.qiyukf.unicorn.model.attachment.notice;

import android.content.Context;
import android.text.TextUtils;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.attachment.custom.CardElement;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

import java.util.List;

import org.json.JSONObject;

/**
 * The server invites the user to evaluate the session, shown as a centred notice.
 */
@AttachmentCmd(cmd = 50)
public class EvaluationNotice extends CustomAttachment implements Notice {

    @JsonKey(name = "message")
    private String message;

    @Override
    public CharSequence getNoticeText(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so a notice without a message, or with an
        // empty one, shows the built-in invitation text.
        return TextUtils.isEmpty(message) ? context.getString(R.string.ysf_evaluation_notice) : message;
    }

    /**
     * The evaluation form: a title and the options to choose from.
     */
    public static class Template implements CardElement {

        private String title;
        private List<Option> options;

        public String getTitle() {
            return title;
        }

        public List<Option> getOptions() {
            return options;
        }

        /**
         * Reads "title" and turns the "list" array into Options, each filled by its own parseJson.
         */
        @Override
        public void parseJson(JSONObject jsonObject) {
            title = JsonHelper.getString(jsonObject, "title");
            options = parseList(Option.class, JsonHelper.getJSONArray(jsonObject, "list"));
        }

        /**
         * One option: its label and the value sent when chosen.
         */
        public static class Option implements CardElement {

            private String name;
            private int value;

            public String getName() {
                return name;
            }

            public int getValue() {
                return value;
            }

            /**
             * The value read here is what a chosen option sends in EvaluationRequest and what
             * EvaluationAttachment compares to find the name; for example, the stored value 3
             * shows the name of the option whose "value" is 3.
             */
            @Override
            public void parseJson(JSONObject jsonObject) {
                name = JsonHelper.getString(jsonObject, "name");
                value = JsonHelper.getInt(jsonObject, "value");
            }
        }
    }
}
