/*
 * Checked exception that GLContext throws with an EGL error message.
 */
package com.tencent.liteav.videobase.egl;

public class GLContextException extends Exception {
    public GLContextException(String message) {
        super(message);
    }
}
