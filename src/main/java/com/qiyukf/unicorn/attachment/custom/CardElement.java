package com.qiyukf.unicorn.attachment.custom;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A part of a card or template that is read from its JSON object after a no-argument constructor.
 */
public interface CardElement extends Serializable {
    /**
     * Fills the fields of a fresh no-argument instance from jsonObject.
     */
    void parseJson(JSONObject jsonObject);
}
