/*
 * Maps attachment fields marked with JsonKey to and from JSON by reflection, and takes a command
 * number from the AttachmentCmd annotation. fillFields copies values in by field type and then
 * calls the onParsed hook. toJson writes the cmd and each non-null marked field back out. The two
 * stay in step as long as each field keeps the same JsonKey name.
 */
package com.qiyukf.unicorn.attachment;

import android.content.Context;

import com.qiyukf.nimlib.util.JsonHelper;

import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CustomAttachment extends BaseAttachment {

    /**
     * Yields 0 for a subclass without AttachmentCmd; CustomAttachmentParser also skips such a
     * class, because its registry keys on the same annotation.
     */
    public final int getCmd() {
        AttachmentCmd annotation = getClass().getAnnotation(AttachmentCmd.class);
        return (annotation != null) ? annotation.cmd() : 0;
    }

    public void fillFields(JSONObject json) {
        // getDeclaredFields lists only the concrete class's own fields, so JsonKey fields declared
        // on an intermediate superclass are neither filled here nor written by toJson.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            JsonKey annotation = field.getAnnotation(JsonKey.class);
            if (annotation != null) {
                try {
                    field.setAccessible(true);
                    if (field.getType() == String.class) {
                        field.set(this, JsonHelper.getString(json, annotation.name()));
                    } else if (field.getType() == int.class || field.getType() == Integer.class) {
                        field.set(this, JsonHelper.getInt(json, annotation.name()));
                    } else if (field.getType() == long.class || field.getType() == Long.class) {
                        field.set(this, JsonHelper.getLong(json, annotation.name()));
                    } else if (field.getType() == float.class || field.getType() == Float.class) {
                        // The JSON number is read as a double and narrowed, so any precision
                        // beyond float is lost.
                        field.set(this, (float) JsonHelper.getDouble(json, annotation.name()));
                    } else if (field.getType() == double.class || field.getType() == Double.class) {
                        field.set(this, JsonHelper.getDouble(json, annotation.name()));
                    } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                        // Booleans go through the string form: Boolean.valueOf gives true only for
                        // "true" in any letter case, and false for anything else, including null.
                        field.set(this, Boolean.valueOf(JsonHelper.getString(json, annotation.name())));
                    } else if (field.getType() == JSONObject.class) {
                        field.set(this, JsonHelper.getJSONObject(json, annotation.name()));
                    } else if (field.getType() == JSONArray.class) {
                        field.set(this, JsonHelper.getJSONArray(json, annotation.name()));
                    }
                } catch (Exception e) {
                    // A failure on one field is printed and the loop moves on, so the other fields
                    // are still filled; fields whose type matches none of the branches above are
                    // left untouched.
                    e.printStackTrace();
                }
            }
        }

        // Runs only after every marked field has been set, so subclasses can derive extra state
        // from the filled fields.
        onParsed(json);
    }

    protected void onParsed(JSONObject json) {

    }

    @Override
    public String getSessionListContent(Context context) {
        return "[" + context.getString(com.qiyukf.unicorn.R.string.ysf_custom_attachment) + "]";
    }

    @Override
    public boolean countToUnread() {
        return false;
    }

    @Override
    public String getNotifyContent(Context context, String sessionId) {
        return context.getString(com.qiyukf.unicorn.R.string.ysf_custom_attachment);
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        // The cmd is written next to the fields so that the same JSON can select this class again
        // when parsed.
        JsonHelper.put(json, "cmd", getCmd());
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            JsonKey annotation = field.getAnnotation(JsonKey.class);
            if (annotation != null) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    // Null fields are left out rather than written as JSON null.
                    if (value != null) {
                        json.put(annotation.name(), value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return json.toString();
    }
}
