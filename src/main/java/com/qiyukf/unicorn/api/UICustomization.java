package com.qiyukf.unicorn.api;

/**
 * The chat screen's look; 0 means the built-in value.
 */
public class UICustomization {

    /**
     * 0 dark title bar, 1 light.
     */
    public int titleBarStyle;

    /**
     * Since 0 means built-in, a fully transparent colour (ARGB 0) cannot be chosen.
     */
    public int textMsgColorLeft;

    public int hyperLinkColorLeft;

    public float tipsTextSize;

    public int tipsTextColor;

    public int msgRichTextItemBackgroundLeft;

    public int msgRichTextItemBackgroundRight;
}
