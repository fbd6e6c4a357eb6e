// Stand-in for the call engine's audio device manager (the platform audio device layer). It keeps
// the saved audio state, the available routes (0 speakerphone, 1 wired headset, 2 earpiece,
// 3 Bluetooth headset) and the chosen route on Android's AudioManager; the engine itself takes the
// devices when a call is established.
package com.netease.nrtc.voice.device.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class DeviceEngine {

    /** Events of the audio devices. */
    public interface Listener {
        void onAudioDeviceEvent(int event, String desc);

        void onAudioRouteChanged(int route, Set<Integer> available);
    }

    public enum State {
        UNINITIALIZED, RUNNING
    }

    private static final String TAG = "RtcAudioDeviceManager";
    private static DeviceEngine instance;

    public final Context context;
    public final AudioManager audioManager;
    public final BluetoothManager bluetoothManager;
    public final CallProximityManager proximityManager;
    public final VolumeLogger volumeLogger;
    public volatile State state = State.UNINITIALIZED;
    public Listener eventListener;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public int savedAudioMode;
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    public boolean hasWiredHeadset;
    /** The route chosen by the user, -1 for none. */
    public int userSelectedDevice = -1;
    /** The route in use, -1 before the first choice. */
    public int selectedDevice = -1;
    /** The route used when nothing else is chosen or plugged in, -1 until set. */
    public int defaultDevice = -1;
    public final Set<Integer> availableDevices = new HashSet<>();
    /** The current route as the engine reports it. */
    public volatile int audioRoute = -1;

    /** Follows the wired headset being plugged in and out. */
    public final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            updateAudioDeviceState();
        }
    };

    private DeviceEngine(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothManager = new BluetoothManager(this);
        proximityManager = new CallProximityManager(context);
        volumeLogger = new VolumeLogger(audioManager);
    }

    /** The manager of the application's devices (a new one when the application changed). */
    public static synchronized DeviceEngine getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new DeviceEngine(app);
        }
        return instance;
    }

    /** Gives the devices back and restores the audio state saved at the start. */
    public synchronized void stop() {
        if (state != State.RUNNING) {
            return;
        }
        bluetoothManager.stop();
        unregister(wiredHeadsetReceiver);
        proximityManager.stop();
        volumeLogger.stop();
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        if (audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusListener = null;
        }
        eventListener = null;
        selectedDevice = -1;
        state = State.UNINITIALIZED;
        Log.i(TAG, "AudioManager stopped");
    }

    /** Sets the default route (0 speakerphone for video, 2 earpiece for voice). */
    public void setMode(int device) {
        defaultDevice = device;
        updateAudioDeviceState();
    }

    public void setProximityEnabled(boolean enabled) {
        proximityManager.enabled = enabled;
    }

    /** Chooses a route; it applies at once while running. */
    public void setAudioRoute(int route) {
        userSelectedDevice = route;
        if (state == State.RUNNING) {
            updateAudioDeviceState();
        } else {
            audioRoute = route;
        }
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /** Lists the available routes, picks one and reports a change to the listener. */
    public synchronized void updateAudioDeviceState() {
        if (state != State.RUNNING) {
            return;
        }
        availableDevices.clear();
        availableDevices.add(0);
        availableDevices.add(hasWiredHeadset ? 1 : 2);
        boolean bluetooth = bluetoothManager.state == BluetoothManager.State.HEADSET_AVAILABLE;
        if (bluetooth) {
            availableDevices.add(3);
        }
        int device = bluetooth ? 3 : hasWiredHeadset ? 1 : defaultDevice;
        if (availableDevices.contains(userSelectedDevice)) {
            device = userSelectedDevice;
        }
        if (device == -1 || device == selectedDevice) {
            return;
        }
        selectedDevice = device;
        audioRoute = device;
        audioManager.setSpeakerphoneOn(device == 0);
        Log.i(TAG, "audio route -> " + device + ", available: " + availableDevices);
        if (eventListener != null) {
            eventListener.onAudioRouteChanged(device, new HashSet<>(availableDevices));
        }
    }

    void unregister(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // it was not registered
        }
    }

    public static void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
    }

    public static String modeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "MODE_INVALID";
        }
    }

    public static String streamTypeToString(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                return "STREAM_VOICE_CALL";
            case AudioManager.STREAM_RING:
                return "STREAM_RING";
            case AudioManager.STREAM_MUSIC:
                return "STREAM_MUSIC";
            default:
                return "STREAM_" + streamType;
        }
    }

    public static String audioSourceToString(int audioSource) {
        switch (audioSource) {
            case 0:
                return "DEFAULT";
            case 1:
                return "MIC";
            case 7:
                return "VOICE_COMMUNICATION";
            default:
                return "SOURCE_" + audioSource;
        }
    }

    /** Logs the stream volumes on a timer while a call runs. */
    public static final class VolumeLogger {
        public final AudioManager audioManager;
        public Timer timer;

        VolumeLogger(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public final class LogTask extends TimerTask {
            private final int maxRingVolume;
            private final int maxVoiceCallVolume;
            private final int maxMusicVolume;

            public LogTask(int maxRingVolume, int maxVoiceCallVolume, int maxMusicVolume) {
                this.maxRingVolume = maxRingVolume;
                this.maxVoiceCallVolume = maxVoiceCallVolume;
                this.maxMusicVolume = maxMusicVolume;
            }

            @Override
            public void run() {
                Log.d("VolumeLogger", "ring " + audioManager.getStreamVolume(AudioManager.STREAM_RING)
                        + "/" + maxRingVolume + ", voice " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                        + "/" + maxVoiceCallVolume + ", music " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        + "/" + maxMusicVolume);
            }
        }
    }
}
