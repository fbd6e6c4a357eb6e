/*
 * Tracks customer-service sessions and queue entries per session id, reacting to the IM SDK's
 * custom notifications, message status changes and received messages for the Ysf session type.
 * requestSession sends a session request and arms a timeout task. The reply arrives as a cmd 2
 * notification, and handleSessionResult turns it into a SessionState in sessions or a QueueInfo in
 * queues; cmd 6 and cmd 90 notifications end the session. While a session is queued, a Handler
 * polls with queue requests, and each cmd 15 reply arms the next poll. The sessions, queues and
 * timeoutTasks maps together decide what getSessionStatus, isRequesting and hasActiveSession
 * report, and they also drive the SDK saver mode.
 */
package com.qiyukf.unicorn.session;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.qiyukf.nim.uikit.session.viewholder.ViewHolderFactory;
import com.qiyukf.nimlib.config.SdkInfo;
import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.message.MessageImpl;
import com.qiyukf.nimlib.message.RecentContactHelper;
import com.qiyukf.nimlib.notify.NotifyDispatcher;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.Observer;
import com.qiyukf.nimlib.sdk.auth.AuthService;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.MsgServiceObserve;
import com.qiyukf.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.nimlib.util.JsonUtil;
import com.qiyukf.nimlib.util.NetworkUtil;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.analytics.AnalyticsReporter;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.msg.MsgStatusEnum;
import com.qiyukf.unicorn.api.msg.MsgTypeEnum;
import com.qiyukf.unicorn.api.msg.SessionStatusEnum;
import com.qiyukf.unicorn.cache.StaffCache;
import com.qiyukf.unicorn.cache.StatsCollector;
import com.qiyukf.unicorn.model.attachment.custom.EvaluationAttachment;
import com.qiyukf.unicorn.model.attachment.custom.ProductAttachment;
import com.qiyukf.unicorn.model.attachment.notice.EvaluationNotice;
import com.qiyukf.unicorn.protocol.attach.event.SessionQuitAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.ListAttachment;
import com.qiyukf.unicorn.protocol.attach.receive.TextAttachment;
import com.qiyukf.unicorn.attachment.CustomAttachment;
import com.qiyukf.unicorn.attachment.CustomAttachmentParser;
import com.qiyukf.unicorn.protocol.attachment.incoming.NoticeAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.QueueStatusAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionEndAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionResponseAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.AckAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.CustomMessageAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.QueueRequestAttachment;
import com.qiyukf.unicorn.protocol.attachment.outgoing.SessionRequestAttachment;
import com.qiyukf.unicorn.template.message.GoodsTemplate;
import com.qiyukf.unicorn.template.message.TextTemplate;
import com.qiyukf.unicorn.template.card.ActionListCard;
import com.qiyukf.unicorn.template.card.ActivePageCard;
import com.qiyukf.unicorn.template.card.ErrorMsgCard;
import com.qiyukf.unicorn.template.card.OrderDetailCard;
import com.qiyukf.unicorn.template.card.OrderListCard;
import com.qiyukf.unicorn.template.card.OrderLogisticCard;
import com.qiyukf.unicorn.template.card.OrderStatusCard;
import com.qiyukf.unicorn.template.card.RefundDetailCard;
import com.qiyukf.unicorn.storage.SessionPrefs;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SessionManager {

    /**
     * Product details keyed by session id, filled by putProductDetail and read by
     * getProductDetail; clearSessions leaves this map untouched.
     */
    private Map<String, ProductDetail> productDetails = new HashMap<>();

    /**
     * Card item lists keyed by session id, filled by putCardItems; like productDetails it survives
     * clearSessions.
     */
    private Map<String, List<SessionResponseAttachment.CardItem>> cardItems = new HashMap<>();

    /**
     * Default routing for every request: requestSession reads its groupId and staffId for the
     * switch check and copies its fields into the request, unless a StaffInfo argument overrides
     * them. Null counts as group and staff id 0.
     */
    private ConsultSource consultSource;

    /**
     * Handles server commands that arrive as custom notifications. Each case casts the attachment
     * to the class that matches its cmd, so the parser has to produce that class for that cmd or
     * the cast throws.
     */
    private Observer<CustomNotification> customNotifyObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification customNotification) {
            if (customNotification.getSessionType() != SessionTypeEnum.Ysf) {
                return;
            }
            // Cards and message templates (cmd 203, 202) are no commands for the session.
            if (!(customNotification.getAttachment() instanceof CustomAttachment)) {
                return;
            }
            CustomAttachment attachment = (CustomAttachment) customNotification.getAttachment();
            final long time = customNotification.getTime();
            final String sessionId = customNotification.getSessionId();
            switch (attachment.getCmd()) {
                case 502:
                    UnicornCore.getMessageCenter().handleNotice((NoticeAttachment) attachment);
                    break;
                // Reply to a queue poll. Code 200 means still queued, 302 means the queue was
                // left, and any other code just stops polling. cancelQueueTimer also removes the
                // QueueInfo, so after any non-200 code getSessionStatus no longer reports
                // IN_QUEUE.
                case 15: {
                    QueueStatusAttachment queueAttachment = (QueueStatusAttachment) attachment;
                    if (queueAttachment.getCode() == 200) {
                        // 排队中，开始计时
                        QueueInfo queueInfo = queues.get(sessionId);
                        // A 200 for a session without a QueueInfo is ignored. Otherwise the entry
                        // is refreshed in place and the next poll is armed 10 seconds out, so
                        // polling goes on only while replies keep arriving.
                        if (queueInfo != null) {
                            queueInfo.startTime = queueAttachment.getStartTime();
                            queueInfo.position = queueAttachment.getPosition();
                            queueInfo.waiting = queueAttachment.isWaiting();
                            queueInfo.queueTag = queueAttachment.getQueueTag();
                            scheduleQueueTimeout(sessionId, 10 * 1000);
                        }
                    } else if (queueAttachment.getCode() == 302) {
                        cancelQueueTimer(sessionId);
                        UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.NONE);
                    } else {
                        cancelQueueTimer(sessionId);
                    }
                }
                break;
                // Reply to a session request. The request's timeout task stays in timeoutTasks
                // until handleSessionResult runs, so after a non-200 reply isRequesting remains
                // true for the one-second delay.
                case 2: {
                    final SessionResponseAttachment initAttachment = (SessionResponseAttachment) attachment;
                    if (initAttachment.getCode() == 200) {
                        handleSessionResult(sessionId, initAttachment);
                    } else {
                        // 非成功结果延迟处理
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleSessionResult(sessionId, initAttachment);
                            }
                        }, 1000);
                    }
                }
                break;
                // Session end. The SessionState is dropped before updateSaverMode, which lets
                // saver mode fall back to 0 when nothing else is open and the app is in the
                // background. Only closeType 1 is passed on to the recorder.
                case 6: {
                    SessionEndAttachment endAttachment = (SessionEndAttachment) attachment;
                    sessions.remove(sessionId);
                    updateSaverMode();
                    if (endAttachment.getCloseType() == 1) {
                        sessionRecords.onSessionEnd(time, sessionId, endAttachment);
                    }
                    UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.NONE);
                }
                break;
                case 90: {
                    SatisfactionAttachment satisfaction = (SatisfactionAttachment) attachment;
                    // A satisfaction push also settles any outstanding request, so its timeout
                    // task is removed and unposted here.
                    Runnable runnable = timeoutTasks.remove(sessionId);
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // The staff icon is cached under the group account, which is also the sender
                    // of the message built below.
                    sessionCache.put(StaffCache.groupAccount(sessionId), "客服分组", satisfaction.getStaffIcon());
                    statsCollector.update(satisfaction.getStats());
                    // If the last stored message of the session already carries a satisfaction
                    // attachment, it is reused and updated in place. Otherwise a new inbound
                    // message from the group account is saved locally with the notification's
                    // time.
                    IMMessage present = loadSessionMessage(sessionId);
                    if (present != null) {
                        present.setAttachment(satisfaction);
                        NIMClient.getService(MsgService.class).updateIMMessageStatus(present, true);
                    } else {
                        IMMessage message = MessageBuilder.createCustomMessage(sessionId, SessionTypeEnum.Ysf, satisfaction);
                        message.setDirect(MsgDirectionEnum.In);
                        message.setStatus(MsgStatusEnum.success);
                        message.setTime(time);
                        message.setFromAccount(StaffCache.groupAccount(sessionId));
                        NIMClient.getService(MsgService.class).saveMessageToLocal(message, true);
                    }
                    UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.NONE);
                }
                break;
                // Cmd 163 only triggers an analytics report; any other cmd passes through the
                // switch with no effect.
                case 163:
                    AnalyticsReporter.report();
                    break;
            }
        }
    };

    /**
     * Passes status changes of Ysf messages to SessionRecorder and ignores messages of any other
     * session type.
     */
    private Observer<IMMessage> msgStatusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage message) {
            if (message.getSessionType() != SessionTypeEnum.Ysf) {
                return;
            }
            SessionRecorder.refreshMessage(message);
        }
    };

    /**
     * Post-processes each received batch. It caches staff details from session replies, rewrites
     * the sender of inbound messages and acknowledges source type 2 messages.
     */
    private Observer<List<IMMessage>> receiveMessageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Only the first message's session type is checked, so the whole batch is treated as
            // one type, and the list must not be empty.
            if (messages.get(0).getSessionType() != SessionTypeEnum.Ysf) {
                return;
            }
            for (IMMessage message : messages) {
                // Session response messages update the staff cache and the stats and persist the
                // staff account. That account becomes the fallback sender when no SessionState
                // exists.
                if (message.getAttachment() instanceof SessionResponseAttachment) {
                    SessionResponseAttachment initAttachment = (SessionResponseAttachment) message.getAttachment();
                    sessionCache.put(initAttachment.getAccountId(), initAttachment.getStaffName(),
                            initAttachment.getStaffIcon());

                    SessionPrefs.saveStaffAccount(initAttachment.getAccountId());
                    statsCollector.update(initAttachment.getStats());
                }
                int sourceType = RequestService.getSourceType(message);
                if (message.getDirect() == MsgDirectionEnum.In) {
                    // Satisfaction messages keep their sender; every other inbound message gets
                    // one chosen by source type.
                    if (!(message.getAttachment() instanceof SatisfactionAttachment)) {
                        SessionState sessionState = sessions.get(message.getSessionId());
                        String fromAccount;
                        // Source type 2 uses the default account. Otherwise the live session's
                        // accountId is used, then the last saved staff account, and an empty
                        // result falls back to the default account. Example: with no SessionState
                        // and an empty saved account, the sender becomes
                        // StaffCache.defaultAccount(sessionId).
                        if (sourceType == 2) {
                            fromAccount = StaffCache.defaultAccount(message.getSessionId());
                        } else {
                            fromAccount = sessionState == null ? SessionPrefs.getLastStaffAccount()
                                    : sessionState.accountId;
                            if (TextUtils.isEmpty(fromAccount)) {
                                fromAccount = StaffCache.defaultAccount(message.getSessionId());
                            }
                        }
                        message.setFromAccount(fromAccount);
                        NIMClient.getService(MsgService.class).updateMessage(message, false);
                    }
                    // Inbound source type 2 messages are acknowledged with the msgSessionId read
                    // from their extension, and that id is also saved.
                    if (sourceType == 2) {
                        String msgSessionId = JsonUtil.getString(message.getExtension(), "msgSessionId");
                        RequestService.sendRequest(new AckAttachment(msgSessionId, 1), message.getSessionId(), true);
                        SessionPrefs.saveMsgSessionId(msgSessionId);
                    }
                }

                // List attachments are stamped with the current session time, which is 0 if the
                // session has no SessionState, and the stored message is updated.
                if (message.getAttachment() instanceof ListAttachment) {
                    ((ListAttachment) message.getAttachment()).setSessionId(getSessionTime(message.getSessionId()));
                    NIMClient.getService(MsgService.class).updateIMMessageStatus(message, false);
                }
            }

            // Only the first message of the batch is handed to the recorder.
            SessionRecorder.refreshMessage(messages.get(0));
        }
    };

    /**
     * Registered with the SDK in the constructor for decoding custom attachments.
     */
    private CustomAttachmentParser attachmentParser;

    /**
     * Live sessions by session id. Presence here means IN_SESSION, which takes priority over a
     * queue entry in getSessionStatus.
     */
    private Map<String, SessionState> sessions;

    /**
     * Pending request timeout per session id; a key here is what isRequesting reports.
     */
    private Map<String, Runnable> timeoutTasks;

    /**
     * Staff name and icon cache, filled from session replies and satisfaction pushes and exposed
     * through getSessionCache.
     */
    private StaffCache sessionCache;

    private StatsCollector statsCollector;

    /**
     * Queue entries by session id; presence means IN_QUEUE unless a SessionState also exists. Each
     * entry owns its poll runnable.
     */
    private Map<String, QueueInfo> queues;

    /**
     * Bound to the main looper, so every timeout task and queue poll runs on the main thread.
     */
    private Handler handler;

    /**
     * A single foreground flag shared by all sessions and set by setActive; while it is true,
     * saver mode is never lowered to 0.
     */
    private boolean active;

    private SessionRecorder sessionRecords;

    /**
     * Optional callback that requestSession notifies after it sends a request.
     */
    private SessionListener listener;

    /**
     * Registers the attachment parser and the three observers with the SDK, and maps each
     * attachment or card class to the view holder that renders it; nothing in this class
     * unregisters them.
     */
    public SessionManager(Context context) {
        handler = new Handler(context.getMainLooper());
        attachmentParser = CustomAttachmentParser.getInstance();
        sessions = new HashMap<>();
        timeoutTasks = new HashMap<>();
        sessionCache = new StaffCache();
        statsCollector = new StatsCollector();
        queues = new HashMap<>();
        sessionRecords = new SessionRecorder();
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(attachmentParser);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotifyObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatusObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveMessageObserver, true);

        // Some holders serve several types: ContentTextViewHolder shows both session replies and
        // evaluation notices, and TextMessageViewHolder shows both error cards and text templates.
        ViewHolderFactory.register(SessionResponseAttachment.class, ContentTextViewHolder.class);
        ViewHolderFactory.register(EvaluationNotice.class, ContentTextViewHolder.class);
        ViewHolderFactory.register(SessionQuitAttachment.class, SeparatorHolder.class);
        ViewHolderFactory.register(EvaluationAttachment.class, EvaluationViewHolder.class);
        ViewHolderFactory.register(ListAttachment.class, ListMessageHolder.class);
        ViewHolderFactory.register(SatisfactionAttachment.class, SatisfactionHolder.class);
        ViewHolderFactory.register(CustomMessageAttachment.class, CustomMessageHolder.class);
        ViewHolderFactory.register(ProductAttachment.class, ProductViewHolder.class);
        ViewHolderFactory.register(TextAttachment.class, TextBubbleHolder.class);
        ViewHolderFactory.register(ActionListCard.class, ActionListHolder.class);

        ViewHolderFactory.register(ActivePageCard.class, ActivityHolder.class);

        ViewHolderFactory.register(OrderLogisticCard.class, LogisticHolder.class);
        ViewHolderFactory.register(OrderDetailCard.class, OrderDetailHolder.class);
        ViewHolderFactory.register(OrderListCard.class, OrderListViewHolder.class);
        ViewHolderFactory.register(RefundDetailCard.class, RefundViewHolder.class);
        ViewHolderFactory.register(OrderStatusCard.class, OrderStatusViewHolder.class);
        ViewHolderFactory.register(ErrorMsgCard.class, TextMessageViewHolder.class);
        ViewHolderFactory.register(GoodsTemplate.class, GoodsHolder.class);
        ViewHolderFactory.register(TextTemplate.class, TextMessageViewHolder.class);
    }

    /**
     * Arms the next queue poll and does nothing if the session has no QueueInfo. The runnable is
     * created once per QueueInfo and reused, and removing it before posting keeps at most one poll
     * pending. It does not repost itself; a cmd 15 code 200 arms the next poll. A delay of 0 polls
     * right away.
     */
    private void scheduleQueueTimeout(final String sessionId, long delay) {
        final QueueInfo queueInfo = queues.get(sessionId);
        if (queueInfo == null) {
            return;
        }

        if (queueInfo.timeoutRunnable == null) {
            queueInfo.timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    QueueRequestAttachment request = new QueueRequestAttachment();
                    request.setUserId(SessionPrefs.getUserId());
                    RequestService.sendRequest(request, sessionId, false);
                }
            };
        }
        handler.removeCallbacks(queueInfo.timeoutRunnable);
        handler.postDelayed(queueInfo.timeoutRunnable, delay);
    }

    /**
     * 处理请求会话结果
     */
    private void handleSessionResult(String sessionId, SessionResponseAttachment initAttachment) {
        // Removing the timeout task first ends isRequesting for this session, whatever the code
        // is.
        Runnable runnable = timeoutTasks.remove(sessionId);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        final int code = initAttachment.getCode();
        // Code 200 means the session was granted. Saver mode is raised to 1, a new SessionState
        // replaces any old one, and the config, session time, evaluation state 0 and session state
        // 1 are persisted.
        if (code == 200) {
            NIMClient.getService(AuthService.class).changeSaverMode(1);

            SessionState sessionState = new SessionState(initAttachment.getSessionTime());
            sessionState.accountId = initAttachment.getAccountId();
            sessionState.sessionName = initAttachment.getStaffName();
            sessionState.sessionTag = initAttachment.getSessionTag();
            sessionState.robotStatus = initAttachment.getRobotStatus();
            sessionState.vipFlag = initAttachment.getVipFlag();
            sessionState.agentId = initAttachment.getStaffId();
            sessionState.groupId = initAttachment.getGroupId();
            sessions.put(sessionId, sessionState);

            SessionResponseAttachment.Config config = initAttachment.getConfig();
            sessionRecords.setConfig(sessionId, config);

            SessionPrefs.saveConfig(sessionId, config);

            // sendTipsMessage refreshes the recent-contact entry only when the chat screen for
            // this session is not open.
            sendTipsMessage(sessionId);

            UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.IN_SESSION);

            SessionPrefs.saveSessionTime(sessionId, sessionState.sessionTime);
            SessionPrefs.saveEvaluationState(sessionId, 0);
            SessionPrefs.saveSessionState(sessionId, 1);
        } else {
            // Codes 201 and 203 both carry stats and discard any old SessionState; only 203 then
            // creates a queue entry.
            if (code == 201 || code == 203) {
                statsCollector.update(initAttachment.getStats());
                sessions.remove(sessionId);
            }

            if (code == 203) {
                // 已加入排队队列
                NIMClient.getService(AuthService.class).changeSaverMode(1);
                // Position, waiting flag and tag start from the reply and are later overwritten by
                // cmd 15 replies; the first poll follows 10 seconds later.
                QueueInfo queueInfo = new QueueInfo(initAttachment.getSessionTime(), initAttachment.getQueuePosition(),
                        initAttachment.isQueueWaiting(), initAttachment.getQueueTag());
                queues.put(sessionId, queueInfo);

                scheduleQueueTimeout(sessionId, 10 * 1000);

                sendTipsMessage(sessionId);

                UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.IN_QUEUE);
            }
        }

        // Codes 200 and 201 remove any queue entry and its poll. A code other than 200, 201 or 203
        // only clears the timeout task and the pending message, leaving sessions and queues as
        // they were.
        if (code == 200 || code == 201) {
            cancelQueueTimer(sessionId);
        }

        // The pending message is cleared on every result, whether it succeeded or not.
        sessionRecords.setPendingMessage(sessionId, null);
    }

    /**
     * Returns the last message of the session only if it carries a satisfaction attachment whose
     * isActive is true, and null otherwise.
     */
    public static IMMessage findActiveMessage(String sessionId) {
        IMMessage message = loadSessionMessage(sessionId);
        if (message == null) {
            return null;
        }
        return ((SatisfactionAttachment) message.getAttachment()).isActive() ? message : null;
    }

    /**
     * Lowers saver mode to 0 only when the app is in the background and no session or queue entry
     * remains; handleSessionResult is where it is raised to 1.
     */
    private void updateSaverMode() {
        if (!active && sessions.size() == 0 && queues.size() == 0) {
            NIMClient.getService(AuthService.class).changeSaverMode(0);
        }
    }

    /**
     * Does nothing while the session is open on screen. Otherwise it notifies the recent-contact
     * list with the session's last stored message, or with a new empty tips message timestamped
     * now if the session has none.
     */
    private static void sendTipsMessage(String sessionId) {
        if (UnicornCore.getMessageCenter().isSessionOpen(sessionId)) {
            return;
        }
        IMMessage message = MessageDao.queryLastMessage(sessionId, SessionTypeEnum.Ysf.getValue());
        if (message == null) {
            message = MessageBuilder.createEmptyMessage(sessionId, SessionTypeEnum.Ysf, System.currentTimeMillis());
            message.setStatus(MsgStatusEnum.success);
            ((MessageImpl) message).setMsgType(MsgTypeEnum.tips.getValue());
            message.setContent("");
        }
        NotifyDispatcher.notifyRecentContact(RecentContactHelper.fromMessage((MessageImpl) message));
    }

    /**
     * Query errors are swallowed and treated as no message. The result is null unless the last
     * message has a SatisfactionAttachment, which lets findActiveMessage cast without a check.
     */
    private static IMMessage loadSessionMessage(String sessionId) {
        IMMessage message = null;
        try {
            message = MessageDao.queryLastMessage(sessionId, SessionTypeEnum.Ysf.getValue());
        } catch (Exception ignored) {
        }
        return message == null || message.getAttachment() == null
                || !(message.getAttachment() instanceof SatisfactionAttachment) ? null :
                message;
    }

    /**
     * Removes the queue entry itself, not only its poll, so afterwards getQueuePosition returns 0
     * and getSessionStatus no longer reports IN_QUEUE.
     */
    private void cancelQueueTimer(String sessionId) {
        QueueInfo queueInfo = queues.remove(sessionId);
        if (queueInfo != null && queueInfo.timeoutRunnable != null) {
            handler.removeCallbacks(queueInfo.timeoutRunnable);
        }
    }

    /**
     * 0 also means not queued; requestSession sends a new request only when this returns 0.
     */
    public int getQueuePosition(String sessionId) {
        QueueInfo queueInfo = queues.get(sessionId);
        return queueInfo == null ? 0 : queueInfo.position;
    }

    /**
     * @return 缓存的客服信息
     */
    public StaffCache getSessionCache() {
        return sessionCache;
    }

    public void setConsultSource(ConsultSource consultSource) {
        this.consultSource = consultSource;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public void putProductDetail(String sessionId, ProductDetail productDetail) {
        productDetails.put(sessionId, productDetail);
    }

    public void putCardItems(String sessionId, List<SessionResponseAttachment.CardItem> cardItems) {
        this.cardItems.put(sessionId, cardItems);
    }

    /**
     * 设置是否在前台
     */
    public void setActive(String sessionId, boolean active) {
        // The flag is global, but only the given session's queue poll reacts. Coming to the
        // foreground polls at once; going to the background cancels the pending poll but keeps the
        // QueueInfo.
        this.active = active;
        updateSaverMode();
        if (queues.containsKey(sessionId)) {
            if (active) {
                scheduleQueueTimeout(sessionId, 0);
            } else {
                QueueInfo queueInfo = queues.get(sessionId);
                if (queueInfo != null && queueInfo.timeoutRunnable != null) {
                    handler.removeCallbacks(queueInfo.timeoutRunnable);
                }
            }
        }
    }

    /**
     * 请求客服会话
     */
    public boolean requestSession(String sessionId, boolean robot, SatisfactionAttachment.StaffInfo staffInfo) {
        // Returns whether a request is outstanding after the call. That is also true when an
        // earlier request is still pending and nothing new was sent. An empty session id sends
        // nothing.
        boolean switchProcess = false;
        if (!TextUtils.isEmpty(sessionId)) {
            int robotFlag = robot ? 1 : 0;
            // Target group and staff come from consultSource, or are 0 without one, and a non-null
            // staffInfo replaces both.
            long groupId = consultSource == null ? 0 : consultSource.groupId;
            long staffId = consultSource == null ? 0 : consultSource.staffId;
            if (staffInfo != null) {
                groupId = staffInfo.getGroupId();
                staffId = staffInfo.getStaffId();
            }
            SessionState sessionState = sessions.get(sessionId);
            if (sessionState != null) {
                // A live session is switched when a non-zero target differs from its agent or
                // group. Example: agentId 5 with staffInfo staff id 7 switches, while target staff
                // 0 and group 0 never switch.
                if ((staffId != 0 && staffId != sessionState.agentId) ||
                        (groupId != 0 && groupId != sessionState.groupId)) {
                    switchProcess = true;
                }
            }

            // Without a switch, a request goes out only when the session has no SessionState, or
            // is a robot session and this is a robot request. No request may be pending and the
            // session must not be queued. Example: a human session with robot true sends nothing.
            if (switchProcess || ((sessionState == null || (sessionState.robotStatus == 1 && robotFlag == 1))
                    && !isRequesting(sessionId) && getQueuePosition(sessionId) == 0)) {
                final RequestTimeoutTask timeoutTask = new RequestTimeoutTask(sessionId, consultSource);
                // Putting the task in timeoutTasks is what makes isRequesting true. It stays there
                // even after it runs; only handleSessionResult, a cmd 90 notification or
                // clearSessions removes it.
                timeoutTasks.put(sessionId, timeoutTask);
                // The timeout is 15 seconds on a weak network and 3 seconds otherwise. Any queue
                // entry is dropped because the new request replaces it.
                handler.postDelayed(timeoutTask, NetworkUtil.isWeakNetwork(UnicornCore.getContext()) ? 15000 : 3000);
                cancelQueueTimer(sessionId);

                SessionRequestAttachment request = new SessionRequestAttachment();
                request.setPackageName(UnicornCore.getContext().getPackageName());
                request.setRobotFlag(robotFlag);
                if (consultSource != null) {
                    request.setUri(consultSource.uri);
                    request.setTitle(consultSource.title);
                    request.setCustom(consultSource.custom);
                    request.setGroupId(consultSource.groupId);
                    request.setStaffId(consultSource.staffId);
                    request.setFaqGroupId(consultSource.faqGroupId);
                    // Robot-first is set only when a group or staff is targeted and the current
                    // session is not already a robot session.
                    if (consultSource.groupId != 0 || consultSource.staffId != 0) {
                        if (consultSource.robotFirst && getRobotStatus(sessionId) != 1) {
                            // 优先机器人
                            request.setRobotFirst();
                        }
                    }
                    request.setVipLevel(consultSource.vipLevel);
                }
                request.setPlatform("Android");
                // Device info joins the brand and the OS release with $$.
                request.setDeviceInfo(Build.BRAND + "$$" + Build.VERSION.RELEASE);
                request.setSdkVersion(SdkInfo.getVersion());
                request.setDefaults();
                // staffInfo is applied last and overrides the staff, group and custom values
                // copied from consultSource.
                if (staffInfo != null) {
                    request.setStaffId(staffInfo.getStaffId());
                    request.setGroupId(staffInfo.getGroupId());
                    request.setCustom(staffInfo.custom);
                }
                RequestService.sendRequest(request, sessionId, false);

                // The old SessionState is discarded right after sending, so getSessionStatus
                // reports NONE until a reply arrives.
                sessions.remove(sessionId);
                UnicornCore.getMessageCenter().updateSessionStatus(sessionId, SessionStatusEnum.NONE);

                if (listener != null) {
                    listener.onSessionStart(sessionId, staffInfo);
                }
            }
        }
        return isRequesting(sessionId);
    }

    public StatsCollector getStats() {
        return statsCollector;
    }

    public QueueInfo getQueueInfo(String sessionId) {
        return queues.get(sessionId);
    }

    /**
     * Returns 0 when the session has no SessionState; ListAttachment stamping uses this value.
     */
    public long getSessionTime(String sessionId) {
        SessionState sessionState = sessions.get(sessionId);
        return sessionState == null ? 0 : sessionState.sessionTime;
    }

    public SessionRecorder getRecords() {
        return sessionRecords;
    }

    /**
     * True if any session or queue entry exists for any session id.
     */
    public boolean hasActiveSession() {
        return !sessions.isEmpty() || !queues.isEmpty();
    }

    public boolean isRequesting(String sessionId) {
        return timeoutTasks.containsKey(sessionId);
    }

    /**
     * 返回会话状态
     */
    public SessionStatusEnum getSessionStatus(String sessionId) {
        // A SessionState wins over a queue entry, and a pending request on its own reports NONE.
        return sessions.containsKey(sessionId) ? SessionStatusEnum.IN_SESSION :
                queues.containsKey(sessionId) ? SessionStatusEnum.IN_QUEUE : SessionStatusEnum.NONE;
    }

    /**
     * Forgets all sessions, queue entries and pending requests. Product details, card items,
     * stats, the staff cache and the active flag are kept.
     */
    public void clearSessions() {
        sessions.clear();
        // A null token removes every pending timeout and queue poll.
        handler.removeCallbacksAndMessages(null);
        timeoutTasks.clear();
        queues.clear();
    }

    public SessionListener getListener() {
        return listener;
    }

    /**
     * 返回机器人会话类型
     */
    public int getRobotStatus(String sessionId) {
        // Returns 0 without a SessionState; a value of 1 marks a robot session for requestSession.
        SessionState sessionState = sessions.get(sessionId);
        return sessionState == null ? 0 : sessionState.robotStatus;
    }

    public ProductDetail getProductDetail(String sessionId) {
        return productDetails.get(sessionId);
    }

    public List<SessionResponseAttachment.CardItem> getCardItems(String sessionId) {
        return cardItems.get(sessionId);
    }

    /**
     * Ready only for a robot session whose vip flag is 1, and false without a SessionState.
     */
    public boolean isSessionReady(String sessionId) {
        SessionState sessionState = sessions.get(sessionId);
        return sessionState != null && sessionState.robotStatus == 1 && sessionState.vipFlag == 1;
    }

    /**
     * 请求超时后发送本地会话结果通知
     */
    private final class RequestTimeoutTask implements Runnable {

        private String sessionId;
        private ConsultSource source;

        private RequestTimeoutTask(String sessionId, ConsultSource source) {
            this.sessionId = sessionId;
            this.source = source;
        }

        /**
         * Runs when no reply arrived in time. It builds a session response marked as timed out for
         * this session and dispatches it locally as a custom notification. The task stays in
         * timeoutTasks until a result is handled.
         */
        @Override
        public void run() {
            SessionResponseAttachment attachment = new SessionResponseAttachment();
            attachment.setTimeout();
            attachment.setSessionId(sessionId);
            NotifyDispatcher.sendCustomNotification(MessageBuilder.createCustomNotification(attachment, sessionId));
        }
    }

    /**
     * 会话信息
     */
    private static final class SessionState {
        /**
         * Session time from the server reply; it is persisted on success and stamped on list
         * attachments.
         */
        public long sessionTime;
        public int robotStatus;
        public int vipFlag;
        /**
         * agentId and groupId are compared with the requested staff and group to decide whether to
         * switch.
         */
        public long agentId;
        public long groupId;
        /**
         * Sender given to inbound messages while the session is live.
         */
        public String accountId;
        public String sessionName;
        public String sessionTag;

        public SessionState(long sessionTime) {
            this.sessionTime = sessionTime;
        }
    }

    /**
     * 排队信息
     */
    public static final class QueueInfo {

        /**
         * The cmd 15 handler writes these fields directly; other callers only get the getters.
         */
        private long startTime;
        private int position;
        private boolean waiting;
        private String queueTag;

        /**
         * Created lazily by scheduleQueueTimeout and reused for every poll of this entry.
         */
        private Runnable timeoutRunnable;

        public QueueInfo(long startTime, int position, boolean waiting, String queueTag) {
            this.startTime = startTime;
            this.position = position;
            this.waiting = waiting;
            this.queueTag = queueTag;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getPosition() {
            return position;
        }

        /**
         * 是否在等待中
         */
        public boolean isWaiting() {
            return waiting;
        }

        public String getQueueTag() {
            return queueTag;
        }
    }

    /**
     * requestSession calls onSessionStart after a request is sent, passing the staffInfo it was
     * given, which may be null.
     */
    public interface SessionListener {

        void onSessionEnd(String sessionId);

        void onSessionStart(String sessionId, SatisfactionAttachment.StaffInfo staffInfo);
    }
}
