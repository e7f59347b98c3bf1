/*
 * Each TextureFrame, when built, creates an RGBA texture with linear filtering and edge clamping,
 * plus a framebuffer with that texture as its colour attachment. obtain reuses a released frame of
 * the same width and height or builds a new one, and recycle hands a frame back through
 * Frame.release. Building a frame makes GL calls, so a context must be current.
 */
package com.tencent.liteav.videobase.frame;

import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;

import java.util.Arrays;

/**
 * RGBA textures, each with its own framebuffer, reused by size. Must be used on the thread whose
 * GL context made them.
 */
public class TexturePool extends FramePool<TexturePool.TextureFrame> {
    public static class TextureFrame extends FramePool.Frame {
        private final int width;
        private final int height;
        private final int textureId;
        private final int framebufferId;

        private TextureFrame(int width, int height) {
            this.width = width;
            this.height = height;
            // The same one-slot array receives the texture id and then the framebuffer id.
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Passing null data allocates the storage without uploading anything; the contents are
            // undefined until something draws into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            // Attaching mip level 0 as colour attachment 0 makes draws into this framebuffer land
            // in the texture.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            // Unbinding leaves no new framebuffer or texture bound for the caller's next GL call.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getTextureId() {
            return textureId;
        }

        /**
         * ImageFilter.onDraw calls this before drawing and unbinds afterwards.
         */
        public void bindFramebuffer() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }

        /**
         * Returns this same object; nothing is copied.
         */
        public TextureFrame wrap() {
            return this;
        }

        /**
         * Describes the texture as an RGBA TEXTURE_2D frame; releasing that frame leaves the
         * texture in this pool's hands.
         */
        public PixelFrame toPixelFrame(EGLContext eglContext) {
            // A new, unpooled PixelFrame: it has no pool, so its release() does nothing, and the
            // texture stays this frame's.
            PixelFrame frame = new PixelFrame();
            frame.setWidth(width);
            frame.setHeight(height);
            frame.setPixelBufferType(PixelBufferType.TEXTURE_2D);
            frame.setPixelFormatType(PixelFormat.RGBA);
            frame.setTextureId(textureId);
            frame.eglContext = eglContext;
            return frame;
        }
    }

    public TextureFrame obtain(int width, int height) {
        // The key holds only width and height because every texture here is RGBA.
        return obtainFrame(Arrays.asList(width, height), () -> new TextureFrame(width, height));
    }

    /**
     * Goes to the pool that made the frame, which need not be this pool.
     */
    public void recycle(TextureFrame frame) {
        frame.release();
    }
}
