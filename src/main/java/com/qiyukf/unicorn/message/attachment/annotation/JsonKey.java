package com.qiyukf.unicorn.message.attachment.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key an attachment field is read from and written to; read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    /**
     * The wire key may differ from the field name, e.g. field sessionId under "sessionid".
     */
    String name();
}
