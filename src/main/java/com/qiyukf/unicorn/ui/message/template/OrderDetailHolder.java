/*
 * Shows an order detail card with a label, status, receiver name and address, plus an order block
 * holding the order number and one label per date. The order block appears only when the order
 * number is non-empty. Otherwise the block is hidden and its date labels are not touched.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.OrderDetailCard;

public class OrderDetailHolder extends TemplateHolder {

    private TextView label;
    private TextView status;
    private TextView person;
    private TextView address;
    private View orderContainer;
    private TextView orderNumber;
    private LinearLayout itemContainer;


    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_order_detail;
    }

    @Override
    protected final void findViews() {
        label = (TextView) findView(R.id.ysf_tv_order_detail_label);
        status = (TextView) findView(R.id.ysf_tv_order_detail_status);
        person = (TextView) findView(R.id.ysf_tv_order_detail_person);
        address = (TextView) findView(R.id.ysf_tv_order_detail_address);
        orderContainer = findView(R.id.ysf_ll_order_detail_order_container);
        orderNumber = (TextView) findView(R.id.ysf_tv_order_detail_order);
        itemContainer = (LinearLayout) findView(R.id.ysf_ll_order_detail_order_item_container);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        OrderDetailCard attachment = (OrderDetailCard) message.getAttachment();
        this.label.setText(attachment.getLabel());
        this.status.setText(attachment.getStatus());
        this.person.setText(attachment.getUserName());
        this.address.setText(attachment.getAddress());

        if (!TextUtils.isEmpty(attachment.getOrderNo())) {
            orderContainer.setVisibility(View.VISIBLE);

            this.orderNumber.setText(attachment.getOrderNo());

            // The container is cleared before adding, so rebinding does not stack date labels from
            // earlier messages.
            itemContainer.removeAllViews();
            // One params object is shared by all date labels: full width, wrap-content height and
            // a 2 dp top margin each.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = ScreenUtils.dpToPx(2);
            // Each date string becomes a 14 sp grey label from createLabel. An empty date list
            // leaves the container empty.
            for (String date : attachment.getDates()) {
                itemContainer.addView(createLabel(date), layoutParams);
            }
        } else {
            orderContainer.setVisibility(View.GONE);
        }
    }
}
