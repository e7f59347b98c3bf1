/*
 * Translates video frames and mixing settings between the V2TXLive types and the TRTC types, which
 * use plain int codes for pixel format, buffer type, rotation and mix input type. The enum-to-int
 * helpers and both frame directions share one code table, so a value converted one way and back
 * comes out unchanged. Frame conversions copy references to data, buffer and texture fields rather
 * than the pixel contents. toTrtcVideoFrame builds a new TRTC frame, while copyToTrtcVideoFrame
 * fills one the caller already holds.
 */
package com.tencent.live2.trtc;

import com.tencent.live2.V2TXLiveDef.V2TXLiveBufferType;
import com.tencent.live2.V2TXLiveDef.V2TXLiveFillMode;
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

import java.util.ArrayList;

/**
 * Converts V2TXLive types to and from their TRTC counterparts.
 * TRTC codes: pixel format 0 unknown, 1 I420, 2 2D texture;
 * buffer type 0 unknown, 1 byte buffer, 2 byte array, 3 texture.
 */
public class LiveTrtcConverter {

  /**
   * Maps a buffer type to its TRTC code using the table in the class comment. For example,
   * ByteArray gives 2. A null argument returns 0, the same code as Unknown, so callers cannot tell
   * null and Unknown apart.
   */
  public static int bufferTypeToInt(V2TXLiveBufferType type) {
    int value = 0;
    if (type == null) return value;
    switch (type) {
      case V2TXLiveBufferTypeUnknown:
        value = 0;
        break;
      case V2TXLiveBufferTypeByteBuffer:
        value = 1;
        break;
      case V2TXLiveBufferTypeByteArray:
        value = 2;
        break;
      case V2TXLiveBufferTypeTexture:
        value = 3;
        break;
    }
    return value;
  }

  /**
   * Fill gives 0 and Fit gives 1. Null, or any constant not listed in the switch, falls through
   * and returns the starting value 0, the same as Fill.
   */
  public static int fillModeToInt(V2TXLiveFillMode mode) {
    int value = 0;
    if (mode == null) return value;
    switch (mode) {
      case V2TXLiveFillModeFill:
        value = 0;
        break;
      case V2TXLiveFillModeFit:
        value = 1;
        break;
    }
    return value;
  }

  /**
   * I420 gives 1 and Texture2D gives 2. Null and Unknown both return 0.
   */
  public static int pixelFormatToInt(V2TXLivePixelFormat format) {
    int value = 0;
    if (format == null) return value;
    switch (format) {
      case V2TXLivePixelFormatUnknown:
        value = 0;
        break;
      case V2TXLivePixelFormatI420:
        value = 1;
        break;
      case V2TXLivePixelFormatTexture2D:
        value = 2;
        break;
    }
    return value;
  }

  /**
   * Encodes the rotation as a count of quarter turns. For example, V2TXLiveRotation270 becomes 3.
   * Null returns 0, the same as no rotation.
   */
  public static int rotationToInt(V2TXLiveRotation rotation) {
    int value = 0;

    if (rotation == null) return value;
    switch (rotation) {
      case V2TXLiveRotation0:
        value = 0;
        break;
      case V2TXLiveRotation90:
        value = 1;
        break;
      case V2TXLiveRotation180:
        value = 2;
        break;
      case V2TXLiveRotation270:
        value = 3;
        break;
    }
    return value;
  }

