package com.tencent.liteav.videobase.yuv;

import com.tencent.liteav.videobase.filter.ImageFilter;

/**
 * Packs the RGBA source as BT.601 YUV 4:2:0 bytes into the RGBA target, four bytes to a pixel in
 * glReadPixels order: the Y plane from source row 0, then I420's U and V planes. NV21Filter and
 * NV12Filter reuse the shader with interleaved chroma. Chroma is sampled at the centre of each 2x2
 * block. Width and height are expected to be even.
 */
public class I420Filter extends ImageFilter {
    /**
     * Passed into the shader as LAYOUT and checked by its #if.
     */
    protected static final int LAYOUT_I420 = 0;
    protected static final int LAYOUT_NV21 = 1;
    protected static final int LAYOUT_NV12 = 2;

    /**
     * Each target pixel holds 4 bytes, and a target row of outputSize.x pixels holds 4 source rows
     * of bytes. For example, 640x360 input needs a 640x135 target: 640*135*4 = 345600 =
     * 640*360*3/2. The +0.5 inside floor guards against float error just under a whole number.
     */
    private static final String YUV_FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 outputSize;\n"
            + "float sampleByte(float index) {\n"
            // Byte offset n of this output byte, kept as row = n / width and column = n % width.
            + "    vec2 pixel = floor(gl_FragCoord.xy);\n"
            + "    float offset = pixel.x * 4.0 + index;\n"
            + "    float rows = floor((offset + 0.5) / outputSize.x);\n"
            + "    float column = offset - rows * outputSize.x;\n"
            + "    float row = pixel.y * 4.0 + rows;\n"
            + "    if (row < outputSize.y) {\n"
            + "        vec3 rgb = texture2D(inputImageTexture, (vec2(column, row) + 0.5) / outputSize).rgb;\n"
            + "        return (16.0 + dot(rgb, vec3(65.481, 128.553, 24.966))) / 255.0;\n"
            + "    }\n"
            + "    row -= outputSize.y;\n"
            + "    float isV;\n"
            + "    vec2 block;\n"
            + "#if LAYOUT == 0\n"
            + "    float halfWidth = outputSize.x / 2.0;\n"
            + "    float halves = floor((column + 0.5) / halfWidth);\n"
            + "    row = row * 2.0 + halves;\n"
            + "    isV = step(outputSize.y / 2.0, row);\n"
            + "    block = vec2(column - halves * halfWidth, row - isV * outputSize.y / 2.0);\n"
            + "#else\n"
            + "    float pair = floor((column + 0.5) / 2.0);\n"
            + "    float second = column - pair * 2.0;\n"
            + "    isV = LAYOUT == 1 ? 1.0 - second : second;\n"
            + "    block = vec2(pair, row);\n"
            + "#endif\n"
            + "    vec3 rgb = texture2D(inputImageTexture, (block * 2.0 + 1.0) / outputSize).rgb;\n"
            + "    vec3 weights = isV > 0.5 ? vec3(112.0, -93.786, -18.214) : vec3(-37.797, -74.203, 112.0);\n"
            + "    return (128.0 + dot(rgb, weights)) / 255.0;\n"
            + "}\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(sampleByte(0.0), sampleByte(1.0), sampleByte(2.0), sampleByte(3.0));\n"
            + "}\n";

    public I420Filter() {
        this(LAYOUT_I420);
    }

    protected I420Filter(int layout) {
        // Prepended so LAYOUT is defined before the #if that reads it.
        super("#define LAYOUT " + layout + "\n" + YUV_FRAGMENT_SHADER);
    }
}
