package com.tencent.liteav.videobase.filter;

import com.tencent.liteav.videobase.frame.TexturePool;

/**
 * A stage of the video pipeline, driven on its GL thread, with the texture pool it draws into.
 */
public abstract class VideoProcessor {
    /**
     * Each processor has its own pool, so textures are reused only inside one processor.
     */
    protected final TexturePool texturePool = new TexturePool();

    public abstract void initialize();

    public abstract void uninitialize();
}
