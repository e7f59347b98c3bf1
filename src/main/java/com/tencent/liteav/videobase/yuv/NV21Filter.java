package com.tencent.liteav.videobase.yuv;

/**
 * The I420Filter packing with interleaved V,U pairs after the Y plane.
 */
public class NV21Filter extends I420Filter {
    public NV21Filter() {
        // Same shader and target size as I420Filter; only the chroma byte order differs.
        super(LAYOUT_NV21);
    }
}
