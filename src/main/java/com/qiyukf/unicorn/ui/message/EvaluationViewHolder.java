/*
 * Shows a satisfaction-evaluation notice in the chat. Once the attachment is marked evaluated,
 * only the label with the result text and its tappable links appears; otherwise a button opens an
 * evaluation dialog. A submit from the dialog turns the chosen option index into that option's
 * value and sends it through the evaluation manager. Success closes the dialog, while failure
 * re-enables submit and may show a network-error toast.
 */
package com.qiyukf.unicorn.ui.message;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.session.viewholder.NotificationMessageViewHolder;
import com.qiyukf.nimlib.sdk.RequestCallbackWrapper;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;
import com.qiyukf.unicorn.ui.evaluate.EvaluationDialog;
import com.qiyukf.unicorn.util.ToastUtils;
import com.qiyukf.unicorn.widget.dialog.ConfirmDialogHelper;

public class EvaluationViewHolder extends NotificationMessageViewHolder {
    private LinearLayout evaluationContainer;
    private Button evaluateButton;
    /**
     * Shared by the dialog callbacks. It is true from a submit until success, close or cancel, and
     * a failed result shows a toast only while it is still true.
     */
    boolean submitted = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_evaluation;
    }

    @Override
    protected final void findViews() {
        notificationLabel = (TextView) view.findViewById(R.id.message_item_notification_label);
        evaluationContainer = (LinearLayout) view.findViewById(R.id.message_item_evaluation);
        evaluateButton = (Button) view.findViewById(R.id.ysf_btn_message_item_evaluation);
        // The tip text size is applied only when positive, and the tip colour only when non-zero.
        UICustomization uiCustomization = UnicornCore.getOptions().uiCustomization;
        if (uiCustomization != null) {
            if (uiCustomization.tipsTextSize > 0) {
                notificationLabel.setTextSize(uiCustomization.tipsTextSize);
            }
            if (uiCustomization.tipsTextColor != 0) {
                notificationLabel.setTextColor(uiCustomization.tipsTextColor);
            }
        }
    }

    @Override
    protected final void bindContent() {
        final com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment attachment = (com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment) message.getAttachment();
        boolean evaluated = attachment.isEvaluated();
        // The label and the evaluation container are never shown together.
        notificationLabel.setVisibility(evaluated ? View.VISIBLE : View.GONE);
        evaluationContainer.setVisibility(evaluated ? View.GONE : View.VISIBLE);
        if (!evaluated) {
            evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The attachment is read again at click time, so the dialog uses whatever
                    // attachment the message holds then.
                    final EvaluationDialog evaluateDialog = new EvaluationDialog(context, (com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment) message.getAttachment());
                    evaluateDialog.setCanceledOnTouchOutside(false);
                    evaluateDialog.setOnEvaluationListener(new EvaluationDialog.OnEvaluationListener() {
                        @Override
                        public void onSubmit(int result, String reason) {
                            // Submit is locked and the dialog shows its submitting state until the
                            // server answers.
                            evaluateDialog.setSubmitEnabled(false);
                            evaluateDialog.setSubmitting(true);
                            submitted = true;
                            EvaluationNotice.Template evaluation = ((com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment) message
                                    .getAttachment()).getTemplate();
                            if (evaluation.getOptions() != null) {
                                // result is an index into the template's options; the server
                                // receives that option's value, so index 0 sends the first
                                // option's value.
                                int id = evaluation.getOptions().get(result).getValue();
                                UnicornCore.getServiceCenter().getEvaluationManager().submitEvaluation(message, id, reason, new RequestCallbackWrapper() {
                                    @Override
                                    public void onResult(int code, Object result, Throwable exception) {
                                        // Code 200 counts as success; any other code restores the
                                        // submit button.
                                        if (code == 200) {
                                            submitted = false;
                                            evaluateDialog.close();
                                            evaluateDialog.cancel();
                                        } else {
                                            evaluateDialog.setSubmitEnabled(true);
                                            evaluateDialog.setSubmitting(false);
                                            // If the dialog was closed in the meantime, submitted
                                            // is false and no toast is shown.
                                            if (submitted) {
                                                ToastUtils.showToast(context.getString(R.string.ysf_evaluation_submit_net_error_text));
                                            }
                                        }
                                    }
                                });
                            }
                        }



                        @Override
                        public void onCancel(boolean isSelected) {
                            // When a selection has been made, cancelling asks for confirmation.
                            // Button 0 closes the dialog and any other button shows it again. With
                            // nothing selected, the dialog closes at once.
                            if(isSelected){
                                ConfirmDialogHelper.showConfirm(context, context.getString(R.string.ysf_evaluation_dialog_message), "是", "否", false, new ConfirmDialogHelper.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int whichButton) {
                                        if (whichButton == 0) {
                                            evaluateDialog.close();
                                            submitted = false;
                                        } else {

                                            evaluateDialog.show();
                                        }
                                    }
                                });
                            }else{
                                submitted = false;
                                evaluateDialog.close();
                            }
                        }
                    });
                    evaluateDialog.show();
                }
            });
        } else {
            // The evaluated text may carry links, so LinkMovementMethod makes them tappable.
            notificationLabel.setText(attachment.getEvaluatedText(context));
            notificationLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
