package com.qiyukf.unicorn.protocol.attachment.incoming;

import android.content.Context;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.cache.StatsCollector;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;
import com.qiyukf.unicorn.model.attachment.notice.Notice;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The server's answer to a session request: code 200 in session with a staff member, 201 no staff
 * available, 203 queued. The server's session id is kept as the session time.
 */
@AttachmentCmd(cmd = 2)
public class SessionResponseAttachment extends CustomAttachment implements Notice {

    /**
     * Code of the result the client makes up when the server does not answer in time.
     */
    public static final int CODE_TIMEOUT = 408;

    @JsonKey(name = "code")
    private int code;

    /**
     * The server's "sessionid" is kept as the session time, not as the IM session id below.
     */
    @JsonKey(name = "sessionid")
    private long sessionTime;

    @JsonKey(name = "robot")
    private int robotStatus;

    @JsonKey(name = "vip")
    private int vipFlag;

    /**
     * Sent as "before"; getNoticeText shows it for code 203.
     */
    @JsonKey(name = "before")
    private int queuePosition;

    @JsonKey(name = "waiting")
    private boolean queueWaiting;

    @JsonKey(name = "queueTag")
    private String queueTag;

    @JsonKey(name = "staffid")
    private long staffId;

    @JsonKey(name = "groupid")
    private long groupId;

    /**
     * The account id arrives under "exchange".
     */
    @JsonKey(name = "exchange")
    private String accountId;

    @JsonKey(name = "staffname")
    private String staffName;

    @JsonKey(name = "iconurl")
    private String staffIcon;

    @JsonKey(name = "sessionTag")
    private String sessionTag;

    @JsonKey(name = "config")
    private JSONObject config;

    @JsonKey(name = "stats")
    private JSONObject stats;

    /**
     * The IM session a locally made result belongs to.
     */
    private String sessionId;

    public int getCode() {
        return code;
    }

    public long getSessionTime() {
        return sessionTime;
    }

    public int getRobotStatus() {
        return robotStatus;
    }

    public int getVipFlag() {
        return vipFlag;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public boolean isQueueWaiting() {
        return queueWaiting;
    }

    public String getQueueTag() {
        return queueTag;
    }

    public long getStaffId() {
        return staffId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getStaffIcon() {
        return staffIcon;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    public Config getConfig() {
        // Each call builds a new Config from the JSON text; null when no config was sent.
        return config == null ? null : new Config(config.toString());
    }

    public StatsCollector.Stats getStats() {
        return stats == null ? null : new StatsCollector.Stats(stats);
    }

    /**
     * Turns this into the result of a request the server did not answer.
     */
    public void setTimeout() {
        // Only code changes; the other fields keep whatever they held before.
        code = CODE_TIMEOUT;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public CharSequence getNoticeText(Context context) {
        // 200 shows the staff name and 203 the queue position; every other code, 201 and 408
        // included, shows the no-staff text.
        return code == 200 ? context.getString(R.string.ysf_service_staff_joined, staffName)
                : code == 203 ? context.getString(R.string.ysf_service_in_queue, queuePosition)
                : context.getString(R.string.ysf_service_no_staff);
    }

    /**
     * The session's settings as the server sent them (JSON text).
     */
    public static class Config implements Serializable {

        /**
         * Kept as text rather than as a JSONObject, so Config can be serialized.
         */
        private final String json;

        public Config(String json) {
            this.json = json;
        }

        public String toJson() {
            return json;
        }
    }

    /**
     * An entry of the quick-entry cards the app hands in for a session; kept and handed back as is.
     */
    public static class CardItem implements Serializable {
    }
}
