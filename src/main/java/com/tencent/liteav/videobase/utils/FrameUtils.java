package com.tencent.liteav.videobase.utils;

import com.tencent.liteav.videobase.frame.PixelFrame;

public class FrameUtils {
    /**
     * Stops with a clear message when no frame was read, before the frame is used.
     */
    public static void checkFrame(PixelFrame frame) {
        // Fails here with a clear message instead of a NullPointerException later.
        if (frame == null) {
            throw new IllegalStateException("No frame was read: the first YUV format has no byte listener.");
        }
    }
}
