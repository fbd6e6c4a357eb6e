/*
 * Pushes each sample payload into a running message activity and checks that the newest list row
 * is built by the expected holder class and shows the expected text. The single test walks a table
 * of payload JSON, holder class and expected text, pushing each payload for session "s4" through
 * YsfServer.pushMessage. After each push it reads the last adapter position, so it relies on every
 * push adding its row at the end. The helper texts flattens every visible TextView into a
 * "|"-joined string that the assertion searches, and card wraps a template as a cmd 203, type "11"
 * payload.
 */
package com.qiyukf.nim.uikit.session.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qiyukf.nimlib.server.YsfServer;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.ui.ServiceMessageActivity;
import com.qiyukf.unicorn.ui.message.ContentTextViewHolder;
import com.qiyukf.unicorn.ui.message.CustomMessageHolder;
import com.qiyukf.unicorn.ui.message.EvaluationViewHolder;
import com.qiyukf.unicorn.ui.message.ListMessageHolder;
import com.qiyukf.unicorn.ui.message.ProductViewHolder;
import com.qiyukf.unicorn.ui.message.SatisfactionHolder;
import com.qiyukf.unicorn.ui.message.SeparatorHolder;
import com.qiyukf.unicorn.ui.message.TextBubbleHolder;
import com.qiyukf.unicorn.ui.message.template.ActionListHolder;
import com.qiyukf.unicorn.ui.message.template.ActivityHolder;
import com.qiyukf.unicorn.ui.message.template.GoodsHolder;
import com.qiyukf.unicorn.ui.message.template.LogisticHolder;
import com.qiyukf.unicorn.ui.message.template.OrderDetailHolder;
import com.qiyukf.unicorn.ui.message.template.OrderListViewHolder;
import com.qiyukf.unicorn.ui.message.template.OrderStatusViewHolder;
import com.qiyukf.unicorn.ui.message.template.RefundViewHolder;
import com.qiyukf.unicorn.ui.message.template.TextMessageViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every attachment the session manager registers at start-up is shown by its holder, which binds
 * the attachment's fields into its views.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewHolderFactoryTest {

    /**
     * JSONObject.quote turns the template into an escaped JSON string, so the card travels as text
     * inside the outer payload rather than as a nested object; {"id":"x"} is sent as
     * "{\"id\":\"x\"}".
     */
    private static String card(String template) {
        return "{\"cmd\":203,\"type\":\"11\",\"template\":" + JSONObject.quote(template) + "}";
    }

    @Test
    public void everyRegisteredAttachmentIsShownByItsHolder() {
        // setup() takes the activity through its lifecycle to a visible state, so the message list
        // exists and its adapter is live before any payload is pushed; the extra ties the activity
        // to the same session id the pushes use.
        ServiceMessageActivity activity = Robolectric.buildActivity(ServiceMessageActivity.class,
                new Intent().putExtra(ServiceMessageActivity.EXTRA_SESSION_ID, "s4")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ysf_message_list_view);
        // Each row holds the payload, the exact holder class expected as the row's tag and a
        // substring of texts(row). A trailing "|" makes the expected text match the end of one
        // TextView's text: "Please rate us|" needs a TextView whose text ends with "Please rate
        // us". Text without it, such as "Li", may appear anywhere inside a text.
        Object[][] cases = {
                {"{\"cmd\":2,\"code\":200,\"staffname\":\"Li\"}", ContentTextViewHolder.class, "Li"},
                {"{\"cmd\":50,\"message\":\"Please rate us\"}", ContentTextViewHolder.class, "Please rate us|"},
                {"{\"cmd\":60}", SeparatorHolder.class, activity.getString(R.string.ysf_msg_quit_session_tips) + "|"},
                {"{\"cmd\":52,\"evaluation\":5,\"template\":{\"list\":[{\"name\":\"Good\",\"value\":5}]}}",
                        EvaluationViewHolder.class, "Good"},
                {"{\"cmd\":31,\"header\":\"Choose\",\"list\":[{\"key\":\"k\",\"text\":\"Row\"}]}", ListMessageHolder.class,
                        "Choose|Row|"},
                {"{\"cmd\":90,\"label\":\"Staff\",\"list\":[{\"label\":\"Anna\"}]}", SatisfactionHolder.class, "Staff|Anna|"},
                {"{\"cmd\":70}", CustomMessageHolder.class, activity.getString(R.string.ysf_custom_attachment)},
                {"{\"cmd\":24,\"title\":\"Cup\",\"desc\":\"Blue\",\"note\":\"Gift\"}", ProductViewHolder.class,
                        "Cup|Blue|Gift|"},
                {"{\"cmd\":30,\"content\":\"<b>Bold</b> text\"}", TextBubbleHolder.class, "Bold text|"},
                {card("{\"id\":\"action_list\",\"label\":\"Pick\",\"list\":[{\"p_name\":\"Go\"}]}"), ActionListHolder.class,
                        "Pick|Go|"},
                {card("{\"id\":\"active_page\",\"content\":\"Sale\",\"action\":{\"label\":\"See\"}}"), ActivityHolder.class,
                        "Sale|See|"},
                {card("{\"id\":\"order_logistic\",\"label\":\"Parcel\",\"title\":{\"label\":\"On way\"},\"list\":"
                        + "[{\"logistic\":\"Left depot\",\"timestamp\":\"9:00\"}],\"action\":{\"p_name\":\"Track\"}}"),
                        LogisticHolder.class, "Parcel|On way|Left depot|9:00|Track|"},
                {card("{\"id\":\"order_detail\",\"label\":\"Order\",\"status\":\"Sent\",\"user_name\":\"Wu\","
                        + "\"address\":\"Road 1\",\"orderNo\":\"N1\",\"date\":[\"May 1\",\"May 2\"]}"),
                        OrderDetailHolder.class, "Order|Sent|Wu|Road 1|N1|May 1|May 2|"},
                {card("{\"id\":\"order_list\",\"label\":\"Orders\",\"list\":[{\"s_name\":\"Shop\",\"s_status\":\"Paid\","
                        + "\"goods\":[{\"p_name\":\"Pen\"}]}]}"), OrderListViewHolder.class, "Orders|Shop|Paid|Pen|"},
                {card("{\"id\":\"refund_detail\",\"label\":\"Refund\",\"state\":{\"name\":\"Done\"},\"list\":[\"Paid back\"]}"),
                        RefundViewHolder.class, "Refund|Done|Paid back|"},
                {card("{\"id\":\"order_status\",\"label\":\"Status\",\"title\":\"Sent\",\"list\":[{\"valid_operation\":\"Track\"}]}"),
                        OrderStatusViewHolder.class, "Status|Sent|Track|"},
                {"{\"cmd\":203,\"type\":\"01\",\"template\":\"Sorry [微笑] see http://help.example\"}", TextMessageViewHolder.class,
                        "Sorry [微笑] see http://help.example|"},
                {"{\"cmd\":202,\"target\":\"t\",\"template\":{\"id\":\"qiyu_template_goods\",\"p_name\":\"Mug\","
                        + "\"p_stock\":\"Red\",\"p_price\":\"9\",\"p_count\":\"x2\",\"p_status\":\"Paid\"}}",
                        GoodsHolder.class, "Mug|Red|9|x2|Paid|"},
                {"{\"cmd\":202,\"target\":\"t\",\"template\":{\"id\":\"qiyu_template_text\",\"label\":\"Yes\"}}",
                        TextMessageViewHolder.class, "Yes|"},
        };
        for (Object[] testCase : cases) {
            YsfServer.pushMessage("s4", (String) testCase[0], null);
            int last = list.getAdapter().getCount() - 1;
            // A null convertView makes the adapter build a fresh row instead of rebinding a
            // recycled one, so the tag belongs to the holder chosen for this message.
            View row = list.getAdapter().getView(last, null, list);
            // Measuring at exactly 480 px wide with unbounded height, then laying out at the
            // measured height, gives the row real bounds before its views are read.
            row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, 480, row.getMeasuredHeight());
            // The holder is read from the row's tag and compared by exact class, so a subclass of
            // the expected holder fails.
            assertEquals(testCase[1], row.getTag().getClass());
            // The failure message carries the payload and the text actually shown, so a mismatch
            // can be traced to its case.
            assertTrue(testCase[0] + " shows " + texts(row), texts(row).contains((String) testCase[2]));
        }
    }

    /** The text of every shown TextView in the view, in order. */
    public static String texts(View view) {
        // A view that is invisible or gone adds nothing, and neither do its children, so hidden
        // text can never satisfy the assertion.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // The walk is depth-first in child order, with a view's own text before its children's.
        // For example, a layout holding TextViews "Cup" and "Blue" yields "Cup|Blue|".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
