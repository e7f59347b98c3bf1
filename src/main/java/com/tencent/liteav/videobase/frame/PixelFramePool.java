/*
 * Reuses PixelFrames by their exact width, height, buffer type and format, allocating storage only
 * when no free frame of that kind exists.
 */
package com.tencent.liteav.videobase.frame;

import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PixelFramePool extends FramePool<PixelFrame> {
    /**
     * Storage holds width*height*4 bytes for RGBA and width*height*3/2 for the YUV formats.
     */
    public PixelFrame obtain(int width, int height, PixelBufferType bufferType, PixelFormat format) {
        // A List key compares by its elements, so requests with equal values share the same free
        // frames.
        return obtainFrame(Arrays.asList(width, height, bufferType, format), () -> {
            PixelFrame frame = new PixelFrame();
            frame.setWidth(width);
            frame.setHeight(height);
            frame.setPixelBufferType(bufferType);
            frame.setPixelFormatType(format);
            // For example, 640x360 I420 gives 345600 bytes and RGBA gives 921600; TEXTURE_2D
            // frames get no storage.
            int size = format == PixelFormat.RGBA ? width * height * 4 : width * height * 3 / 2;
            if (bufferType == PixelBufferType.BYTE_BUFFER) {
                frame.buffer = ByteBuffer.allocateDirect(size);
            } else if (bufferType == PixelBufferType.BYTE_ARRAY) {
                frame.data = new byte[size];
            }
            return frame;
        });
    }
}
