/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at debug, info and
 * error level.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

/** The SDK's log, onto android.util.Log. */
public class QGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
