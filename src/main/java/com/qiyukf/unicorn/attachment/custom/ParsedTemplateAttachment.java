/*
 * Command 205 attachment; the parser returns it as it is, and callers read the decoded card
 * through getParsedTemplate.
 */
package com.qiyukf.unicorn.attachment.custom;

import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.message.attachment.annotation.AttachmentCmd;
import com.qiyukf.unicorn.message.attachment.annotation.JsonKey;
import com.qiyukf.nimlib.util.JsonHelper;
import com.qiyukf.unicorn.template.card.OrderListCard;

import org.json.JSONObject;

/**
 * The template string is decoded into an OrderListCard once the fields are filled.
 */
@AttachmentCmd(cmd = 205)
public class ParsedTemplateAttachment extends CustomAttachment {

  @JsonKey(name = "template")
  private String template;

  /**
   * Stays null until fillFields has run. It has no JsonKey, so toJson does not write it.
   */
  private OrderListCard parsedTemplate;

  public final OrderListCard getParsedTemplate() {
    return parsedTemplate;
  }

  @Override
  protected final void onParsed(JSONObject json) {
    super.onParsed(json);
    // fillFields has already set template at this point; each call builds a new card, replacing
    // any earlier one.
    JSONObject templateJson = JsonHelper.parse(template);
    parsedTemplate = new OrderListCard();
    parsedTemplate.parseJson(templateJson);
  }
}
