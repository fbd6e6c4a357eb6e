// Stand-in for the IM SDK's message interface.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * Declares far fewer members than the SDK's message.
 */
public interface IMMessage extends Serializable {

    String getSessionId();

    SessionTypeEnum getSessionType();

    long getTime();

    String getContent();

    void setContent(String content);

    boolean isClientAntiSpam();

    void setClientAntiSpam(boolean clientAntiSpam);
}
