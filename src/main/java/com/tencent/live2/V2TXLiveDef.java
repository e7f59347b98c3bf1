/*
 * Data holders for the V2TXLive side: enums for buffer type, fill mode, pixel format, rotation and
 * mix input, and public-field classes for a texture, a video frame, a mix stream and a transcoding
 * config. None of them has behaviour.
 */
package com.tencent.live2;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The V2TXLive video types that LiveTrtcConverter maps to and from TRTCCloudDef.
 */
public class V2TXLiveDef {
  /**
   * The ordinals 0 to 3 line up with the TRTC buffer type codes: unknown, byte buffer, byte array,
   * texture.
   */
  public enum V2TXLiveBufferType {
    V2TXLiveBufferTypeUnknown,
    V2TXLiveBufferTypeByteBuffer,
    V2TXLiveBufferTypeByteArray,
    V2TXLiveBufferTypeTexture
  }

  public enum V2TXLiveFillMode {
    V2TXLiveFillModeFill,
    V2TXLiveFillModeFit
  }

  /**
   * The ordinals 0 to 2 line up with the TRTC pixel format codes: unknown, I420, 2D texture.
   */
  public enum V2TXLivePixelFormat {
    V2TXLivePixelFormatUnknown,
    V2TXLivePixelFormatI420,
    V2TXLivePixelFormatTexture2D
  }

  public enum V2TXLiveRotation {
    V2TXLiveRotation0,
    V2TXLiveRotation90,
    V2TXLiveRotation180,
    V2TXLiveRotation270
  }

  public enum V2TXLiveMixInputType {
    V2TXLiveMixInputTypeAudioVideo,
    V2TXLiveMixInputTypePureVideo,
    V2TXLiveMixInputTypePureAudio
  }

  public static class V2TXLiveTexture {
    public int textureId;
    /**
     * Two context fields, one for each of Android's EGL10 and EGL14 APIs.
     */
    public javax.microedition.khronos.egl.EGLContext eglContext10;
    public android.opengl.EGLContext eglContext14;
  }

  public static class V2TXLiveVideoFrame {
    public V2TXLivePixelFormat pixelFormat;
    public V2TXLiveBufferType bufferType;
    public V2TXLiveTexture texture;
    public byte[] data;
    public ByteBuffer buffer;
    public int width;
    public int height;
    /**
     * A plain int, unlike V2TXLiveRotation; Example stores 90 here.
     */
    public int rotation;
  }

  public static class V2TXLiveMixStream {
    public String userId;
    public String streamId;
    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;
    /**
     * Example gives its guest stream PureAudio.
     */
    public V2TXLiveMixInputType inputType;
  }

  public static class V2TXLiveTranscodingConfig {
    public int videoWidth;
    public int videoHeight;
    public int videoBitrate;
    public int videoFramerate;
    public int videoGOP;
    public int backgroundColor;
    public String backgroundImage;
    public int audioSampleRate;
    public int audioBitrate;
    public int audioChannels;
    public ArrayList<V2TXLiveMixStream> mixStreams;
    public String outputStreamId;
  }
}
