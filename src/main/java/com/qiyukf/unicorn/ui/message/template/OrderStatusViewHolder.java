/*
 * Renders an order-status card as a label followed by a container that is rebuilt on each bind.
 * The container holds a title label and then one full-width, 35dp-high button per status action,
 * spaced 10dp apart. Tapping a button calls the base holder's sendActionMessage with that action's
 * target, params and valid-operation text.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.OrderStatusCard;

public class OrderStatusViewHolder extends TemplateHolder {

    private TextView labelView;
    private LinearLayout actionContainer;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_order_status;
    }

    @Override
    protected final void findViews() {
        labelView = (TextView) findView(R.id.ysf_tv_order_status_label);
        actionContainer = (LinearLayout) findView(R.id.ysf_order_status_action_container);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        OrderStatusCard attachment = (OrderStatusCard) message.getAttachment();
        labelView.setText(attachment.getLabel());

        // Cleared first because holders are reused for other messages; without this, old titles
        // and buttons would pile up.
        actionContainer.removeAllViews();
        TextView titleLabel = createLabel(attachment.getTitle());
        actionContainer.addView(titleLabel, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A single params object is shared by every button, so all buttons get the same height and
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(35.0f));
        params.topMargin = ScreenUtils.dpToPx(10.0f);
        for (final OrderStatusCard.OrderStatusAction action : attachment.getItems()) {
            Button button = createButton(action.getValidOperation());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Passes the same getValidOperation text that is shown on the button.
                    sendActionMessage(action.getTarget(), action.getParams(), action.getValidOperation());
                }
            });
            actionContainer.addView(button, params);
        }
    }
}
