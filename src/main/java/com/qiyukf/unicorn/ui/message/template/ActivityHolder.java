/*
 * Shows an activity card with an optional image, content text and one action button that opens the
 * card action's URL through openUrl. The image view is hidden when the card has no image.
 * Otherwise the image is loaded within the bubble's maximum width and a height of 92 dp.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.nim.uikit.ImageLoadHelper;
import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.ActivePageCard;

public class ActivityHolder extends TemplateHolder {

    private ImageView image;
    private TextView title;
    private Button actionButton;


    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_activity;
    }

    @Override
    protected final void findViews() {
        image = (ImageView) findView(R.id.ysf_iv_activity_img);
        title = (TextView) findView(R.id.ysf_tv_activity_label);
        actionButton = (Button) findView(R.id.ysf_btn_activity_action);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        final ActivePageCard card = (ActivePageCard) message.getAttachment();
        // Visibility is set in both branches, so a reused holder does not keep the image state of
        // a previous card.
        if (!TextUtils.isEmpty(card.getImage())) {
            this.image.setVisibility(View.VISIBLE);

            Resources resources = this.context.getResources();
            int imageMaxWidth = (int) resources.getDimension(R.dimen.ysf_bubble_max_width);
            int imageMaxHeight = ScreenUtils.dpToPx(92);
            ImageLoadHelper.loadInto(card.getImage(), this.image, imageMaxWidth, imageMaxHeight);
        } else {
            this.image.setVisibility(View.GONE);
        }

        this.title.setText(card.getContent());
        this.actionButton.setText(card.getAction().getLabel());
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is read again at click time from the card captured when the holder
                // was bound.
                openUrl(card.getAction().getUrl());
            }
        });
    }
}
