/*
 * Collects per-session media statistics into fixed 30-slot ring buffers and turns them into one
 * JSON report, clearing most buffers so the next report starts fresh. Writers pick the current
 * slot with getSampleIndex, which is sampleCount modulo 30. They store values directly in the
 * public arrays, through the static setters, or through SlotWriter, which creates per-peer
 * PeerRxStats and the TxSample array on first use. toJson writes the session-wide fields, then
 * buildRxJson builds column-style receive arrays keyed by uid, and buildTxJson does the same for
 * send-side samples. Per-peer arrays, rx slot arrays, audio volumes and tx samples are cleared
 * after they are read, so writers must fill them again after every toJson call.
 */
package com.netease.nrtc.stats;

import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.ArrayUtil;
import com.netease.nrtc.base.JsonUtil;
import com.netease.nrtc.base.StringUtil;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStatistic implements JsonWritable {

    /**
     * Shared array that toJsonArray returns for null or empty input; the same instance can appear
     * in many reports, so nothing may add to it.
     */
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * One send-side sample per ring slot; txSamples holds 30 of them, and buildTxJson copies each
     * listed field into a column of the "tx" object before calling reset. The constructor is
     * private, so instances come only from initTxSamples in the enclosing class.
     */
    public static final class TxSample {
        public int bndMax;
        public int bndMin;
        public int btaMax;
        public int btaMin;

        public long qosVKbps;
        public int qosVFps;
        public long setKbps;
        public int setVFps;
        public long realAKbps;
        public long realAKbpsN;
        public long realVKbps;
        public long realVKbpsN;
        public int setVQuality;
        public String realVRes;
        public int txBwKbps;
        public int padKbps;
        public int vdKbps;
        public int vrlKbps;
        public int aVolume;
        public int aCapVolume;

        public long vIKbps;
        public long vINum;
        public long vPKbps;
        public long vPNum;
        public long aKbps;
        public long aNum;

        /**
         * Package-private and set through SlotWriter.setTxLdValues, which stores a copy; written
         * as one nested array per slot under "ld", or as the shared empty array while null.
         */
        int[] ldValues;
        public int vljf;
        public int ov;
        public int arr;
        public float videoScale;
        public int vCapFps;
        public int camCapFps;
        public int vdfn;
        public int vin;
        public int vfkm;
        public int vrr;
        public int txPadCount;
        public int camCapWidth;
        public int camCapHeight;

        private TxSample() {
        }

        /**
         * Returns every field to 0 or null, so a slot that nobody writes before the next report
         * reads as zeros; buildTxJson calls this right after reading each sample, and toJson calls
         * it again on all samples.
         */
        public final void reset() {
            qosVKbps = 0;
            setKbps = 0;
            qosVFps = 0;
            setVFps = 0;
            realAKbpsN = 0;
            realAKbps = 0;
            realVKbpsN = 0;
            realVKbps = 0;
            setVQuality = 0;
            realVRes = null;
            padKbps = 0;
            vrlKbps = 0;
            vdKbps = 0;
            txBwKbps = 0;
            videoScale = 0;
            vPNum = 0;
            vPKbps = 0;
            vINum = 0;
            vIKbps = 0;
            aNum = 0;
            aKbps = 0;
            ldValues = null;
            btaMin = 0;
            btaMax = 0;
            bndMin = 0;
            bndMax = 0;
            vin = 0;
            vdfn = 0;
            vfkm = 0;
            vrr = 0;
            vljf = 0;
            aVolume = 0;
            aCapVolume = 0;
            arr = 0;
            txPadCount = 0;
            ov = 0;
            vCapFps = 0;
            camCapFps = 0;
            camCapHeight = 0;
            camCapWidth = 0;
        }
    }

    /**
     * Receive-side figures for one remote uid, with one entry per ring slot in each array;
     * buildRxJson reads entry i of each array when writing slot i and then zeroes them all.
     * lastAudioBytes, lastVideoBytes and lastNetTime are not touched by that clearing pass, so
     * they carry over between reports.
     */
    public static final class PeerRxStats {

        public long lastAudioBytes;
        public long lastVideoBytes;
        public long lastNetTime;

        public long[] audioBn;
        public long[] videoBn;
        public int[] videoFrames;
        public String[] videoRes;
        public int[] videoFrameRate;

        public int[] audioSourcePktDecodeRate;
        public int[] audioFecPktDecodeRate;
        public int[] videoISourcePktDecodeRate;
        public int[] videoIFecPktDecodeRate;
        public int[] videoPSourcePktDecodeRate;
        public int[] videoPFecPktDecodeRate;

        /**
         * One delay array per slot, stored by SlotWriter.setNetRdValues; a null row means no
         * delays for that slot, and buildRxJson then leaves this uid out of that slot's "net"
         * entry.
         */
        int[][] netRdValues;

        public long[] audioBc;
        public long[] videoBc;

        int[] aecPending;
        int[] nsPending;
        int[] agcPending;

        int[] jbStat1;
        int[] jbStat2;
        int[] jbStat3;
        int[] jbStat4;
        int[] jbStat5;
        int[] jbStat6;

        public int[] videoRdOlr;
        public int[] videoRdOhr;
        public int[] videoFndMax;
        public int[] videoFndMin;
        public int[] videoJbBdMax;
        public int[] videoJbBdMin;
        public int[] videoFrameRateRr;
        public int[] videoRr;
        public int[] videoFkm;
        public int[] videoNrgm;
        public int[] videoIbrsm;

        public int[] audioLr;
        public int[] videoLr;

        /**
         * Every per-slot array has 30 entries to match the ring, so any non-negative sampleCount
         * modulo 30 fits; netRdValues starts as 30 null rows that are filled one slot at a time.
         */
        private PeerRxStats() {
            audioBn = new long[30];
            videoBn = new long[30];
            videoFrames = new int[30];
            videoRes = new String[30];
            videoFrameRate = new int[30];
            audioSourcePktDecodeRate = new int[30];
            audioFecPktDecodeRate = new int[30];
            videoISourcePktDecodeRate = new int[30];
            videoIFecPktDecodeRate = new int[30];
            videoPSourcePktDecodeRate = new int[30];
            videoPFecPktDecodeRate = new int[30];
            netRdValues = new int[30][];
            audioBc = new long[30];
            videoBc = new long[30];
            aecPending = new int[30];
            nsPending = new int[30];
            agcPending = new int[30];
            jbStat1 = new int[30];
            jbStat2 = new int[30];
            jbStat3 = new int[30];
            jbStat4 = new int[30];
            jbStat5 = new int[30];
            jbStat6 = new int[30];
            videoRdOlr = new int[30];
            videoRdOhr = new int[30];
            videoFndMax = new int[30];
            videoFndMin = new int[30];
            videoJbBdMax = new int[30];
            videoJbBdMin = new int[30];
            videoFrameRateRr = new int[30];
            videoRr = new int[30];
            videoFkm = new int[30];
            videoNrgm = new int[30];
            videoIbrsm = new int[30];
            audioLr = new int[30];
            videoLr = new int[30];
        }
    }

    /**
     * Writes array-valued samples into the current slot of the enclosing statistics. Each call
     * reads sampleCount when it runs, so writes made before and after sampleCount changes land in
     * different slots. Both setters return this so calls can be chained.
     */
    public final class SlotWriter {
        /** The statistics this writer fills. */
        public final SessionStatistic session = SessionStatistic.this;

        /**
         * 存储网络延迟信息。
         *
         * @param uid
         *            目标用户uid
         * @param delays
         *            相对于目标的延迟值(一组值)
         */
        public final SlotWriter setNetRdValues(long uid, int[] delays) {
            // Creates the peer entry on the first delay seen for a uid, so a uid can show up in
            // "net" without any audio or video slot data. The clone keeps the stored sample
            // unchanged if the caller reuses its buffer; passing null clears this slot's row and
            // keeps the uid out of that slot.
            PeerRxStats rxStats = getOrCreatePeerStats(SessionStatistic.this, uid);
            int index = getSampleIndex(SessionStatistic.this);
            rxStats.netRdValues[index] = delays != null ? delays.clone() : null;
            return this;
        }

        /**
         * 存储当前采样的 ld 值。
         */
        public final SlotWriter setTxLdValues(int[] ldValues) {
            // Creates the 30 samples on first use, so this may run before any other tx write; the
            // clone keeps the stored values apart from the caller's array.
            initTxSamples(SessionStatistic.this);
            int index = getSampleIndex(SessionStatistic.this);
            TxSample sample = getTxSamples(SessionStatistic.this)[index];
            sample.ldValues = ldValues != null ? ldValues.clone() : null;
            return this;
        }

    }

    /**
     * Written as "turn_ip"; keeps this default until setTurnIp runs.
     */
    public String turnIp = "0.0.0.0";
    public int apmNsType;
    public int apmAecType;
    public int apmAgcType;
    public int apmAecCompressLevel;
    public int qosGrayscaleType1;
    public int qosGrayscaleType2;
    public int qosGrayscaleType3;
    public int qosGrayscaleType4;
    public int audioJbStrategy;
    public int connectState;
    public int apmNsLevel;
    public int apmAecDelay;
    public float aecNonlinear;

    /**
     * These four series are final and live for the whole session; only their contents change.
     * The net side counts the sent and received media packets into them.
     */
    public final StatsSeries txVideoStats = new StatsSeries();
    public final StatsSeries txAudioStats = new StatsSeries();
    public final StatsSeries rxVideoStats = new StatsSeries();
    public final StatsSeries rxAudioStats = new StatsSeries();
    /** Bytes received and sent in the session, the totals of the four series. */
    public long rxBytes;
    public long txBytes;

    public long uid;
    public long cid;
    public boolean live;
    public boolean meeting;
    /**
     * proxyIp is written only when StringUtil.isNotEmpty accepts it. pushUrl also needs live and
     * meeting to be set.
     */
    public String proxyIp = "";
    public String pushUrl = "";
    public boolean p2p = false;
    /**
     * Set through setLastTime and setLastSeq; neither value is written to the report by this
     * class.
     */
    public long lastTime;
    public long lastSeq;

    /** Sent audio and video bitrates the net side reports, in kbps. */
    public long audioSentBitrate;
    public long videoSentBitrate;
    /**
     * Written as "interval" next to "samples"; this class never uses it for timing.
     */
    private final int reportInterval = 60;
    /**
     * Send-side rings of 30 slots each. buildTxJson writes rtts, rttMdevs, audioLost, videoLost
     * and videoFps whole, but neither builder nor toJson clears them, so a slot keeps its last
     * value until it is overwritten.
     */
    public int[] rtts = new int[30];
    public int[] rttMdevs = new int[30];
    public int[] audioLost = new int[30];
    public int[] videoLost = new int[30];
    public int[] videoFps = new int[30];
    public int[] codecDelays = new int[30];
    /**
     * Each non-null slot must hold a LongSparseArray from uid to VoiceRxStatistics, or to
     * VideoRxStatistics in rxVideoSlots, because buildRxJson casts it that way; any other object
     * fails that cast when the report is built. toJson sets every slot back to null after each
     * report.
     */
    public Object[] rxAudioSlots = new Object[30];
    public Object[] rxVideoSlots = new Object[30];
    /**
     * Per-slot volume, written whole as "a_p_volume" and zeroed after each report.
     */
    public int[] audioVolumes = new int[30];
    public final LongSparseArray<StatsSeries> audioRxByUid = new LongSparseArray<>();
    public final LongSparseArray<StatsSeries> videoRxByUid = new LongSparseArray<>();
    /**
     * Per-remote-uid receive stats. Entries are added by getOrCreatePeerStats and never removed
     * here; only their arrays are zeroed after each report.
     */
    public LongSparseArray<PeerRxStats> peerStats = new LongSparseArray<>();
    /**
     * The slot every writer uses is this value modulo 30, and buildRxJson uses it to decide how
     * many "net" slots to scan. Nothing in this class increments it, so the slot changes only when
     * callers advance it.
     */
    public int sampleCount = 0;

    /**
     * Null until initTxSamples runs; while it is null, buildTxJson writes only the ring arrays and
     * no sample columns.
     */
    public TxSample[] txSamples;

    public final SlotWriter slotWriter = new SlotWriter();

    /**
     * Looks the uid up and inserts a fresh entry on a miss, so repeated calls with the same uid
     * return the same object and keep its slot data; a new entry starts with every slot zero or
     * null.
     */
    public static PeerRxStats getOrCreatePeerStats(SessionStatistic statistic, long uid) {
        PeerRxStats rxStats = statistic.peerStats.get(uid);
        if (rxStats == null) {
            rxStats = new PeerRxStats();
            statistic.peerStats.put(uid, rxStats);
        }
        return rxStats;
    }

    /**
     * Creates all 30 samples at once on the first call and does nothing on later calls, so
     * repeated calls keep existing sample data.
     */
    public static void initTxSamples(SessionStatistic statistic) {
        if (statistic.txSamples == null) {
            statistic.txSamples = new TxSample[30];
            for (int i = 0; i < 30; i++) {
                statistic.txSamples[i] = new TxSample();
            }
        }
    }

    /**
     * Maps the running count onto the ring, e.g. 0 gives 0, 31 gives 1 and 59 gives 29.
     * sampleCount must not be negative, since Java's % keeps the sign and a negative index would
     * fail on every slot array.
     */
    public static int getSampleIndex(SessionStatistic statistic) {
        return statistic.sampleCount % 30;
    }

    // 静态存取方法
    public static int getApmNsType(SessionStatistic statistic) { return statistic.apmNsType; }
    /**
     * Each static setter stores the value on the given instance and returns that same value, so a
     * caller can assign and use it in one expression. The getters return the live arrays and
     * series rather than copies, so writes through them go straight into the next report.
     */
    public static int setConnectState(SessionStatistic statistic, int connectState) { statistic.connectState = connectState; return connectState; }
    public static long setAudioSentBitrate(SessionStatistic statistic, long audioSentBitrate) { statistic.audioSentBitrate = audioSentBitrate; return audioSentBitrate; }
    public static String setTurnIp(SessionStatistic statistic, String turnIp) { statistic.turnIp = turnIp; return turnIp; }
    public static boolean setP2p(SessionStatistic statistic, boolean p2p) { statistic.p2p = p2p; return p2p; }
    public static int setAudioJbStrategy(SessionStatistic statistic, int audioJbStrategy) { statistic.audioJbStrategy = audioJbStrategy; return audioJbStrategy; }
    public static long setVideoSentBitrate(SessionStatistic statistic, long videoSentBitrate) { statistic.videoSentBitrate = videoSentBitrate; return videoSentBitrate; }
    public static String setProxyIp(SessionStatistic statistic, String proxyIp) { statistic.proxyIp = proxyIp; return proxyIp; }
    public static boolean setLive(SessionStatistic statistic, boolean live) { statistic.live = live; return live; }
    public static int[] getRtts(SessionStatistic statistic) { return statistic.rtts; }
    public static int setQosGrayscaleType1(SessionStatistic statistic, int qosGrayscaleType1) { statistic.qosGrayscaleType1 = qosGrayscaleType1; return qosGrayscaleType1; }
    public static long setLastSeq(SessionStatistic statistic, long lastSeq) { statistic.lastSeq = lastSeq; return lastSeq; }
    public static String setPushUrl(SessionStatistic statistic, String pushUrl) { statistic.pushUrl = pushUrl; return pushUrl; }
    public static boolean setMeeting(SessionStatistic statistic, boolean meeting) { statistic.meeting = meeting; return meeting; }
    public static int setQosGrayscaleType2(SessionStatistic statistic, int qosGrayscaleType2) { statistic.qosGrayscaleType2 = qosGrayscaleType2; return qosGrayscaleType2; }
    public static long setLastTime(SessionStatistic statistic, long lastTime) { statistic.lastTime = lastTime; return lastTime; }
    public static int[] getRttMdevs(SessionStatistic statistic) { return statistic.rttMdevs; }
    public static int setQosGrayscaleType3(SessionStatistic statistic, int qosGrayscaleType3) { statistic.qosGrayscaleType3 = qosGrayscaleType3; return qosGrayscaleType3; }
    public static long setUid(SessionStatistic statistic, long uid) { statistic.uid = uid; return uid; }
    public static int[] getAudioLost(SessionStatistic statistic) { return statistic.audioLost; }
    public static int setQosGrayscaleType4(SessionStatistic statistic, int qosGrayscaleType4) { statistic.qosGrayscaleType4 = qosGrayscaleType4; return qosGrayscaleType4; }
    public static long setCid(SessionStatistic statistic, long cid) { statistic.cid = cid; return cid; }
    public static int[] getVideoLost(SessionStatistic statistic) { return statistic.videoLost; }
    public static int setApmAecDelay(SessionStatistic statistic, int apmAecDelay) { statistic.apmAecDelay = apmAecDelay; return apmAecDelay; }
    public static int[] getAudioVolumes(SessionStatistic statistic) { return statistic.audioVolumes; }
    public static TxSample[] getTxSamples(SessionStatistic statistic) { return statistic.txSamples; }
    public static int setApmAecType(SessionStatistic statistic, int apmAecType) { statistic.apmAecType = apmAecType; return apmAecType; }
    public static StatsSeries getTxAudioStats(SessionStatistic statistic) { return statistic.txAudioStats; }
    public static float setAecNonlinear(SessionStatistic statistic, float aecNonlinear) { statistic.aecNonlinear = aecNonlinear; return aecNonlinear; }
    public static int setApmAecCompressLevel(SessionStatistic statistic, int apmAecCompressLevel) { statistic.apmAecCompressLevel = apmAecCompressLevel; return apmAecCompressLevel; }
    public static StatsSeries getTxVideoStats(SessionStatistic statistic) { return statistic.txVideoStats; }
    public static int setApmNsType(SessionStatistic statistic, int apmNsType) { statistic.apmNsType = apmNsType; return apmNsType; }
    public static int setApmAgcType(SessionStatistic statistic, int apmAgcType) { statistic.apmAgcType = apmAgcType; return apmAgcType; }
    public static int setApmNsLevel(SessionStatistic statistic, int apmNsLevel) { statistic.apmNsLevel = apmNsLevel; return apmNsLevel; }

    /**
     * 5 becomes 6 and 6 becomes 5; any other code, such as 2, passes through unchanged, so
     * applying the mapping twice gives back the input.
     */
    public static int mapCodecType(int type) {
        int ret = type;
        switch (type) {
            case 5:
                ret = 6;
                break;
            case 6:
                ret = 5;
                break;
        }//编码类型 5 与 6 互换
        return ret;
    }

    /**
     * Builds the "rx" object from the audio and video slot arrays and the per-peer arrays, then
     * zeroes every per-peer array. It must run before toJson nulls the slot arrays, because those
     * are what it reads.
     */
    @SuppressWarnings("unchecked")
    private void buildRxJson(JSONObject out) {
        try {
            JsonUtil.initialize(out);
            int sampledIndex;
            // For example, sampleCount 45 gives 15 slots to scan and 60 gives 30 rather than 0. A
            // count of 0 means nothing was sampled and gives 0, which skips the net block below.
            if (sampleCount > 0) {
                sampledIndex = sampleCount % 30;//避免 sampleCount 恰为 30 的倍数时无数据
                if (sampledIndex == 0) {
                    sampledIndex = 30;
                }
            } else {
                sampledIndex = 0;
            }
            Log.d("SessionStatistic", "buildRxJson countSampleSize:" + sampledIndex);
            // Stays true unless some audio slot, net slot or video slot holds data. A report whose
            // slots are all empty gets no "rx" key, even though audioArray and videoArray hold
            // placeholder objects.
            boolean empty = true;
            JSONObject rx = new JSONObject();
            final JSONArray audioArray = new JSONArray();
            final JSONArray videoArray = new JSONArray();
            if (ArrayUtil.isNotEmpty(rxAudioSlots)) {
                // i is the slot position and also indexes the per-peer arrays, so each slot's peer
                // figures come from the same ring slot as its VoiceRxStatistics map.
                int i = 0;
                for (Object slot : rxAudioSlots) {

                    // Unchecked cast. A slot not filled since the last report is null and counts
                    // as empty.
                    LongSparseArray<VoiceRxStatistics> slotStats = (LongSparseArray<VoiceRxStatistics>) slot;
                    // An empty object is still appended for an empty slot, so position k in
                    // "audio" always stays slot k.
                    JSONObject audioSlot = new JSONObject();

                    if (slotStats != null && slotStats.size() > 0) {
                        empty = false;
                        JSONArray uid = new JSONArray();
                        JSONArray gps = new JSONArray();
                        JSONArray counts = new JSONArray();
                        JSONArray jbFS = new JSONArray();
                        JSONArray jbFES = new JSONArray();
                        JSONArray jbEL = new JSONArray();
                        JSONArray jbN = new JSONArray();
                        JSONArray jbP = new JSONArray();
                        JSONArray jbC = new JSONArray();
                        JSONArray jbB = new JSONArray();
                        JSONArray jbF = new JSONArray();
                        JSONArray jbM = new JSONArray();
                        JSONArray jbD = new JSONArray();

                        JSONArray bn = new JSONArray();
                        JSONArray bc = new JSONArray();
                        JSONArray s = new JSONArray();
                        JSONArray f = new JSONArray();
                        JSONArray is = new JSONArray();
                        JSONArray iff = new JSONArray();
                        JSONArray ps = new JSONArray();
                        JSONArray pff = new JSONArray();
                        JSONArray alr = new JSONArray();

                        // All column arrays are appended in the same pass, so index n in every
                        // column refers to the uid at index n in "u". An entry with a null value
                        // is skipped in all columns alike.
                        for (int j = 0; j < slotStats.size(); j++) {
                            VoiceRxStatistics voiceRxStatistics = slotStats.valueAt(j);
                            if (voiceRxStatistics != null) {
                                long u = slotStats.keyAt(j);
                                uid.put(u);
                                gps.put(voiceRxStatistics.gapPacketCountPeriod);
                                // "c" is the sum of the gap, normal and PLC counts, e.g. 2 + 45 +
                                // 3 gives 50, while "g" carries the gap count alone.
                                counts.put(voiceRxStatistics.gapPacketCountPeriod
                                    + voiceRxStatistics.normalPacketCountPeriod
                                    + voiceRxStatistics.plcPacketCountPeriod);
                                jbFS.put(voiceRxStatistics.jbFramelistSize);
                                jbFES.put(voiceRxStatistics.jbFramelistEffSize);
                                jbEL.put(voiceRxStatistics.jbEffLevel);
                                jbN.put(voiceRxStatistics.jbNormal);
                                jbP.put(voiceRxStatistics.jbPlc);
                                jbC.put(voiceRxStatistics.jbCng);
                                jbB.put(voiceRxStatistics.jbBlank);
                                jbF.put(voiceRxStatistics.jbFec);
                                jbM.put(voiceRxStatistics.jbMiss);
                                jbD.put(voiceRxStatistics.jbDelay);
                                // A uid with slot data but no PeerRxStats entry gets zeros in
                                // these columns rather than being dropped, which keeps every
                                // column the same length.
                                PeerRxStats peerRxStats = peerStats.get(u);
                                bn.put(peerRxStats != null ? peerRxStats.audioBn[i] : 0L);
                                bc.put(peerRxStats != null ? peerRxStats.audioBc[i] : 0L);
                                s.put(peerRxStats != null ? peerRxStats.audioSourcePktDecodeRate[i] : 0);

                                f.put(peerRxStats != null ? peerRxStats.audioFecPktDecodeRate[i] : 0);
                                is.put(peerRxStats != null ? peerRxStats.videoISourcePktDecodeRate[i] : 0);
                                iff.put(peerRxStats != null ? peerRxStats.videoIFecPktDecodeRate[i] : 0);
                                ps.put(peerRxStats != null ? peerRxStats.videoPSourcePktDecodeRate[i] : 0);
                                pff.put(peerRxStats != null ? peerRxStats.videoPFecPktDecodeRate[i] : 0);
                                alr.put(peerRxStats != null ? peerRxStats.audioLr[i] : 0);
                            }
                        }
                        audioSlot.put("u", uid);
                        audioSlot.put("g", gps);
                        audioSlot.put("c", counts);
                        audioSlot.put("jbFS", jbFS);
                        audioSlot.put("jbFES", jbFES);
                        audioSlot.put("jbEL", jbEL);
                        audioSlot.put("jbN", jbN);
                        audioSlot.put("jbP", jbP);
                        audioSlot.put("jbC", jbC);
                        audioSlot.put("jbB", jbB);
                        audioSlot.put("jbF", jbF);
                        audioSlot.put("jbM", jbM);
                        audioSlot.put("jbD", jbD);
                        audioSlot.put("bn", bn);
                        audioSlot.put("bc", bc);
                        audioSlot.put("s", s);
                        audioSlot.put("f", f);
                        audioSlot.put("is", is);
                        audioSlot.put("if", iff);
                        audioSlot.put("ps", ps);
                        audioSlot.put("pf", pff);
                        audioSlot.put("alr", alr);
                    }
                    audioArray.put(audioSlot);
                    i++;
                }
            }

            // Every slot the loop visits adds an object, empty or not, so this holds whenever the
            // loop ran over any slot.
            if (audioArray.length() > 0) {
                rx.put("audio", audioArray);
            }
            // Delays are stored per peer rather than per slot map, so this block scans slots 0 to
            // sampledIndex-1 of every peer. With sampleCount 45, it scans slots 0 to 14 and
            // ignores slots 15 to 29.
            if (peerStats.size() > 0 && sampledIndex > 0) {
                int totalUid = peerStats.size();
                JSONArray netsJson = new JSONArray();
                JSONArray[] uids = new JSONArray[sampledIndex];
                JSONArray[] rds = new JSONArray[sampledIndex];
                for (int i = 0; i < totalUid; i++) {
                    long uid = peerStats.keyAt(i);
                    PeerRxStats rxStats = peerStats.valueAt(i);
                    for (int j = 0; j < sampledIndex; j++) {
                        // The column arrays for slot j are created while handling the first peer,
                        // which is why the block requires peerStats to be non-empty; later peers
                        // append into them.
                        if (i == 0) {
                            uids[j] = new JSONArray();
                            rds[j] = new JSONArray();
                        }
                        if (rxStats.netRdValues[j] != null) {
                            uids[j].put(uid);
                            rds[j].put(toJsonArray(rxStats.netRdValues[j]));
                        }
                    }
                }

                // Only slots where at least one peer stored delays become entries, so "net" is
                // compacted: its positions do not match slot numbers, unlike "audio" and "video".
                for (int j = 0; j < sampledIndex; j++) {
                    if (uids[j].length() > 0) {
                        JSONObject slot = new JSONObject();
                        slot.put("u", uids[j]);
                        slot.put("rd", rds[j]);
                        netsJson.put(slot);
                    }
                }
                if (netsJson.length() > 0) {
                    empty = false;
                    rx.put("net", netsJson);
                }
            }
            if (ArrayUtil.isNotEmpty(rxVideoSlots)) {
                int i = 0;
                // Video figures come only from PeerRxStats; the VideoRxStatistics value only
                // decides whether the uid appears in the slot.
                for (Object slot : rxVideoSlots) {
                    // Same unchecked cast and null-slot handling as the audio loop.
                    LongSparseArray<VideoRxStatistics> slotStats = (LongSparseArray<VideoRxStatistics>) slot;
                    JSONObject videoSlot = new JSONObject();
                    if (slotStats != null && slotStats.size() > 0) {
                        JSONArray uid = new JSONArray();
                        JSONArray bn = new JSONArray();
                        JSONArray bc = new JSONArray();
                        JSONArray f = new JSONArray();
                        JSONArray r = new JSONArray();
                        JSONArray index = new JSONArray();
                        JSONArray dtOlr = new JSONArray();
                        JSONArray dtOhr = new JSONArray();
                        JSONArray vJBbdmax = new JSONArray();
                        JSONArray vJBbdmin = new JSONArray();
                        JSONArray vfndmax = new JSONArray();
                        JSONArray vfndmin = new JSONArray();
                        JSONArray vfr = new JSONArray();
                        JSONArray vrr = new JSONArray();
                        JSONArray vfkm = new JSONArray();
                        JSONArray vnrgm = new JSONArray();
                        JSONArray vIbrsm = new JSONArray();
                        JSONArray vlr = new JSONArray();
                        for (int j = 0; j < slotStats.size(); j++) {
                            VideoRxStatistics videoRxStatistics = slotStats.valueAt(j);
                            if (videoRxStatistics != null) {
                                long u =
                                    slotStats.keyAt(j);
                                uid.put(u);
                                PeerRxStats peerRxStats = peerStats.get(u);
                                bn.put(peerRxStats != null ? peerRxStats.videoBn[i] : 0L);
                                bc.put(peerRxStats != null ? peerRxStats.videoBc[i] : 0L);
                                f.put(peerRxStats != null ? peerRxStats.videoFrames[i] : 0);
                                // A null or empty resolution becomes "", so the "r" column keeps
                                // one entry per uid.
                                r.put(peerRxStats != null && StringUtil.isNotEmpty(peerRxStats.videoRes[i]) ? peerRxStats.videoRes[i] : "");
                                index.put(peerRxStats != null ? peerRxStats.videoFrameRate[i] : 0);
                                dtOlr.put(peerRxStats != null ? peerRxStats.videoRdOlr[i] : 0);
                                dtOhr.put(peerRxStats != null ? peerRxStats.videoRdOhr[i] : 0);
                                vJBbdmax.put(peerRxStats != null ? peerRxStats.videoJbBdMax[i] : 0);
                                vJBbdmin.put(peerRxStats != null ? peerRxStats.videoJbBdMin[i] : 0);
                                vfndmax.put(peerRxStats != null ? peerRxStats.videoFndMax[i] : 0);
                                vfndmin.put(peerRxStats != null ? peerRxStats.videoFndMin[i] : 0);
                                vfr.put(peerRxStats != null ? peerRxStats.videoFrameRateRr[i] : 0);
                                vrr.put(peerRxStats != null ? peerRxStats.videoRr[i] : 0);
                                vfkm.put(peerRxStats != null ? peerRxStats.videoFkm[i] : 0);
                                vnrgm.put(peerRxStats != null ? peerRxStats.videoNrgm[i] : 0);
                                vIbrsm.put(peerRxStats != null ? peerRxStats.videoIbrsm[i] : 0);
                                vlr.put(peerRxStats != null ? peerRxStats.videoLr[i] : 0);
                            }
                        }

                        videoSlot.put("u", uid);
                        videoSlot.put("bn", bn);
                        videoSlot.put("bc", bc);
                        videoSlot.put("f", f);
                        videoSlot.put("r", r);
                        videoSlot.put("i", index);
                        videoSlot.put("vrdolr", dtOlr);
                        videoSlot.put("vrdohr", dtOhr);
                        videoSlot.put("vJBbdmax", vJBbdmax);
                        videoSlot.put("vJBbdmin", vJBbdmin);
                        videoSlot.put("vfndmax", vfndmax);
                        videoSlot.put("vfndmin", vfndmin);
                        videoSlot.put("vfrr", vfr);
                        videoSlot.put("vrr", vrr);
                        videoSlot.put("vfkm", vfkm);
                        videoSlot.put("vnrgm", vnrgm);
                        videoSlot.put("vIbrsm", vIbrsm);
                        videoSlot.put("vlr", vlr);
                        empty = false;
                    }
                    videoArray.put(videoSlot);
                    i++;
                }
            }
            if (videoArray.length() > 0) {
                rx.put("video", videoArray);
            }
            // A placeholder-only result is dropped here, so "rx" appears only when some slot had
            // data.
            if (rx.length() > 0 && !empty) {
                out.put("rx", rx);
            }

            // This runs even when "rx" was omitted, so per-peer figures never carry into the next
            // report. Only the per-slot arrays are cleared; the peer entries and their last*
            // fields remain.
            int totalUid = peerStats.size();//此步骤不能按条件判断，由于清理操作
            for (int i = 0; i < totalUid; i++) {
                PeerRxStats rxStats = peerStats.valueAt(i);
                Arrays.fill(rxStats.audioBn, 0);
                Arrays.fill(rxStats.videoBn, 0);
                Arrays.fill(rxStats.videoFrames, 0);
                Arrays.fill(rxStats.videoRes, null);
                Arrays.fill(rxStats.videoFrameRate, 0);
                Arrays.fill(rxStats.audioSourcePktDecodeRate, 0);
                Arrays.fill(rxStats.audioFecPktDecodeRate, 0);
                Arrays.fill(rxStats.videoISourcePktDecodeRate, 0);
                Arrays.fill(rxStats.videoIFecPktDecodeRate, 0);
                Arrays.fill(rxStats.videoPSourcePktDecodeRate, 0);
                Arrays.fill(rxStats.videoPFecPktDecodeRate, 0);
                Arrays.fill(rxStats.audioBc, 0);
                Arrays.fill(rxStats.videoBc, 0);
                Arrays.fill(rxStats.netRdValues, null);
                Arrays.fill(rxStats.aecPending, 0);
                Arrays.fill(rxStats.nsPending, 0);
                Arrays.fill(rxStats.agcPending, 0);
                Arrays.fill(rxStats.jbStat1, 0);
                Arrays.fill(rxStats.jbStat2, 0);
                Arrays.fill(rxStats.jbStat3, 0);
                Arrays.fill(rxStats.jbStat4, 0);
                Arrays.fill(rxStats.jbStat5, 0);
                Arrays.fill(rxStats.jbStat6, 0);
                Arrays.fill(rxStats.videoRdOlr, 0);
                Arrays.fill(rxStats.videoRdOhr, 0);
                Arrays.fill(rxStats.videoFndMax, 0);
                Arrays.fill(rxStats.videoFndMin, 0);
                Arrays.fill(rxStats.videoJbBdMax, 0);
                Arrays.fill(rxStats.videoJbBdMin, 0);
                Arrays.fill(rxStats.videoFrameRateRr, 0);
                Arrays.fill(rxStats.videoRr, 0);
                Arrays.fill(rxStats.videoFkm, 0);
                Arrays.fill(rxStats.videoNrgm, 0);
                Arrays.fill(rxStats.videoIbrsm, 0);
                Arrays.fill(rxStats.audioLr, 0);
                Arrays.fill(rxStats.videoLr, 0);
            }
        } catch (JSONException e) {
            // The JSONException leaves as an unchecked throw, so callers of toJson see it without
            // any throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the five send-side rings as they stand. When txSamples exists, it also writes one
     * column per sample field over all 30 samples in slot order, resetting each sample after
     * reading it. The rings are always put, so "tx" is never empty and is always added to the
     * output.
     */
    private void buildTxJson(JSONObject out) {
        try {
            JsonUtil.initialize(out);
            JSONObject tx = new JSONObject();
            tx.put("rtt", toJsonArray(rtts));
            tx.put("rtt_mdev", toJsonArray(rttMdevs));
            tx.put("a_lost", toJsonArray(audioLost));
            tx.put("v_lost", toJsonArray(videoLost));
            tx.put("v_fps", toJsonArray(videoFps));

            // Once created, txSamples has 30 entries, so each column has 30 values and position k
            // holds slot k.
            if (txSamples != null && txSamples.length > 0) {
                JSONArray setVKbps = new JSONArray();
                JSONArray qosVKbps = new JSONArray();
                JSONArray setVFps = new JSONArray();
                JSONArray qosVFps = new JSONArray();
                JSONArray realAKbps = new JSONArray();
                JSONArray realAKbpsN = new JSONArray();
                JSONArray realVKbps = new JSONArray();
                JSONArray realVKbpsN = new JSONArray();
                JSONArray setVQuality = new JSONArray();
                JSONArray realVRes = new JSONArray();
                JSONArray txBwKbps = new JSONArray();
                JSONArray padKbps = new JSONArray();
                JSONArray vdKbps = new JSONArray();
                JSONArray vrlKbps = new JSONArray();
                JSONArray vIK = new JSONArray();
                JSONArray vIN = new JSONArray();
                JSONArray vPK = new JSONArray();
                JSONArray vPN = new JSONArray();

                JSONArray aK = new JSONArray();
                JSONArray aN = new JSONArray();

                JSONArray ld = new JSONArray();
                JSONArray bndMax = new JSONArray();
                JSONArray bndMin = new JSONArray();
                JSONArray btaMax = new JSONArray();
                JSONArray btaMin = new JSONArray();

                JSONArray vrr = new JSONArray();
                JSONArray vfkm = new JSONArray();
                JSONArray vdfn = new JSONArray();
                JSONArray vin = new JSONArray();
                JSONArray aVolume = new JSONArray();

                JSONArray vljf = new JSONArray();
                JSONArray ov = new JSONArray();
                JSONArray arr = new JSONArray();
                JSONArray vCapFps = new JSONArray();
                JSONArray aCapVolume = new JSONArray();

                for (TxSample txSample : txSamples) {
                    realAKbps.put(txSample.realAKbps);
                    realAKbpsN.put(txSample.realAKbpsN);
                    aVolume.put(txSample.aVolume);

                    realVKbps.put(txSample.realVKbps);
                    realVKbpsN.put(txSample.realVKbpsN);
                    setVKbps.put(txSample.setKbps);
                    setVFps.put(txSample.setVFps);
                    setVQuality.put(txSample.setVQuality);
                    qosVFps.put(txSample.qosVFps);
                    qosVKbps.put(txSample.qosVKbps);

                    txBwKbps.put(txSample.txBwKbps);
                    realVRes.put(StringUtil.isEmpty(txSample.realVRes) ? "" : txSample.realVRes);
                    padKbps.put(txSample.padKbps);
                    vdKbps.put(txSample.vdKbps);
                    vrlKbps.put(txSample.vrlKbps);

                    vIK.put(txSample.vIKbps);
                    vIN.put(txSample.vINum);
                    vPK.put(txSample.vPKbps);
                    vPN.put(txSample.vPNum);

                    aK.put(txSample.aKbps);
                    aN.put(txSample.aNum);

                    // A null ld is written as the shared empty array, so the "ld" column still has
                    // one entry per slot.
                    ld.put(toJsonArray(txSample.ldValues));
                    bndMax.put(txSample.bndMax);
                    bndMin.put(txSample.bndMin);
                    btaMax.put(txSample.btaMax);
                    btaMin.put(txSample.btaMin);

                    vrr.put(txSample.vrr);
                    vfkm.put(txSample.vfkm);
                    vdfn.put(txSample.vdfn);
                    vin.put(txSample.vin);

                    vljf.put(txSample.vljf);
                    ov.put(txSample.ov);
                    arr.put(txSample.arr);
                    vCapFps.put(txSample.vCapFps);
                    aCapVolume.put(txSample.aCapVolume);

                    // Resetting here means a slot not written again before the next report shows
                    // zeros; toJson resets all samples once more after both builders have run.
                    txSample.reset();

                }

                tx.put("set_v_kbps", setVKbps);
                tx.put("qos_v_kbps", qosVKbps);
                tx.put("qos_v_fps", qosVFps);
                tx.put("set_v_fps", setVFps);

                tx.put("real_v_kbps", realVKbps);
                tx.put("real_v_kbps_n", realVKbpsN);
                tx.put("real_a_kbps", realAKbps);
                tx.put("real_a_kbps_n", realAKbpsN);

                tx.put("set_v_quality", setVQuality);
                tx.put("real_v_res", realVRes);

                tx.put("tx_bw_kbps", txBwKbps);
                tx.put("pad_kbps", padKbps);
                tx.put("vd_kbps", vdKbps);
                tx.put("vrl_kbps", vrlKbps);

                tx.put("v_i_k", vIK);
                tx.put("v_i_n", vIN);
                tx.put("v_p_k", vPK);
                tx.put("v_p_n", vPN);
                tx.put("a_k", aK);
                tx.put("a_n", aN);

                tx.put("ld", ld);
                tx.put("bndmax", bndMax);
                tx.put("bndmin", bndMin);
                tx.put("btamax", btaMax);
                tx.put("btamin", btaMin);
                tx.put("vrr", vrr);
                tx.put("vfkm", vfkm);
                tx.put("vdfn", vdfn);
                tx.put("vin", vin);
                tx.put("a_volume", aVolume);

                tx.put("vljf", vljf);
                tx.put("ov", ov);
                tx.put("arr", arr);
                tx.put("v_cap_fps", vCapFps);
                tx.put("a_cap_volume", aCapVolume);
            }

            if (tx.length() > 0) {
                out.put("tx", tx);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies the values into a fresh JSONArray, e.g. {3, 7} gives [3,7]; null or zero-length input
     * returns EMPTY_ARRAY instead.
     */
    private static JSONArray toJsonArray(int[] array) {
        JSONArray out;
        if (array != null && array.length > 0) {
            out = new JSONArray();
            for (int i : array) {
                out.put(i);
            }
        } else {
            out = EMPTY_ARRAY;
        }
        return out;
    }

    /**
     * Writes the session settings and "a_p_volume", then "push_url" only for a live meeting with a
     * URL and "proxy_ip" only when one is set, then the rx and tx parts. The builders must run
     * before the slot arrays and volumes are cleared below, because they read them. Afterwards,
     * the slot arrays, volumes, per-peer arrays and tx samples are all empty until writers fill
     * them again.
     */
    @Override
    public final void toJson(JSONObject out) {
        try {
            JsonUtil.initialize(out);
            out.put("uid", uid);//基础
            out.put("cid", cid);
            out.put("turn_ip", turnIp);
            out.put("p2p", p2p);
            out.put("meeting", meeting);
            out.put("live", live);
            out.put("connect_state", connectState);
            out.put("interval", reportInterval);
            // Always the ring size, 30, however many slots sampleCount says were actually filled.
            out.put("samples", 30);
            out.put("audio_JB_strategy", audioJbStrategy);
            out.put("qos_grayscale_type1", qosGrayscaleType1);
            out.put("qos_grayscale_type2", qosGrayscaleType2);
            out.put("qos_grayscale_type3", qosGrayscaleType3);
            out.put("qos_grayscale_type4", qosGrayscaleType4);

            out.put("apm_aec_delay", apmAecDelay);//apm参数
            out.put("apm_aec_nonlinear", aecNonlinear);//apm参数
            out.put("apm_aec_type", apmAecType);
            out.put("apm_aec_compress_level", apmAecCompressLevel);

            out.put("apm_ns_type", apmNsType);
            out.put("apm_ns_level", apmNsLevel);
            out.put("apm_agc_type", apmAgcType);

            JSONArray apv = new JSONArray();
            // audioVolumes must keep at least 30 entries, because this loop reads indices 0 to 29
            // without checking its length.
            for (int i = 0; i < 30; i++) {
                apv.put(audioVolumes[i]);
            }
            out.put("a_p_volume", apv);//音源音量

            if (live && meeting && StringUtil.isNotEmpty(pushUrl)) {
                out.put("push_url", pushUrl);
            }
            if (StringUtil.isNotEmpty(proxyIp)) {
                out.put("proxy_ip", proxyIp);
            }

            buildRxJson(out);
            buildTxJson(out);

            // The next report counts a slot not refilled by then as empty.
            Arrays.fill(rxAudioSlots, null);
            Arrays.fill(rxVideoSlots, null);
            Arrays.fill(audioVolumes, 0);

            if (txSamples != null) {
                for (TxSample txSample : txSamples) {
                    txSample.reset();
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // 不经包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts the checked
        // exception without a throws clause. The cast is erased and does nothing at run time, so
        // the original exception propagates unchanged. It never returns; the declared return type
        // lets callers write throw sneakyThrow(e), so the compiler sees that path end.
        throw (T) thrown;
    }
}
