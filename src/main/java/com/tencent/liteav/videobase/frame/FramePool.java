package com.tencent.liteav.videobase.frame;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Keeps released frames by kind, so that a later request for the same kind reuses one.
 */
public abstract class FramePool<T extends FramePool.Frame> {
    /**
     * Keys match by equals(), so kinds built as equal lists share one queue.
     */
    private final Map<Object, ArrayDeque<Frame>> freeFrames = new HashMap<Object, ArrayDeque<Frame>>();

    /**
     * A frame that a pool may have made; release() hands it back to that pool and does nothing to
     * a frame that no pool made.
     */
    public static class Frame {
        private FramePool<?> pool;
        private Object kind;

        public void release() {
            if (pool != null) {
                // Each call queues the frame once more. Release a frame once for each time it is
                // obtained.
                pool.freeFrames.computeIfAbsent(kind, k -> new ArrayDeque<Frame>()).addLast(this);
            }
        }
    }

    /**
     * Gives a free frame of this kind, or makes a new one and marks it as this pool's.
     */
    @SuppressWarnings("unchecked")
    protected T obtainFrame(Object kind, Supplier<T> factory) {
        ArrayDeque<Frame> frames = freeFrames.get(kind);
        // Free frames are handed out first in, first out.
        Frame frame = frames == null ? null : frames.pollFirst();
        if (frame == null) {
            frame = factory.get();
            // Only a newly made frame is stamped. A reused one keeps the pool and kind it already
            // had.
            frame.pool = this;
            frame.kind = kind;
        }
        return (T) frame;
    }

    /**
     * This only drops the free frames; it deletes no GL objects they hold.
     */
    public void destroy() {
        freeFrames.clear();
    }
}
