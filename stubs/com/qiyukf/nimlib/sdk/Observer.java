// Stand-in for the customer-service IM client's event observer.
package com.qiyukf.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
