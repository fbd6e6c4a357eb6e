/*
 * Builds the action menu of a title bar inside a container view group. attach must run first to
 * supply the container and context; setMenuItems then fills a horizontal row. With fewer than
 * three items, every item is shown in the row. With three or more, only the first is shown,
 * followed by a "more" icon that opens a drop-down popup holding the rest and dims the activity
 * window while the popup is open. Each item click closes the popup and reports the item to the
 * listener. Icons and text colours follow the light or dark title-bar style.
 */
package com.qiyukf.unicorn.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.ui.evaluate.EvaluateItemDecorator;
import com.qiyukf.unicorn.util.ViewUtils;

import java.util.List;

public final class TitleBarActionMenu {
    private UICustomization uiCustomization;

    /**
     * Set by attach; setMenuItems returns at once while this is null.
     */
    private ViewGroup container;
    /**
     * The last list shown, compared element by element so an unchanged list is not rebuilt. attach
     * resets it to null so the next list always rebuilds.
     */
    private List<ActionMenuItem> menuItems;
    private EvaluateItemDecorator itemDecorator;
    /**
     * The horizontal row that attach puts into the container; its children are replaced whenever
     * the item list changes.
     */
    LinearLayout menuLayout;
    /**
     * Created only when a list of three or more items is laid out; it holds every item except the
     * first.
     */
    PopupWindow popupWindow;
    TitleBarActionMenuListener listener;
    /**
     * Taken from the attached container and null until attach; it is used to inflate views and,
     * when it is an Activity, to dim the window.
     */
    Context context;

    public TitleBarActionMenu(UICustomization uiCustomization) {
        this.uiCustomization = uiCustomization;
    }

    /**
     * Inflates one item view, using the compact row layout or the folded popup layout. Light icons
     * and light text colours apply only in the row under the light style; the popup always uses
     * the dark set. When an icon URL is present, it is loaded over the resource icon at the
     * title-bar icon size.
     */
    private View createItemView(final ActionMenuItem item, boolean inPopup) {
        View view = LayoutInflater.from(context).inflate(inPopup ? R.layout.ysf_service_action_menu_item_folded :
                        R.layout.ysf_service_action_menu_item,
                null);
        ImageView icon = (ImageView) view.findViewById(R.id.ysf_action_menu_icon);
        TextView title = (TextView) view.findViewById(R.id.ysf_action_menu_title);
        title.setText(item.getTitle());
        if (!inPopup && isLightStyle()) {
            icon.setImageResource(item.getIconResIdLight());
            title.setTextColor(context.getResources().getColorStateList(R.color.ysf_title_bar_text_color_light_selector));
        } else {
            icon.setImageResource(item.getIconResId());
            title.setTextColor(context.getResources().getColorStateList(R.color.ysf_title_bar_text_color_dark_selector));
        }

        if (!TextUtils.isEmpty(item.getIconUrl())) {
            int size = (int) context.getResources().getDimension(R.dimen.ysf_title_bar_icon_size);
            com.qiyukf.nim.uikit.ImageLoadHelper.loadInto(item.getIconUrl(), icon, size, size);
        }

        // Ellipsis items cut their title to at most three ems and end it with an ellipsis.
        if (item.getType() == ActionMenuItem.ItemType.ELLIPSIS) {
            title.setMaxEms(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }

        ViewUtils.setViewEnabled(view, item.isEnabled());

        // EVALUATE items are always disabled here, whatever isEnabled returned just above. The
        // decorator, if one is set, then restyles the view.
        if (item.getType() == ActionMenuItem.ItemType.EVALUATE) {
            ViewUtils.setViewEnabled(view, false);
            if (itemDecorator != null) {
                itemDecorator.decorate(view);
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the listener runs, so tapping a folded item also
                // hides the popup.
                dismissPopup();
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            }
        });

        return view;
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Fills the popup from item 1 onward, because item 0 stays in the row. A 0.5dp divider goes
     * before each popup item except the first. For five items, the popup holds items 1 to 4 with
     * three dividers.
     */
    private void buildFoldedMenu(List<ActionMenuItem> items) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.ysf_menu_panel_background);

