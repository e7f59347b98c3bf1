/*
 * Tests LiveTrtcConverter, which maps V2TXLive enums to integer codes and converts video frames
 * and transcoding configs between the V2TXLive and TRTC types. The frame tests check that data
 * arrays and buffers are passed on by reference, and that texture id and EGL context are carried
 * over. They also check that a null input gives a null result. The config test checks that mix
 * streams become mix users, with null streams skipped and input types turned into codes.
 */
package com.tencent.live2.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.opengl.EGL14;

import com.tencent.live2.V2TXLiveDef.V2TXLiveBufferType;
import com.tencent.live2.V2TXLiveDef.V2TXLiveFillMode;
import com.tencent.live2.V2TXLiveDef.V2TXLiveMixInputType;
import com.tencent.live2.V2TXLiveDef.V2TXLiveMixStream;
import com.tencent.live2.V2TXLiveDef.V2TXLivePixelFormat;
import com.tencent.live2.V2TXLiveDef.V2TXLiveRotation;
import com.tencent.live2.V2TXLiveDef.V2TXLiveTexture;
import com.tencent.live2.V2TXLiveDef.V2TXLiveTranscodingConfig;
import com.tencent.live2.V2TXLiveDef.V2TXLiveVideoFrame;
import com.tencent.trtc.TRTCCloudDef.TRTCMixUser;
import com.tencent.trtc.TRTCCloudDef.TRTCTexture;
import com.tencent.trtc.TRTCCloudDef.TRTCTranscodingConfig;
import com.tencent.trtc.TRTCCloudDef.TRTCVideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveTrtcConverterTest {
    @Test
    public void mapsEnumsToCodes() {
        // The code of each buffer type equals its ordinal. This table assumes exactly four buffer
        // types, since a fifth would index past the array.
        int[] bufferCodes = {0, 1, 2, 3};
        for (V2TXLiveBufferType type : V2TXLiveBufferType.values()) {
            assertEquals(bufferCodes[type.ordinal()], LiveTrtcConverter.bufferTypeToInt(type));
        }
        assertEquals(0, LiveTrtcConverter.fillModeToInt(V2TXLiveFillMode.V2TXLiveFillModeFill));
        assertEquals(1, LiveTrtcConverter.fillModeToInt(V2TXLiveFillMode.V2TXLiveFillModeFit));
        assertEquals(0, LiveTrtcConverter.pixelFormatToInt(V2TXLivePixelFormat.V2TXLivePixelFormatUnknown));
        assertEquals(1, LiveTrtcConverter.pixelFormatToInt(V2TXLivePixelFormat.V2TXLivePixelFormatI420));
        assertEquals(2, LiveTrtcConverter.pixelFormatToInt(V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D));
        assertEquals(0, LiveTrtcConverter.rotationToInt(V2TXLiveRotation.V2TXLiveRotation0));
        assertEquals(1, LiveTrtcConverter.rotationToInt(V2TXLiveRotation.V2TXLiveRotation90));
        assertEquals(2, LiveTrtcConverter.rotationToInt(V2TXLiveRotation.V2TXLiveRotation180));
        assertEquals(3, LiveTrtcConverter.rotationToInt(V2TXLiveRotation.V2TXLiveRotation270));
        // The sum is zero when each null enum maps to code 0.
        assertEquals(0, LiveTrtcConverter.bufferTypeToInt(null) + LiveTrtcConverter.fillModeToInt(null)
                + LiveTrtcConverter.pixelFormatToInt(null) + LiveTrtcConverter.rotationToInt(null));
    }

    @Test
    public void convertsTrtcFrameToV2TXLiveFrame() {
        TRTCVideoFrame source = new TRTCVideoFrame();
        // Codes 2 and 3 map back to Texture2D and Texture, the reverse of the enum-to-code mapping
        // above.
        source.pixelFormat = 2;
        source.bufferType = 3;
        source.width = 640;
        source.height = 360;
        source.rotation = 270;
        source.data = new byte[1];
        source.buffer = ByteBuffer.allocate(1);
        source.texture = new TRTCTexture();
        source.texture.textureId = 7;
        source.texture.eglContext14 = EGL14.EGL_NO_CONTEXT;

        V2TXLiveVideoFrame frame = LiveTrtcConverter.toV2TXLiveVideoFrame(source);
        assertEquals(V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D, frame.pixelFormat);
        assertEquals(V2TXLiveBufferType.V2TXLiveBufferTypeTexture, frame.bufferType);
        // Width, height and the rotation value 270 are copied as plain numbers.
        assertEquals("640x360@270", frame.width + "x" + frame.height + "@" + frame.rotation);
        // The data array and buffer are shared with the result, not copied.
        assertSame(source.data, frame.data);
        assertSame(source.buffer, frame.buffer);
        assertEquals(7, frame.texture.textureId);
        assertSame(EGL14.EGL_NO_CONTEXT, frame.texture.eglContext14);

        source.pixelFormat = 1;
        source.bufferType = 2;
        // With no source texture, the result has no texture object.
        source.texture = null;
        frame = LiveTrtcConverter.toV2TXLiveVideoFrame(source);
        assertEquals(V2TXLivePixelFormat.V2TXLivePixelFormatI420, frame.pixelFormat);
        assertEquals(V2TXLiveBufferType.V2TXLiveBufferTypeByteArray, frame.bufferType);
        assertNull(frame.texture);
        assertNull(LiveTrtcConverter.toV2TXLiveVideoFrame(null));
    }

    @Test
    public void convertsV2TXLiveFrameToNewAndExistingTrtcFrames() {
        V2TXLiveVideoFrame source = new V2TXLiveVideoFrame();
        source.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatI420;
        source.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeByteBuffer;
        source.width = 320;
        source.height = 240;
        source.rotation = 90;
        source.data = new byte[1];
        source.buffer = ByteBuffer.allocate(1);
        source.texture = new V2TXLiveTexture();
        source.texture.textureId = 9;
        source.texture.eglContext14 = EGL14.EGL_NO_CONTEXT;

        TRTCVideoFrame frame = LiveTrtcConverter.toTrtcVideoFrame(source);
        // I420 maps to pixel format code 1 and ByteBuffer to buffer type code 1.
        assertEquals("1 1 320x240@90", frame.pixelFormat + " " + frame.bufferType + " " + frame.width + "x"
                + frame.height + "@" + frame.rotation);
        assertSame(source.data, frame.data);
        assertSame(source.buffer, frame.buffer);
        assertEquals(9, frame.texture.textureId);
        assertSame(EGL14.EGL_NO_CONTEXT, frame.texture.eglContext14);
        assertNull(LiveTrtcConverter.toTrtcVideoFrame(null));

        TRTCVideoFrame target = new TRTCVideoFrame();
        // Copying into a target that has no texture leaves its texture null here, even though the
        // source has one.
        LiveTrtcConverter.copyToTrtcVideoFrame(source, target);
        assertNull(target.texture);
        target.texture = new TRTCTexture();
        TRTCTexture texture = target.texture;
        source.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D;
        source.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeTexture;
        // This time the target already has a texture, and that same object is kept while the
        // source's id is written into it.
        LiveTrtcConverter.copyToTrtcVideoFrame(source, target);
        assertEquals("2 3 320x240@90", target.pixelFormat + " " + target.bufferType + " " + target.width + "x"
                + target.height + "@" + target.rotation);
        assertSame(texture, target.texture);
        assertNotSame(source.texture, target.texture);
        assertEquals(9, target.texture.textureId);
        // The buffer is still shared by reference when copying into an existing frame.
        assertSame(source.buffer, target.buffer);
    }

    @Test
    public void convertsTranscodingConfig() {
        V2TXLiveTranscodingConfig source = new V2TXLiveTranscodingConfig();
        source.videoWidth = 720;
        source.videoHeight = 1280;
        source.videoBitrate = 1500;
        source.videoFramerate = 15;
        source.videoGOP = 2;
        source.backgroundColor = 0x112233;
        source.backgroundImage = "bg";
        source.audioSampleRate = 48000;
        source.audioBitrate = 64;
        source.audioChannels = 2;
        source.outputStreamId = "out";
        source.mixStreams = new ArrayList<>();
        // Each pass adds a stream and then a null. That gives eight entries, with user names built
        // from the list size as user0, user2, user4 and user6.
        for (V2TXLiveMixInputType type : new V2TXLiveMixInputType[]{V2TXLiveMixInputType.V2TXLiveMixInputTypePureAudio,
                V2TXLiveMixInputType.V2TXLiveMixInputTypePureVideo, V2TXLiveMixInputType.V2TXLiveMixInputTypeAudioVideo,
                null}) {
            V2TXLiveMixStream stream = new V2TXLiveMixStream();
            stream.userId = "user" + source.mixStreams.size();
            stream.streamId = "stream" + source.mixStreams.size();
            stream.x = 1;
            stream.y = 2;
            stream.width = 3;
            stream.height = 4;
            stream.zOrder = 5;
            stream.inputType = type;
            source.mixStreams.add(stream);
            source.mixStreams.add(null);
        }

        // The four null entries are dropped and the four streams become mix users in order.
        TRTCTranscodingConfig config = LiveTrtcConverter.toTrtcTranscodingConfig(source);
        assertEquals(Arrays.asList(720, 1280, 1500, 15, 2, 0x112233, 48000, 64, 2), Arrays.asList(config.videoWidth,
                config.videoHeight, config.videoBitrate, config.videoFramerate, config.videoGOP, config.backgroundColor,
                config.audioSampleRate, config.audioBitrate, config.audioChannels));
        // outputStreamId is carried into the TRTC config as streamId.
        assertEquals("bg out", config.backgroundImage + " " + config.streamId);
        StringBuilder users = new StringBuilder();
        // x, y, width, height and zOrder (1..5) are appended without separators as "12345".
        for (TRTCMixUser user : config.mixUsers) {
            users.append(user.userId).append(' ').append(user.roomId).append(' ').append(user.x).append(user.y)
                    .append(user.width).append(user.height).append(user.zOrder).append(' ').append(user.inputType).append(';');
        }
        // Each streamId goes into roomId. PureAudio, PureVideo, AudioVideo and null map to input
        // types 3, 2, 1 and 0.
        assertEquals("user0 stream0 12345 3;user2 stream2 12345 2;user4 stream4 12345 1;user6 stream6 12345 0;",
                users.toString());

        source.mixStreams = null;
        // A null stream list gives null mix users, not an empty list.
        assertNull(LiveTrtcConverter.toTrtcTranscodingConfig(source).mixUsers);
        assertNull(LiveTrtcConverter.toTrtcTranscodingConfig(null));
    }
}
