/*
 * Fans one RGBA texture out to listeners grouped by FrameSpec, pixel format and buffer type. Each
 * distinct spec gets a ResultDispatcher; dispatchFrame hands the same source texture to every
 * dispatcher. A dispatcher first re-renders the texture when its size, rotation or mirroring
 * differ from the spec. It then delivers RGBA as a texture frame and as read-back bytes, draws the
 * first wanted YUV format through a GPU filter, and converts later YUV formats from it on the CPU,
 * copying each byte frame into the other container type when both are wanted. setGlContext must be
 * called before frames arrive, because conversion dereferences the context unconditionally.
 */
package com.tencent.liteav.preprocess;

import android.opengl.GLES20;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.videobase.base.PixelConstants;
import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;
import com.tencent.liteav.videobase.egl.GLContext;
import com.tencent.liteav.videobase.egl.GLContextException;
import com.tencent.liteav.videobase.filter.ImageFilter;
import com.tencent.liteav.videobase.filter.VideoProcessor;
import com.tencent.liteav.videobase.frame.FramePool;
import com.tencent.liteav.videobase.frame.PixelFrame;
import com.tencent.liteav.videobase.frame.PixelFramePool;
import com.tencent.liteav.videobase.frame.TextureRenderer;
import com.tencent.liteav.videobase.frame.TexturePool.TextureFrame;
import com.tencent.liteav.videobase.utils.FrameUtils;
import com.tencent.liteav.videobase.utils.OpenGlUtils;
import com.tencent.liteav.videobase.utils.Rotation;
import com.tencent.liteav.videobase.yuv.I420Filter;
import com.tencent.liteav.videobase.yuv.NV12Filter;
import com.tencent.liteav.videobase.yuv.NV21Filter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GPUPreprocessor extends VideoProcessor {
    /**
     * Order matters: the first format with a byte registration is drawn on the GPU and each later
     * format is converted from it on the CPU, so only formats after the first GPU one can be
     * derived.
     */
    public static final PixelFormat[] SUPPORTED_FORMATS = {PixelFormat.I420, PixelFormat.NV21, PixelFormat.NV12};

    /**
     * One dispatcher per distinct spec; because FrameSpec compares by value, equal specs from
     * different callers share one dispatcher and its GL resources.
     */
    public final Map<FrameSpec, ResultDispatcher> dispatchers = new HashMap<FrameSpec, ResultDispatcher>();
    /**
     * Used to get the EGL context when wrapping RGBA textures, and made current again after every
     * listener callback.
     */
    public GLContext glContext = null;

    /**
     * One subscription; key and listener together identify it for duplicate checks and removal,
     * and the key is passed back with every delivered frame.
     */
    public static class Registration {
        public final PixelBufferType bufferType;
        public final int key;
        public final PreprocessedFrameListener listener;

        public Registration(PixelBufferType bufferType, int key, PreprocessedFrameListener listener) {
            this.bufferType = bufferType;
            this.key = key;
            this.listener = listener;
        }
    }

    /**
     * Serves every registration for one spec; its filters and render target are created lazily on
     * first use, and all of them are freed by release.
     */
    public class ResultDispatcher {
        public final FrameSpec spec;
        public final Map<PixelFormat, List<Registration>> registrations;
        public final Map<PixelFormat, ImageFilter> filters;
        /**
         * Unrotated, unmirrored full quad for the YUV filter pass, since processFrame has already
         * applied the spec's rotation and mirroring.
         */
        public final FloatBuffer normalVertices = OpenGlUtils.createNormalCubeVerticesBuffer();
        public final FloatBuffer texCoords = OpenGlUtils.createTextureCoordsBuffer(Rotation.NORMAL, false, false);

        public TextureRenderer renderTarget;
        /**
         * Scratch buffer for YUV read-backs whose row count is fractional; allocated once on first
         * need, with a size derived from the spec, which is fixed for this dispatcher.
         */
        public ByteBuffer readBuffer;
        public PixelFramePool framePool;
        public boolean initialized = false;

        private ResultDispatcher(FrameSpec spec) {
            this.spec = spec;
            this.registrations = new HashMap<PixelFormat, List<Registration>>();
            this.filters = new HashMap<PixelFormat, ImageFilter>();
        }

        /**
         * Idempotent; it only creates the byte frame pool, since filters and the render target are
         * built when first needed.
         */
        public void initialize() {
            if (initialized) {
                return;
            }
            initialized = true;
            framePool = new PixelFramePool();
        }

        /**
         * Frees filters, render target and frame pool and clears initialized so a later initialize
         * rebuilds the pool; registrations are left in place.
         */
        public void release() {
            for (ImageFilter filter : filters.values()) {
                filter.uninitialize();
            }
            filters.clear();

            if (renderTarget != null) {
                renderTarget.release();
                renderTarget = null;
            }

            if (framePool != null) {
                framePool.destroy();
                framePool = null;
            }

            initialized = false;
        }

        /**
         * A repeat of the same key and listener under the same format is logged and ignored, even
         * when its buffer type differs from the existing entry.
         */
        public void register(PixelBufferType bufferType, PixelFormat pixelFormat, int key,
                             PreprocessedFrameListener listener) {
            List<Registration> mappings = registrations.get(pixelFormat);
            if (mappings == null) {
                mappings = new ArrayList<Registration>();
                registrations.put(pixelFormat, mappings);
            }

            for (Registration mapping : mappings) {
                if (mapping.key == key && mapping.listener == listener) {
                    TXCLog.w("GPUPreprocessResultDispatcher", String.format("%d already registered!", key));
                    return;
                }
            }

            mappings.add(new Registration(bufferType, key, listener));
        }

        /**
         * Removes at most one match per format list. Emptied lists are removed through the
         * iterator, so every format list is visited.
         */
        public void unregister(int key, PreprocessedFrameListener listener) {
            for (Iterator<Map.Entry<PixelFormat, List<Registration>>> iterator = registrations.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<PixelFormat, List<Registration>> entry = iterator.next();
                for (Registration mapping : entry.getValue()) {
                    if (mapping.key == key && mapping.listener == listener) {
                        // Breaking right after the removal keeps the for-each iterator from being
                        // advanced over a modified list.
                        entry.getValue().remove(mapping);
                        break;
                    }
                }
                if (entry.getValue().isEmpty()) {
                    iterator.remove();
                }
            }
        }

        public boolean hasRegistrations() {
            return !registrations.isEmpty();
        }

        /**
         * Uses the source texture as is when it already matches the spec; otherwise it renders a
         * center-cropped, rotated and mirrored copy into a pooled texture of spec size and returns
         * that copy to the pool after dispatch.
         */
        public void processFrame(long timestamp, TextureFrame srcFrame) {
            TextureFrame textureFrame = srcFrame;
            if (srcFrame.getWidth() != spec.width || srcFrame.getHeight() != spec.height || spec.rotation != Rotation.NORMAL || spec.mirrorHorizontal) {

                if (renderTarget == null) {
                    renderTarget = new TextureRenderer(spec.width, spec.height);
                }
                PixelFrame videoInputFrame = new PixelFrame();
                // For 90 and 270 degree rotations, width and height are swapped when describing
                // the input, e.g. a 1280x720 source is described as 720x1280.
                if (spec.rotation != Rotation.ROTATION_90 &&
                        spec.rotation != Rotation.ROTATION_270) {
                    videoInputFrame.setWidth(srcFrame.getWidth());
                    videoInputFrame.setHeight(srcFrame.getHeight());
                } else {
                    videoInputFrame.setWidth(srcFrame.getHeight());
                    videoInputFrame.setHeight(srcFrame.getWidth());
                }

                videoInputFrame.setRotation(spec.rotation);
                videoInputFrame.setMirrorHorizontal(spec.mirrorHorizontal);
                videoInputFrame.setPixelBufferType(PixelBufferType.TEXTURE_2D);
                videoInputFrame.setPixelFormatType(PixelFormat.RGBA);
                videoInputFrame.setTextureId(srcFrame.getTextureId());

                textureFrame = texturePool.obtain(spec.width, spec.height);
                renderTarget.renderFrame(videoInputFrame, PixelConstants.ScaleType.CENTER_CROP, textureFrame);
            }
            convertAndDispatch(timestamp, textureFrame);
            // Only the pooled copy is recycled; srcFrame stays with the caller, so other
            // dispatchers can still read it.
            if (textureFrame != srcFrame) {
                texturePool.recycle(textureFrame);
            }
        }

        /**
         * Delivers in order: RGBA texture listeners, RGBA byte listeners, then the earliest YUV
         * format that has byte listeners via a GPU filter, then later YUV formats converted on the
         * CPU from that frame's bytes.
         */
        private void convertAndDispatch(long timestamp, TextureFrame textureFrame) {
            int width = textureFrame.getWidth();
            int height = textureFrame.getHeight();

            // Texture listeners get a wrapped view of the same texture; only registrations whose
            // buffer type equals the wrapped frame's buffer type are called.
            PixelFrame rgbaPixelFrame = textureFrame.wrap().toPixelFrame(glContext.getEglContext());
            dispatchToRegistrations(rgbaPixelFrame, timestamp);
            rgbaPixelFrame.release();

            // readFrame has already dispatched the RGBA bytes, so the returned frame only needs
            // releasing; null means no RGBA byte listeners.
            FramePool.Frame frameRgba = readFrame(timestamp, textureFrame, PixelFormat.RGBA);
            if (frameRgba != null) {
                frameRgba.release();
            }

            // Picks the earliest format in SUPPORTED_FORMATS that has a byte registration; this one
            // alone goes through a GPU filter.
            int pixelFormatIndex = -1;
            for (int i = 0; i < SUPPORTED_FORMATS.length; i++) {
                if (countRegistrations(SUPPORTED_FORMATS[i], PixelBufferType.BYTE_BUFFER)
                        + countRegistrations(SUPPORTED_FORMATS[i], PixelBufferType.BYTE_ARRAY) != 0) {
                    pixelFormatIndex = i;
                    break;
                }
            }
            // No YUV byte listeners at all, so the filter pass and the CPU conversions are
            // skipped.
            if (pixelFormatIndex < 0) {
                return;
            }

            // The filter draws into a scratch texture of the same size, which is recycled once its
            // bytes have been read back.
            TextureFrame temporaryTextureFrame = texturePool.obtain(width, height);

            ImageFilter filter = getFilter(SUPPORTED_FORMATS[pixelFormatIndex]);
            OpenGlUtils.glViewport(0, 0, width, height);
            filter.onDraw(textureFrame.getTextureId(), temporaryTextureFrame, normalVertices, texCoords);

            PixelFrame firstFrame = readFrame(timestamp, temporaryTextureFrame, SUPPORTED_FORMATS[pixelFormatIndex]);
            // The chosen format has byte registrations, so readFrame has read a frame; this check
            // runs before firstFrame is dereferenced.
            FrameUtils.checkFrame(firstFrame);
            texturePool.recycle(temporaryTextureFrame);

            // Picks whichever container readFrame filled: the ByteBuffer when any buffer listener
            // exists for this format, otherwise the byte array.
            Object firstTarget = firstFrame.getPixelBufferType() == PixelBufferType.BYTE_BUFFER ?
                    firstFrame.getBuffer() : firstFrame.getData();

            // 其余 YUV 格式由第一个格式在 CPU 上转换得到
            for (int i = pixelFormatIndex + 1; i < SUPPORTED_FORMATS.length; i++) {
                int numberOfBufferRegistrations = countRegistrations(SUPPORTED_FORMATS[i], PixelBufferType.BYTE_BUFFER);
                int numberOfArrayRegistrations = countRegistrations(SUPPORTED_FORMATS[i], PixelBufferType.BYTE_ARRAY);
                PixelFrame secondFrame = null;
                // A ByteBuffer frame is preferred when both kinds are wanted; convertBufferType
                // then makes the array copy for the array listeners.
                if (numberOfBufferRegistrations != 0) {
                    secondFrame = framePool.obtain(width, height, PixelBufferType.BYTE_BUFFER,
                            SUPPORTED_FORMATS[i]);
                } else if (numberOfArrayRegistrations != 0) {
                    secondFrame = framePool.obtain(width, height, PixelBufferType.BYTE_ARRAY,
                            SUPPORTED_FORMATS[i]);
                }
                if (secondFrame != null) {
                    // Converts on the CPU from the first format's bytes into this format's frame,
                    // using the same width and height.
                    OpenGlUtils.transformYuvFormat(firstFrame.getPixelFormatType(), firstTarget,
                            secondFrame.getPixelFormatType(), secondFrame.getPixelBufferType() == PixelBufferType.BYTE_BUFFER ?
                                    secondFrame.getBuffer() : secondFrame.getData(), width, height);
                    dispatchToRegistrations(secondFrame, timestamp);
                    convertBufferType(timestamp, secondFrame, numberOfBufferRegistrations, numberOfArrayRegistrations);
                    secondFrame.release();
                }
            }
            // Released only after the loop, because every conversion reads from firstTarget, which
            // belongs to this frame.
            firstFrame.release();
        }

        /**
         * Calls every listener whose format and buffer type match the frame, after stamping the
         * timestamp; the processor's context is made current after each callback, so a listener
         * that changes the current context does not affect later GL work here.
         */
        private void dispatchToRegistrations(PixelFrame input, long timestamp) {

            List<Registration> currentMapping = registrations.get(input.getPixelFormatType());
            if (currentMapping == null || currentMapping.isEmpty()) {
                return;
            }

            // 回调前等待 GPU 命令执行完毕
            GLES20.glFinish();
            input.setTimestamp(timestamp);
            for (Registration mapping : currentMapping) {
                if (mapping.bufferType != input.getPixelBufferType()) {
                    continue;
                }
                mapping.listener.onFrameAvailable(mapping.key, input);

                if (glContext != null) {
                    try {
                        glContext.makeCurrent();
                    } catch (GLContextException e) {
                        TXCLog.e("GPUPreprocessResultDispatcher", "switch GLContext back failed.", e);
                    }
                }
            }
        }

        /**
         * Copies a byte frame into the other container only when listeners of that type exist for
         * its format; e.g. a BYTE_BUFFER NV21 frame with two array listeners gets one array copy,
         * which both receive. Other buffer types are left alone.
         */
        private void convertBufferType(long timestamp, PixelFrame frame, int numberOfBufferRegistrations,
                                            int numberOfArrayRegistrations) {
            PixelFrame convertedFrame;
            if (frame.getPixelBufferType() == PixelBufferType.BYTE_BUFFER) {
                if (numberOfArrayRegistrations == 0) {
                    return;
                }
                convertedFrame = framePool.obtain(frame.getWidth(), frame.getHeight(),
                        PixelBufferType.BYTE_ARRAY, frame.getPixelFormatType());
                OpenGlUtils.copyDataFromByteBufferToByteArray(
                        frame.getBuffer(), convertedFrame.getData(), convertedFrame.getData().length);
            } else if (frame.getPixelBufferType() == PixelBufferType.BYTE_ARRAY) {
                if (numberOfBufferRegistrations == 0) {
                    return;
                }
                convertedFrame = framePool.obtain(frame.getWidth(), frame.getHeight(),
                        PixelBufferType.BYTE_BUFFER, frame.getPixelFormatType());
                OpenGlUtils.copyDataFromByteArrayToByteBuffer(
                        frame.getData(), convertedFrame.getBuffer(), frame.getData().length);
            } else {
                return;
            }
            dispatchToRegistrations(convertedFrame, timestamp);
            convertedFrame.release();
        }

        /**
         * Reads the texture into a pooled byte frame, preferring ByteBuffer, dispatches it and any
         * converted copy, and returns it for the caller to release; returns null when the format
         * has no byte listeners.
         */
        private PixelFrame readFrame(long timestamp, TextureFrame textureFrame, PixelFormat pixelFormat) {
            int numberOfBufferRegistrations = countRegistrations(pixelFormat, PixelBufferType.BYTE_BUFFER);
            int numberOfArrayRegistrations = countRegistrations(pixelFormat, PixelBufferType.BYTE_ARRAY);
            if (numberOfBufferRegistrations == 0 && numberOfArrayRegistrations == 0) {
                return null;
            }

            PixelFrame frame;
            int width = textureFrame.getWidth();
            int height = textureFrame.getHeight();
            if (numberOfBufferRegistrations != 0) {
                frame = framePool.obtain(width, height, PixelBufferType.BYTE_BUFFER, pixelFormat);
                readPixelsInto(pixelFormat, textureFrame, frame.getBuffer());
            } else {
                frame = framePool.obtain(width, height, PixelBufferType.BYTE_ARRAY, pixelFormat);
                readPixelsInto(pixelFormat, textureFrame, frame.getData());
            }
            dispatchToRegistrations(frame, timestamp);
            convertBufferType(timestamp, frame, numberOfBufferRegistrations, numberOfArrayRegistrations);
            return frame;
        }

        /**
         * Reads using the spec size rather than the texture's; every texture passed here has been
         * sized to the spec by processFrame or convertAndDispatch.
         */
        private void readPixelsInto(PixelFormat pixelFormat, TextureFrame textureFrame, Object data) {
            int width = spec.width;
            int height = spec.height;
            textureFrame.bindFramebuffer();
            if (pixelFormat == PixelFormat.RGBA) {
                OpenGlUtils.readPixels(0, 0, width, height, data);
            } else {
                // YUV 数据按 RGBA 像素读取，高度为 height * 3 / 8 行
                if (height % 8 == 0) {
                    // A 4:2:0 YUV frame holds width*height*3/2 bytes, which is width*height*3/8
                    // RGBA pixels; e.g. 640x480 reads 180 rows of 640 pixels, which is 460800
                    // bytes.
                    OpenGlUtils.readPixels(0, 0, width, height * 3 / 8, data);
                } else {
                    // 行数不能整除时先读入临时缓冲区，再拷贝有效部分
                    int newHeight = (height * 3 + 7) / 8;
                    // Allocated only once; reuse is sound because width and height come from the
                    // fixed spec.
                    if (readBuffer == null) {
                        readBuffer = ByteBuffer.allocateDirect(width * newHeight * 4);
                    }
                    OpenGlUtils.readPixels(0, 0, width, newHeight, readBuffer);
                    if (data instanceof ByteBuffer) {
                        OpenGlUtils.copyDataFromByteBufferToByteBuffer(readBuffer, (ByteBuffer) data,
                                width * height * 3 / 2);
                    } else {
                        OpenGlUtils.copyDataFromByteBufferToByteArray(readBuffer, (byte[]) data,
                                width * height * 3 / 2);
                    }
                }
            }
        }

        /**
         * Counts the subscriptions of one buffer type under a format; returns 0 when the format
         * has none.
         */
        private int countRegistrations(PixelFormat pixelFormat, PixelBufferType bufferType) {
            int numberOfRegistrations = 0;
            List<Registration> mappings = registrations.get(pixelFormat);
            if (mappings != null) {
                for (Registration mapping : mappings) {
                    if (mapping.bufferType == bufferType) {
                        numberOfRegistrations++;
                    }
                }
            }
            return numberOfRegistrations;
        }

        /**
         * Builds, initializes and caches one filter per YUV format on first request, sized to the
         * spec; later calls return the cached filter.
         */
        private ImageFilter getFilter(PixelFormat format) {
            ImageFilter filter = filters.get(format);
            if (filter == null) {
                switch (format) {
                    case I420:
                        filter = new I420Filter();
                        break;
                    case NV21:
                        filter = new NV21Filter();
                        break;
                    case NV12:
                        filter = new NV12Filter();
                        break;
                }
                filter.initialize(null);
                filter.onOutputSizeChanged(spec.width, spec.height);
                filters.put(format, filter);
            }
            return filter;
        }
    }

    /**
     * Only rebuilds pools for existing dispatchers; dispatchers created later initialize
     * themselves in registerListener.
     */
    @Override
    public void initialize() {
        for (ResultDispatcher dispatcher : dispatchers.values()) {
            dispatcher.initialize();
        }
    }

    /**
     * Frees GL resources but keeps the dispatchers and their registrations, so a later initialize
     * can bring them back.
     */
    @Override
    public void uninitialize() {
        for (ResultDispatcher dispatcher : dispatchers.values()) {
            dispatcher.release();
        }
    }

    /**
     * 用于注册指定规格的数据回调
     */
    public void registerListener(FrameSpec spec, PixelBufferType bufferType,
                                 PixelFormat pixelFormat, int key, PreprocessedFrameListener listener) {
        // Creates and initializes a dispatcher the first time a spec is seen; later equal specs
        // reuse it.
        ResultDispatcher dispatcher = dispatchers.get(spec);
        if (dispatcher == null) {
            dispatcher = new ResultDispatcher(spec);
            dispatcher.initialize();
            dispatchers.put(spec, dispatcher);
        }
        dispatcher.register(bufferType, pixelFormat, key, listener);
    }

    /**
     * 用于取消注册视频数据回调
     */
    public void unregisterListener(int key, PreprocessedFrameListener listener) {
        // Emptied specs are collected first and removed afterwards, since removing from
        // dispatchers while iterating its entry set would break the iteration.
        List<FrameSpec> obsoleteSpecs = new ArrayList<FrameSpec>();
        for (Map.Entry<FrameSpec, ResultDispatcher> entry : dispatchers.entrySet()) {
            entry.getValue().unregister(key, listener);
            if (!entry.getValue().hasRegistrations()) {
                obsoleteSpecs.add(entry.getKey());
            }
        }

        for (FrameSpec spec : obsoleteSpecs) {
            ResultDispatcher dispatcher = dispatchers.get(spec);
            if (dispatcher != null) {
                dispatcher.release();
            }
            dispatchers.remove(spec);
        }
    }

    /**
     * Every dispatcher receives the same source frame; each recycles only its own re-rendered
     * copy, so the source stays valid for the next dispatcher.
     */
    public void dispatchFrame(long timestamp, TextureFrame frame) {
        for (ResultDispatcher dispatcher : dispatchers.values()) {
            dispatcher.processFrame(timestamp, frame);
        }
    }

    /**
     * Must be called before dispatchFrame, because convertAndDispatch reads the EGL context from
     * this field without a null check.
     */
    public void setGlContext(GLContext glContext) {
        this.glContext = glContext;
    }
}
