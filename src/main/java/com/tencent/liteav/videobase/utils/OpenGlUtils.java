package com.tencent.liteav.videobase.utils;

import android.opengl.GLES20;

import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OpenGlUtils {
    /**
     * The full viewport as a triangle strip: bottom left, bottom right, top left, top right.
     */
    public static FloatBuffer createNormalCubeVerticesBuffer() {
        return createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    }

    /**
     * Texture coordinates for the normal cube vertices, with texture row 0 at framebuffer row 0:
     * the output is the texture turned clockwise, row 0 taken as the top, and then flipped as asked.
     */
    public static FloatBuffer createTextureCoordsBuffer(Rotation rotation, boolean flipHorizontal,
                                                        boolean flipVertical) {
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            // i % 2 selects right and i / 2 selects top. Unflipped, vertex 0 is (0,0) and vertex 3
            // is (1,1).
            float x = flipHorizontal ? 1 - i % 2 : i % 2;
            float y = flipVertical ? 1 - i / 2 : i / 2;
            // Each turn maps an output point back to where it was before a clockwise quarter turn.
            for (int turn = 0; turn < rotation.ordinal(); turn++) {
                float previousX = x;
                x = y;
                // For example, one turn (ROTATION_90) sends (0,0) to (0,1) and (1,0) to (0,0).
                y = 1 - previousX;
            }
            coords[2 * i] = x;
            coords[2 * i + 1] = y;
        }
        return createFloatBuffer(coords);
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        // GL reads client arrays in native byte order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so that GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    public static void glViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /**
     * Reads RGBA bytes of the bound framebuffer into a ByteBuffer or a byte[], from its start.
     */
    public static void readPixels(int x, int y, int width, int height, Object data) {
        // The storage needs width*height*4 bytes from index 0, whatever its position is.
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, fromStart(data));
    }

    public static void copyDataFromByteBufferToByteArray(ByteBuffer src, byte[] dst, int length) {
        copy(src, dst, length);
    }

    public static void copyDataFromByteArrayToByteBuffer(byte[] src, ByteBuffer dst, int length) {
        copy(src, dst, length);
    }

    public static void copyDataFromByteBufferToByteBuffer(ByteBuffer src, ByteBuffer dst, int length) {
        copy(src, dst, length);
    }

    /**
     * Converts between I420 (Y, U plane, V plane), NV21 (Y, V/U pairs) and NV12 (Y, U/V pairs);
     * src and dst are each a ByteBuffer or a byte[].
     */
    public static void transformYuvFormat(PixelFormat srcFormat, Object src, PixelFormat dstFormat, Object dst,
                                          int width, int height) {
        // For example, 640x360 gives 230400 luma bytes and 57600 bytes for each of U and V.
        int lumaSize = width * height;
        int chromaSize = lumaSize / 4;
        // The Y plane is laid out the same in all three formats, so it is copied straight across.
        copy(src, dst, lumaSize);
        ByteBuffer source = fromStart(src);
        ByteBuffer target = fromStart(dst);
        // Each i is one 2x2 block. Its U and V bytes are moved one at a time.
        for (int i = 0; i < chromaSize; i++) {
            for (int v = 0; v < 2; v++) {
                // Absolute get and put, so the positions of the two views never move.
                target.put(lumaSize + chromaOffset(dstFormat, i, v == 1, chromaSize),
                        source.get(lumaSize + chromaOffset(srcFormat, i, v == 1, chromaSize)));
            }
        }
    }

    private static int chromaOffset(PixelFormat format, int index, boolean isV, int chromaSize) {
        switch (format) {
            case I420:
                // I420 puts U at index i and V a whole plane later, at chromaSize + i.
                return isV ? chromaSize + index : index;
            case NV21:
                // NV21 puts V first in each pair.
                return 2 * index + (isV ? 0 : 1);
            default:
                // NV12, and any other format, puts U first in each pair.
                return 2 * index + (isV ? 1 : 0);
        }
    }

    private static void copy(Object src, Object dst, int length) {
        ByteBuffer source = fromStart(src);
        // The copy stops at length bytes. dst needs room for them, or put throws
        // BufferOverflowException.
        source.limit(length);
        fromStart(dst).put(source);
    }

    /**
     * A view of the whole storage from its start, leaving the caller's buffer position alone.
     */
    private static ByteBuffer fromStart(Object storage) {
        if (storage instanceof byte[]) {
            return ByteBuffer.wrap((byte[]) storage);
        }
        ByteBuffer buffer = ((ByteBuffer) storage).duplicate();
        // clear() sets position 0 and limit to capacity on the duplicate only. The bytes are
        // shared with the caller's buffer.
        buffer.clear();
        return buffer;
    }
}
