package com.tencent.liteav.videobase.yuv;

/**
 * The I420Filter packing with interleaved U,V pairs after the Y plane.
 */
public class NV12Filter extends I420Filter {
    public NV12Filter() {
        // Same shader and target size as I420Filter; only the chroma byte order differs.
        super(LAYOUT_NV12);
    }
}
