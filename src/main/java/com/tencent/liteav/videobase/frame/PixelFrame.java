/*
 * Holds one frame's size, orientation, storage kind, format, texture id and timestamp behind
 * getters and setters. buffer, data and eglContext have no setters and are package-private, so
 * PixelFramePool and TextureFrame.toPixelFrame are what fill them. Which storage field is
 * meaningful follows pixelBufferType. As a FramePool.Frame, a pooled frame goes back to its pool
 * on release().
 */
package com.tencent.liteav.videobase.frame;

import android.opengl.EGLContext;

import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;
import com.tencent.liteav.videobase.utils.Rotation;

import java.nio.ByteBuffer;

/**
 * One video frame: a texture, a ByteBuffer or a byte[], with its size, format and orientation.
 */
public class PixelFrame extends FramePool.Frame {
    private int width;
    private int height;
    /**
     * Defaults to NORMAL, so a frame never given a rotation reads as unrotated.
     */
    private Rotation rotation = Rotation.NORMAL;
    private boolean mirrorHorizontal;
    /**
     * Null until set; PixelFramePool and toPixelFrame both set it.
     */
    private PixelBufferType pixelBufferType;
    private PixelFormat pixelFormatType;
    /**
     * Meaningful only for TEXTURE_2D frames; it stays 0 for frames from PixelFramePool.
     */
    private int textureId;
    private long timestamp;
    /**
     * Set by TextureFrame.toPixelFrame to the context that owns the texture.
     */
    EGLContext eglContext;
    /**
     * A direct ByteBuffer, set only for BYTE_BUFFER frames from PixelFramePool.
     */
    ByteBuffer buffer;
    /**
     * Set only for BYTE_ARRAY frames from PixelFramePool.
     */
    byte[] data;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public boolean isMirrorHorizontal() {
        return mirrorHorizontal;
    }

    public void setMirrorHorizontal(boolean mirrorHorizontal) {
        this.mirrorHorizontal = mirrorHorizontal;
    }

    public PixelBufferType getPixelBufferType() {
        return pixelBufferType;
    }

    public void setPixelBufferType(PixelBufferType pixelBufferType) {
        this.pixelBufferType = pixelBufferType;
    }

    public PixelFormat getPixelFormatType() {
        return pixelFormatType;
    }

    public void setPixelFormatType(PixelFormat pixelFormatType) {
        this.pixelFormatType = pixelFormatType;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public byte[] getData() {
        return data;
    }
}
