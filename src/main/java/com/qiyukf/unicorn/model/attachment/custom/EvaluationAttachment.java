package com.qiyukf.unicorn.model.attachment.custom;

import android.content.Context;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;

import org.json.JSONObject;

/**
 * An evaluation invitation in the chat, holding the form and, once evaluated, the chosen value
 * and remark.
 */
@AttachmentCmd(cmd = 52)
public class EvaluationAttachment extends CustomAttachment {

    @JsonKey(name = "sessionid")
    private long sessionId;

    /**
     * Kept as raw JSON; getTemplate parses it again on every call.
     */
    @JsonKey(name = "template")
    private JSONObject template;

    /**
     * The chosen option's value; 0 while not evaluated.
     */
    @JsonKey(name = "evaluation")
    private int value;

    @JsonKey(name = "remarks")
    private String remark;

    public long getSessionId() {
        return sessionId;
    }

    public EvaluationNotice.Template getTemplate() {
        return parseObject(EvaluationNotice.Template.class, template);
    }

    public boolean isEvaluated() {
        // Because 0 means not evaluated, a form option whose value is 0 would never show as
        // evaluated.
        return value != 0;
    }

    /**
     * Changes only this object; EvaluationManager stores it by updating the message afterwards.
     */
    public void setEvaluated(int value, String remark) {
        this.value = value;
        this.remark = remark;
    }

    /**
     * "Your evaluation: " plus the chosen option's name (its value when the form lacks it).
     */
    public CharSequence getEvaluatedText(Context context) {
        // Fallback, e.g. value 4 with no option of value 4 shows "4".
        String name = String.valueOf(value);
        EvaluationNotice.Template form = getTemplate();
        if (form != null) {
            // No break: when several options share the value, the last one's name wins.
            for (EvaluationNotice.Template.Option option : form.getOptions()) {
                if (option.getValue() == value) {
                    name = option.getName();
                }
            }
        }
        return context.getString(R.string.ysf_evaluation_result, name);
    }
}
