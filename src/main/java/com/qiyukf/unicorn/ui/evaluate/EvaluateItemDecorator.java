package com.qiyukf.unicorn.ui.evaluate;

import android.view.View;

/**
 * Restyles the title-bar menu's evaluate item after the menu has created (and disabled) it.
 */
public interface EvaluateItemDecorator {
    /**
     * Gets the item's view while it is still disabled. Enabling it again is up to the decorator.
     */
    void decorate(View itemView);
}
