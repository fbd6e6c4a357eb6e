/*
 * Drives the SessionManager from UnicornCore through session requests, server notifications pushed
 * with YsfServer.pushNotification and messages pushed with pushMessage. Each test then checks the
 * session status, the commands sent and the timers. Idling the main looper advances request
 * timeouts and queue polls in virtual time. The commands the manager sends are read back from
 * YsfServer.getRequests. setUp installs a Wi-Fi connection before every test, and inSession puts
 * "ysf1" into a session with staff 7 and session id 88 for the tests that need one.
 */
package com.qiyukf.unicorn.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.auth.AuthService;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.nimlib.server.YsfServer;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.analytics.AnalyticsReporter;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.msg.SessionStatusEnum;
import com.qiyukf.unicorn.cache.StaffCache;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.AckAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.QueueRequestAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.SessionRequestAttachment;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The session manager, run from the app's start (NimApplication creates the core) on notifications
 * and messages handed to the server stand-in; then the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * All tests use this one session id; only the clear-sessions test adds a second, "ysf2".
     */
    private static final String ID = "ysf1";

    private SessionManager session;

    @Before
    public void setUp() {
        session = UnicornCore.getSession();
        // The request timeout depends on the network. On Wi-Fi a request ends between 3 and 4
        // virtual seconds, while on EDGE it is still pending at 14 seconds.
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    private static void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected NetworkInfo of the given type and subtype and installs it as the
        // active network through Robolectric's shadow.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle(long seconds) {
        // Runs every main-looper task due within that much virtual time, so timeouts and polls
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void push(String json) {
        YsfServer.pushNotification(ID, json);
    }

    /** The commands of one class sent so far, as the JSON the server got. */
    private static int sent(Class<?> type) {
        // Counts the requests whose attachment is an instance of the given type, so subclasses are
        // counted too.
        int count = 0;
        for (CustomNotification request : YsfServer.getRequests()) {
            count += type.isInstance(request.getAttachment()) ? 1 : 0;
        }
        return count;
    }

    private static JSONObject lastRequest() throws Exception {
        List<CustomNotification> requests = YsfServer.getRequests();
        // Parses the content of the most recent request; at least one request must have been sent,
        // or the get call fails.
        return new JSONObject(requests.get(requests.size() - 1).getContent());
    }

    private void inSession() {
        session.requestSession(ID, false, null);
        // The tests below depend on these values: 88 comes back as the session time and as a list
        // message's session id, "staff7" becomes the sender of messages, and staff id 7 counts as
        // the current staff.
        push("{\"cmd\":2,\"code\":200,\"sessionid\":88,\"exchange\":\"staff7\",\"staffname\":\"Li\",\"staffid\":7,\"groupid\":3}");
    }

    @Test
    public void requestSendsOnceWithTheSourceAndTimesOutLocally() throws Exception {
        ConsultSource source = new ConsultSource("page", "Shop", null);
        source.groupId = 3;
        session.setConsultSource(source);
        assertTrue(session.requestSession(ID, false, null));
        // A second call while the first request is pending still returns true but sends nothing,
        // so only one request reaches the server.
        assertTrue(session.requestSession(ID, false, null));
        assertEquals(1, sent(SessionRequestAttachment.class));
        // The consult source's groupId and title are copied into the request's "groupid" and
        // "title".
        assertEquals(3, lastRequest().getLong("groupid"));
        assertEquals("Shop", lastRequest().getString("title"));

        // On Wi-Fi the request is still pending after 3 seconds and has timed out by 4, leaving
        // the status NONE.
        idle(3);
        assertTrue(session.isRequesting(ID));
        idle(1);
        assertFalse(session.isRequesting(ID));
        assertEquals(SessionStatusEnum.NONE, session.getSessionStatus(ID));
    }

    @Test
    public void code200PutsTheSessionInSessionWithItsStaff() {
        inSession();
        assertEquals(SessionStatusEnum.IN_SESSION, session.getSessionStatus(ID));
        assertEquals(SessionStatusEnum.IN_SESSION, UnicornCore.getMessageCenter().getSessionStatus(ID));
        assertEquals(88, session.getSessionTime(ID));
        assertFalse(session.isRequesting(ID));
        // Entering a session also sets the auth service's saver mode to 1.
        assertEquals(1, NIMClient.getService(AuthService.class).getSaverMode());
    }

    @Test
    public void code203QueuesAndPollsUntilTheQueueIsLeft() {
        session.setActive(ID, true);
        session.requestSession(ID, false, null);
        // Code 203 queues the session, taking the position from "before". The first queue poll is
        // sent within 11 seconds, and one further poll is sent in each later 10-second window.
        push("{\"cmd\":2,\"code\":203,\"before\":4}");
        idle(1);
        assertEquals(SessionStatusEnum.IN_QUEUE, session.getSessionStatus(ID));
        assertEquals(4, session.getQueuePosition(ID));
        idle(10);
        assertEquals(1, sent(QueueRequestAttachment.class));

        push("{\"cmd\":15,\"code\":200,\"before\":2,\"waiting\":true}");
        assertEquals(2, session.getQueuePosition(ID));
        idle(10);
        assertEquals(2, sent(QueueRequestAttachment.class));

        // Code 302 takes the session out of the queue: both the manager and the message center
        // report NONE, and polling stops, so the count stays at 2.
        push("{\"cmd\":15,\"code\":302}");
        assertEquals(SessionStatusEnum.NONE, session.getSessionStatus(ID));
        assertEquals(SessionStatusEnum.NONE, UnicornCore.getMessageCenter().getSessionStatus(ID));
        idle(10);
        assertEquals(2, sent(QueueRequestAttachment.class));
    }

    @Test
    public void sessionEndGoesBackToNoneAndRecordsCloseType1() {
        inSession();
        push("{\"cmd\":6,\"closetype\":1}");
        assertEquals(SessionStatusEnum.NONE, session.getSessionStatus(ID));
        // getSessionEnd returns an array whose element at index 1 holds the close type.
        assertEquals(1, session.getRecords().getSessionEnd(ID)[1]);
    }

    @Test
    public void staffGroupChoiceIsStoredAsAnInboundMessage() {
        // A cmd 90 notification is stored as an inbound message from the group account and also
        // becomes the active message; == checks that it is the same object.
        push("{\"cmd\":90,\"label\":\"pick\",\"list\":[{\"label\":\"sales\",\"groupid\":5}]}");
        IMMessage stored = MessageDao.queryLastMessage(ID, SessionTypeEnum.Ysf.getValue());
        SatisfactionAttachment choice = (SatisfactionAttachment) stored.getAttachment();
        assertEquals(5, choice.getItems().get(0).getGroupId());
        assertEquals(StaffCache.groupAccount(ID), stored.getFromAccount());
        assertTrue(SessionManager.findActiveMessage(ID) == stored);
    }

    @Test
    public void noticeGoesToTheMessageCenterAndCmd163Reports() {
        push("{\"cmd\":502,\"content\":\"maintenance\"}");
        assertEquals("maintenance", UnicornCore.getMessageCenter().getNotices().get(0).getContent());
        // The report count is taken just before the push because it may already hold reports, so
        // only the increase of one is checked.
        int reports = AnalyticsReporter.getReportCount();
        push("{\"cmd\":163}");
        assertEquals(reports + 1, AnalyticsReporter.getReportCount());
    }

    @Test
    public void receivedMessagesAreAttributedAckedAndStamped() throws Exception {
        inSession();
        // While in session, a plain message is attributed to the "exchange" account, "staff7".
        IMMessage text = YsfServer.pushMessage(ID, "hello", null);
        assertEquals("staff7", text.getFromAccount());

        // A message carrying "msgSessionId" in its extra JSON is attributed to the default account
        // and answered with one AckAttachment that echoes "m9".
        IMMessage pushed = YsfServer.pushMessage(ID, "offline reply", "{\"msgSessionId\":\"m9\"}");
        assertEquals(StaffCache.defaultAccount(ID), pushed.getFromAccount());
        assertEquals(1, sent(AckAttachment.class));
        assertEquals("m9", lastRequest().getString("msgSessionId"));

        // An incoming list message is stamped with the current session's id, 88.
        IMMessage list = YsfServer.pushMessage(ID, "{\"cmd\":31,\"list\":[{\"key\":\"k\",\"text\":\"q\"}]}", null);
        assertEquals(88, ((ListAttachment) list.getAttachment()).getSessionId());
    }

    // --- branches ---

    @Test
    public void code201DropsTheRequestWithoutASession() {
        session.requestSession(ID, false, null);
        push("{\"cmd\":2,\"code\":201}");
        // Code 201 leaves the request pending at first, but it ends within one second with no
        // session.
        assertTrue(session.isRequesting(ID));
        idle(1);
        assertFalse(session.isRequesting(ID));
        assertEquals(SessionStatusEnum.NONE, session.getSessionStatus(ID));
    }

    @Test
    public void weakNetworkWaits15Seconds() {
        // On EDGE the request is still pending at 14 seconds and has ended by 16.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        session.requestSession(ID, false, null);
        idle(14);
        assertTrue(session.isRequesting(ID));
        idle(2);
        assertFalse(session.isRequesting(ID));
    }

    @Test
    public void switchingStaffSendsANewRequestOnlyForOtherStaff() throws Exception {
        inSession();
        SatisfactionAttachment.Item same = new SatisfactionAttachment.Item();
        same.parseJson(new JSONObject("{\"staffid\":7}"));
        // Asking for the staff already serving (id 7) returns false and sends no new request.
        assertFalse(session.requestSession(ID, false, same));
        assertEquals(1, sent(SessionRequestAttachment.class));

        SatisfactionAttachment.Item other = new SatisfactionAttachment.Item();
        other.parseJson(new JSONObject("{\"staffid\":5,\"custom\":\"vip\"}"));
        // Another staff id sends a second request carrying that "staffid" and the item's "custom"
        // value, and the status drops to NONE.
        assertTrue(session.requestSession(ID, false, other));
        assertEquals(2, sent(SessionRequestAttachment.class));
        assertEquals(5, lastRequest().getLong("staffid"));
        assertEquals("vip", lastRequest().getString("custom"));
        assertEquals(SessionStatusEnum.NONE, session.getSessionStatus(ID));
    }

    @Test
    public void clearSessionsStopsPendingRequestsAndPolls() {
        session.setActive(ID, true);
        session.requestSession(ID, false, null);
        push("{\"cmd\":2,\"code\":203,\"before\":4}");
        idle(1);
        session.requestSession("ysf2", false, null);
        // Clearing cancels both the pending "ysf2" request and the queue poll armed for "ysf1", so
        // no queue request is sent in the next 20 seconds.
        session.clearSessions();
        assertFalse(session.isRequesting("ysf2"));
        idle(20);
        assertEquals(0, sent(QueueRequestAttachment.class));
    }
}
