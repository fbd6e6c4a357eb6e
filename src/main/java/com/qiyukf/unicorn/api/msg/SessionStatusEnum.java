package com.qiyukf.unicorn.api.msg;

/**
 * State of a customer-service session: none, talking to staff, or waiting in the queue.
 */
public enum SessionStatusEnum {
    /**
     * NONE is also what MessageCenter reports for a session it never recorded.
     */
    NONE,
    IN_SESSION,
    IN_QUEUE
}
