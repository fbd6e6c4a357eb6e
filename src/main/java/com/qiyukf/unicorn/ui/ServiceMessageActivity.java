/*
 * onCreate loads the session's stored messages into a list that the adapter displays. Three paths
 * pass messages to showMessage, which updates that list: the send button, the receive observer and
 * the status observer. A message the user sends is shown at once and is replaced in place when its
 * status changes. onDestroy reverses the registrations that onCreate made, but only if onCreate
 * got that far.
 */
package com.qiyukf.unicorn.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.qiyukf.nim.uikit.session.MsgAdapter;
import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.Observer;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.MsgServiceObserve;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.ui.menu.ActionMenuItem;
import com.qiyukf.unicorn.ui.menu.TitleBarActionMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The customer-service chat of one session, given as the extra {@link #EXTRA_SESSION_ID}: a title
 * bar with the action menu, the session's messages shown by their holders, and a text input. It
 * asks for a service session when it opens; while it is open the session is open and active for
 * the session manager. Without a session id it closes at once.
 */
public class ServiceMessageActivity extends Activity implements MsgAdapter.EventListener,
        TitleBarActionMenu.TitleBarActionMenuListener {

    public static final String EXTRA_SESSION_ID = "sessionId";

    private String sessionId;
    /**
     * This is the same list the adapter reads, so changes here appear after notifyDataSetChanged.
     */
    private final List<IMMessage> messages = new ArrayList<>();
    private MsgAdapter adapter;
    private ListView listView;
    private EditText inputEdit;
    private TitleBarActionMenu actionMenu;

    /**
     * The observer may get messages from any session; showMessage ignores those from other
     * sessions.
     */
    private final Observer<List<IMMessage>> receiveObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> received) {
            for (IMMessage message : received) {
                showMessage(message);
            }
        }
    };

    /**
     * A status change arrives as a full message. It replaces the entry with the same uuid, so the
     * row shows the new state.
     */
    private final Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            showMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        // Without a session id nothing is set up, and adapter stays null. onDestroy relies on
        // this.
        if (TextUtils.isEmpty(sessionId)) {
            finish();
            return;
        }
        setContentView(R.layout.ysf_message_activity);
        messages.addAll(MessageDao.queryMessageList(sessionId, SessionTypeEnum.Ysf.getValue()));
        adapter = new MsgAdapter(messages, this);
        listView = (ListView) findViewById(R.id.ysf_message_list_view);
        listView.setAdapter(adapter);
        inputEdit = (EditText) findViewById(R.id.ysf_message_edit_text);
        findViewById(R.id.ysf_message_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEdit.getText().toString().trim();
                // Whitespace-only input is trimmed to empty, so it is neither sent nor cleared.
                if (!text.isEmpty()) {
                    inputEdit.setText("");
                    sendMessage(MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.Ysf, text));
                }
            }
        });

        actionMenu = new TitleBarActionMenu(UnicornCore.getOptions().uiCustomization);
        actionMenu.attach((ViewGroup) findViewById(R.id.ysf_title_bar_actions_layout));
        actionMenu.setListener(this);
        actionMenu.setMenuItems(Arrays.asList(new ActionMenuItem(ActionMenuItem.ItemType.EVALUATE),
                new ActionMenuItem(ActionMenuItem.ItemType.CLOSE)));

        // Both observers call showMessage, which uses adapter and listView. They are registered
        // only after those exist.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(statusObserver, true);
        UnicornCore.getMessageCenter().setSessionOpen(sessionId, true);
        UnicornCore.getSession().setActive(sessionId, true);
        UnicornCore.getSession().requestSession(sessionId, false, null);
    }

    @Override
    protected void onDestroy() {
        // A null adapter means onCreate returned early, so there is nothing to unregister or
        // reset.
        if (adapter != null) {
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveObserver, false);
            NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(statusObserver, false);
            UnicornCore.getMessageCenter().setSessionOpen(sessionId, false);
            UnicornCore.getSession().setActive(sessionId, false);
        }
        super.onDestroy();
    }

    /** The title-bar menu, for the app to set its items. */
    public TitleBarActionMenu getActionMenu() {
        return actionMenu;
    }

    /**
     * Adds a message of this session to the list, or shows the new state of one already in it.
     */
    private void showMessage(IMMessage message) {
        // A message from another session is dropped here, before the list is searched.
        if (!sessionId.equals(message.getSessionId())) {
            return;
        }
        // The search runs from the newest entry backwards, since updates usually concern recent
        // messages. For example, with three messages it checks index 2, then 1, then 0. If nothing
        // matches, index ends at -1 and the message is appended.
        int index = messages.size() - 1;
        while (index >= 0 && !messages.get(index).getUuid().equals(message.getUuid())) {
            index--;
        }
        if (index >= 0) {
            messages.set(index, message);
        } else {
            messages.add(message);
        }
        adapter.notifyDataSetChanged();
        // This scrolls to the last row, so a new or updated message is in view.
        listView.setSelection(messages.size() - 1);
    }

    @Override
    public boolean isAllowSendMessage() {
        // While the activity is finishing, the adapter is told not to send.
        return !isFinishing();
    }

    @Override
    public void onPopupShown() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    @Override
    public void sendMessage(IMMessage message) {
        // The message is shown before it is sent, so it appears at once. Its later status updates
        // replace it by uuid.
        showMessage(message);
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    @Override
    public void onMenuItemClick(ActionMenuItem item) {
        // Only CLOSE is handled here; EVALUATE clicks do nothing in this method.
        if (item.getType() == ActionMenuItem.ItemType.CLOSE) {
            finish();
        }
    }
}
