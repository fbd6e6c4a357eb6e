package com.netease.nrtc.video.render;

/** A surface that shows one user's video; bound to at most one session (user id) at a time. */
public interface IVideoRender {
    boolean isAttachedToSession();

    /** The bound session, 0 when none. */
    long getAttachedSession();

    /** True for an app-supplied renderer, false for the SDK's own {@link InternalRender}. */
    boolean isExternalRender();

    /** Binds this renderer to a session; false when it can't be bound. */
    boolean attachToSession(long session);

    /** Prepares an external renderer; false on failure. */
    boolean initialize();

    /** Unbinds and frees what the renderer holds. */
    void release();
}
