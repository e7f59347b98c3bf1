/*
 * Tests a GPU preprocessor that takes one source texture and hands it to listeners grouped by
 * frame spec, buffer kind and pixel format. Each test registers listeners under integer keys and
 * dispatches the source with a timestamp. It then compares the sorted description lines that the
 * shared recorder logs, and the byte copies the recorder keeps per key. The calls list and bytes
 * map are shared by the recorder and the dispatch helper. setUp must give the preprocessor a GL
 * context and initialize it before any listener is registered.
 */
package com.tencent.liteav.preprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;
import com.tencent.liteav.videobase.egl.GLContext;
import com.tencent.liteav.videobase.frame.TexturePool;
import com.tencent.liteav.videobase.frame.TexturePool.TextureFrame;
import com.tencent.liteav.videobase.utils.Rotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GPUPreprocessorTest {
    private final GPUPreprocessor preprocessor = new GPUPreprocessor();
    private final List<String> calls = new ArrayList<>();
    private final Map<Integer, byte[]> bytes = new HashMap<>();
    /**
     * Keeps a copy of the delivered bytes so checks after dispatch see what the listener was
     * given. For BYTE_BUFFER frames the copy comes from a duplicate, so the frame buffer's own
     * position is not moved, and it replaces any getData copy. A null copy marks a texture frame,
     * which is logged with its texture id instead of a byte count.
     */
    private final PreprocessedFrameListener recorder = (key, frame) -> {
        byte[] copy = frame.getData() != null ? frame.getData().clone() : null;
        if (frame.getPixelBufferType() == PixelBufferType.BYTE_BUFFER) {
            copy = new byte[frame.getBuffer().capacity()];
            frame.getBuffer().duplicate().get(copy);
        }
        bytes.put(key, copy);
        calls.add(key + " " + frame.getPixelFormatType() + " " + frame.getPixelBufferType() + " " + frame.getWidth()
                + "x" + frame.getHeight() + " @" + frame.getTimestamp() + " "
                + (copy == null ? "texture " + frame.getTextureId() : copy.length + " bytes"));
    };
    /**
     * Replaced per test when a spec needs a source of another size; setUp gives a 16x8 texture.
     */
    private TextureFrame source;

    @Before
    public void setUp() throws Exception {
        preprocessor.setGlContext(new GLContext());
        preprocessor.initialize();
        source = new TexturePool().obtain(16, 8);
    }

    /**
     * Sorting makes the result independent of listener call order, and each line starts with its
     * key. The returned copy is not changed by later dispatches.
     */
    private List<String> dispatch(long timestamp) {
        calls.clear();
        preprocessor.dispatchFrame(timestamp, source);
        Collections.sort(calls);
        return new ArrayList<>(calls);
    }

    private void register(FrameSpec spec, PixelBufferType bufferType, PixelFormat format, int key) {
        preprocessor.registerListener(spec, bufferType, format, key, recorder);
    }

    @Test
    public void deliversEveryFormatAndBufferKindPerSpec() {
        FrameSpec same = new FrameSpec(16, 8);
        register(same, PixelBufferType.TEXTURE_2D, PixelFormat.RGBA, 1);
        // The same key and listener registered twice is delivered once, which is why six lines are
        // expected for seven registrations.
        register(same, PixelBufferType.TEXTURE_2D, PixelFormat.RGBA, 1);
        register(same, PixelBufferType.BYTE_BUFFER, PixelFormat.RGBA, 2);
        register(same, PixelBufferType.BYTE_ARRAY, PixelFormat.I420, 3);
        register(same, PixelBufferType.BYTE_BUFFER, PixelFormat.NV21, 4);
        register(same, PixelBufferType.BYTE_ARRAY, PixelFormat.NV12, 5);
        register(new FrameSpec(8, 16, Rotation.ROTATION_90, true), PixelBufferType.TEXTURE_2D, PixelFormat.RGBA, 6);

        List<String> delivered = dispatch(42);
        // RGBA bytes are 16*8*4 = 512 and each YUV format takes 16*8*3/2 = 192. The same-size
        // unrotated texture listener gets the source texture id itself.
        assertEquals(Arrays.asList(
                "1 RGBA TEXTURE_2D 16x8 @42 texture " + source.getTextureId(),
                "2 RGBA BYTE_BUFFER 16x8 @42 512 bytes",
                "3 I420 BYTE_ARRAY 16x8 @42 192 bytes",
                "4 NV21 BYTE_BUFFER 16x8 @42 192 bytes",
                "5 NV12 BYTE_ARRAY 16x8 @42 192 bytes"), delivered.subList(0, 5));
        assertEquals(6, delivered.size());
        // The rotated and mirrored 8x16 spec is drawn into a texture other than the source.
        assertNotEquals("6 RGBA TEXTURE_2D 8x16 @42 texture " + source.getTextureId(), delivered.get(5));
        assertTrue(delivered.get(5).startsWith("6 RGBA TEXTURE_2D 8x16 @42 texture "));
    }

    @Test
    public void convertsLaterYuvFormatsFromTheFirstOnTheCpu() {
        FrameSpec spec = new FrameSpec(4, 4);
        // This listener writes 0..23 into the 24-byte I420 array (16 luma, then U 16..19, then V
        // 20..23). The later formats are derived from these written bytes.
        preprocessor.registerListener(spec, PixelBufferType.BYTE_ARRAY, PixelFormat.I420, 1, (key, frame) -> {
            for (int i = 0; i < frame.getData().length; i++) {
                frame.getData()[i] = (byte) i;
            }
        });
        register(spec, PixelBufferType.BYTE_BUFFER, PixelFormat.NV21, 2);
        register(spec, PixelBufferType.BYTE_ARRAY, PixelFormat.NV21, 3);
        register(spec, PixelBufferType.BYTE_ARRAY, PixelFormat.NV12, 4);
        // The source has to match the 4x4 spec, so the 16x8 texture from setUp is swapped out.
        source = new TexturePool().obtain(4, 4);

        dispatch(1);
        byte[] luma = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        // NV21 interleaves V before U: 20,16, 21,17 and so on. The BYTE_BUFFER and BYTE_ARRAY NV21
        // listeners get equal bytes.
        assertArrayEquals(yuv(luma, 20, 16, 21, 17, 22, 18, 23, 19), bytes.get(2));
        assertArrayEquals(bytes.get(2), bytes.get(3));
        // NV12 is the same chroma with U first: 16,20, 17,21 and so on.
        assertArrayEquals(yuv(luma, 16, 20, 17, 21, 18, 22, 19, 23), bytes.get(4));
    }

    /**
     * Builds an expected frame by placing the chroma values right after the luma bytes.
     */
    private static byte[] yuv(byte[] luma, int... chroma) {
        byte[] frame = Arrays.copyOf(luma, luma.length + chroma.length);
        for (int i = 0; i < chroma.length; i++) {
            frame[luma.length + i] = (byte) chroma[i];
        }
        return frame;
    }

    @Test
    public void unregisteredListenerGetsNothingAndEmptySpecsAreDropped() {
        FrameSpec kept = new FrameSpec(16, 8);
        FrameSpec dropped = new FrameSpec(8, 8);
        register(kept, PixelBufferType.TEXTURE_2D, PixelFormat.RGBA, 1);
        register(kept, PixelBufferType.BYTE_ARRAY, PixelFormat.I420, 2);
        register(dropped, PixelBufferType.BYTE_ARRAY, PixelFormat.NV12, 3);
        register(dropped, PixelBufferType.BYTE_ARRAY, PixelFormat.NV21, 3);

        // Key 3 holds both listeners of the 8x8 spec, so removing it leaves that spec empty and
        // its dispatcher is removed from the map.
        preprocessor.unregisterListener(3, recorder);
        assertFalse(preprocessor.dispatchers.containsKey(dropped));
        assertEquals(Arrays.asList("1 RGBA TEXTURE_2D 16x8 @5 texture " + source.getTextureId(),
                "2 I420 BYTE_ARRAY 16x8 @5 192 bytes"), dispatch(5));
        // Only key 2 is left after this call, so the texture line disappears from the next
        // dispatch.
        preprocessor.unregisterListener(1, recorder);
        assertEquals(Arrays.asList("2 I420 BYTE_ARRAY 16x8 @6 192 bytes"), dispatch(6));
    }

    @Test
    public void deliversAgainAfterUninitializeAndInitialize() {
        // NV21 at 8x8 gives 8*8*3/2 = 96 bytes, and RGBA at 16x8 gives 512.
        register(new FrameSpec(8, 8, Rotation.ROTATION_180, false), PixelBufferType.BYTE_BUFFER, PixelFormat.NV21, 1);
        register(new FrameSpec(16, 8), PixelBufferType.BYTE_ARRAY, PixelFormat.RGBA, 2);
        List<String> before = dispatch(7);
        assertEquals(2, before.size());

        preprocessor.uninitialize();
        preprocessor.initialize();
        // The listeners outlive uninitialize, and after initialize the same lines come out again.
        assertEquals(before, dispatch(7));
    }

    @Test
    public void specRules() {
        // Equal specs share one dispatcher, and a height that is not a multiple of 8 still gives
        // width*height*3/2 bytes to both buffer kinds.
        register(new FrameSpec(16, 12), PixelBufferType.BYTE_BUFFER, PixelFormat.I420, 1);
        register(new FrameSpec(16, 12), PixelBufferType.BYTE_ARRAY, PixelFormat.I420, 2);
        // 16*12*3/2 = 288 bytes for each buffer kind.
        assertEquals(1, preprocessor.dispatchers.size());
        assertEquals(Arrays.asList("1 I420 BYTE_BUFFER 16x12 @3 288 bytes", "2 I420 BYTE_ARRAY 16x12 @3 288 bytes"),
                dispatch(3));

        // A YUV format with only texture listeners is passed over; the next one with byte listeners is drawn.
        register(new FrameSpec(16, 8), PixelBufferType.TEXTURE_2D, PixelFormat.I420, 3);
        // Key 3 gets no line in the result, while key 4 gets 16*8*3/2 = 192 bytes.
        register(new FrameSpec(16, 8), PixelBufferType.BYTE_ARRAY, PixelFormat.NV21, 4);
        assertEquals(Arrays.asList("1 I420 BYTE_BUFFER 16x12 @4 288 bytes", "2 I420 BYTE_ARRAY 16x12 @4 288 bytes",
                "4 NV21 BYTE_ARRAY 16x8 @4 192 bytes"), dispatch(4));
    }
}
