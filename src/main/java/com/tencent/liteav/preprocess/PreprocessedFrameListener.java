package com.tencent.liteav.preprocess;

import com.tencent.liteav.videobase.frame.PixelFrame;

/**
 * Receives the frames of one registration. The frame belongs to the preprocessor and is only valid
 * during the call.
 */
public interface PreprocessedFrameListener {
    /**
     * Do not keep frame after this call returns; copy out anything that must outlive it.
     */
    void onFrameAvailable(int key, PixelFrame frame);
}
