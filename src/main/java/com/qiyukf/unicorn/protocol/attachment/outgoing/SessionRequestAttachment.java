/*
 * Builds command 1, which asks for a service session. The caller fills the fields through the
 * setters, and each field is written to JSON under the key its annotation names. Several keys
 * differ from the field names, so check the annotation when matching fields to server keys. Unset
 * numeric fields go out as 0, and unset strings stay null unless setDefaults replaces them.
 */
package com.qiyukf.unicorn.protocol.attachment.outgoing;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * Asks the server for a service session, with where the user came from and whom they want.
 */
@AttachmentCmd(cmd = 1)
public class SessionRequestAttachment extends CustomAttachment {

    @JsonKey(name = "appid")
    private String packageName;

    @JsonKey(name = "uri")
    private String uri;

    @JsonKey(name = "title")
    private String title;

    @JsonKey(name = "custom")
    private String custom;

    /**
     * The platform goes out under the key "fromType", not "platform".
     */
    @JsonKey(name = "fromType")
    private String platform;

    @JsonKey(name = "deviceInfo")
    private String deviceInfo;

    /**
     * The SDK version goes out under the key "version".
     */
    @JsonKey(name = "version")
    private String sdkVersion;

    @JsonKey(name = "robot")
    private int robotFlag;

    @JsonKey(name = "vipLevel")
    private int vipLevel;

    @JsonKey(name = "groupid")
    private long groupId;

    @JsonKey(name = "staffid")
    private long staffId;

    @JsonKey(name = "faqGroupId")
    private long faqGroupId;

    @JsonKey(name = "robotFirst")
    private int robotFirst;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setRobotFlag(int robotFlag) {
        this.robotFlag = robotFlag;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public void setFaqGroupId(long faqGroupId) {
        this.faqGroupId = faqGroupId;
    }

    /**
     * Asks for the robot before the targeted staff.
     */
    public void setRobotFirst() {
        // robotFirst stays 0 unless this is called, and nothing here sets it back to 0.
        robotFirst = 1;
    }

    /**
     * Sends the source texts that were not given as empty text, so the server always gets them.
     */
    public void setDefaults() {
        // Only null values are replaced, so a uri set earlier is kept as it is. Call this after
        // the setters: a setter called later can put null back.
        uri = uri == null ? "" : uri;
        title = title == null ? "" : title;
        custom = custom == null ? "" : custom;
    }
}
