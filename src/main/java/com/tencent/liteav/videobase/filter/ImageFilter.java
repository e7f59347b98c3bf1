/*
 * Links one pass-through vertex shader with a fragment shader chosen at construction and looks up
 * the program's attribute and uniform locations once. onDraw binds the target's framebuffer, feeds
 * two-float positions and texture coordinates, samples textureId on unit 0, passes the stored
 * output size and draws a four-vertex strip. It then unbinds the texture and framebuffer.
 * initialize must run before onDraw, and all calls need a current GL context on the calling
 * thread.
 */
package com.tencent.liteav.videobase.filter;

import android.opengl.GLES20;

import com.tencent.liteav.videobase.frame.TexturePool;
import com.tencent.liteav.videobase.frame.TexturePool.TextureFrame;

import java.nio.FloatBuffer;

/**
 * Draws a source texture into a target texture with a shader program; this one copies, and a
 * subclass gives its own fragment shader. The caller sets the viewport.
 */
public class ImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";
    private static final String COPY_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * A subclass's shader must declare inputImageTexture and textureCoordinate or read
     * gl_FragCoord; it may declare outputSize to receive the size set by onOutputSizeChanged.
     */
    private final String fragmentShader;
    private int program;
    private int positionLocation;
    private int coordinateLocation;
    private int textureLocation;
    /**
     * Is -1 when the shader has no outputSize uniform, as with the copy shader; GL ignores
     * glUniform2f on location -1, so the copy path still draws.
     */
    private int sizeLocation;
    private int outputWidth;
    private int outputHeight;

    public ImageFilter() {
        this(COPY_FRAGMENT_SHADER);
    }

    protected ImageFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program; these filters take no intermediate textures, so texturePool may be null.
     */
    public void initialize(TexturePool texturePool) {
        program = GLES20.glCreateProgram();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // The shaders were attached in compileShader, so the program keeps them after
        // glDeleteShader, which only marks them for deletion once detached.
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragment);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        coordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        sizeLocation = GLES20.glGetUniformLocation(program, "outputSize");
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
        return shader;
    }

    /**
     * Only stored, for the outputSize uniform at draw time; the viewport is not set here.
     */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void onDraw(int textureId, TextureFrame target, FloatBuffer cubeVertices, FloatBuffer textureCoords) {
        target.bindFramebuffer();
        GLES20.glUseProgram(program);
        // The Java binding reads vertex data from the buffer's current position, so both buffers
        // are rewound first.
        cubeVertices.position(0);
        // Two floats per vertex, tightly packed, since the stride is 0.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeVertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureCoords.position(0);
        GLES20.glVertexAttribPointer(coordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glEnableVertexAttribArray(coordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Sampler unit 0 matches the texture unit made active above.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniform2f(sizeLocation, outputWidth, outputHeight);
        // Four vertices as a strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(coordinateLocation);
        // Unbinding here leaves later GL calls on the default framebuffer, not the target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void uninitialize() {
        GLES20.glDeleteProgram(program);
        // Zeroing lets initialize build a fresh program later.
        program = 0;
    }
}
