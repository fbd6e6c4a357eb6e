package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Pair;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Privilege;
import com.netease.nrtc.compat.CodecConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.utility.observer.StateObserver;
import com.netease.nrtc.utility.rotation.RotationUtil;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.video.engine.VideoResolutions;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import com.netease.nrtc.voice.effect.VoiceConfigs;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener,
        NetEngine.NetEventListener, RecordEngine.RecordCallback, RecordEngine.RecordListener,
        NetworkStateMonitor.Listener, StateObserver, VideoEventListener, VoiceEngineListener,
        DeviceEngine.Listener {

    private WifiManager.WifiLock wifiLock;

    private int osCategory;

    private int maxBitrate;

    private int frameRate;

    private float mixingStreamVolume;

    private int videoQuality;

    private boolean videoRotateInRendering;

    private boolean audioMuteLocalStream;

    private boolean localVideoMuted;

    private boolean dtxEnabled;

    private int decodeResolution;

    private boolean audioCallProximity;

    private int audioParameter;

    private boolean videoDefaultFrontCamera;

    private boolean serverAudioRecord;

    private boolean serverVideoRecord;

    private boolean serverLiveRecord;

    private boolean serverSingleRecord;

    private boolean multiMode;

    private boolean videoFpsReported;

    private String appKey;

    private int audienceRole;

    private boolean liveMode;

    private String liveUrl;

    private RtcLiveCompositingLayout liveCompositingLayout;

    private int deviceDefaultRotation;

    private int deviceRotationFixedOffset;

    private int captureOrientation;

    private int fixedCropRatio;

    private int audioMode;

    private PowerManager.WakeLock wakeLock;

    private int audioState;

    private int sessionStateB;

    private MediaSession mediaSession = null;


    private IRtcEventHandler eventHandler;

    private Handler handler;

    // 3 means the engine is running
    AtomicInteger engineState = new AtomicInteger(1);

    boolean started2 = false;

    boolean audioHighQuality;

    private int[] cpuLevels;

    NetEngine netEngine;

    private VoiceEngine voiceEngine;

    private VideoEngine videoEngine;

    private RecordEngine recordEngine;

    private DeviceEngine deviceEngine;

    @Override
    public final synchronized void setParameters(RtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "parameters is null");
        Set<String> keys = parameters.keys();
        // An empty parameter set is a no-op, even while the engine is running.
        if (keys.size() == 0) {
            return;
        }
        String[] keyArray = new String[keys.size()];
        Object[] valueArray = new Object[keys.size()];
        // Privileged apps are checked at PROTECTED level and all others at PUBLIC, so the same key
        // can pass in one app and be rejected in another.
        Privilege privilege = AppUtils.isPrivileged(AppContext.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, privilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            // The runtime-only check applies just while the engine is running (state 3); before
            // start, any writable key is accepted.
            if (engineState.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            // Keys and values are copied during validation so that the apply loop below works from
            // the same snapshot that was checked.
            keyArray[index] = key;
            valueArray[index] = parameters.getObject(key);
            index++;
        }
        // Keys are applied in the set's iteration order. A value of the wrong type throws
        // ClassCastException inside applyParameter, after earlier keys from this call have already
        // taken effect.
        for (int i = 0; i < keyArray.length; i++) {
            applyParameter(keyArray[i], valueArray[i]);
        }
    }

    // Maps the current effect flags to an audio effect mode value.
    private static String getEchoCancelerMode() {
        // Reverses the mapping used when the parameter is set. Disabled wins whatever the priority
        // flag says; enabled with SDK priority gives the SDK mode, and enabled without it gives
        // the platform mode.
        return VoiceConfigs.isAecEnabled()
                ? !VoiceConfigs.isAecSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Same mapping as the echo canceler, read from the gain-control flags.
     */
    private static String getGainControlMode() {
        return VoiceConfigs.isAgcEnabled()
                ? !VoiceConfigs.isAgcSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Same mapping as the echo canceler, read from the noise-suppressor flags.
     */
    private static String getNoiseSuppressorMode() {
        return VoiceConfigs.isNsEnabled()
                ? !VoiceConfigs.isNsSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Applies one already-validated key. Mode strings it does not recognise leave flags and stats
     * unchanged, and keys it does not know are only logged as unsupported.
     */
    private void applyParameter(String key, Object value) {
        switch (key) {
            // The live URL is logged only as "url" or "null", so its value never reaches the
            // trace.
            case "key_session_live_url":
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", "
                        + (StringUtils.isEmpty((CharSequence) (String) value) ? "null" : "url") + "]");
                break;
            default:
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }
        // A null value is logged and dropped, so the stored setting keeps its previous value.
        if (value == null) {
            Trace.info("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        switch (key) {
            case "key_audio_effect_acoustic_echo_canceler":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        // Stats code per mode is 0 for disable, 1 for SDK priority and 2 for
                        // platform priority. The noise suppressor and gain control use the same
                        // codes.
                        StatsKeys.setFeatureValue(StatsKeys.ECHO_CANCELER_MODE, 0);
                        VoiceConfigs.setAecEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.ECHO_CANCELER_MODE, 1);
                        VoiceConfigs.setAecEnabled(true);
                        VoiceConfigs.setAecSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.ECHO_CANCELER_MODE, 2);
                        VoiceConfigs.setAecEnabled(true);
                        VoiceConfigs.setAecSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_noise_suppressor":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        StatsKeys.setFeatureValue(StatsKeys.NOISE_SUPPRESSOR_MODE, 0);
                        VoiceConfigs.setNsEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.NOISE_SUPPRESSOR_MODE, 1);
                        VoiceConfigs.setNsEnabled(true);
                        VoiceConfigs.setNsSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.NOISE_SUPPRESSOR_MODE, 2);
                        VoiceConfigs.setNsEnabled(true);
                        VoiceConfigs.setNsSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_automatic_gain_control":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        StatsKeys.setFeatureValue(StatsKeys.GAIN_CONTROL_MODE, 0);
                        VoiceConfigs.setAgcEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.GAIN_CONTROL_MODE, 1);
                        VoiceConfigs.setAgcEnabled(true);
                        VoiceConfigs.setAgcSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.setFeatureValue(StatsKeys.GAIN_CONTROL_MODE, 2);
                        VoiceConfigs.setAgcEnabled(true);
                        VoiceConfigs.setAgcSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_video_encoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        // Stats codes are 0 for auto, 1 for software and 2 for hardware, which is
                        // not the order the cases appear in.
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_ENCODER_MODE, 0);
                        // Auto allows hardware without forcing it, hardware both allows and forces
                        // it, and software disables it.
                        HwCodecState.encoderForceHardware.set(false);
                        HwCodecState.setEncoderHardwareEnabled(true);
                        break;
                    case "media_codec_hardware":
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_ENCODER_MODE, 2);
                        HwCodecState.encoderForceHardware.set(true);
                        HwCodecState.setEncoderHardwareEnabled(true);
                        break;
                    case "media_codec_software":
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_ENCODER_MODE, 1);
                        HwCodecState.encoderForceHardware.set(false);
                        HwCodecState.setEncoderHardwareEnabled(false);
                        break;
                    default:
                        break;
                }
                // The codec is rebuilt only while running; before start, only the flags change.
                // The rebuild also happens when the mode string was not recognised.
                if (engineState.get() == 3) {
                    videoEngine.resetCodec(true);
                }
                break;
            case "key_video_decoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_DECODER_MODE, 0);
                        HwCodecState.decoderForceHardware.set(false);
                        HwCodecState.setDecoderHardwareEnabled(true);
                        break;
                    case "media_codec_hardware":
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_DECODER_MODE, 2);
                        HwCodecState.decoderForceHardware.set(true);
                        HwCodecState.setDecoderHardwareEnabled(true);
                        break;
                    case "media_codec_software":
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_DECODER_MODE, 1);
                        HwCodecState.decoderForceHardware.set(false);
                        HwCodecState.setDecoderHardwareEnabled(false);
                        break;
                }
                // Same rule as the encoder: rebuild only while running, whatever the mode string
                // was.
                if (engineState.get() == 3) {
                    videoEngine.resetCodec(false);
                }
                break;
            case "key_server_audio_record":
                serverAudioRecord = (boolean) value;
                break;
            case "key_server_video_record":
                serverVideoRecord = (boolean) value;
                break;
            case "key_server_live_record":
                this.serverLiveRecord = (boolean) value;
                break;
            case "key_server_single_record":
                serverSingleRecord = (boolean) value;
                break;
            case "key_audio_call_proximity":
                audioCallProximity = (boolean) value;
                break;
            case "key_video_quality":
                videoQuality = (int) value;
                // The resolution is recomputed only once a valid capture format exists; otherwise
                // only the quality value is stored.
                VideoResolution currentResolution = videoEngine.getCaptureFormat();
                if (currentResolution.isValid()) {
                    int capability = HwCodecState.getCapabilityLevel(AppContext.context, multiMode);
                    int denseLevel = HwCodecState.getQualityLevel(videoQuality, capability);
                    // Takes the lower of the decode-resolution level and the quality level allowed
                    // by this device's capability, and keeps the current frame rate.
                    VideoResolution property = VideoResolutions.fromLevel(Math.min(decodeResolution, denseLevel));
                    videoEngine.setCaptureFormat(property.width, property.height, currentResolution.frameRate);
                }
                // Qualities 5 and 6 are swapped in stats (5 is reported as 6 and 6 as 5); every
                // other value is reported unchanged.
                switch (videoQuality) {
                    case 5:
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_QUALITY, 6);
                        break;
                    case 6:
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_QUALITY, 5);
                        break;
                    default:
                        StatsKeys.setFeatureValue(StatsKeys.VIDEO_QUALITY, videoQuality);
                        break;
                }
                break;
            case "key_video_rotate_in_rending":
                videoRotateInRendering = (boolean) value;
                videoEngine.setRotateInRendering(videoRotateInRendering);
                break;
            case "key_video_default_front_camera":
                videoDefaultFrontCamera = (boolean) value;
                break;
            case "key_audio_mute_local_stream":
                audioMuteLocalStream = (boolean) value;
                muteLocalAudioStream(audioMuteLocalStream);
                break;
            case "key_video_mute_local_stream":
                localVideoMuted = (boolean) value;
                muteLocalVideoStream(localVideoMuted);
                break;
            case "key_session_multi_mode":
                multiMode = (boolean) value;
                break;
            case "key_session_multi_mode_user_role":
                int audRole = (int) value;
                // Before start, the role is only stored; while running, it is applied at once
                // through setRole.
                if (engineState.get() != 3) {
                    audienceRole = audRole;
                } else {
                    setRole(audRole);
                }
                break;
            case "key_video_fps_reported":
                videoFpsReported = (boolean) value;
                break;
            case "key_video_max_bitrate":
                maxBitrate = (int) value;
                // While running, the new bitrate goes out immediately through reportInterval;
                // before start, it is only stored.
                if (engineState.get() == 3) {
                    reportInterval();
                }
                StatsKeys.setFeatureValue(StatsKeys.VIDEO_MAX_BITRATE, maxBitrate);
                break;
            case "key_video_frame_rate":
                frameRate = (int) value;
                VideoResolution current = videoEngine.getCaptureFormat();
                if (current.isValid()) {
                    videoEngine.setCaptureFormat(current.width, current.height, frameRate);
                }
                // Stats records a bucket of five frames per second plus one: 15 fps gives 4, 24
                // fps gives 5 and 0 fps gives 1.
                StatsKeys.setFeatureValue(StatsKeys.VIDEO_FRAME_RATE, frameRate / 5 + 1);
                break;
            case "key_video_frame_filter": {
                boolean frameFilter = (Boolean) value;
                Trace.info("VideoEngine", "set frame filter: " + frameFilter);
                // Without a capturer, the value is neither applied nor stored anywhere, so it must
                // be set again once a capturer exists.
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setFrameFilter(frameFilter);
                }
                break;
            }
            case "key_video_frame_filter_format": {
                int frameFilterFormat = (int) value;
                Trace.info("VideoEngine", "set frame filter format:" + frameFilterFormat);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setFrameFilterFormat(frameFilterFormat);
                }
                break;
            }
            case "key_video_fixed_crop_ratio":
                fixedCropRatio = (Integer) value;
                videoEngine.setFixedCropRatio(fixedCropRatio);
                break;
            case "key_audio_frame_filter": {
                boolean audioFrameFilter = (boolean) value;
                Trace.info("VoiceEngine", "frame filter -> " + audioFrameFilter);
                voiceEngine.frameFilterEnabled.set(audioFrameFilter);
                break;
            }
            case "key_audio_external_capture":
                boolean ext_cap = (boolean) value;
                voiceEngine.setExternalCapture(ext_cap);
                break;
            case "key_audio_high_quality":
                audioHighQuality = (boolean) value;
                StatsKeys.markFeature(StatsKeys.AUDIO_HIGH_QUALITY);
                break;
            case "key_audio_dtx_enable": {
                this.dtxEnabled = (boolean) value;
                // The native call is skipped when lock fails, but unlock is always called and
                // dtxEnabled is still stored.
                if (voiceEngine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setDtx(nativeEngine.nativeHandle, dtxEnabled);
                }
                voiceEngine.nativeEngine.unlock();
                StatsKeys.markFeature(StatsKeys.AUDIO_DTX);
                break;
            }
            case "key_audio_report_speaker": {
                boolean reportSpeaker = (boolean) value;
                if (voiceEngine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setReportSpeaker(nativeEngine.nativeHandle, reportSpeaker);
                }
                voiceEngine.nativeEngine.unlock();
                break;
            }
            case "key_audio_mixing_stream_volume": {
                // The value must be a Float; a Double throws ClassCastException.
                mixingStreamVolume = (float) value;
                // The volume is clamped to the range 0 to 1 before rounding, and the field keeps
                // the clamped, unrounded value.
                if (mixingStreamVolume < 0.0f) {
                    mixingStreamVolume = 0.0f;
                }
                if (mixingStreamVolume > 1.0f) {
                    mixingStreamVolume = 1.0f;
                }
                // Rounds to one decimal before it is passed to the native engine: 0.37 becomes
                // 0.4, 0.34 becomes 0.3, and an input of 1.5 is clamped and sent as 1.0.
                float roundedVolume = Math.round(mixingStreamVolume * 10f) / 10f;
                if (voiceEngine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setMixingStreamVolume(nativeEngine.nativeHandle, roundedVolume);
                }
                voiceEngine.nativeEngine.unlock();
                break;
            }
            case "key_session_live_mode":
                liveMode = (boolean) value;
                break;
            case "key_session_live_url":
                liveUrl = (String) value;
                // While running, the URL is passed on to the net engine at once; before start, it
                // is only stored.
                if (engineState.get() == 3) {
                    netEngine.setLiveUrl(liveUrl);
                }
                break;
            case "key_device_default_rotation":
                deviceDefaultRotation = (Integer) value;
                videoEngine.setDefaultRotation(RotationUtil.convert(deviceDefaultRotation));
                break;
            case "key_device_rotation_fixed_offset":
                deviceRotationFixedOffset = (Integer) value;
                break;
            case "key_session_live_compositing_layout":
                liveCompositingLayout = (RtcLiveCompositingLayout) value;
                break;
            case "key_os_category": {
                osCategory = (int) value;
                if (voiceEngine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setOsCategory(nativeEngine.nativeHandle, osCategory);
                }
                voiceEngine.nativeEngine.unlock();
                break;
            }
            case "key_sdk_enable_gpl":
                // This sets a process-wide flag, not per-engine state.
                AppContext.gplEnabled = (boolean) value;
                break;
            case "key_compatibility_config_local":
                StatsKeys.markFeature(StatsKeys.COMPATIBILITY_CONFIG);
                String cfgPath = (String) value;
                CodecConfig.loadLocalConfig(cfgPath);
                break;
            case "key_compatibility_config_server":
                StatsKeys.markFeature(StatsKeys.COMPATIBILITY_CONFIG);
                CodecConfig.loadServerConfig(AppContext.context, (String) value);
                break;
            case "key_sdk_feature_statistics":
                // String.valueOf turns a null first element into "null", which falls into the
                // unknown-feature branch. Only the call-control feature is recognised.
                Pair _value = (Pair) value;
                String feature = String.valueOf(_value.first);
                Object statInfo = _value.second;
                Trace.info("RtcEngineImpl", "external requesting feature, key:" + feature + ", ext:" + statInfo);
                switch (feature) {
                    case "feature_statistics_call_control":
                        StatsKeys.markFeature(StatsKeys.CALL_CONTROL);
                        break;
                    default:
                        Trace.error("RtcEngineImpl", "Unknown requesting feature!");
                        break;
                }
                break;
            case "key_video_transport_mirror": {
                StatsKeys.markFeature(StatsKeys.TRANSPORT_MIRROR);
                boolean transportMirror = (Boolean) value;
                Trace.info("VideoEngine", "set front camera transport mirror:" + transportMirror);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setTransportMirror(transportMirror);
                }
                break;
            }
            case "key_video_local_preview_mirror": {
                StatsKeys.markFeature(StatsKeys.LOCAL_PREVIEW_MIRROR);
                boolean previewMirror = (Boolean) value;
                Trace.info("VideoEngine", "set front camera preview mirror:" + previewMirror);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setPreviewMirror(previewMirror);
                }
                break;
            }
            case "key_video_capture_orientation": {
                // The raw value is stored even without a capturer; only the converted value
                // reaches the capturer.
                captureOrientation = (int) value;
                int orientation = RotationUtil.convert(captureOrientation);
                Trace.info("VideoEngine", "set capture orientation:" + orientation);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setCaptureOrientation(orientation);
                }
                break;
            }
            case "key_audio_howling_suppress":
                StatsKeys.markFeature(StatsKeys.HOWLING_SUPPRESS);
                VoiceConfigs.setHowlingSuppress((boolean) value);
                break;
            case "key_audio_adjust_playback_signal_volume": {
                int playbackVolume = (Integer) value;
                if (voiceEngine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.adjustPlaybackSignalVolume(nativeEngine.nativeHandle, playbackVolume);
                }
                voiceEngine.nativeEngine.unlock();
                break;
            }
            default:
                Trace.warn("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

    /**
     * Wraps one event for the handler; run() skips dispatch entirely when the handler is null, so
     * subclasses never see a null handler.
     */
    abstract static class EventTask implements Runnable {

        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }
}
