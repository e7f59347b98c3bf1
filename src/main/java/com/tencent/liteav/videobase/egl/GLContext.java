/*
 * Creates an EGL display, an RGBA8888 config, an ES 2 context and a pbuffer surface in one
 * constructor, then binds all three to the calling thread. makeCurrent can rebind the same three
 * later and reports failure as a GLContextException. getEglContext hands out the context handle,
 * the kind of value TextureFrame.toPixelFrame stores in a frame.
 */
package com.tencent.liteav.videobase.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An offscreen OpenGL ES 2.0 context on a 1x1 pbuffer, made current on the thread that creates it.
 */
public class GLContext {
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;

    public GLContext() throws GLContextException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // Both out-parameters use this one array: the major version lands at index 0 and the minor
        // at index 1.
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Key/value pairs ending in EGL_NONE: 8 bits for each of R, G, B and A, renderable with ES
        // 2 and usable for pbuffers.
        int[] configAttributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        // Only one matching config is requested, and that same config builds both the context and
        // the surface, so the two are compatible.
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, new int[1], 0);
        // EGL_NO_CONTEXT means no objects are shared with another context, and the client version
        // 2 matches the ES2 bit asked for in the config.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 surface is enough because filters draw into framebuffer objects, and the pbuffer
        // only gives the context something to be current on.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        // Called here so that GL calls on this thread work right after construction; EGL lets a
        // context be current on only one thread at a time.
        makeCurrent();
    }

    public EGLContext getEglContext() {
        return context;
    }

    public void makeCurrent() throws GLContextException {
        // eglMakeCurrent returns false on failure, and eglGetError gives the EGL error code, shown
        // in hex.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new GLContextException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
