package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import org.json.JSONObject;

/**
 * A command to the room server; turns the HTTP answer into the handler's result.
 */
final class RoomServerRequest {

    /**
     * The callback for the HTTP request. An answer with status 200 carries the server's own
     * {@code code} and {@code msg} (status 200 and the raw body when it holds none); any other
     * status, or -1 when no answer came, is passed on with the error text.
     */
    HttpRequest.Callback createCallback(final IRtcRoomServerHandler handler) {
        return new HttpRequest.Callback() {
            @Override
            public void onResult(int code, String response) {
                Trace.info("RoomServerRequest", "answer: " + code + ", " + response);
                // The answer is logged even when no handler waits for it.
                if (handler == null) {
                    return;
                }
                if (code != 200) {
                    handler.onResult(code, response);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // Missing fields fall back to the HTTP status and raw body: {"msg":"ok"} gives
                    // 200 and "ok", and {"code":417} gives 417 and the whole body.
                    handler.onResult(json.optInt("code", code), json.optString("msg", response));
                } catch (Exception e) {
                    // A body that isn't a JSON object is passed on as status 200 with the raw
                    // text.
                    handler.onResult(code, response);
                }
            }
        };
    }
}