  /**
   * A null frame gives null. Codes outside the ranges handled by the two switches leave the
   * target's pixelFormat or bufferType as the constructor set them, without raising an error.
   */
  static public V2TXLiveVideoFrame toV2TXLiveVideoFrame(TRTCVideoFrame sourceFrame) {
    if (sourceFrame == null) return null;
    V2TXLiveVideoFrame frame = new V2TXLiveVideoFrame();
    switch (sourceFrame.pixelFormat) {
      case 0: {
        frame.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatUnknown;
        break;
      }
      case 1: {
        frame.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatI420;
        break;
      }
      case 2: {
        frame.pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D;
        break;
      }
    }
    switch (sourceFrame.bufferType) {
      case 0: {
        frame.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeUnknown;
        break;
      }
      case 1: {
        frame.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeByteBuffer;
        break;
      }
      case 2: {
        frame.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeByteArray;
        break;
      }
      case 3: {
        frame.bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeTexture;
        break;
      }
    }

    // rotation is assigned as is, with no switch, so both frame types must store it in the same
    // form.
    frame.width = sourceFrame.width;
    frame.height = sourceFrame.height;
    frame.rotation = sourceFrame.rotation;
    // Only references are assigned, so the returned frame shares data and buffer with the source,
    // and writes through either frame are visible in both.
    frame.data = sourceFrame.data;
    frame.buffer = sourceFrame.buffer;

    // The texture wrapper is new, but its EGL contexts and id are the same handles as the
    // source's. A source without a texture leaves frame.texture as the constructor made it.
    if (sourceFrame.texture != null) {
      frame.texture = new V2TXLiveTexture();
      frame.texture.eglContext10 = sourceFrame.texture.eglContext10;
      frame.texture.eglContext14 = sourceFrame.texture.eglContext14;
      frame.texture.textureId = sourceFrame.texture.textureId;
    }

    return frame;
  }

  /**
   * Returns null for a null config. Scalar video, audio and background settings are copied field
   * by field.
   */
  static public TRTCTranscodingConfig toTrtcTranscodingConfig(V2TXLiveTranscodingConfig sourceConfig) {
    if (sourceConfig == null) return null;
    TRTCTranscodingConfig config = new TRTCTranscodingConfig();
    config.videoWidth = sourceConfig.videoWidth;
    config.videoHeight = sourceConfig.videoHeight;
    config.videoBitrate = sourceConfig.videoBitrate;
    config.videoFramerate = sourceConfig.videoFramerate;
    config.videoGOP = sourceConfig.videoGOP;

    config.backgroundColor = sourceConfig.backgroundColor;
    config.backgroundImage = sourceConfig.backgroundImage;

    config.audioSampleRate = sourceConfig.audioSampleRate;
    config.audioBitrate = sourceConfig.audioBitrate;
    config.audioChannels = sourceConfig.audioChannels;

    // The field names differ on the two sides: outputStreamId on the live side becomes streamId on
    // the TRTC side.
    config.streamId = sourceConfig.outputStreamId;

    // mixUsers is only created when mixStreams is non-null. Otherwise it stays as the
    // TRTCTranscodingConfig constructor left it.
    if (sourceConfig.mixStreams != null) {
      config.mixUsers = new ArrayList<>();
      for (V2TXLiveMixStream sourceStream : sourceConfig.mixStreams) {
        // Null entries are dropped rather than converted, so positions can shift. For example, [A,
        // null, B] yields two mix users, with B at index 1.
        if (sourceStream == null) continue;

        TRTCMixUser user = new TRTCMixUser();
        user.userId = sourceStream.userId;
        // The stream's streamId is written into the user's roomId field.
        user.roomId = sourceStream.streamId;
        user.x = sourceStream.x;
        user.y = sourceStream.y;
        user.width = sourceStream.width;
        user.height = sourceStream.height;
        user.zOrder = sourceStream.zOrder;
        // Pure audio maps to 3 and pure video to 2. Every other input type maps to 1. A null
        // inputType leaves the user's default value in place.
        if (sourceStream.inputType != null) {
          switch (sourceStream.inputType) {
            case V2TXLiveMixInputTypePureAudio: {
              user.inputType = 3;
              break;
            }
            case V2TXLiveMixInputTypePureVideo: {
              user.inputType = 2;
              break;
            }
            default: {
              user.inputType = 1;
              break;
            }
          }
        }
        config.mixUsers.add(user);
      }
    }
    return config;
  }

