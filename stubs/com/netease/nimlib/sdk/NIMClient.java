// Stand-in for the IM SDK's client entry (the IM server can't be had here): hands out the
// local services.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceImpl;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static void init(Context appContext) {
        services.put(MsgService.class, new MsgServiceImpl());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) services.get(clazz);
    }
}
