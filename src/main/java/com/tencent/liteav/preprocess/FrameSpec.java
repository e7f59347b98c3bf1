/*
 * Immutable value describing an output frame: its size, rotation and whether it is mirrored
 * horizontally. Two specs are equal when all four fields match, and the hash code is built from
 * the same fields, so specs work as hash-map keys.
 */
package com.tencent.liteav.preprocess;

import com.tencent.liteav.videobase.utils.Rotation;

public class FrameSpec {
    public final int width;
    public final int height;
    public final Rotation rotation;
    public final boolean mirrorHorizontal;

    public FrameSpec(int width, int height) {
        this(width, height, Rotation.NORMAL, false);
    }

    public FrameSpec(int width, int height, Rotation rotation, boolean mirrorHorizontal) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirrorHorizontal = mirrorHorizontal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FrameSpec)) {
            return false;
        }

        FrameSpec another = (FrameSpec) obj;
        return another.width == this.width &&
                another.height == this.height &&
                another.rotation == this.rotation &&
                another.mirrorHorizontal == mirrorHorizontal;
    }

    @Override
    public int hashCode() {
        // Mixes width and height into one int, then shifts it left 4 bits so the low bits hold the
        // rotation ordinal (shifted left 1) and the mirror flag; e.g. 1x1, ordinal 0, not mirrored
        // gives 32714 << 4 = 523424. Overflow only wraps, which a hash allows.
        int number = width * 32713 + height;
        return (number << 4) + (rotation.ordinal() << 1) + (mirrorHorizontal ? 1 : 0);
    }
}
