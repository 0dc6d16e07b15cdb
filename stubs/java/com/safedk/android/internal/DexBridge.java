package com.safedk.android.internal;

import android.app.Application;

/**
 * Stand-in for the ad network's instrumentation hook (not served by any registry): does nothing.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
