// Stand-in for the engine's EGL wrapper (native GL, not available here): holds contexts, draws nothing.
package com.netease.nrtc.video.gl;

public class EglBase {

    /** A shared EGL context handed between renderers and decoders. */
    public interface Context {
    }

    private static final class WrappedContext implements Context {
        final Object egl;

        WrappedContext(Object egl) {
            this.egl = egl;
        }
    }

    private final Context context;

    private EglBase(Context shared) {
        context = new WrappedContext(shared);
    }

    /** A new EGL base sharing with the given context (null for none). */
    public static EglBase create(Context shared) {
        return new EglBase(shared);
    }

    public static Context wrapEgl10(javax.microedition.khronos.egl.EGLContext context) {
        return new WrappedContext(context);
    }

    public static Context wrapEgl14(android.opengl.EGLContext context) {
        return new WrappedContext(context);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