        for (int i = 1; i < items.size(); i++) {
            ActionMenuItem item = items.get(i);
            if (i > 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.ysf_include_divider, layout, false);
                layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(0.5F));
            }
            layout.addView(createItemView(item, true), LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(100.0F));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(layout);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // Dismissal puts the window back to full opacity, undoing the dimming applied when the
        // popup opens. Only an Activity context has a window to change.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (context instanceof Activity) {
                    Window window = ((Activity) context).getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1f;
                    window.setAttributes(params);
                }
            }
        });
    }

    private boolean isLightStyle() {
        // A style value of 1 selects the light set. With no customization, or any other value, the
        // dark set is used.
        return uiCustomization != null && uiCustomization.titleBarStyle == 1;
    }

    /**
     * A null viewGroup is ignored and the menu stays unattached. Any existing children of the
     * container are removed.
     * The items are forgotten, so that the next setMenuItems fills the new layout.
     */
    public void attach(ViewGroup viewGroup) {
        if (viewGroup != null) {
            container = viewGroup;
            context = viewGroup.getContext();
            menuLayout = new LinearLayout(context);
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            menuLayout.setGravity(Gravity.CENTER_VERTICAL);
            menuLayout.setPadding(com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(10.0F), 0,
                    com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(10.0F), 0);
            container.removeAllViews();
            container.addView(menuLayout);
            menuItems = null;
        }
    }

    public void setListener(TitleBarActionMenuListener listener) {
        this.listener = listener;
    }

    public void setItemDecorator(EvaluateItemDecorator itemDecorator) {
        this.itemDecorator = itemDecorator;
    }

    /**
     * Rebuilds only when the new list differs from the last one in size, or in any element by
     * equals. An equal list keeps the current views and popup.
     */
    public void setMenuItems(List<ActionMenuItem> menuItems) {
        if (container == null) {
            return;
        }

        boolean update = false;
        if (this.menuItems == null || this.menuItems.size() != menuItems.size()) {
            update = true;
        } else {
            for (int i = 0; i < this.menuItems.size(); i++) {
                if (!this.menuItems.get(i).equals(menuItems.get(i))) {
                    update = true;
                    break;
                }
            }
        }

        if (!update) {
            return;
        }

        this.menuItems = menuItems;
        // Any open popup from the earlier list is closed before its content is replaced.
        dismissPopup();

        // Each item receives the attached context before any view is built from it.
        for (ActionMenuItem item : this.menuItems) {
            item.setContext(context);
        }

        menuLayout.removeAllViews();
        // One or two items are all shown in the row, and each after the first gets a 10dp left
        // margin. Three or more items switch to the folded layout.
        if (this.menuItems.size() < 3) {
            for (int i = 0; i < this.menuItems.size(); i++) {
                View itemView = createItemView(this.menuItems.get(i), false);
                if (i > 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(10.0F);
                    itemView.setLayoutParams(params);
                }
                menuLayout.addView(itemView);
            }
        } else {
            View itemView = createItemView(this.menuItems.get(0), false);
            menuLayout.addView(itemView);

            ImageView moreIcon = new ImageView(context);
            moreIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            moreIcon.setImageResource(isLightStyle() ? R.drawable.ysf_ic_menu_more_light : R.drawable.ysf_ic_menu_more_dark);
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup opens below the row, shifted 30dp left and 10dp down. The window
                    // is dimmed to half opacity until the dismiss listener restores it.
                    if (popupWindow != null) {
                        popupWindow.showAsDropDown(menuLayout,
                                -com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(30.0F),
                                com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(10.0F));
                        if (context instanceof Activity) {
                            Window window = ((Activity) context).getWindow();
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.alpha = 0.5f;
                            window.setAttributes(params);
                        }
                    }
                    // A fresh MORE item is reported on every tap of the icon, in addition to
                    // opening the popup.
                    if (listener != null) {
                        listener.onMenuItemClick(new ActionMenuItem(ActionMenuItem.ItemType.MORE));
                    }
                }
            });
            int size = (int) context.getResources().getDimension(R.dimen.ysf_title_bar_icon_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = com.qiyukf.nim.uikit.common.util.screen.ScreenUtils.dpToPx(10.0F);
            menuLayout.addView(moreIcon, params);
            // The popup is rebuilt from the new list each time the folded layout is chosen.
            buildFoldedMenu(this.menuItems);
        }
    }

    public interface TitleBarActionMenuListener {
        void onMenuItemClick(ActionMenuItem item);
    }
}
