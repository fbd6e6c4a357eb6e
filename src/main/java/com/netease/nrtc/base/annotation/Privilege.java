package com.netease.nrtc.base.annotation;

/** Who may read or write an engine parameter: every app, or a privileged one as well. */
public enum Privilege {
    /**
     * Open to every app.
     */
    PUBLIC,
    /**
     * Open to privileged apps as well.
     */
    PROTECTED
}
