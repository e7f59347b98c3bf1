/*
 * Enums for how a frame's pixels are stored, their layout and their scaling.
 */
package com.tencent.liteav.videobase.base;

public class PixelConstants {
    public enum PixelBufferType {
        TEXTURE_2D, BYTE_BUFFER, BYTE_ARRAY
    }

    public enum PixelFormat {
        RGBA, I420, NV21, NV12
    }

    public enum ScaleType {
        CENTER_CROP
    }
}
