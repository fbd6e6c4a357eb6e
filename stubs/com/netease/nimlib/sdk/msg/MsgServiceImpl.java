// Stand-in for the IM SDK's message service: keeps the local anti-spam word list that the IM
// server would hand the client, and matches text against it.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.LocalAntiSpamResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class MsgServiceImpl implements MsgService {

    private final Map<String, Integer> words = new LinkedHashMap<>();

    /** Adds a word of the local list with its operator (1 replace, 2 block, 3 flag). */
    public void addLocalAntiSpamWord(String word, int operator) {
        words.put(word, operator);
    }

    @Override
    public LocalAntiSpamResult checkLocalAntiSpam(String content, String replacement) {
        if (content == null) {
            return null;
        }
        int operator = 0;
        String result = content;
        for (Map.Entry<String, Integer> e : words.entrySet()) {
            if (!content.contains(e.getKey())) {
                continue;
            }
            if (operator == 0) {
                operator = e.getValue();
            }
            if (e.getValue() == 1) {
                result = result.replace(e.getKey(), replacement);
            }
        }
        return operator == 0 ? null : new LocalAntiSpamResult(operator, result);
    }
}
