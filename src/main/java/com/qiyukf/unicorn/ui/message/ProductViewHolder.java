/*
 * Shows a product card message with a title, thumbnail, description and note, inside a bubble
 * chosen by message direction from the customization or the defaults. Tapping the card opens the
 * product URL, handing it to the app's URL listener when one is set and otherwise to a view
 * intent.
 */
package com.qiyukf.unicorn.ui.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.nim.uikit.ImageLoadHelper;
import com.qiyukf.nim.uikit.session.viewholder.MessageViewHolder;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.model.attachment.custom.ProductAttachment;

public class ProductViewHolder extends MessageViewHolder {
    private View contentView;
    private TextView titleView;
    private ImageView thumbView;
    private TextView descriptionView;
    private TextView noteView;

    /**
     * Set on each bind and read later by onContentClick.
     */
    private ProductAttachment attachment;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_product;
    }

    @Override
    protected final void findViews() {
        contentView = findView(R.id.ysf_product_content);
        titleView = (TextView) findView(R.id.ysf_product_title);
        thumbView = (ImageView) findView(R.id.ysf_product_image);
        descriptionView = (TextView) findView(R.id.ysf_product_description);
        noteView = (TextView) findView(R.id.ysf_product_note);
    }

    @Override
    protected final void bindContent() {
        attachment = (ProductAttachment) message.getAttachment();

        contentView.setBackgroundResource(isReceivedMessage() ? getLeftBackground() : getRightBackground());
        titleView.setText(attachment.getTitle());
        if (attachment.getPicture() != null) {
            String url = attachment.getPicture().trim();
            // Only http, https and file URLs are loaded. Any other picture string, like a missing
            // one, shows the default thumbnail.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                // The thumbnail view's current size is passed as the target size, and a load
                // failure falls back to the default thumbnail.
                ImageLoadHelper.loadBitmap(url, thumbView.getWidth(), thumbView.getHeight(), new ImageLoaderListener() {
                    @Override
                    public void onLoadComplete(@NonNull Bitmap bitmap) {
                        thumbView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadFailed(Throwable e) {
                        thumbView.setImageResource(R.drawable.ysf_message_product_default_thumb);
                    }
                });
            } else {
                thumbView.setImageResource(R.drawable.ysf_message_product_default_thumb);
            }
        } else {
            thumbView.setImageResource(R.drawable.ysf_message_product_default_thumb);
        }
        noteView.setText(attachment.getNote());
        descriptionView.setText(attachment.getDescription());
    }

    @Override
    protected final void onContentClick() {
        if (attachment.getUrl() != null) {
            String url = attachment.getUrl().trim();
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme())) {
                url = "http://" + url;
                uri = Uri.parse(url);
            }
            // Any exception from the listener or from starting the activity is swallowed, so a URL
            // that no app can open does nothing.
            try {
                OnMessageItemClickListener listener = UnicornCore.getOptions().onMessageItemClickListener;
                if (listener != null) {
                    listener.onURLClicked(context, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both ids are zero because bindContent sets the background from getLeftBackground or
     * getRightBackground.
     */
    @Override
    protected final int getLeftBackgroundId() {
        return 0;
    }

    @Override
    protected final int getRightBackgroundId() {
        return 0;
    }

    private int getLeftBackground() {
        UICustomization uiCustomization = UnicornCore.getOptions().uiCustomization;
        // Only a positive customized resource id replaces the default selector; the right side
        // follows the same rule.
        if (uiCustomization != null && uiCustomization.msgRichTextItemBackgroundLeft > 0) {
            return uiCustomization.msgRichTextItemBackgroundLeft;
        } else {
            return R.drawable.ysf_message_item_product_left_selector;
        }
    }

    private int getRightBackground() {
        UICustomization uiCustomization = UnicornCore.getOptions().uiCustomization;
        if (uiCustomization != null && uiCustomization.msgRichTextItemBackgroundRight > 0) {
            return uiCustomization.msgRichTextItemBackgroundRight;
        } else {
            return R.drawable.ysf_message_item_product_right_selector;
        }
    }
}
