/*
 * Tests the OpenGlUtils helpers that reorder YUV chroma between I420, NV21 and NV12, and that
 * build texture coordinate buffers for each rotation and mirror setting.
 */
package com.tencent.liteav.videobase.utils;

import static org.junit.Assert.assertArrayEquals;

import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class OpenGlUtilsTest {
    @Test
    public void transformsBetweenYuvLayouts() {
        // A 4x2 frame: Y 1..8, U 11 12, V 21 22.
        byte[] i420 = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 21, 22};
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 21, 11, 22, 12};
        byte[] nv12 = {1, 2, 3, 4, 5, 6, 7, 8, 11, 21, 12, 22};

        ByteBuffer buffer = ByteBuffer.allocateDirect(12);
        // The buffer position is 5, yet the whole 12 bytes read from index 0 match NV21, so the
        // conversion writes from the start of the buffer.
        buffer.position(5);
        OpenGlUtils.transformYuvFormat(PixelFormat.I420, i420, PixelFormat.NV21, buffer, 4, 2);
        byte[] converted = new byte[12];
        buffer.position(0);
        buffer.get(converted);
        assertArrayEquals(nv21, converted);

        // Converting NV21 to NV12 swaps each V,U pair into U,V, and the 8 luma bytes are kept as
        // they are.
        OpenGlUtils.transformYuvFormat(PixelFormat.NV21, buffer, PixelFormat.NV12, converted, 4, 2);
        assertArrayEquals(nv12, converted);
        OpenGlUtils.transformYuvFormat(PixelFormat.I420, i420, PixelFormat.NV12, converted = new byte[12], 4, 2);
        assertArrayEquals(nv12, converted);
    }

    @Test
    public void textureCoordsTurnClockwiseThenMirror() {
        assertCoords(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, Rotation.NORMAL, false);
        // Each array holds four (s, t) pairs. Turning 90 degrees clockwise moves the NORMAL pairs
        // round one place.
        assertCoords(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, Rotation.ROTATION_90, false);
        assertCoords(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, Rotation.ROTATION_180, false);
        assertCoords(new float[]{1, 0, 1, 1, 0, 0, 0, 1}, Rotation.ROTATION_270, false);
        // Mirroring swaps s between 0 and 1 within each pair's position order, as seen against the
        // NORMAL row.
        assertCoords(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, Rotation.NORMAL, true);
        assertCoords(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, Rotation.ROTATION_90, true);
    }

    private static void assertCoords(float[] expected, Rotation rotation, boolean mirror) {
        // The third argument stays false for every case checked here.
        FloatBuffer coords = OpenGlUtils.createTextureCoordsBuffer(rotation, mirror, false);
        float[] actual = new float[8];
        coords.get(actual);
        assertArrayEquals(expected, actual, 0f);
    }
}