  /**
   * Returns null for a null frame. pixelFormat and bufferType must not be null, because a switch
   * on a null enum throws NullPointerException.
   */
  static public TRTCVideoFrame toTrtcVideoFrame(V2TXLiveVideoFrame sourceFrame) {
    if (sourceFrame == null) return null;
    TRTCVideoFrame frame = new TRTCVideoFrame();
    switch (sourceFrame.pixelFormat) {
      case V2TXLivePixelFormatUnknown: {
        frame.pixelFormat = 0;
        break;
      }

      case V2TXLivePixelFormatI420: {
        frame.pixelFormat = 1;
        break;
      }

      case V2TXLivePixelFormatTexture2D: {
        frame.pixelFormat = 2;
        break;
      }
    }

    switch (sourceFrame.bufferType) {
      case V2TXLiveBufferTypeUnknown: {
        frame.bufferType = 0;
        break;
      }

      case V2TXLiveBufferTypeByteBuffer: {
        frame.bufferType = 1;
        break;
      }

      case V2TXLiveBufferTypeByteArray: {
        frame.bufferType = 2;
        break;
      }

      case V2TXLiveBufferTypeTexture: {
        frame.bufferType = 3;
        break;
      }
    }

    // When the source has a texture, a fresh TRTCTexture is always made here. This differs from
    // copyToTrtcVideoFrame, which reuses whatever texture the target already has.
    if (sourceFrame.texture != null) {
      frame.texture = new TRTCTexture();
      frame.texture.eglContext10 = sourceFrame.texture.eglContext10;
      frame.texture.eglContext14 = sourceFrame.texture.eglContext14;
      frame.texture.textureId = sourceFrame.texture.textureId;
    }

    // As in the reverse direction, data and buffer are shared with the source, not duplicated.
    frame.data = sourceFrame.data;
    frame.buffer = sourceFrame.buffer;
    frame.width = sourceFrame.width;
    frame.height = sourceFrame.height;
    frame.rotation = sourceFrame.rotation;

    return frame;
  }

  /**
   * Overwrites the fields of a caller-supplied frame in place and returns nothing. Neither
   * argument is null-checked, so a null frame, a null target, or a null pixelFormat or bufferType
   * throws NullPointerException.
   */
  static public void copyToTrtcVideoFrame(V2TXLiveVideoFrame sourceFrame, TRTCVideoFrame frame) {

    switch (sourceFrame.pixelFormat) {
      case V2TXLivePixelFormatUnknown: {
        frame.pixelFormat = 0;
        break;
      }

      case V2TXLivePixelFormatI420: {
        frame.pixelFormat = 1;
        break;
      }

      case V2TXLivePixelFormatTexture2D: {
        frame.pixelFormat = 2;
        break;
      }
    }

    switch (sourceFrame.bufferType) {
      case V2TXLiveBufferTypeUnknown: {
        frame.bufferType = 0;
        break;
      }

      case V2TXLiveBufferTypeByteBuffer: {
        frame.bufferType = 1;
        break;
      }

      case V2TXLiveBufferTypeByteArray: {
        frame.bufferType = 2;
        break;
      }

      case V2TXLiveBufferTypeTexture: {
        frame.bufferType = 3;
        break;
      }
    }

    // Texture fields are only copied into an existing target texture
    if (sourceFrame.texture != null && frame.texture != null) {
      // The target keeps its own texture object and only its handles are replaced. A source with
      // no texture leaves the target's previous texture values unchanged.
      frame.texture.eglContext10 = sourceFrame.texture.eglContext10;
      frame.texture.eglContext14 = sourceFrame.texture.eglContext14;
      frame.texture.textureId = sourceFrame.texture.textureId;
    }

    // These are assigned whatever the source holds, so null data or buffer in the source clears
    // the target's previous value.
    frame.data = sourceFrame.data;
    frame.buffer = sourceFrame.buffer;
    frame.width = sourceFrame.width;
    frame.height = sourceFrame.height;
    frame.rotation = sourceFrame.rotation;
  }
}
