// Stand-in for the customer-service IM client's pending-call handle.
package com.qiyukf.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallbackWrapper<T> callback);
}
