// Stand-in for the call engine's HTTP request to the room server. No room server can be reached
// here, so every request answers its callback with an error.
package com.netease.nrtc.base.http;

import java.util.Map;

public final class HttpRequest {

    /** Receives the outcome of a request. */
    public interface Callback {
        /**
         * @param code the HTTP status, or -1 when no answer came
         * @param response the body of the answer, or the error message
         */
        void onResult(int code, String response);
    }

    public final String url;
    public final String body;
    public Map<String, String> headers;
    /** Timeout in milliseconds. */
    public int timeout;
    private final Callback callback;

    public HttpRequest(String url, String body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /** The request as a task for a worker thread: it reports that no server answered. */
    public Runnable createTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(-1, "no room server: " + url);
                }
            }
        };
    }
}
