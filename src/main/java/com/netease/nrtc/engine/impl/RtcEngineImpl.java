package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.LongSparseArray;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.session.NetSessionListener;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.recorder.RecordListener;
import com.netease.nrtc.rec.recorder.RecordStateListener;
import com.netease.nrtc.utility.monitor.MonitorListener;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.device.audio.DeviceEngine;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener,
        NetSessionListener, RecordListener, RecordStateListener, NetworkStateMonitor.Listener, MonitorListener, VideoEventListener,
        VoiceEngineListener, DeviceEngine.Listener {

    /**
     * heartbeatTask reposts itself on this handler every 5 s for as long as recent activity keeps
     * it from timing out.
     */
    private Handler handler;

    abstract static class EventTask implements Runnable {

        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // A task built with a null handler runs as a no-op instead of throwing.
            if (this.handler != null) {
                dispatch(this.handler);
            }
        }

        /**
         * Only ever called with the non-null handler passed to the constructor.
         */
        abstract void dispatch(IRtcEventHandler handler);
    }

    /**
     * Static, so the count is shared by every engine instance in the process. Volatile makes each
     * write visible to other threads.
     */
    private static volatile int         sRunningCount = 0;

    private MediaSession                mediaSession = null;
    AtomicInteger                 engineState = new AtomicInteger(1);
    private AtomicBoolean               started = new AtomicBoolean(false);
    private AtomicBoolean               connectPending = new AtomicBoolean(false);
    private AtomicBoolean               disconnectNotified = new AtomicBoolean(false);
    private AtomicInteger               errorCount = new AtomicInteger(0);

    private int                   lastError = -1;

    private boolean                     videoEnabled = false;

    private volatile int                videoBitrate;
    private volatile float              gainLevel;

    private boolean                     audioFlag = false;
    volatile int                  audioMode3 = 0;
    private AtomicInteger               heartbeatState = new AtomicInteger(-1);
    private volatile long lastStatsTime;
    /**
     * Holds an elapsedRealtime reading, not wall time, because the heartbeat check subtracts it
     * from SystemClock.elapsedRealtime().
     */
    private volatile long lastActiveTime = 0;

    private WifiManager.WifiLock        wifiLock;
    private PowerManager.WakeLock       wakeLock;

    private RtcConfig config;

    int audioMode4 = 2;
    int playMode = 1;
    private int jitterSize = 1;
    private int audioProfile = 2;
    private String sessionId;
    private String serverUrl;
    private int sessionState = 2;
    int audioCodec = 3;
    int minBitrate = 3;
    int jitterMode = 1;
    boolean started2 = false;
    private String channelKey;
    private long[] recvSsrcs;
    private int sessionStateB;
    private int audioState;
    private int callState;
    private int retryTimes = 0;
    private long joinTime = 0;
    private int audioParameter;
    boolean enableAec = false;
    private int audioMode2;
    private int audioCodecIndex;
    private int audioOption;

    final Object lock = new Object();
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray();
    private long lastKeyFrameRequestTime = 0;
    private long lastRttCheckTime = 0;
    private int avgRtt = -1;

    private int[] cpuLevels;

    private boolean audioEnabled;

    // Fires the timeout handler once nothing was active for 5 s, otherwise checks again later
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public final void run() {
            // elapsedRealtime is monotonic and counts from boot, so wall-clock changes never shift
            // the 5 s window. While lastActiveTime is still 0 the difference equals the uptime, so
            // the first run fires the timeout unless activity was recorded first.
            if (SystemClock.elapsedRealtime() - lastActiveTime > 5000) {
                onHeartbeatTimeout();
            } else
                MainThreadPoster.postDelayed(handler, this, 5000);
        }
    };

    private AudioJitterStats jitterStats = new AudioJitterStats();
    private AudioReceiverStats receiverStats = new AudioReceiverStats();
    private AudioConfigStats configStats = new AudioConfigStats();
    private AudioHandlerStats handlerStats = new AudioHandlerStats();
}
