package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the app that the audio route changed: the selected device and the devices available.
 */
final class AudioRouteTask extends RtcEngineImpl.EventTask {

    private final int selected;
    private final Set<Integer> devices;

    /**
     * @param engine  the engine whose device engine changed the route
     * @param devices copied, as the device engine keeps changing its own set
     */
    AudioRouteTask(RtcEngineImpl engine, IRtcEventHandler handler, int selected, Set<Integer> devices) {
        super(handler);
        this.selected = selected;
        // A null set is reported as empty, never as null; the copy is taken here, so later changes
        // don't reach the app.
        this.devices = devices == null ? new HashSet<Integer>() : new HashSet<>(devices);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioDeviceChanged(selected, devices);
    }
}
