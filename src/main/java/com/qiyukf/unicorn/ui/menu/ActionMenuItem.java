package com.qiyukf.unicorn.ui.menu;

import android.content.Context;

import com.qiyukf.unicorn.R;

/**
 * An item of the chat screen's title-bar menu. Its title and icons come from its type; the title
 * is read through the context the menu sets before showing it.
 */
public class ActionMenuItem {

    /**
     * Each type holds a title string, a dark icon and a light icon. 0 means the type has none of
     * that resource.
     */
    public enum ItemType {
        /** Leaves the chat. */
        CLOSE(R.string.ysf_menu_close, R.drawable.ysf_ic_menu_close_dark, R.drawable.ysf_ic_menu_close_light),
        /** Shown with its title cut to three characters. */
        ELLIPSIS(0, 0, 0),
        /**
         * The menu creates this item disabled; an EvaluateItemDecorator may restyle it afterwards.
         */
        EVALUATE(R.string.ysf_menu_evaluate, R.drawable.ysf_ic_menu_evaluate_dark, R.drawable.ysf_ic_menu_evaluate_light),
        /** The "more" icon that opens the folded items. */
        MORE(0, R.drawable.ysf_ic_menu_more_dark, R.drawable.ysf_ic_menu_more_light);

        final int titleResId;
        final int iconResId;
        final int iconResIdLight;

        ItemType(int titleResId, int iconResId, int iconResIdLight) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconResIdLight = iconResIdLight;
        }
    }

    private final ItemType type;
    private Context context;

    public ActionMenuItem(ItemType type) {
        this.type = type;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        // Empty for a type without a title, and also until setContext has been called.
        return type.titleResId == 0 || context == null ? "" : context.getString(type.titleResId);
    }

    public int getIconResId() {
        return type.iconResId;
    }

    public int getIconResIdLight() {
        return type.iconResIdLight;
    }

    /** A remote icon replacing the resource icon; none for the built-in types. */
    public String getIconUrl() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Items are equal by type alone, so two CLOSE items count as the same item. hashCode
        // follows type to match.
        return o instanceof ActionMenuItem && ((ActionMenuItem) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
