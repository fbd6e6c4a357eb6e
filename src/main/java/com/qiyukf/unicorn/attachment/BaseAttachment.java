/*
 * Provides static helpers that turn org.json arrays and objects into lists and instances for
 * attachment subclasses, building each CardElement reflectively and letting its own parseJson fill
 * it.
 */
package com.qiyukf.unicorn.attachment;

import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;
import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.attachment.custom.CardElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for chat message attachments, with helpers that turn JSON into CardElement objects
 * through their no-argument constructor.
 */
public abstract class BaseAttachment implements MsgAttachment {
    /**
     * Returns null when the JSON object is null or when instantiation or parseJson throws; the
     * exception is only printed.
     */
    protected static <T extends CardElement> T parseObject(Class<T> clazz, JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                // Class.newInstance needs an accessible no-argument constructor; an abstract type,
                // or one without such a constructor, lands in the catch and yields null.
                T parsable = clazz.newInstance();
                parsable.parseJson(jsonObject);
                return parsable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null, since a null array gives an empty list. The try wraps the whole loop, so
     * the first element that fails to build or parse ends it: items already added are kept and
     * later ones are dropped, e.g. a failure at index 2 of 5 returns 2 items.
     */
    protected static <T extends CardElement> List<T> parseList(Class<T> clazz, JSONArray jsonArray) {
        List<T> list = new ArrayList<>();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = JsonHelper.getJSONObject(jsonArray, i);
                    T parsable = clazz.newInstance();
                    parsable.parseJson(jsonObject);
                    list.add(parsable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A null array gives an empty list; otherwise each index is read through JsonHelper.getString,
     * in array order.
     */
    protected static List<String> parseStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(JsonHelper.getString(jsonArray, i));
            }
        }
        return list;
    }
}
