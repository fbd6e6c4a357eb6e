package com.qiyukf.unicorn.api.msg;

/**
 * Delivery state of a message.
 */
public enum MsgStatusEnum {
    /**
     * Set while the message still waits for its delivery result.
     */
    sending,
    success,
    fail
}
