package com.qiyukf.unicorn;

import android.content.Context;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.session.SessionManager;

/**
 * The customer-service module's core, created once by the app's start: it starts the IM client and
 * holds the options, the message center, the service center and the one session manager (which
 * registers the parser, the observers and the message holders).
 */
public final class UnicornCore {

    /**
     * Null until init; every static getter dereferences it, so calling one first throws
     * NullPointerException.
     */
    private static UnicornCore instance;

    private final Context context;
    private final YSFOptions options;
    private final MessageCenter messageCenter = new MessageCenter();
    private final ServiceCenter serviceCenter = new ServiceCenter();
    private SessionManager session;

    private UnicornCore(Context context, YSFOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Starts the module; null options take the defaults.
     */
    public static void init(Context context, YSFOptions options) {
        NIMClient.init(context);
        // Keeps the application context rather than the caller's, so the singleton never holds an
        // Activity. A second init replaces the whole instance, message center included.
        instance = new UnicornCore(context.getApplicationContext(), options == null ? new YSFOptions() : options);
        // Built after instance is assigned, so code run from its constructor can already use the
        // static getters.
        instance.session = new SessionManager(instance.context);
    }

    public static Context getContext() {
        return instance.context;
    }

    public static YSFOptions getOptions() {
        return instance.options;
    }

    public static SessionManager getSession() {
        return instance.session;
    }

    public static MessageCenter getMessageCenter() {
        return instance.messageCenter;
    }

    public static ServiceCenter getServiceCenter() {
        return instance.serviceCenter;
    }
}
