package com.qiyukf.unicorn.model.attachment.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The template id ("order_list", "qiyu_template_text", ...) a card or message template is built
 * for; read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateType {
    /**
     * Ids are strings, unlike AttachmentCmd's numeric cmd; each template class names one.
     */
    String id();
}
