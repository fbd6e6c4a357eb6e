package com.qiyukf.unicorn;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.RequestCallbackWrapper;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.message.attachment.request.EvaluationRequest;
import com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment;
import com.qiyukf.unicorn.session.RequestService;
import com.qiyukf.unicorn.storage.SessionPrefs;

/**
 * Sends the user's evaluation of a session.
 */
public class EvaluationManager {

    /**
     * Sends the evaluation of the invitation {@code message} carries. When the server takes it
     * (200) the invitation is marked evaluated and its message updated; the callback then gets the
     * code.
     */
    public void submitEvaluation(final IMMessage message, final int value, final String remark,
                                 final RequestCallbackWrapper<Void> callback) {
        // The cast assumes the message carries an EvaluationAttachment; any other attachment
        // throws ClassCastException here.
        final EvaluationAttachment attachment = (EvaluationAttachment) message.getAttachment();
        // Uses the server's numeric session id from the attachment, not the IM session id passed
        // to sendRequest below.
        EvaluationRequest request = new EvaluationRequest(attachment.getSessionId(), value, remark);
        RequestService.sendRequest(request, message.getSessionId(), false).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                // Local state changes only on 200; after any other code the invitation stays
                // unevaluated and can be submitted again.
                if (code == 200) {
                    // Set before the message update below, so the update carries the chosen value
                    // and remark.
                    attachment.setEvaluated(value, remark);
                    SessionPrefs.saveEvaluationState(message.getSessionId(), 1);
                    NIMClient.getService(MsgService.class).updateIMMessageStatus(message, true);
                }
                if (callback != null) {
                    // The callback is optional and gets every code, failures included, always with
                    // a null result.
                    callback.onResult(code, null, exception);
                }
            }
        });
    }
}
