package com.qiyukf.unicorn.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Names and avatars of the staff accounts messages are attributed to.
 */
public class StaffCache {

    private final Map<String, String[]> staff = new HashMap<>();

    /**
     * The account a session's staff-group messages come from.
     */
    public static String groupAccount(String sessionId) {
        // Example: session "42" gives "ysf_group_42".
        return "ysf_group_" + sessionId;
    }

    /**
     * The account a session's messages come from when no staff member is known.
     */
    public static String defaultAccount(String sessionId) {
        // The same session gives "ysf_staff_42"; the differing prefixes keep group and default
        // accounts apart.
        return "ysf_staff_" + sessionId;
    }

    public void put(String account, String name, String icon) {
        // Null accounts are dropped; a repeated account replaces the earlier name and icon.
        if (account != null) {
            staff.put(account, new String[]{name, icon});
        }
    }
}
