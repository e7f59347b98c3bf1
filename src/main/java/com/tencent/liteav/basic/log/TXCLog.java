package com.tencent.liteav.basic.log;

import android.util.Log;

/**
 * Logs through android.util.Log. Messages are passed as they are, never used as format strings.
 */
public class TXCLog {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The throwable is passed on, so its stack trace is logged after the message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
