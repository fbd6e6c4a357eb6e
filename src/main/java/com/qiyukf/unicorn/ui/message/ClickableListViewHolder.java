/*
 * Renders a chat message as a bubble with an optional header, a list of tappable items, an
 * optional footer and an optional useful/useless rating bar. Subclasses supply the texts and
 * items, label each item and handle taps, and may turn on rich text, disabled items and rating.
 * findViews looks up the views and applies the left-side text and link colours. bindContent then
 * shows or hides each section and draws a divider only between sections that are both visible.
 * Rating states are plain ints: 2 means useful and 3 means useless.
 */
package com.qiyukf.unicorn.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.nim.uikit.session.emoji.EmojiUtils;
import com.qiyukf.nim.uikit.session.helper.SpanHelper;
import com.qiyukf.nim.uikit.session.helper.LinkTouchHelper;
import com.qiyukf.nim.uikit.session.viewholder.MessageViewHolder;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.util.ToastUtils;

import java.util.List;

/**
 * T is the item type: getItems supplies the items, and bindItemText and onItemClicked handle each
 * one.
 */
public abstract class ClickableListViewHolder<T> extends MessageViewHolder {
	private View contentLayout;
	private View headerLayout;
	private TextView headerText;
	private View headerDivider;
	private LinearLayout containerLayout;
	private View footerLayout;
	private TextView footerText;
	private View footerDivider;
	private View evaluateLayout;
	private View usefulButton;
    private View uselessButton;

	protected abstract void bindItemText(TextView textView, T item);

	protected abstract List<T> getItems();

	protected abstract void onItemClicked(T item);

	@Override
	protected final int getLayoutId() {
		return R.layout.ysf_message_item_clickable_list;
	}

	@Override
	protected final void findViews() {
		contentLayout = findView(R.id.ysf_clickable_list_content);

		headerLayout = findView(R.id.ysf_clickable_list_header);
		headerText = (TextView) findView(R.id.ysf_clickable_list_header_text);
		headerDivider = findView(R.id.ysf_clickable_list_header_divider);
		containerLayout = (LinearLayout) findView(R.id.ysf_clickable_list_container);
		footerLayout = findView(R.id.ysf_clickable_list_footer);
		footerText = (TextView) findView(R.id.ysf_clickable_list_footer_text);
		footerDivider = findView(R.id.ysf_clickable_list_footer_divider);

		evaluateLayout = findView(R.id.ysf_clickable_list_evaluate_layout);
		usefulButton = findView(R.id.ysf_clickable_list_evaluate_useful);
        uselessButton = findView(R.id.ysf_clickable_list_evaluate_useless);

		// Header and footer get the left-side colours and the shared link touch listener, so links
		// inside them respond to taps.
		headerText.setTextColor(getLeftTextColor(headerText.getContext()));
		headerText.setLinkTextColor(getLeftLinkColor(headerText.getContext()));
		headerText.setOnTouchListener(LinkTouchHelper.getTouchListener());

		footerText.setTextColor(getLeftTextColor(footerText.getContext()));
		footerText.setLinkTextColor(getLeftLinkColor(footerText.getContext()));
		footerText.setOnTouchListener(LinkTouchHelper.getTouchListener());
	}

	@Override
	protected final void bindContent() {
		// The bubble background is chosen here by message direction, from the no-padding
		// drawables.
		contentLayout.setBackgroundResource(isReceivedMessage() ? R.drawable.ysf_message_item_left_no_padding_selector
				: R.drawable.ysf_message_item_right_no_padding_selector);

		String headerText = getHeaderText();
		if (!TextUtils.isEmpty(headerText)) {
			headerLayout.setVisibility(View.VISIBLE);
			// The header divider starts hidden and is shown further down only when items follow
			// the header.
			headerDivider.setVisibility(View.GONE);
			setRichText(this.headerText, headerText, isHeaderRichText());
		} else {
			headerLayout.setVisibility(View.GONE);
		}

		final List<T> items = getItems();
		// Item views from any earlier bind are removed before the new items are added.
		containerLayout.removeAllViews();
		if (items != null && !items.isEmpty()) {
			containerLayout.setVisibility(View.VISIBLE);
			if (headerLayout.getVisibility() == View.VISIBLE) {
				headerDivider.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < items.size(); i++) {
				final T item = items.get(i);
				View view = LayoutInflater.from(context).inflate(R.layout.ysf_message_item_clickable_item, null);
				TextView itemText = (TextView) view.findViewById(R.id.ysf_clickable_item_text);
				bindItemText(itemText, item);

				// A disabled view ignores taps, so its click listener below never fires; its text
				// is also turned grey.
				if (isItemEnabled()) {
					view.setEnabled(true);
					itemText.setTextColor(getLeftLinkColor(itemText.getContext()));
				} else {
					view.setEnabled(false);
					itemText.setTextColor(context.getResources().getColor(R.color.ysf_grey_999999));
				}

				View divider = view.findViewById(R.id.ysf_clickable_item_divider);
				// The last item has no divider, so three items give two dividers.
				if (i == items.size() - 1) {
					divider.setVisibility(View.GONE);
				} else {
					divider.setVisibility(View.VISIBLE);
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClicked(item);
					}
				});
				containerLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		} else {
			containerLayout.setVisibility(View.GONE);
		}

