// Stand-in for the call engine's voice engine (the Java side of the native one). There is no
// microphone or speaker: audio pushed from outside (external capture) is filtered and handed to
// the listener to send as it is, and received packets go to the receive channels of
// VoiceEngineNative, which keeps the state.
package com.netease.nrtc.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.voice.device.engine.DeviceEngine;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VoiceEngine {

    public final VoiceEngineNative nativeEngine = new VoiceEngineNative();
    /** The capture and playout core. */
    public final Core core = new Core();
    /** Turns pushed audio into frames; set only while external capture is on. */
    public volatile Processor processor;
    /** Whether captured frames go through the listener's filter. */
    public final AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    private final Context context;
    private final VoiceEngineListener listener;
    private final DeviceEngine.Listener deviceListener;
    private volatile boolean initialized;
    private volatile boolean highQuality;
    private volatile int audioMode;
    private volatile boolean sending;
    private volatile boolean sendMuted;

    /**
     * @param deviceListener hears when the microphone cannot be opened
     */
    public VoiceEngine(Context context, VoiceEngineListener listener, DeviceEngine.Listener deviceListener) {
        this.context = context;
        this.listener = listener;
        this.deviceListener = deviceListener;
    }

    public boolean isExternalCapture() {
        return processor != null;
    }

    public void setExternalCapture(boolean external) {
        if (external && processor == null) {
            processor = new Processor();
        } else if (!external && processor != null) {
            processor.release();
        }
    }

    /** Readies the engine for a call; false when the native engine does not exist. */
    public boolean init(boolean highQuality) {
        this.highQuality = highQuality;
        initialized = nativeEngine.nativeHandle != 0;
        return initialized;
    }

    /** 1 voip, 2 music. */
    public void setAudioMode(int mode) {
        audioMode = mode;
    }

    public void createReceiveChannel(long uid, int jitterType, int jitterSize) {
        if (!nativeEngine.channels.containsKey(uid)) {
            nativeEngine.channels.put(uid, new VoiceEngineNative.Channel(jitterType));
        }
    }

    public void startReceive(long uid) {
        VoiceEngineNative.Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.receiving = true;
        }
    }

    public void stopReceive(long uid) {
        VoiceEngineNative.Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.receiving = false;
        }
    }

    public void deleteChannel(long uid) {
        nativeEngine.channels.remove(uid);
    }

    public void stopPlayout(long uid) {
        VoiceEngineNative.Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.playing = false;
        }
    }

    public void muteSend(boolean mute) {
        sendMuted = mute;
    }

    /**
     * Starts sending (mode 1 voip, 2 music). Without external capture the microphone is needed:
     * when the app may not record, the device listener hears event 1 and nothing is sent.
     */
    public boolean startSend(int mode) {
        if (!initialized) {
            return false;
        }
        if (processor == null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED && deviceListener != null) {
            deviceListener.onAudioDeviceEvent(1, "audio record permission denied");
        }
        audioMode = mode;
        sending = true;
        return true;
    }

    public boolean stopSend() {
        sending = false;
        return true;
    }

    /** Hooks a user's audio (0: the local user) into an AV recording; 0 unhooks it. */
    public boolean registerAVRecording(long uid, long recording) {
        if (uid == 0) {
            return nativeEngine.nativeHandle != 0;
        }
        VoiceEngineNative.Channel channel = nativeEngine.channels.get(uid);
        if (channel == null) {
            return false;
        }
        channel.recording = recording;
        return true;
    }

    public void setMute(boolean mute) {
        nativeEngine.mute = mute;
    }

    /**
     * Sends pushed 16-bit PCM.
     *
     * @param len samples in {@code data}
     * @param sampleRate samples per second
     * @param channels interleaved channels
     * @return 0 when handled, -1 without external capture, -2 while not sending
     */
    public int pushExternalAudioData(byte[] data, int len, int timestamp, int sampleRate, int channels,
                                     boolean endpoint) {
        Processor current = processor;
        if (current == null) {
            return -1;
        }
        if (!sending) {
            return -2;
        }
        current.process(data, len, timestamp, sampleRate, Math.max(channels, 1));
        return 0;
    }

    /** Turns pushed PCM into frames, filters and sends them. */
    public final class Processor {
        void process(byte[] data, int samples, int timestamp, int sampleRate, int channels) {
            int bytes = samples * 2;
            int energy = maxEnergy(data, bytes);
            nativeEngine.maxCapturedEnergy = Math.max(nativeEngine.maxCapturedEnergy, energy);
            if (frameFilterEnabled.get()
                    && !listener.onAudioFrame(new AudioFrame(data, samples / channels, sampleRate, channels))) {
                return;
            }
            if (sendMuted || nativeEngine.mute) {
                return;
            }
            nativeEngine.maxSentEnergy = Math.max(nativeEngine.maxSentEnergy, energy);
            listener.sendAudioData(data, bytes, timestamp);
        }

        public void release() {
            if (processor == this) {
                processor = null;
            }
        }
    }

    /** Stops sending and playing and destroys the native engine. */
    public final class Core {
        public void release() {
            sending = false;
            initialized = false;
            nativeEngine.destroy();
        }
    }

    /** The largest absolute 16-bit little-endian sample. */
    static int maxEnergy(byte[] data, int bytes) {
        int max = 0;
        for (int i = 0; i + 1 < bytes; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
