// Stand-in for the customer-service IM client's message.
package com.qiyukf.nimlib.sdk.msg.model;

import com.qiyukf.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.unicorn.api.msg.MsgStatusEnum;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;

import java.io.Serializable;

public interface IMMessage extends Serializable {

    String getUuid();

    String getSessionId();

    SessionTypeEnum getSessionType();

    MsgAttachment getAttachment();

    void setAttachment(MsgAttachment attachment);

    MsgDirectionEnum getDirect();

    void setDirect(MsgDirectionEnum direct);

    MsgStatusEnum getStatus();

    void setStatus(MsgStatusEnum status);

    long getTime();

    void setTime(long time);

    String getFromAccount();

    void setFromAccount(String account);

    String getContent();

    void setContent(String content);

    /**
     * JSON text the server attached to the message (e.g. its "msgSessionId"), or null.
     */
    String getExtension();
}
