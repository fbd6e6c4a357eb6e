/*
 * A ClickableSpan whose tap opens its link content in whichever app handles a VIEW intent for that
 * URI; subclasses set the link through setLinkContent.
 */
package com.qiyukf.nim.uikit.session.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable piece of text whose click opens its link content (a URL) in a viewer.
 */
public class ClickableTextBase extends ClickableSpan {

    protected final Context context;
    protected final String content;
    private String linkContent;

    public ClickableTextBase(Context context, String content) {
        this.context = context;
        this.content = content;
    }

    protected void setLinkContent(String linkContent) {
        this.linkContent = linkContent;
    }

    @Override
    public void onClick(View widget) {
        // With no link set, a tap does nothing.
        if (TextUtils.isEmpty(linkContent)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkContent));
        // Needed because the stored context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app handles the URI, the exception is swallowed and the tap does
        // nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
