package com.qiyukf.unicorn.attachment.custom;

import android.text.TextUtils;

import com.qiyukf.unicorn.message.attachment.annotation.TemplateId;
import com.qiyukf.unicorn.message.attachment.custom.element.ButtonElement;
import com.qiyukf.unicorn.message.attachment.custom.element.CardElement;
import com.qiyukf.unicorn.message.attachment.custom.element.FormElement;
import com.qiyukf.unicorn.message.attachment.custom.element.ImageElement;
import com.qiyukf.unicorn.message.attachment.custom.element.LinkElement;
import com.qiyukf.unicorn.message.attachment.custom.element.ListElement;
import com.qiyukf.unicorn.message.attachment.custom.element.RichTextElement;
import com.qiyukf.unicorn.message.attachment.custom.element.TemplateElement;
import com.qiyukf.unicorn.message.attachment.custom.element.TextElement;
import com.qiyukf.unicorn.message.attachment.custom.template.ActionTemplate;
import com.qiyukf.unicorn.message.attachment.custom.template.CardTemplate;
import com.qiyukf.unicorn.message.attachment.custom.template.ListTemplate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds element and template objects from the "id" string inside a template JSON.
 */
public final class AttachmentFactory {

    private Map<String, Class<? extends TemplateElement>> elementTypes = new HashMap<>();

    private Map<String, Class<? extends ActionTemplate>> templateTypes = new HashMap<>();

    private static AttachmentFactory instance;

    /**
     * Lazy singleton with no synchronization, the same as CustomAttachmentParser.
     */
    public static AttachmentFactory getInstance() {
        if (instance == null) {
            instance = new AttachmentFactory();
        }
        return instance;
    }

    /**
     * Classes without TemplateId are skipped, and a duplicate id keeps the class registered last.
     */
    private AttachmentFactory() {
        registerElement(TextElement.class);
        registerElement(FormElement.class);
        registerElement(ImageElement.class);
        registerElement(ListElement.class);
        registerElement(CardElement.class);
        registerElement(ButtonElement.class);
        registerElement(LinkElement.class);
        registerElement(RichTextElement.class);

        registerTemplate(CardTemplate.class);
        registerTemplate(ListTemplate.class);
    }

    private void registerElement(Class<? extends TemplateElement> clazz) {
        TemplateId annotation = clazz.getAnnotation(TemplateId.class);
        // 反射读取类上注解的模板 id 作为注册键
        if (annotation != null) {
            elementTypes.put(annotation.id(), clazz);
        }
    }

    private void registerTemplate(Class<? extends ActionTemplate> clazz) {
        TemplateId annotation = clazz.getAnnotation(TemplateId.class);
        // 反射读取类上注解的模板 id 作为注册键
        if (annotation != null) {
            templateTypes.put(annotation.id(), clazz);
        }
    }

    /**
     * Any type other than "01" or "11", an unknown id or a failure gives null.
     */
    public final TemplateElement createElement(TemplateAttachment templateAttachment) {
        try {
            if (TextUtils.equals(templateAttachment.getType(), "01")) {
                RichTextElement defaultRich = new RichTextElement();
                // For "01" the raw template string becomes the content, with no JSON parsing.
                defaultRich.setContent(templateAttachment.getTemplate());
                defaultRich.setAttachment(templateAttachment);
                return defaultRich;
            } else if (TextUtils.equals(templateAttachment.getType(), "11")) {
                // For "11" the template string must be a JSON object whose "id" selects the
                // element class.
                JSONObject template = com.qiyukf.nimlib.l.b.a(templateAttachment.getTemplate());
                String templateId = com.qiyukf.nimlib.l.b.d(template, "id");
                Class<? extends TemplateElement> clazz = elementTypes.get(templateId);
                if (clazz != null) {
                    TemplateElement element = clazz.newInstance();
                    element.fillFields(template);
                    // Links the element back to its source attachment.
                    element.setAttachment(templateAttachment);

                    return element;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the JSON object held by the attachment; an unregistered id or an exception gives null.
     */
    public final ActionTemplate createTemplate(ActionAttachment actionAttachment) {
        try {
            JSONObject message = actionAttachment.getTemplate();
            String templateId = com.qiyukf.nimlib.l.b.d(message, "id");
            Class<? extends ActionTemplate> clazz = templateTypes.get(templateId);
            if (clazz != null) {
                ActionTemplate template = clazz.newInstance();
                template.fillFields(message);
                template.setAttachment(actionAttachment);

                return template;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
