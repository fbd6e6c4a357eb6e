/*
 * Supplies the behavior all card types share: none count toward unread messages, notifications and
 * session lists show the same fixed custom-message text, and JSON output comes from the owning
 * TemplateAttachment. Subclasses add only parseJson and getters, and setTemplate has to be called
 * before toJson because toJson dereferences the stored template.
 */
package com.qiyukf.unicorn.template.card;

import android.content.Context;

import com.qiyukf.unicorn.attachment.BaseAttachment;
import com.qiyukf.unicorn.attachment.custom.CardElement;
import com.qiyukf.unicorn.attachment.custom.TemplateAttachment;

public abstract class BaseCard extends BaseAttachment implements CardElement {

    private TemplateAttachment template;

    public final void setTemplate(TemplateAttachment template) {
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

    // Serialization is delegated to the owning template attachment
    @Override
    public String toJson(boolean send) {
        return template.toJson(send);
    }
}
