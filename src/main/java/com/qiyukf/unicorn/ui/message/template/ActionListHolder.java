/*
 * Renders an action-list card as a label above a column of buttons, one per action item. Clicking
 * an item of type "url" opens its target through openUrl. Any other type sends an action message
 * carrying the item's target, params and name.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.ActionListCard;

public class ActionListHolder extends TemplateHolder {

    private TextView label;
    private LinearLayout actionContainer;


    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_action_list;
    }

    @Override
    protected final void findViews() {
        label = (TextView) findView(R.id.ysf_tv_action_list_label);
        actionContainer = (LinearLayout) findView(R.id.ysf_ll_action_list_action_container);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        final ActionListCard attachment = (ActionListCard) message.getAttachment();
        label.setText(attachment.getLabel());

        // Existing buttons are removed first, so rebinding the holder to another message does not
        // pile buttons from earlier binds into the container.
        actionContainer.removeAllViews();
        // A single params object is shared by every button: full width, 35 dp high and 15 dp of
        // space above each.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(35));
        layoutParams.topMargin = ScreenUtils.dpToPx(15);
        for (final ActionListCard.ActionItem item : attachment.getItems()) {
            Button button = createButton(item.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any type other than exactly "url", including null, goes to
                    // sendActionMessage.
                    if (TextUtils.equals("url", item.getType())) {
                        openUrl(item.getTarget());
                    } else {
                        sendActionMessage(item.getTarget(), item.getParams(), item.getName());
                    }
                }
            });
            actionContainer.addView(button, layoutParams);
        }
    }
}
