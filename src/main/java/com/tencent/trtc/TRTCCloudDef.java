package com.tencent.trtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The TRTC video types that LiveTrtcConverter maps to and from V2TXLiveDef. Codes: pixel format
 * 0 unknown, 1 I420, 2 2D texture; buffer type 0 unknown, 1 byte buffer, 2 byte array, 3 texture.
 */
public class TRTCCloudDef {
  public static class TRTCTexture {
    public int textureId;
    public javax.microedition.khronos.egl.EGLContext eglContext10;
    public android.opengl.EGLContext eglContext14;
  }

  /**
   * The same fields as V2TXLiveVideoFrame, with int codes in place of the enums.
   */
  public static class TRTCVideoFrame {
    public int pixelFormat;
    public int bufferType;
    public TRTCTexture texture;
    public byte[] data;
    public ByteBuffer buffer;
    public int width;
    public int height;
    public int rotation;
  }

  /**
   * Differs from V2TXLiveMixStream in roomId, which replaces streamId, and an int inputType.
   */
  public static class TRTCMixUser {
    public String userId;
    public String roomId;
    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;
    public int inputType;
  }

  /**
   * The same fields as V2TXLiveTranscodingConfig apart from streamId and mixUsers.
   */
  public static class TRTCTranscodingConfig {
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
    public String streamId;
    public ArrayList<TRTCMixUser> mixUsers;
  }
}
