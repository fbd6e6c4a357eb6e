package com.qiyukf.unicorn;

import android.content.Context;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.unicorn.api.YSFOptions;

/**
 * The customer-service module's core, created once by the app's start: it starts the IM client and
 * holds the options, the message center and the service center.
 */
public final class UnicornCore {

    private static UnicornCore instance;

    private final Context context;
    private final YSFOptions options;
    private final MessageCenter messageCenter = new MessageCenter();
    private final ServiceCenter serviceCenter = new ServiceCenter();

    private UnicornCore(Context context, YSFOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Starts the module; null options take the defaults.
     */
    public static void init(Context context, YSFOptions options) {
        NIMClient.init(context);
        instance = new UnicornCore(context.getApplicationContext(), options == null ? new YSFOptions() : options);
    }

    public static Context getContext() {
        return instance.context;
    }

    public static YSFOptions getOptions() {
        return instance.options;
    }

    public static MessageCenter getMessageCenter() {
        return instance.messageCenter;
    }

    public static ServiceCenter getServiceCenter() {
        return instance.serviceCenter;
    }
}
