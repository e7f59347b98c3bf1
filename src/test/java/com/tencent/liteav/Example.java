/*
 * Runs three demonstrations in one test. It creates a GL context and a GPUPreprocessor, registers
 * four listeners and dispatches one texture three times. It then converts a V2TXLive I420 frame to
 * TRTC and back, and converts a transcoding config whose stream list has a null entry. Results go
 * only to standard output; nothing is asserted.
 */
package com.tencent.liteav;

import com.tencent.live2.V2TXLiveDef.V2TXLiveBufferType;
import com.tencent.live2.V2TXLiveDef.V2TXLiveMixInputType;
import com.tencent.live2.V2TXLiveDef.V2TXLiveMixStream;
import com.tencent.live2.V2TXLiveDef.V2TXLivePixelFormat;
import com.tencent.live2.V2TXLiveDef.V2TXLiveTranscodingConfig;
import com.tencent.live2.V2TXLiveDef.V2TXLiveVideoFrame;
import com.tencent.live2.trtc.LiveTrtcConverter;
import com.tencent.liteav.preprocess.FrameSpec;
import com.tencent.liteav.preprocess.GPUPreprocessor;
import com.tencent.liteav.preprocess.PreprocessedFrameListener;
import com.tencent.liteav.videobase.base.PixelConstants.PixelBufferType;
import com.tencent.liteav.videobase.base.PixelConstants.PixelFormat;
import com.tencent.liteav.videobase.egl.GLContext;
import com.tencent.liteav.videobase.frame.TexturePool;
import com.tencent.liteav.videobase.frame.TexturePool.TextureFrame;
import com.tencent.liteav.videobase.utils.Rotation;
import com.tencent.trtc.TRTCCloudDef.TRTCMixUser;
import com.tencent.trtc.TRTCCloudDef.TRTCTranscodingConfig;
import com.tencent.trtc.TRTCCloudDef.TRTCVideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library's start: run with mvn -q test -Dtest=Example. Robolectric hosts the Android calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Constructing the context makes it current on the test thread, so GL calls made later on
        // this thread, such as creating the source texture, have a context.
        GLContext glContext = new GLContext();
        GPUPreprocessor preprocessor = new GPUPreprocessor();
        // The context is handed over before initialize.
        preprocessor.setGlContext(glContext);
        preprocessor.initialize();

        // One listener serves all four keys. For texture frames it prints the texture id;
        // otherwise it prints the byte[] length, or the ByteBuffer capacity when data is null.
        PreprocessedFrameListener printer = (key, frame) -> System.out.println("key " + key + ": "
                + frame.getPixelFormatType() + " " + frame.getPixelBufferType() + " " + frame.getWidth() + "x"
                + frame.getHeight() + " at " + frame.getTimestamp() + ", " + (frame.getPixelBufferType()
                == PixelBufferType.TEXTURE_2D ? "texture " + frame.getTextureId() : (frame.getData() != null
                ? frame.getData().length : frame.getBuffer().capacity()) + " bytes"));
        // Keys 1 and 2 use this 640x360 spec, and keys 3 and 4 use the 180x320 spec built with
        // ROTATION_90 and true.
        FrameSpec source = new FrameSpec(640, 360);
        FrameSpec rotated = new FrameSpec(180, 320, Rotation.ROTATION_90, true);
        // Each key pairs a spec with a buffer type and format; the key comes back to the listener,
        // so each printed line names its registration.
        preprocessor.registerListener(source, PixelBufferType.TEXTURE_2D, PixelFormat.RGBA, 1, printer);
        preprocessor.registerListener(source, PixelBufferType.BYTE_ARRAY, PixelFormat.I420, 2, printer);
        preprocessor.registerListener(rotated, PixelBufferType.BYTE_BUFFER, PixelFormat.NV21, 3, printer);
        preprocessor.registerListener(rotated, PixelBufferType.BYTE_ARRAY, PixelFormat.NV12, 4, printer);

        // 640x360, matching the source spec; its pixels are never drawn here, so the output shows
        // layouts and sizes, not image content.
        TextureFrame texture = new TexturePool().obtain(640, 360);
        System.out.println("source texture " + texture.getTextureId());
        // Timestamps 1000, 1033 and 1066 step by 33.
        preprocessor.dispatchFrame(1000, texture);
        preprocessor.dispatchFrame(1033, texture);
        System.out.println("after unregistering key 3:");
        // Removal takes both the key and the listener; the third dispatch shows which keys remain.
        preprocessor.unregisterListener(3, printer);
        preprocessor.dispatchFrame(1066, texture);
        preprocessor.uninitialize();

        V2TXLiveVideoFrame liveFrame = new V2TXLiveVideoFrame();
        liveFrame.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatI420;
        liveFrame.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeByteArray;
        // 640*360*3/2 = 345600 bytes: 230400 of luma plus two 57600-byte chroma planes.
        liveFrame.data = new byte[640 * 360 * 3 / 2];
        liveFrame.width = 640;
        liveFrame.height = 360;
        liveFrame.rotation = 90;
        TRTCVideoFrame trtcFrame = LiveTrtcConverter.toTrtcVideoFrame(liveFrame);
        System.out.println("TRTC frame: pixelFormat " + trtcFrame.pixelFormat + ", bufferType " + trtcFrame.bufferType
                + ", " + trtcFrame.width + "x" + trtcFrame.height + ", rotation " + trtcFrame.rotation
                + ", " + trtcFrame.data.length + " bytes");
        V2TXLiveVideoFrame back = LiveTrtcConverter.toV2TXLiveVideoFrame(trtcFrame);
        System.out.println("and back: " + back.pixelFormat + ", " + back.bufferType + ", " + back.width + "x"
                + back.height + ", rotation " + back.rotation + ", same data: " + (back.data == liveFrame.data));

        V2TXLiveTranscodingConfig liveConfig = new V2TXLiveTranscodingConfig();
        liveConfig.videoWidth = 720;
        liveConfig.videoHeight = 1280;
        liveConfig.outputStreamId = "mixed";
        V2TXLiveMixStream host = new V2TXLiveMixStream();
        host.userId = "host";
        host.streamId = "hostStream";
        host.width = 720;
        host.height = 1280;
        V2TXLiveMixStream guest = new V2TXLiveMixStream();
        guest.userId = "guest";
        guest.streamId = "guestStream";
        // The guest sits at x 480 with y left at 0, so its 240-pixel width ends at 720, the output
        // width; zOrder 1 is above the host's default 0.
        guest.x = 480;
        guest.width = 240;
        guest.height = 320;
        guest.zOrder = 1;
        guest.inputType = V2TXLiveMixInputType.V2TXLiveMixInputTypePureAudio;
        // The null sits between the two streams, and the printed user count shows how many mix
        // users the conversion produced.
        liveConfig.mixStreams = new ArrayList<>(Arrays.asList(host, null, guest));
        TRTCTranscodingConfig config = LiveTrtcConverter.toTrtcTranscodingConfig(liveConfig);
        System.out.println("TRTC config: " + config.videoWidth + "x" + config.videoHeight + ", streamId "
                + config.streamId + ", " + config.mixUsers.size() + " mix users");
        // Each user's roomId is printed as well, a field that V2TXLiveMixStream does not have.
        for (TRTCMixUser user : config.mixUsers) {
            System.out.println("  " + user.userId + " room " + user.roomId + " at " + user.x + "," + user.y + " "
                    + user.width + "x" + user.height + " z " + user.zOrder + " inputType " + user.inputType);
        }
    }
}