		String footerText = getFooterText();
		if (!TextUtils.isEmpty(footerText)) {
			footerLayout.setVisibility(View.VISIBLE);
			// Only the footer text is passed through formatText before it is displayed.
			footerText = com.qiyukf.nim.uikit.common.util.string.StringUtil.formatText(footerText);
			setRichText(this.footerText, footerText, isFooterRichText());

			// The footer divider appears only when something sits above it: a visible header or a
			// non-empty item list.
			if (headerLayout.getVisibility() == View.VISIBLE || containerLayout.getVisibility() == View.VISIBLE) {
				footerDivider.setVisibility(View.VISIBLE);
			} else {
				footerDivider.setVisibility(View.GONE);
			}
		} else {
			footerLayout.setVisibility(View.GONE);
		}

        if (hasEvaluate()) {
            evaluateLayout.setVisibility(View.VISIBLE);
            // Selection mirrors the stored state: 2 selects useful, 3 selects useless, and the
            // default of 1 selects neither.
            usefulButton.setSelected(getEvaluateState() == 2);
            uselessButton.setSelected(getEvaluateState() == 3);
            usefulButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an already selected button does nothing. Otherwise the state changes
                    // only if canEvaluate allows it; if not, a toast says rating is disabled.
                    if (!usefulButton.isSelected()) {
                        if (canEvaluate()) {
                            updateEvaluateState(2);
                        } else {
                            ToastUtils.showToast(R.string.ysf_robot_evaluate_disable);
                        }
                    }
                }
            });
            uselessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!uselessButton.isSelected()) {
                        if (canEvaluate()) {
                            updateEvaluateState(3);
                        } else {
                            ToastUtils.showToast(R.string.ysf_robot_evaluate_disable);
                        }
                    }
                }
            });
        } else {
            evaluateLayout.setVisibility(View.GONE);
        }
	}

    /**
     * Both ids are zero because bindContent sets the bubble background itself.
     */
    @Override
    protected final int getLeftBackgroundId() {
        return 0;
    }

    @Override
    protected final int getRightBackgroundId() {
        return 0;
    }

	protected abstract String getHeaderText();

	protected abstract String getFooterText();

	protected boolean isHeaderRichText() {
		return false;
	}

	protected boolean isFooterRichText() {
		return false;
	}

	protected boolean isItemEnabled() {
		return true;
	}

    /**
     * With these defaults rating is off: the bar is hidden, and even when a subclass shows it, no
     * change is allowed.
     */
    protected boolean hasEvaluate() {
        return false;
    }

    protected boolean canEvaluate() {
        return false;
    }

    /**
     * The base version only reselects the two buttons and stores nothing, so the next bind again
     * shows whatever getEvaluateState returns.
     */
    protected void updateEvaluateState(int evaluateState) {
        usefulButton.setSelected(evaluateState == 2);
        uselessButton.setSelected(evaluateState == 3);
    }

    protected int getEvaluateState() {
        return 1;
    }

	/**
	 * Rich text goes through RichTextHelper, limited to the bubble's maximum content width. Plain
	 * text has its emoticons replaced and its spans processed.
	 */
	private void setRichText(TextView textView, String text, boolean rich) {
		if (rich) {
			com.qiyukf.unicorn.util.richtext.RichTextHelper.setText(textView, text,
                    (int) textView.getResources().getDimension(R.dimen.ysf_bubble_content_max_width),
                    message.getSessionId());
		} else {
			textView.setText(SpanHelper.processSpans(context,
					EmojiUtils.replaceEmoticons(context, text, message.getSessionId())));
		}
	}

	/**
	 * A customized colour of 0 counts as unset and falls back to the built-in text colour.
	 */
	private static int getLeftTextColor(Context context) {
		UICustomization uiCustomization = UnicornCore.getOptions().uiCustomization;
		if (uiCustomization != null && uiCustomization.textMsgColorLeft != 0) {
			return uiCustomization.textMsgColorLeft;
		} else {
			return context.getResources().getColor(R.color.ysf_black_2b2b2b);
		}
	}

	/**
	 * As with the text colour, a customized link colour of 0 falls back to the built-in blue.
	 */
	private static int getLeftLinkColor(Context context) {
		UICustomization uiCustomization = UnicornCore.getOptions().uiCustomization;
		if (uiCustomization != null && uiCustomization.hyperLinkColorLeft != 0) {
			return uiCustomization.hyperLinkColorLeft;
		} else {
			return context.getResources().getColor(R.color.ysf_text_link_color_blue);
		}
	}
}
