/*
 * A product card whose five strings are read from the JSON keys named by its @JsonKey fields; it
 * has no setters, so the screens only read what arrived with the message.
 */
package com.qiyukf.unicorn.model.attachment.custom;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;

/**
 * A product card in the chat: title, picture, description, note and the page it opens.
 */
@AttachmentCmd(cmd = 24)
public class ProductAttachment extends CustomAttachment {

    @JsonKey(name = "title")
    private String title;

    @JsonKey(name = "picture")
    private String picture;

    /**
     * The JSON key is "desc" while the field and getter say description, so a rename must keep the
     * key.
     */
    @JsonKey(name = "desc")
    private String description;

    @JsonKey(name = "note")
    private String note;

    @JsonKey(name = "url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }
}
