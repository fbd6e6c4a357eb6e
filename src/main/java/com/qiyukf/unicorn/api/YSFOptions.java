package com.qiyukf.unicorn.api;

/**
 * What the app sets up for the customer-service module at start-up.
 */
public class YSFOptions {

    /**
     * Colours and sizes of the chat screen; defaults when left unchanged.
     */
    public UICustomization uiCustomization = new UICustomization();

    /**
     * Told when the user taps a link in a message; null opens the link in a viewer.
     */
    public OnMessageItemClickListener onMessageItemClickListener;

    /**
     * Told when the user taps a link in a robot card; null ignores such taps.
     */
    public OnBotEventListener onBotEventListener;
}
