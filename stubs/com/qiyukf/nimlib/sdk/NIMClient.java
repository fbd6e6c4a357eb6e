// Stand-in for the customer-service IM client's entry point (its server can't be had): hands out
// one instance of each local service.
package com.qiyukf.nimlib.sdk;

import android.content.Context;

import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.server.YsfServer;

import java.util.HashMap;
import java.util.Map;

public final class NIMClient {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    private NIMClient() {
    }

    /**
     * Starts a fresh client: services, observers, the local messages and the server link begin
     * empty.
     */
    public static synchronized void init(Context context) {
        services.clear();
        MessageDao.clear();
        YsfServer.reset();
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("no service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return (T) service;
    }
}
