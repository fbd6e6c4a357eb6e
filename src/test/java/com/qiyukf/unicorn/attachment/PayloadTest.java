/*
 * Checks how CustomAttachmentParser turns payload JSON into attachment classes chosen by "cmd",
 * and for cmd 203 by "type" and the template's "id". It also covers encoding through toJson, cmd
 * 202 reply templates that round-trip, the cmd 205 order-list page, and the clickable option and
 * link helpers. Decoding goes through the parse and card helpers, while the first test calls the
 * parser's parse method directly. The last tests fix the parsing rules: missing or null keys keep
 * defaults, booleans are read from text, and a list stops at its first bad element.
 */
package com.qiyukf.unicorn.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextPaint;

import com.qiyukf.unicorn.attachment.custom.ActionAttachment;
import com.qiyukf.unicorn.attachment.custom.ParsedTemplateAttachment;
import com.qiyukf.unicorn.h.link.ClickableOptionSpan;
import com.qiyukf.unicorn.h.link.ClickableTextHelper;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.NoticeAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.QueueStatusAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.ReportRequestAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionEndAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionResponseAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.SessionRequestAttachment;
import com.qiyukf.unicorn.template.card.ActionListCard;
import com.qiyukf.unicorn.template.card.ActivePageCard;
import com.qiyukf.unicorn.template.card.ErrorMsgCard;
import com.qiyukf.unicorn.template.card.OrderDetailCard;
import com.qiyukf.unicorn.template.card.OrderListCard;
import com.qiyukf.unicorn.template.card.OrderLogisticCard;
import com.qiyukf.unicorn.template.card.OrderStatusCard;
import com.qiyukf.unicorn.template.card.RefundDetailCard;
import com.qiyukf.unicorn.template.message.GoodsTemplate;
import com.qiyukf.unicorn.template.message.TextTemplate;
import com.qiyukf.unicorn.util.richtext.OptionClickListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Message payloads: decode, encode, bot cards and replies, paging, clickable options; then the
 * parsing rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    /**
     * Returns null rather than throwing for an unknown cmd, malformed JSON or null input, as the
     * first test asserts.
     */
    private static BaseAttachment parse(String json) {
        return CustomAttachmentParser.getInstance().parseAttachment(json);
    }

    /** A cmd-203 payload carrying the template JSON as text. */
    private static BaseAttachment card(String template) {
        // Quoting makes the template a JSON string value, which is the shape the parser expects
        // under cmd 203, type "11".
        return parse("{\"cmd\":203,\"type\":\"11\",\"template\":" + JSONObject.quote(template) + "}");
    }

    @Test
    public void decodeGivesTheClassOfEachSessionCmdWithItsFields() {
        // The JSON key "sessionid" surfaces through getSessionTime, so a key name and its getter
        // need not match.
        SessionResponseAttachment result = (SessionResponseAttachment) CustomAttachmentParser.getInstance()
                .parse("{\"cmd\":2,\"code\":200,\"sessionid\":77,\"staffname\":\"Li\",\"staffid\":5}");
        assertEquals(200, result.getCode());
        assertEquals(77, result.getSessionTime());
        assertEquals("Li", result.getStaffName());
        assertEquals(5, result.getStaffId());
        // Each cmd has its own class and fields: 6 reads "closetype", 15 reads "before" as the
        // queue position, 90 reads "label" as the header text, 163 carries no fields and 502 reads
        // "content".
        assertEquals(1, ((SessionEndAttachment) parse("{\"cmd\":6,\"closetype\":1}")).getCloseType());
        assertEquals(3, ((QueueStatusAttachment) parse("{\"cmd\":15,\"code\":200,\"before\":3}")).getPosition());
        assertEquals("pick", ((SatisfactionAttachment) parse("{\"cmd\":90,\"label\":\"pick\"}")).getHeaderText());
        assertTrue(parse("{\"cmd\":163}") instanceof ReportRequestAttachment);
        assertEquals("hi", ((NoticeAttachment) parse("{\"cmd\":502,\"content\":\"hi\"}")).getContent());
        // An unknown cmd, text that is not JSON and a null input all decode to null.
        assertNull(parse("{\"cmd\":999}"));
        assertNull(parse("{not json"));
        assertNull(parse(null));
    }

    @Test
    public void encodeWritesCmdAndNonNullKeyedFields() throws Exception {
        SessionRequestAttachment request = new SessionRequestAttachment();
        request.setTitle("shop");
        request.setStaffId(9);
        // toJson(true) output is parsed back, so the test checks the JSON the server would receive
        // rather than object fields.
        JSONObject json = new JSONObject(request.toJson(true));
        assertEquals(1, json.getInt("cmd"));
        assertEquals("shop", json.getString("title"));
        assertEquals(9, json.getLong("staffid"));
        // "uri" was never set, so it is left out: null fields are not written as JSON null.
        assertFalse(json.has("uri"));

        // A decoded card encodes as its whole cmd 203 payload, so "cmd" and "type" come back with
        // the card.
        OrderListCard card = (OrderListCard) card("{\"id\":\"order_list\",\"label\":\"L\"}");
        JSONObject viaOwner = new JSONObject(card.toJson(true));
        assertEquals(203, viaOwner.getInt("cmd"));
        assertEquals("11", viaOwner.getString("type"));
    }

    @Test
    public void botCardsOfEachIdComeBackWithTheirFields() {
        // Card fields use wire names: "p_name" is read as the item name, next to "type" and
        // "target".
        ActionListCard actions = (ActionListCard) card("{\"id\":\"action_list\",\"label\":\"A\","
                + "\"list\":[{\"p_name\":\"n1\",\"type\":\"url\",\"target\":\"t\"}]}");
        assertEquals("n1", actions.getItems().get(0).getName());
        assertEquals("url", actions.getItems().get(0).getType());
        ActivePageCard page = (ActivePageCard) card("{\"id\":\"active_page\",\"img\":\"i\",\"action\":{\"label\":\"go\",\"url\":\"u\"}}");
        assertEquals("i", page.getImage());
        assertEquals("u", page.getAction().getUrl());
        assertEquals("oops", ((ErrorMsgCard) card("{\"id\":\"error_msg\",\"label\":\"oops\"}")).getLabel());
        // The "date" array is read as a list of strings, kept in wire order.
        OrderDetailCard detail = (OrderDetailCard) card("{\"id\":\"order_detail\",\"user_name\":\"u\",\"orderNo\":\"7\",\"date\":[\"d1\",\"d2\"]}");
        assertEquals("u", detail.getUserName());
        assertEquals(Arrays.asList("d1", "d2"), detail.getDates());
        OrderListCard orders = (OrderListCard) card("{\"id\":\"order_list\",\"list\":[{\"s_name\":\"shop\","
                + "\"goods\":[{\"p_name\":\"cup\",\"p_price\":\"3\"}]}],\"action\":{\"label\":\"more\"}}");
        assertEquals("cup", orders.getItems().get(0).getGoods().get(0).getName());
        assertEquals("more", orders.getAction().getLabel());
        OrderLogisticCard logistic = (OrderLogisticCard) card("{\"id\":\"order_logistic\",\"title\":{\"label\":\"T\"},"
                + "\"list\":[{\"logistic\":\"sent\",\"timestamp\":\"1\"}],\"action\":{\"p_name\":\"all\"}}");
        assertEquals("T", logistic.getTitle().getLabel());
        assertEquals("sent", logistic.getSteps().get(0).getLogistic());
        assertEquals("all", logistic.getAction().getName());
        OrderStatusCard status = (OrderStatusCard) card("{\"id\":\"order_status\",\"title\":\"S\",\"list\":[{\"valid_operation\":\"x\"}]}");
        assertEquals("x", status.getItems().get(0).getValidOperation());
        RefundDetailCard refund = (RefundDetailCard) card("{\"id\":\"refund_detail\",\"state\":{\"type\":\"success\",\"name\":\"done\"},\"list\":[\"s1\"]}");
        assertEquals("success", refund.getState().getType());
        assertEquals(Arrays.asList("s1"), refund.getSteps());
        // A cmd 203 card whose "id" is unknown decodes to null.
        assertNull(card("{\"id\":\"no_such_card\"}"));
        // With type "01" the template is plain text, not JSON, and becomes the label of an
        // ErrorMsgCard.
        ErrorMsgCard text = (ErrorMsgCard) parse("{\"cmd\":203,\"type\":\"01\",\"template\":\"plain\"}");
        assertEquals("plain", text.getLabel());
    }

    @Test
    public void botReplyTemplatesRoundTripThroughCmd202() throws Exception {
        TextTemplate text = new TextTemplate();
        text.setText("yes");
        // wrap places the template in an ActionAttachment, so the encoded text carries cmd 202.
        String wire = wrap(text.toJsonObject());
        assertEquals(202, new JSONObject(wire).getInt("cmd"));
        assertEquals("yes", ((TextTemplate) parse(wire)).getText());

        GoodsTemplate goods = (GoodsTemplate) parse(wrap(new JSONObject("{\"id\":\"qiyu_template_goods\",\"p_name\":\"cup\"}")));
        // Encoding a decoded goods template and decoding it again keeps p_name as the data's name,
        // so encode and decode agree on this field.
        GoodsTemplate again = (GoodsTemplate) parse(goods.toJson(true));
        assertEquals("cup", again.getData().getName());
    }

    /**
     * Builds the cmd 202 wire text around a template JSON object, with target "t".
     */
    private static String wrap(JSONObject template) {
        ActionAttachment action = new ActionAttachment();
        action.setTarget("t");
        action.setTemplate(template);
        return action.toJson(true);
    }

    @Test
    public void nextPageOfOrdersGivesTheOrderListCard() {
        // cmd 205 carries the order-list template as quoted text, as cmd 203 does;
        // getParsedTemplate gives the card, whose item "s_name" becomes the item name.
        ParsedTemplateAttachment page = (ParsedTemplateAttachment) parse("{\"cmd\":205,\"template\":"
                + JSONObject.quote("{\"id\":\"order_list\",\"label\":\"p2\",\"list\":[{\"s_name\":\"s\"}]}") + "}");
        assertEquals("p2", page.getParsedTemplate().getLabel());
        assertEquals("s", page.getParsedTemplate().getItems().get(0).getName());
    }

    @Test
    public void optionSpanReportsItsListAndIndex() {
        // The anonymous listener can only reach final locals, so the reported list and index are
        // captured in an array.
        final Object[] got = new Object[2];
        List<String> options = Arrays.asList("a", "b");
        ClickableOptionSpan span = new ClickableOptionSpan(options, 1);
        span.setListener(new OptionClickListener() {
            @Override
            public void onOptionClick(List<String> list, int index) {
                got[0] = list;
                got[1] = index;
            }
        });
        // The click is made with a null view and must still report the very list instance given to
        // the span (assertSame) and its index 1.
        span.onClick(null);
        assertSame(options, got[0]);
        assertEquals(1, got[1]);
        // updateDrawState copies the paint's linkColor into its colour and switches the underline
        // off.
        TextPaint paint = new TextPaint();
        paint.linkColor = 0xff0000ff;
        span.updateDrawState(paint);
        assertEquals(0xff0000ff, paint.getColor());
        assertFalse(paint.isUnderlineText());
        // Clicking a ClickableTextHelper starts an ACTION_VIEW activity with the URL as its data;
        // Robolectric's shadow application records the started intent.
        new ClickableTextHelper(RuntimeEnvironment.getApplication(), "see", "http://x.test/a").onClick(null);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://x.test/a", opened.getDataString());
    }

    // --- parsing rules ---

    @Test
    public void missingKeysAndNullsLeaveDefaults() {
        // A missing "code" reads as 0, a JSON null "staffname" reads as null, and an absent config
        // stays null.
        SessionResponseAttachment result = (SessionResponseAttachment) parse("{\"cmd\":2,\"staffname\":null}");
        assertEquals(0, result.getCode());
        assertNull(result.getStaffName());
        assertNull(result.getConfig());
        ActivePageCard page = (ActivePageCard) card("{\"id\":\"active_page\"}");
        assertNull(page.getAction());
        // A card with no "list" key still gives an empty list, not null, so callers can iterate
        // without a null check.
        assertTrue(((OrderListCard) card("{\"id\":\"order_list\"}")).getItems().isEmpty());
    }

    @Test
    public void booleansAreReadFromText() {
        // JSON true and the string "TRUE" both give true, while the number 1 gives false, so the
        // value is judged by its text and not by truthiness.
        assertTrue(((QueueStatusAttachment) parse("{\"cmd\":15,\"waiting\":true}")).isWaiting());
        assertTrue(((QueueStatusAttachment) parse("{\"cmd\":15,\"waiting\":\"TRUE\"}")).isWaiting());
        assertFalse(((QueueStatusAttachment) parse("{\"cmd\":15,\"waiting\":1}")).isWaiting());
    }

    @Test
    public void aListStopsAtItsFirstBadElement() {
        // The second element is a string, not an object, so parsing stops there: "k3" is dropped
        // even though it is valid, and only "k1" remains.
        ListAttachment list = (ListAttachment) parse("{\"cmd\":31,\"list\":[{\"key\":\"k1\"},\"bad\",{\"key\":\"k3\"}]}");
        assertEquals(1, list.getItems().size());
        assertEquals("k1", list.getItems().get(0).key);
    }
}
