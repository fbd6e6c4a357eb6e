/*
 * Renders a refund-detail card with its label, its state name, and a state icon. It then lists one
 * text label per refund step, each with a 10dp top margin, in a container that is emptied on every
 * bind because holders are reused for other messages.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.RefundDetailCard;

public class RefundViewHolder extends TemplateHolder {

    private TextView labelView;
    private ImageView stateIcon;
    private TextView stateView;
    private LinearLayout itemContainer;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_refund;
    }

    @Override
    protected final void findViews() {
        labelView = (TextView) findView(R.id.ysf_tv_refund_label);
        stateIcon = (ImageView) findView(R.id.ysf_iv_refund_state_icon);
        stateView = (TextView) findView(R.id.ysf_tv_refund_state);
        itemContainer = (LinearLayout) findView(R.id.ysf_ll_refund_item_container);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        RefundDetailCard attachment = (RefundDetailCard) message.getAttachment();
        labelView.setText(attachment.getLabel());
        stateView.setText(attachment.getState().getName());
        // Selects the icon only when the state type equals "success". Any other type, including
        // null (which TextUtils.equals accepts), leaves it unselected.
        stateIcon.setSelected(TextUtils.equals(attachment.getState().getType(), "success"));

        itemContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenUtils.dpToPx(10.0f);
        for (String text : attachment.getSteps()) {
            TextView label = createLabel(text);
            itemContainer.addView(label, params);
        }
    }
}
