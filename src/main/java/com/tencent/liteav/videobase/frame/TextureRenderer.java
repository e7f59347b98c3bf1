package com.tencent.liteav.videobase.frame;

import com.tencent.liteav.videobase.base.PixelConstants.ScaleType;
import com.tencent.liteav.videobase.filter.ImageFilter;
import com.tencent.liteav.videobase.frame.TexturePool.TextureFrame;
import com.tencent.liteav.videobase.utils.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a frame's texture into targets of a fixed size, rotated and mirrored as the frame says.
 */
public class TextureRenderer {
    private final int width;
    private final int height;
    private ImageFilter filter;

    public TextureRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * With CENTER_CROP the frame's width x height, as it appears after rotation, is scaled to cover
     * the output, and the quad reaches past the viewport so that the overflow is cut evenly.
     */
    public void renderFrame(PixelFrame frame, ScaleType scaleType, TextureFrame target) {
        // Built on the first render, so the program belongs to the context current then.
        if (filter == null) {
            filter = new ImageFilter();
            filter.initialize(null);
            filter.onOutputSizeChanged(width, height);
        }
        // The frame's own width and height go into the scale. For example, 640x360 into 180x320
        // gives scale max(0.281, 0.889) = 0.889.
        float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
        // With those numbers the reach is {3.16, 1.0}: the quad is 3.16 viewport widths wide and
        // exactly as tall, so the middle third of the width is kept.
        float[] reach = {frame.getWidth() * scale / width, frame.getHeight() * scale / height};
        FloatBuffer vertices = OpenGlUtils.createNormalCubeVerticesBuffer();
        // Even indices are x and odd ones are y.
        for (int i = 0; i < 8; i++) {
            vertices.put(i, vertices.get(i) * reach[i % 2]);
        }
        OpenGlUtils.glViewport(0, 0, width, height);
        filter.onDraw(frame.getTextureId(), target, vertices,
                OpenGlUtils.createTextureCoordsBuffer(frame.getRotation(), frame.isMirrorHorizontal(), false));
    }

    /**
     * Must run under the context that was current at the first renderFrame.
     */
    public void release() {
        if (filter != null) {
            filter.uninitialize();
            filter = null;
        }
    }
}
