package com.qiyukf.unicorn.api;

import java.io.Serializable;

/**
 * Where the user opened the customer service from, and whom they want to reach; a zero group or
 * staff id means no preference.
 */
public class ConsultSource implements Serializable {

    /**
     * Page the user came from.
     */
    public String uri;

    public String title;

    /**
     * Free text the app passes on to staff.
     */
    public String custom;

    public long groupId;

    public long staffId;

    public long faqGroupId;

    /**
     * Start with the robot even when a group or staff member is targeted.
     */
    public boolean robotFirst;

    public int vipLevel;

    /**
     * Ids start at 0, so a new source targets no group or staff member; robotFirst starts false.
     */
    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
