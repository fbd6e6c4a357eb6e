package com.qiyukf.unicorn.api.msg;

/**
 * Kind of a message, with the value it is stored under.
 */
public enum MsgTypeEnum {
    /**
     * Stored values have gaps (0, 10, 100); map by getValue, never by ordinal.
     */
    text(0),
    tips(10),
    custom(100);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
