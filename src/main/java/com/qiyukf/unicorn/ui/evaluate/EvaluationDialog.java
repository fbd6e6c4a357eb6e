/*
 * Builds one radio button for each option of the attachment's template. It keeps submit disabled
 * until a button is checked, then passes the checked index and remark to the listener. The
 * listener is optional; without one, submit and cancel report nothing. Submitting does not close
 * the dialog, so the caller decides when to close it and can use setSubmitting and
 * setSubmitEnabled while the submit is under way.
 */
package com.qiyukf.unicorn.ui.evaluate;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;

import java.util.List;

/**
 * Lets the user choose one of the evaluation options and add a remark. Submit is enabled once an
 * option is chosen. Its own cancel button hides the dialog and reports whether an option was
 * chosen; {@link #close()} and a back-key cancel report nothing.
 */
public class EvaluationDialog extends Dialog {

    public interface OnEvaluationListener {
        void onSubmit(int optionIndex, String remark);

        void onCancel(boolean anySelected);
    }

    private final RadioGroup optionGroup;
    private final EditText remarkEdit;
    private final Button submitButton;
    private OnEvaluationListener listener;

    public EvaluationDialog(Context context, EvaluationAttachment attachment) {
        super(context);
        // This must come before setContentView; Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ysf_dialog_evaluation);
        optionGroup = (RadioGroup) findViewById(R.id.ysf_evaluation_options);
        remarkEdit = (EditText) findViewById(R.id.ysf_evaluation_remark);
        submitButton = (Button) findViewById(R.id.ysf_evaluation_submit);

        List<EvaluationNotice.Template.Option> options = attachment.getTemplate().getOptions();
        // With no options, no buttons are added and submit can never be enabled by a check.
        if (options != null) {
            for (EvaluationNotice.Template.Option option : options) {
                RadioButton button = new RadioButton(context);
                button.setText(option.getName());
                optionGroup.addView(button);
            }
        }
        submitButton.setEnabled(false);
        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any check enables submit. Radio buttons cannot be unchecked by tapping, so it
                // stays enabled.
                submitButton.setEnabled(true);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSubmit(getSelectedIndex(), remarkEdit.getText().toString());
                }
            }
        });
        findViewById(R.id.ysf_evaluation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() keeps the dialog and its checked option, so it can be shown again as it
                // was.
                hide();
                if (listener != null) {
                    listener.onCancel(getSelectedIndex() >= 0);
                }
            }
        });
    }

    private int getSelectedIndex() {
        // If nothing is checked, the id is -1, findViewById returns null and indexOfChild gives
        // -1. Otherwise the result is the button's position among the group's children, in the
        // order the options were added.
        return optionGroup.indexOfChild(optionGroup.findViewById(optionGroup.getCheckedRadioButtonId()));
    }

    public void setOnEvaluationListener(OnEvaluationListener listener) {
        this.listener = listener;
    }

    public void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    /**
     * Only the label changes; whether the button is enabled is set separately through
     * setSubmitEnabled.
     */
    public void setSubmitting(boolean submitting) {
        submitButton.setText(submitting ? R.string.ysf_evaluation_submitting : R.string.ysf_evaluation_submit);
    }

    /** Dismisses the dialog without reporting anything. */
    public void close() {
        dismiss();
    }
}
