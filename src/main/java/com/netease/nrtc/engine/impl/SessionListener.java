package com.netease.nrtc.engine.impl;

/**
 * Marks the engine as the listener of its call session. It declares no events of its own: the
 * session's events arrive through the net, media and device listeners.
 */
interface SessionListener {
}
