/*
 * Gives template messages their shared behavior: they never count as unread, notifications and
 * session lists show a fixed custom-message text, and serialization goes through the owning
 * ActionAttachment. setTemplate must be called before toJson because toJson dereferences that
 * attachment. addTemplateId lets each subclass write the id from its own @TemplateType annotation
 * into its JSON.
 */
package com.qiyukf.unicorn.template.message;

import android.content.Context;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.attachment.BaseAttachment;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.attachment.custom.ActionAttachment;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import org.json.JSONObject;

public abstract class TemplateBase extends BaseAttachment implements CardElement {

    private ActionAttachment template;

    // Writes the id declared by the class's @TemplateType annotation, or "" if absent
    protected static void addTemplateId(JSONObject object, Class<? extends TemplateBase> clazz) {
        TemplateType annotation = clazz.getAnnotation(TemplateType.class);
        // For GoodsTemplate this writes "qiyu_template_goods" under the "id" key.
        JsonHelper.put(object, "id", annotation != null ? annotation.id() : "");
    }

    public final void setTemplate(ActionAttachment template) {
        this.template = template;
    }

    @Override
    public boolean countToUnread() {
        return false;
    }

    @Override
    public String getNotifyContent(Context context, String sessionId) {
        return "自定义消息";
    }

    @Override
    public String getSessionListContent(Context context) {
        return "[自定义消息]";
    }

    @Override
    public String toJson(boolean send) {
        return template.toJson(send);
    }
}
