package com.qiyukf.unicorn.message.attachment.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The protocol command a custom attachment class encodes and decodes; read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AttachmentCmd {
    /**
     * Each attachment class uses a different value; two classes sharing one cmd would make a
     * command ambiguous.
     */
    int cmd();
}
