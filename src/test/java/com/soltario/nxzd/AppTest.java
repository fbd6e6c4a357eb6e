/*
 * Runs the app's screens under Robolectric: the launcher activity and application class,
 * WelcomeActivity's handling of notification extras, P2PMessageActivity's sending and title bar,
 * the upload progress stream and the share callback activities. openChat opens chats for account
 * acc1. send types into the chat layout by child position, so it depends on the EditText and
 * Button staying the third and fourth children of the content root. progress reads a
 * ProgressInputStream one byte at a time and records each count reported.
 */
package com.soltario.nxzd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.netease.nim.uikit.business.session.activity.P2PMessageActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceImpl;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.soltario.config.WebConfig;
import com.soltario.nxzd.ui.YXActivity;
import com.soltario.nxzd.wxapi.WXEntryActivity;
import com.soltario.upimage.aliupload.ProgressInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherShowsTransparentWebView() {
        // The manifest's application class must be NimApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof NimApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = home.mwebView;
        // The web view is attached to a parent but fully transparent, with alpha 0.
        assertTrue(web.getParent() != null);
        assertEquals(0f, web.getAlpha(), 0f);
    }

    @Test
    public void notificationTapOpensOneChatPerMessageAndCloses() {
        // Writes acc1 under appidliantian in the WebConfig.saveKey preferences before any
        // WelcomeActivity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(WebConfig.saveKey, Context.MODE_PRIVATE)
                .edit().putString("appidliantian", "acc1").commit();
        // Runs once with one message and once with three, checking that each message starts its
        // own chat.
        for (int count : new int[]{1, 3}) {
            ArrayList<IMMessage> messages = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each empty P2P message is for acc1, with the loop index as its third argument.
                messages.add(MessageBuilder.createEmptyMessage("acc1", SessionTypeEnum.P2P, i));
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                    .putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", messages);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
            // With notification content, the welcome screen is already finishing after setup.
            assertTrue(welcome.isFinishing());
            for (int i = 0; i < count; i++) {
                Intent started = shadowOf(welcome).getNextStartedActivity();
                assertEquals(P2PMessageActivity.class.getName(), started.getComponent().getClassName());
                assertEquals("acc1", started.getStringExtra(P2PMessageActivity.EXTRA_ACCOUNT));
            }
            // No activity is started beyond one per message.
            assertNull(shadowOf(welcome).getNextStartedActivity());
        }
        // Without the extra, the welcome screen stays open and starts nothing.
        WelcomeActivity plain = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(plain.isFinishing());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void p2pSendAppliesLocalAntiSpam() {
        // Words are registered on the service before the chat opens; the second argument selects
        // how each word is handled.
        MsgServiceImpl service = (MsgServiceImpl) NIMClient.getService(MsgService.class);
        service.addLocalAntiSpamWord("bad", 1);
        service.addLocalAntiSpamWord("stop", 2);
        service.addLocalAntiSpamWord("odd", 3);
        P2PMessageActivity chat = openChat();
        // Only three of the five sends are recorded. Level 1 replaces the word with **. The level
        // 2 text and the empty text are not sent. Level 3 sends the text unchanged but flagged as
        // client anti-spam.
        send(chat, "hello");
        send(chat, "a bad word");
        send(chat, "please stop");
        send(chat, "an odd one");
        send(chat, "");
        List<IMMessage> sent = chat.getSentMessages();
        assertEquals(3, sent.size());
        assertEquals("hello", sent.get(0).getContent());
        assertFalse(sent.get(0).isClientAntiSpam());
        assertEquals("a ** word", sent.get(1).getContent());
        assertEquals("an odd one", sent.get(2).getContent());
        assertTrue(sent.get(2).isClientAntiSpam());
    }

    @Test
    public void topButtonFollowsTypeThePageReports() {
        // With no type set, the title bar has one child.
        assertEquals(1, openChat().getTitleBar().getChildCount());
        // setType on a new JSInspect changes chats opened afterwards, so the type outlives the
        // instance.
        new JSInspect().setType("1");
        P2PMessageActivity chat = openChat();
        LinearLayout bar = chat.getTitleBar();
        assertEquals(2, bar.getChildCount());
        // The added button's click writes "onClick: " as the newest log message.
        bar.getChildAt(1).performClick();
        assertEquals("onClick: ", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);
        // Type 0 removes the button again.
        new JSInspect().setType("0");
        assertEquals(1, openChat().getTitleBar().getChildCount());
    }

    @Test
    public void uploadProgressReportsEachStepAndLastByte() throws Exception {
        // 1055 bytes give 106 reports: every tenth byte from 10 to 1050, which is 105 reports,
        // then the final 1055.
        List<Long> large = progress(1055);
        assertEquals(106, large.size());
        assertEquals(10L, (long) large.get(0));
        assertEquals(1050L, (long) large.get(104));
        assertEquals(1055L, (long) large.get(105));
        // 50 bytes give one report per byte, from 1 to 50.
        List<Long> small = progress(50);
        assertEquals(1L, (long) small.get(0));
        assertEquals(50, small.size());
        assertEquals(50L, (long) small.get(49));
    }

    @Test
    public void yxOpensAndShareCallbackCloses() {
        Activity yx = Robolectric.buildActivity(YXActivity.class).setup().get();
        assertFalse(yx.isFinishing());
        // Command type 2 in the callback extras makes WXEntryActivity finish at once.
        Intent callback = new Intent("share").putExtra("_wxapi_command_type", 2);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        assertTrue(entry.isFinishing());
    }

    /** Reads the whole stream and returns the sizes reported. */
    private static List<Long> progress(int total) throws Exception {
        final List<Long> reported = new ArrayList<>();
        // total is both the buffer length and the size handed to the stream.
        InputStream in = new ProgressInputStream(new ByteArrayInputStream(new byte[total]),
                new OSSProgressCallback<Object>() {
                    @Override
                    public void onProgress(Object request, long current, long all) {
                        reported.add(current);
                    }
                }, total);
        // Reads one byte at a time until -1, so every byte passes the stream's progress step.
        while (in.read() != -1) {
        }
        return reported;
    }

    private static P2PMessageActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2PMessageActivity.class)
                .putExtra(P2PMessageActivity.EXTRA_ACCOUNT, "acc1");
        return Robolectric.buildActivity(P2PMessageActivity.class, intent).setup().get();
    }

    private static void send(Activity chat, String text) {
        // The content root's first child is the chat's LinearLayout; its children 2 and 3 are the
        // input box and the send button.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(2)).setText(text);
        ((Button) root.getChildAt(3)).performClick();
    }
}
