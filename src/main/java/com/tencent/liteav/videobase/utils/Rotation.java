package com.tencent.liteav.videobase.utils;

/**
 * Clockwise rotations; the ordinal is the number of quarter turns.
 */
public enum Rotation {
    /**
     * OpenGlUtils applies one quarter turn per ordinal, so these constants must stay in this
     * order.
     */
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
