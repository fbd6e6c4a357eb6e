package com.qiyukf.unicorn.protocol.attachment.incoming;

import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.attachment.custom.CardElement;
import com.qiyukf.unicorn.cache.StatsCollector;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server asks the user to choose a staff group; choosing an item requests a session with it.
 */
@AttachmentCmd(cmd = 90)
public class SatisfactionAttachment extends CustomAttachment {

    @JsonKey(name = "label")
    private String headerText;

    @JsonKey(name = "iconurl")
    private String staffIcon;

    @JsonKey(name = "list")
    private JSONArray list;

    /**
     * Raw statistics; getStats wraps them in a new Stats on each call and returns null when they
     * are absent.
     */
    @JsonKey(name = "stats")
    private JSONObject stats;

    /**
     * "true" once the user has chosen; the choice can be made once.
     */
    @JsonKey(name = "submitted")
    private boolean submitted;

    /**
     * Transient: null before parsing and after deserialization, until onParsed runs again.
     */
    private transient List<Item> items;

    @Override
    protected void onParsed(JSONObject json) {
        // items is always rebuilt from list, never edited on its own.
        items = parseList(Item.class, list);
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getStaffIcon() {
        return staffIcon;
    }

    public List<Item> getItems() {
        return items;
    }

    public StatsCollector.Stats getStats() {
        return stats == null ? null : new StatsCollector.Stats(stats);
    }

    /**
     * The choice is open until submitted.
     */
    public boolean isActive() {
        // Both this and isItemEnabled mirror submitted, so they always agree.
        return !submitted;
    }

    public boolean isItemEnabled() {
        return !submitted;
    }

    public void markSubmitted() {
        // One-way: nothing here resets submitted, so the choice stays closed.
        submitted = true;
    }

    /**
     * The staff member and group a session request targets; 0 means no preference.
     */
    public static class StaffInfo implements CardElement {

        private long groupId;
        private long staffId;
        /**
         * custom is public while the ids are read through getters; all three come from the same
         * item JSON.
         */
        public String custom;

        public long getGroupId() {
            return groupId;
        }

        public long getStaffId() {
            return staffId;
        }

        @Override
        public void parseJson(JSONObject jsonObject) {
            // Read from "groupid" and "staffid"; 0 targets no particular group or staff member.
            groupId = JsonHelper.getLong(jsonObject, "groupid");
            staffId = JsonHelper.getLong(jsonObject, "staffid");
            custom = JsonHelper.getString(jsonObject, "custom");
        }
    }

    /**
     * One choice: its label plus the staff it targets.
     */
    public static class Item extends StaffInfo {

        public String text;

        @Override
        public void parseJson(JSONObject jsonObject) {
            // The super call reads the ids and custom first; the label comes from "label", the
            // same key as the top-level header.
            super.parseJson(jsonObject);
            text = JsonHelper.getString(jsonObject, "label");
        }
    }
}
