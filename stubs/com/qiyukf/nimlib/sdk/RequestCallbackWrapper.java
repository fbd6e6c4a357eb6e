// Stand-in for the customer-service IM client's request callback: one result for every outcome.
package com.qiyukf.nimlib.sdk;

public abstract class RequestCallbackWrapper<T> {

    /**
     * @param code 200 on success, otherwise the failure code
     */
    public abstract void onResult(int code, T result, Throwable exception);
}
