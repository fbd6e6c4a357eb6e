/*
 * Drives ServiceMessageActivity under Robolectric for session s5. Each test feeds messages and
 * notifications in through YsfServer, reads the rows the list adapter builds, taps their views,
 * and checks what YsfServer recorded as sent messages or requests. push hands JSON to the session,
 * and lastRow rebuilds the newest row at a fixed width. lastSent and lastRequest read the newest
 * outgoing entry. Tests that need a live session call startSession first, so cards pushed with
 * sessionid 77 belong to it. Listener options set on UnicornCore, and the clicked list, carry
 * listener calls out of the screen.
 */
package com.qiyukf.unicorn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.qiyukf.nim.uikit.session.viewholder.ViewHolderFactoryTest;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.nimlib.server.YsfServer;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.OnBotEventListener;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;
import com.qiyukf.unicorn.attachment.custom.LinkAttachment;
import com.qiyukf.unicorn.protocol.attach.event.EvaluateRequest;
import com.qiyukf.unicorn.protocol.attach.event.ListReplyAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.SessionRequestAttachment;
import com.qiyukf.unicorn.template.message.GoodsTemplate;
import com.qiyukf.unicorn.template.message.TextTemplate;
import com.qiyukf.unicorn.ui.evaluate.EvaluationDialog;
import com.qiyukf.unicorn.ui.menu.ActionMenuItem;
import com.qiyukf.unicorn.ui.menu.TitleBarActionMenu;
import com.qiyukf.unicorn.widget.pulltorefresh.PullToRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat screen with the messages and notifications handed to the server stand-in, its holders
 * and its title-bar menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessageActivityTest {

    /**
     * Session id passed to the screen and used for every push, so pushed content lands in the open
     * chat.
     */
    private static final String SESSION = "s5";

    private ServiceMessageActivity activity;
    private ListView list;
    /**
     * Collects the URLs or menu types that the tests' own listeners receive; JUnit makes a new
     * instance per test, so each test starts with it empty.
     */
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void open() {
        // setup() creates, starts and resumes the activity before each test, with the session id
        // extra it reads.
        activity = Robolectric.buildActivity(ServiceMessageActivity.class,
                new Intent().putExtra(ServiceMessageActivity.EXTRA_SESSION_ID, SESSION)).setup().get();
        list = (ListView) activity.findViewById(R.id.ysf_message_list_view);
    }

    private View push(String json) {
        // The row is read right after the push with no looper idling, so the test relies on the
        // push updating the adapter at once.
        YsfServer.pushMessage(SESSION, json, null);
        return lastRow();
    }

    /** The newest row as the list builds it, laid out at a phone's width. */
    private View lastRow() {
        // Asks the adapter for a new view of the last position with no recycled view, so the row
        // reflects the item's current state rather than an earlier copy.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        layout(row, View.MeasureSpec.UNSPECIFIED);
        return row;
    }

    /**
     * The width is always exactly 480. With EXACTLY the height is exactly 4000, which gives a list
     * room to create its child rows; otherwise it is UNSPECIFIED with size 0 so the view takes its
     * natural height. The view is then laid out at its measured height.
     */
    private static void layout(View view, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightMode == View.MeasureSpec.EXACTLY ? 4000 : 0, heightMode));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    private static String texts(View view) {
        return ViewHolderFactoryTest.texts(view);
    }

    /** The server's answer to the screen's session request: a session with staff 1. */
    private static void startSession(int robot) {
        // Command 2 with code 200 opens session 77 with staff 1. The robot flag is passed through
        // as given; the tests use 1 before robot lists and 0 before staff flows.
        YsfServer.pushNotification(SESSION, "{\"cmd\":2,\"code\":200,\"sessionid\":77,\"staffid\":1,\"robot\":" + robot + "}");
    }

    private static MsgAttachment lastSent() {
        // Throws IndexOutOfBoundsException when nothing has been sent yet, since get(-1) on an
        // empty list fails.
        List<IMMessage> sent = YsfServer.getMessages();
        return sent.get(sent.size() - 1).getAttachment();
    }

    private static MsgAttachment lastRequest() {
        // Unlike lastSent, this reads custom notifications, which carry the evaluations, session
        // requests and link requests in these tests.
        List<CustomNotification> sent = YsfServer.getRequests();
        return sent.get(sent.size() - 1).getAttachment();
    }

    private static String card(String template) {
        // JSONObject.quote escapes the template's own quotes, so the template travels as one
        // string value inside a command 203, type 11 message rather than as a nested object.
        return "{\"cmd\":203,\"type\":\"11\",\"template\":" + JSONObject.quote(template) + "}";
    }

    @Test
    public void textTypedAndReceivedShowsInTheList() {
        EditText input = (EditText) activity.findViewById(R.id.ysf_message_edit_text);
        input.setText("hello there");
        // The send button hands the typed text to YsfServer as message content, and the last
        // recorded message must match it.
        activity.findViewById(R.id.ysf_message_send_button).performClick();
        assertEquals("hello there", YsfServer.getMessages().get(YsfServer.getMessages().size() - 1).getContent());
        YsfServer.pushMessage(SESSION, "welcome back", null);
        // Command 60 adds the quit-session tip row checked below.
        YsfServer.pushMessage(SESSION, "{\"cmd\":60}", null);
        // Laying the whole window out with an exact height makes the list create views for its
        // rows, which texts then reads.
        layout(activity.getWindow().getDecorView(), View.MeasureSpec.EXACTLY);
        String shown = texts(list);
        // Matching each text with its trailing '|' keeps a longer text that merely starts with the
        // same words from passing.
        assertTrue(shown, shown.contains("hello there|") && shown.contains("welcome back|")
                && shown.contains(activity.getString(R.string.ysf_msg_quit_session_tips)));
        // Sending clears the input box.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void productCardShowsItsFieldsAndOpensItsUrl() {
        View row = push("{\"cmd\":24,\"title\":\"Cup\",\"picture\":\"not a url\",\"desc\":\"Blue\",\"note\":\"Gift\","
                + "\"url\":\"shop.example/1\"}");
        assertTrue(texts(row).contains("Cup|Blue|Gift|"));
        // A picture value that is not a URL leaves the thumbnail on the default product drawable,
        // checked by the resource id it was created from.
        ImageView thumb = (ImageView) row.findViewById(R.id.ysf_product_image);
        assertEquals(R.drawable.ysf_message_product_default_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.ysf_message_item_content).performClick();
        assertEquals("http://shop.example/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a message click listener is set in the options, the same click reaches it with the
        // http URL and no activity starts.
        UnicornCore.getOptions().onMessageItemClickListener = new OnMessageItemClickListener() {
            @Override
            public void onURLClicked(Context context, String url) {
                clicked.add(url);
            }
        };
        row.findViewById(R.id.ysf_message_item_content).performClick();
        assertEquals(Arrays.asList("http://shop.example/1"), clicked);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clickableListSendsTheTappedItemAndEvaluates() {
        // A session with the robot flag set is opened first, matching the list's sessionid 77.
        startSession(1);
        View row = push("{\"cmd\":31,\"sessionid\":77,\"header\":\"Choose\",\"footer\":\"Tom &amp; Jerry\",\"evaluation\":1,"
                + "\"list\":[{\"key\":\"k1\",\"text\":\"One\"},{\"key\":\"k2\",\"text\":\"Two\"}]}");
        // The footer's &amp; must show decoded as &.
        assertTrue(texts(row), texts(row).contains("Choose|One|Two|Tom & Jerry|"));
        ViewGroup rows = (ViewGroup) row.findViewById(R.id.ysf_clickable_list_container);
        // Tapping the first item sends a list reply carrying its key k1.
        rows.getChildAt(0).performClick();
        assertTrue(lastSent() instanceof ListReplyAttachment);
        assertTrue(lastSent().toJson(true).contains("k1"));

        // The reply was appended as the newest item, so the list card now sits one above it, at
        // count - 2.
        ListAttachment attachment = (ListAttachment) ((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2)).getAttachment();
        // answerNext(500) sets the code YsfServer gives the next request, here the useless
        // evaluation. The state still reads 1 afterwards, and the useful tap then moves it to 2.
        YsfServer.answerNext(500);
        row.findViewById(R.id.ysf_clickable_list_evaluate_useless).performClick();
        assertTrue(lastRequest() instanceof EvaluateRequest);
        assertEquals(1, attachment.getEvaluateState());
        row.findViewById(R.id.ysf_clickable_list_evaluate_useful).performClick();
        assertEquals(2, attachment.getEvaluateState());

        // Command 6 with closetype 1 ends the session. After that a tapped item goes out as plain
        // text content, and evaluation is refused with a toast, leaving the state at 2.
        YsfServer.pushNotification(SESSION, "{\"cmd\":6,\"closetype\":1}");
        rows.getChildAt(1).performClick();
        assertEquals("Two", YsfServer.getMessages().get(YsfServer.getMessages().size() - 1).getContent());
        row.findViewById(R.id.ysf_clickable_list_evaluate_useless).performClick();
        assertEquals(activity.getString(R.string.ysf_robot_evaluate_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(2, attachment.getEvaluateState());
    }

    @Test
    public void satisfactionListSubmitsTheTappedStaffOnce() {
        startSession(0);
        // Command 90 lists staff to pick from; Anna carries staffid 5 and groupid 2.
        View row = push("{\"cmd\":90,\"label\":\"Pick one\",\"list\":[{\"label\":\"Anna\",\"staffid\":5,\"groupid\":2}]}");
        assertTrue(texts(row).contains("Pick one|Anna|"));
        // Counting requests before the tap proves that exactly one request is added, and none on
        // the second tap.
        int requests = YsfServer.getRequests().size();
        ((ViewGroup) row.findViewById(R.id.ysf_clickable_list_container)).getChildAt(0).performClick();
        assertEquals(requests + 1, YsfServer.getRequests().size());
        assertTrue(lastRequest() instanceof SessionRequestAttachment);
        // Checking for 5 confirms that the staff id Anna carried went into the session request.
        assertTrue(lastRequest().toJson(true).contains("5"));
        SatisfactionAttachment attachment = (SatisfactionAttachment) ((IMMessage) list.getAdapter()
                .getItem(list.getAdapter().getCount() - 1)).getAttachment();
        // The tap also disables items on the attachment itself, so the state survives a rebuilt
        // row.
        assertFalse(attachment.isItemEnabled());

        // A newly built row reads the disabled state from the attachment; its item is disabled and
        // a tap on it adds no request.
        View again = lastRow();
        assertFalse(((ViewGroup) again.findViewById(R.id.ysf_clickable_list_container)).getChildAt(0).isEnabled());
        ((ViewGroup) again.findViewById(R.id.ysf_clickable_list_container)).getChildAt(0).performClick();
        assertEquals(requests + 1, YsfServer.getRequests().size());
    }

    /**
     * Pushes a command 52 evaluation card for session 77 with options Good (5) and Bad (1) and
     * opens the dialog from its button. Submit must start disabled until an option is picked. The
     * helper then picks Good and returns the open dialog.
     */
    private EvaluationDialog openEvaluation() {
        View row = push("{\"cmd\":52,\"sessionid\":77,\"template\":{\"title\":\"Rate\",\"list\":"
                + "[{\"name\":\"Good\",\"value\":5},{\"name\":\"Bad\",\"value\":1}]}}");
        row.findViewById(R.id.ysf_btn_message_item_evaluation).performClick();
        EvaluationDialog dialog = (EvaluationDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.findViewById(R.id.ysf_evaluation_submit).isEnabled());
        ((RadioGroup) dialog.findViewById(R.id.ysf_evaluation_options)).getChildAt(0).performClick();
        return dialog;
    }

    @Test
    public void evaluationSubmitsTheChosenOptionAndShowsTheResult() {
        startSession(0);
        EvaluationDialog dialog = openEvaluation();
        ((EditText) dialog.findViewById(R.id.ysf_evaluation_remark)).setText("quick");
        // The first submit gets code 408. The dialog must stay open with submit enabled again and
        // a network error toast, so a second tap can retry.
        YsfServer.answerNext(408);
        dialog.findViewById(R.id.ysf_evaluation_submit).performClick();
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.ysf_evaluation_submit).isEnabled());
        assertEquals(activity.getString(R.string.ysf_evaluation_submit_net_error_text), ShadowToast.getTextOfLatestToast());
        // The retry gets no preset code. Its request carries option value 5 and the remark, the
        // dialog closes, and the row shows the chosen name.
        dialog.findViewById(R.id.ysf_evaluation_submit).performClick();
        String sent = lastRequest().toJson(true);
        assertTrue(sent, sent.contains("5") && sent.contains("quick"));
        assertFalse(dialog.isShowing());
        assertTrue(texts(lastRow()), texts(lastRow()).contains("Good"));

        dialog = openEvaluation();
        // Cancelling hides the evaluation dialog and asks for confirmation in an alert.
        dialog.findViewById(R.id.ysf_evaluation_cancel).performClick();
        assertFalse(dialog.isShowing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ysf_evaluation_dialog_message), shadowOf(confirm).getMessage().toString());
        // The negative button declines leaving. Once the main looper has run its posted work, the
        // evaluation dialog shows again.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void actionListOpensUrlsThroughTheBotListenerAndSendsOtherActions() {
        // Bot URL taps are expected to reach this listener, which records them in clicked.
        UnicornCore.getOptions().onBotEventListener = new OnBotEventListener() {
            @Override
            public void onUrlClick(Context context, String url) {
                clicked.add(url);
            }
        };
        // The url action opens its target through the listener. The block action sends a text
        // template with its name as the text and its target t2.
        View row = push(card("{\"id\":\"action_list\",\"label\":\"Pick\",\"list\":[{\"p_name\":\"Open\",\"type\":\"url\","
                + "\"target\":\"http://x.example\"},{\"p_name\":\"Ask\",\"type\":\"block\",\"target\":\"t2\",\"params\":\"p2\"}]}"));
        ViewGroup buttons = (ViewGroup) row.findViewById(R.id.ysf_ll_action_list_action_container);
        buttons.getChildAt(0).performClick();
        assertEquals(Arrays.asList("http://x.example"), clicked);
        int sent = YsfServer.getMessages().size();
        buttons.getChildAt(1).performClick();
        assertEquals(sent + 1, YsfServer.getMessages().size());
        assertEquals("Ask", ((TextTemplate) lastSent()).getText());
        assertTrue(lastSent().toJson(true).contains("t2"));

        // An active_page card's action url reaches the same listener and lands second in clicked.
        row = push(card("{\"id\":\"active_page\",\"content\":\"Sale\",\"action\":{\"label\":\"See\",\"url\":\"http://sale.example\"}}"));
        row.findViewById(R.id.ysf_btn_activity_action).performClick();
        assertEquals("http://sale.example", clicked.get(1));
    }

    @Test
    public void orderListSendsGoodsAndPagesInThePopup() {
        startSession(1);
        String order = "{\"s_name\":\"Shop\",\"s_status\":\"Paid\",\"goods\":[{\"p_name\":\"Pen\",\"target\":\"g\"}]}";
        // Three identical orders with one good each give six adapter rows, two per order, so
        // position 1 is the first order's good.
        View row = push(card("{\"id\":\"order_list\",\"label\":\"Your orders\",\"list\":[" + order + "," + order + "," + order
                + "],\"action\":{\"label\":\"More\",\"target\":\"q\",\"params\":\"p1\"}}"));
        ListView orders = (ListView) row.findViewById(R.id.ysf_lv_order_list);
        assertEquals(6, orders.getAdapter().getCount());
        orders.performItemClick(orders.getChildAt(1), 1, 1);
        assertEquals("Pen", ((GoodsTemplate) lastSent()).getData().getName());

        // The action link opens a popup with its own paged order list; the exact-height layout
        // gives that list room for child rows.
        row.findViewById(R.id.ysf_tv_order_list_action).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        layout(content, View.MeasureSpec.EXACTLY);
        ListView pageList = (ListView) content.findViewById(R.id.ysf_lv_order_list);
        assertEquals(6, pageList.getAdapter().getCount());
        PullToRefreshLayout refresh = (PullToRefreshLayout) content.findViewById(R.id.ysf_ptr_layout_order_list);
        // Pressing at y 900 and lifting at y 200 drags up 700 pixels in 50 ms. The refresh layout
        // takes this as a request for the next page, which sends a link request with the action's
        // params p1.
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 900, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(lastRequest() instanceof LinkAttachment);
        assertTrue(lastRequest().toJson(true).contains("p1"));

        // Command 205 carries the next page as a quoted order_list template. Its one order with
        // one good adds two rows, taking the count from six to eight.
        YsfServer.pushNotification(SESSION, "{\"cmd\":205,\"template\":" + JSONObject.quote("{\"id\":\"order_list\","
                + "\"list\":[{\"s_name\":\"Shop 4\",\"goods\":[{\"p_name\":\"Ink\"}]}],\"action\":{\"target\":\"q\",\"params\":\"p2\"}}") + "}");
        assertEquals(8, pageList.getAdapter().getCount());
    }

    @Test
    public void titleBarMenuShowsItemsInlineOrFolded() {
        // The actions layout holds one menu view whose children are the shown items.
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ysf_title_bar_actions_layout)).getChildAt(0);
        assertEquals(2, menu.getChildCount());
        // By default the first child is the evaluate item, disabled while no session is open.
        assertEquals(activity.getString(R.string.ysf_menu_evaluate) + "|", texts(menu.getChildAt(0)));
        assertFalse(menu.getChildAt(0).isEnabled());

        TitleBarActionMenu actionMenu = activity.getActionMenu();
        actionMenu.setListener(new TitleBarActionMenu.TitleBarActionMenuListener() {
            @Override
            public void onMenuItemClick(ActionMenuItem item) {
                clicked.add(item.getType().name());
            }
        });
        // Three items still leave two children; the second opens a popup holding three entries.
        actionMenu.setMenuItems(Arrays.asList(new ActionMenuItem(ActionMenuItem.ItemType.CLOSE),
                new ActionMenuItem(ActionMenuItem.ItemType.EVALUATE), new ActionMenuItem(ActionMenuItem.ItemType.CLOSE)));
        assertEquals(2, menu.getChildCount());
        // Tapping the second child reports MORE to the listener and shows the popup.
        menu.getChildAt(1).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup folded = (ViewGroup) popup.getContentView();
        assertEquals(3, folded.getChildCount());
        // The first folded entry is disabled. Tapping the third reports CLOSE and dismisses the
        // popup.
        assertFalse(folded.getChildAt(0).isEnabled());
        folded.getChildAt(2).performClick();
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList("MORE", "CLOSE"), clicked);
    }
}
