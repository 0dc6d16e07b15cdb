package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad network's instrumentation logger (not served by any registry): it only
 * writes the line to the Android log.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
