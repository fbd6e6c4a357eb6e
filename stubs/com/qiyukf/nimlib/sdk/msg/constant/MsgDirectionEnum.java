// Stand-in for the customer-service IM client's message direction.
package com.qiyukf.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out,
    In
}
