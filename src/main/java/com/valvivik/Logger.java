package com.valvivik;

import android.util.Log;

/**
 * Writes the SDK's event codes to the Android log. Debug codes are written only while printLog is
 * on (MSecClient.logDetail).
 */
public class Logger {
    public static boolean printLog;

    public static void log(int code) {
        Log.i("MSec", String.valueOf(code));
    }

    public static void logDebug(int code) {
        if (printLog) {
            Log.d("MSec", String.valueOf(code));
        }
    }
}
