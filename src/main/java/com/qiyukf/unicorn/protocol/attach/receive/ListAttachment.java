/*
 * Robot answer with a question list; its fields are mapped from their @JsonKey names and the raw
 * "list" array is kept as JSON. Once parsing is done, onParsed turns that array into ListItem
 * objects, so getItems holds data only after that step. The screens later change the session id
 * and the evaluation state through the setters.
 */
package com.qiyukf.unicorn.protocol.attach.receive;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.attachment.custom.CardElement;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A robot answer offering a list of questions, with a header, a footer and a useful/useless
 * evaluation. It belongs to the server session it arrived in.
 */
@AttachmentCmd(cmd = 31)
public class ListAttachment extends CustomAttachment {

    @JsonKey(name = "sessionid")
    private long sessionId;

    @JsonKey(name = "header")
    private String headerText;

    /**
     * True when the header text is rich text rather than plain; footerRich plays the same part for
     * the footer.
     */
    @JsonKey(name = "headerRich")
    private boolean headerRichText;

    @JsonKey(name = "footer")
    private String footerText;

    @JsonKey(name = "footerRich")
    private boolean footerRichText;

    @JsonKey(name = "list")
    private JSONArray list;

    /**
     * 1 not evaluated, 2 useful, 3 useless.
     */
    @JsonKey(name = "evaluation")
    private int evaluateState;

    /**
     * Transient, so Java serialization leaves it out: a serialized copy carries only the raw list
     * and has no items until onParsed runs again.
     */
    private transient List<ListItem> items;

    @Override
    protected void onParsed(JSONObject json) {
        items = parseList(ListItem.class, list);
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getHeaderText() {
        return headerText;
    }

    public boolean isHeaderRichText() {
        return headerRichText;
    }

    public String getFooterText() {
        return footerText;
    }

    public boolean isFooterRichText() {
        return footerRichText;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public int getEvaluateState() {
        return evaluateState;
    }

    /**
     * Moves the state from 1 to 2 or 3 when the user rates the answer, matching what
     * EvaluateRequest sends.
     */
    public void setEvaluateState(int evaluateState) {
        this.evaluateState = evaluateState;
    }

    /**
     * One question: the key sent back when chosen, its text and an optional title.
     */
    public static class ListItem implements CardElement {

        public String key;
        public String text;
        public String title;

        /**
         * Each of the three strings is read from the key of the same name.
         */
        @Override
        public void parseJson(JSONObject jsonObject) {
            key = JsonHelper.getString(jsonObject, "key");
            text = JsonHelper.getString(jsonObject, "text");
            title = JsonHelper.getString(jsonObject, "title");
        }
    }
}
