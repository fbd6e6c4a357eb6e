/*
 * Maps template ids to card classes and message-template classes, and builds the right one for a
 * parsed attachment. The private constructor fills two lookup tables once, from each class's
 * TemplateType id. createElement serves TemplateAttachment by its type code and the "id" inside
 * its template string; createTemplate serves ActionAttachment by the "id" in its template object.
 * Both catch every exception and return null when nothing matches.
 */
package com.qiyukf.unicorn.attachment.custom;

import android.text.TextUtils;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.model.attachment.annotation.TemplateType;
import com.qiyukf.unicorn.template.card.ActionListCard;
import com.qiyukf.unicorn.template.card.ActivePageCard;
import com.qiyukf.unicorn.template.card.BaseCard;
import com.qiyukf.unicorn.template.card.ErrorMsgCard;
import com.qiyukf.unicorn.template.card.OrderDetailCard;
import com.qiyukf.unicorn.template.card.OrderListCard;
import com.qiyukf.unicorn.template.card.OrderLogisticCard;
import com.qiyukf.unicorn.template.card.OrderStatusCard;
import com.qiyukf.unicorn.template.card.RefundDetailCard;
import com.qiyukf.unicorn.template.message.GoodsTemplate;
import com.qiyukf.unicorn.template.message.TemplateBase;
import com.qiyukf.unicorn.template.message.TextTemplate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds cards and message templates from the "id" string inside a template JSON.
 */
public final class AttachmentFactory {

    /**
     * Card classes keyed by template id; only createElement reads it.
     */
    private Map<String, Class<? extends BaseCard>> elementTypes = new HashMap<>();

    /**
     * Message template classes keyed by template id; only createTemplate reads it.
     */
    private Map<String, Class<? extends TemplateBase>> templateTypes = new HashMap<>();

    private static AttachmentFactory instance;

    /**
     * Created on first use and shared afterwards, so both tables are built only once.
     */
    public static AttachmentFactory getInstance() {
        if (instance == null) {
            instance = new AttachmentFactory();
        }
        return instance;
    }

    /**
     * Classes without TemplateType are skipped, and a duplicate id keeps the class registered last.
     */
    private AttachmentFactory() {
        registerElement(ActionListCard.class);
        registerElement(ActivePageCard.class);
        registerElement(ErrorMsgCard.class);
        registerElement(OrderDetailCard.class);
        registerElement(OrderListCard.class);
        registerElement(OrderLogisticCard.class);
        registerElement(OrderStatusCard.class);
        registerElement(RefundDetailCard.class);

        registerTemplate(TextTemplate.class);
        registerTemplate(GoodsTemplate.class);
    }

    private void registerElement(Class<? extends BaseCard> clazz) {
        TemplateType annotation = clazz.getAnnotation(TemplateType.class);
        // 反射读取类上注解的模板 id 作为注册键
        if (annotation != null) {
            elementTypes.put(annotation.id(), clazz);
        }
    }

    private void registerTemplate(Class<? extends TemplateBase> clazz) {
        TemplateType annotation = clazz.getAnnotation(TemplateType.class);
        // 反射读取类上注解的模板 id 作为注册键
        if (annotation != null) {
            templateTypes.put(annotation.id(), clazz);
        }
    }

    /**
     * Type "01" gives an ErrorMsgCard whose label is the raw template string, with no parsing;
     * type "11" parses the string as JSON and picks the card by its "id". Any other type, an
     * unknown id, or a failure gives null.
     */
    public final BaseCard createElement(TemplateAttachment templateAttachment) {
        try {
            if (TextUtils.equals(templateAttachment.getType(), "01")) {
                ErrorMsgCard defaultRich = new ErrorMsgCard();
                defaultRich.setLabel(templateAttachment.getTemplate());
                // The card is handed the attachment it was built from.
                defaultRich.setTemplate(templateAttachment);
                return defaultRich;
            } else if (TextUtils.equals(templateAttachment.getType(), "11")) {
                JSONObject template = JsonHelper.parse(templateAttachment.getTemplate());
                String templateId = JsonHelper.getString(template, "id");
                // Example: a template string {"id":"x",...} selects whichever card class
                // registered "x" in its TemplateType; when no class did, the method falls through
                // to null.
                Class<? extends BaseCard> clazz = elementTypes.get(templateId);
                if (clazz != null) {
                    BaseCard element = clazz.newInstance();
                    // parseJson runs before setTemplate, so the card has not yet been given its
                    // source attachment while it parses.
                    element.parseJson(template);
                    element.setTemplate(templateAttachment);

                    return element;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike createElement there is no type code: the template is already a JSONObject and its
     * "id" alone selects the class. An unregistered id or any exception yields null.
     */
    public final TemplateBase createTemplate(ActionAttachment actionAttachment) {
        try {
            JSONObject message = actionAttachment.getTemplate();
            String templateId = JsonHelper.getString(message, "id");
            Class<? extends TemplateBase> clazz = templateTypes.get(templateId);
            if (clazz != null) {
                TemplateBase template = clazz.newInstance();
                template.parseJson(message);
                template.setTemplate(actionAttachment);

                return template;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
