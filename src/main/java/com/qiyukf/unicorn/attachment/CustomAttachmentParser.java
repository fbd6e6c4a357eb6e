/*
 * Turns the JSON content of custom messages into attachment objects, keyed by the integer "cmd"
 * field. One shared instance fills a table from command number to class once, in its constructor.
 * parseAttachment reads cmd, builds the matching class through its no-argument constructor and
 * fills its fields. For the template and action commands it hands the result to AttachmentFactory
 * and returns the card or message template built there instead. A failure or an unknown command
 * gives null.
 */
package com.qiyukf.unicorn.attachment;

import android.util.SparseArray;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.message.attachment.notice.InputNotice;
import com.qiyukf.unicorn.message.attachment.notice.TransferNotice;
import com.qiyukf.unicorn.message.attachment.request.CloseRequest;
import com.qiyukf.unicorn.message.attachment.request.EvaluationRequest;
import com.qiyukf.unicorn.message.attachment.request.RevokeRequest;
import com.qiyukf.unicorn.message.attachment.request.UserInfoRequest;
import com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment;
import com.qiyukf.unicorn.model.attachment.custom.ProductAttachment;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;
import com.qiyukf.unicorn.protocol.attach.event.EvaluateRequest;
import com.qiyukf.unicorn.protocol.attach.event.ListReplyAttachment;
import com.qiyukf.unicorn.protocol.attach.event.SessionQuitAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.TextAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.NoticeAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.QueueStatusAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.ReportRequestAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionEndAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionResponseAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.AckAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.CustomMessageAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.QueueRequestAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.SessionRequestAttachment;
import com.qiyukf.unicorn.attachment.custom.ActionAttachment;
import com.qiyukf.unicorn.attachment.custom.AttachmentFactory;
import com.qiyukf.unicorn.attachment.custom.LinkAttachment;
import com.qiyukf.unicorn.attachment.custom.ParsedTemplateAttachment;
import com.qiyukf.unicorn.attachment.custom.TemplateAttachment;

import org.json.JSONObject;

public final class CustomAttachmentParser implements MsgAttachmentParser {

    /**
     * Keyed by each class's AttachmentCmd value; only the constructor writes to it, so it is
     * read-only afterwards.
     */
    private final SparseArray<Class<? extends BaseAttachment>> registry = new SparseArray<>();

    private static CustomAttachmentParser instance;

    /**
     * Created on the first call and reused after that, so the registry is built only once.
     */
    public static CustomAttachmentParser getInstance() {
        if (instance == null) {
            instance = new CustomAttachmentParser();
        }

        return instance;
    }

    private CustomAttachmentParser() {
        // If two registered classes carry the same cmd, the later register call replaces the
        // earlier one, so the order of these lines decides which class wins.
        register(QueueStatusAttachment.class);
        register(UserInfoRequest.class);
        register(CloseRequest.class);
        register(TextAttachment.class);
        register(SessionResponseAttachment.class);
        register(EvaluationRequest.class);
        register(TransferNotice.class);
        register(AckAttachment.class);
        register(SessionEndAttachment.class);
        register(QueueRequestAttachment.class);
        register(RevokeRequest.class);
        register(ProductAttachment.class);
        register(EvaluationNotice.class);
        register(ListAttachment.class);
        register(SessionRequestAttachment.class);
        register(InputNotice.class);
        register(TemplateAttachment.class);
        register(ActionAttachment.class);
        register(LinkAttachment.class);
        register(ParsedTemplateAttachment.class);
        register(SatisfactionAttachment.class);
        register(NoticeAttachment.class);
        register(ReportRequestAttachment.class);
        register(EvaluationAttachment.class);
        register(SessionQuitAttachment.class);
        register(CustomMessageAttachment.class);
        register(ListReplyAttachment.class);
        register(EvaluateRequest.class);
    }

    private void register(Class<? extends BaseAttachment> clazz) {
        AttachmentCmd annotation = clazz.getAnnotation(AttachmentCmd.class);
        // 反射读取类上注解的 cmd 值作为注册键
        if (annotation != null) {
            registry.put(annotation.cmd(), clazz);
        }
    }

    /**
     * Returns null for content that cannot be parsed, for a cmd with no registered class, and for
     * any exception while building; callers must handle null.
     */
    public final BaseAttachment parseAttachment(String content) {
        try {
            JSONObject jsonObject = JsonHelper.parse(content);
            // Example: {"cmd":205,"template":"..."} selects the class registered under 205, such
            // as ParsedTemplateAttachment, whose onParsed decodes the template during fillFields;
            // it is then returned unchanged because it is neither a template nor an action
            // attachment.
            int type = JsonHelper.getInt(jsonObject, "cmd");
            Class<? extends BaseAttachment> clazz = registry.get(type);
            if (clazz != null) {
                // The cast requires each registered class to extend CustomAttachment; a class that
                // extends only BaseAttachment throws ClassCastException here, which is caught
                // below and gives null.
                CustomAttachment attachment = (CustomAttachment) clazz.newInstance();
                attachment.fillFields(jsonObject);
                // TemplateAttachment and ActionAttachment are not returned themselves on these
                // paths: the BaseCard or TemplateBase that the factory builds takes their place,
                // and that result is null when the type or the template id is not recognised.
                if (attachment instanceof TemplateAttachment) {
                    TemplateAttachment templateAttachment = (TemplateAttachment) attachment;
                    return AttachmentFactory.getInstance().createElement(templateAttachment);
                } else if (attachment instanceof ActionAttachment) {
                    ActionAttachment actionAttachment = (ActionAttachment) attachment;
                    return AttachmentFactory.getInstance().createTemplate(actionAttachment);
                }
                return attachment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final MsgAttachment parse(String content) {
        // Implements MsgAttachmentParser by delegating, so callers through the interface and
        // direct callers get the same result, null included.
        return parseAttachment(content);
    }
}
