// Stand-in for the IM SDK's message service: the local anti-spam check.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.LocalAntiSpamResult;

public interface MsgService {

    /**
     * Checks the text against the local word list. Returns null when no word matches; else the
     * first matching word's operator (1: replace, with the content where every matching word is
     * replaced by the replacement; 2: block; 3: send flagged).
     */
    LocalAntiSpamResult checkLocalAntiSpam(String content, String replacement);
}
