// Stand-in for Crashlytics (com.crashlytics.android), which no registry here serves: getInstance() is there once
// Fabric.with has started the crash-reporting kit (CrashlyticsCore); logged exceptions go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private static final Crashlytics INSTANCE = new Crashlytics();

    private Crashlytics() {
    }

    /**
     * Null while Fabric.with has not started a CrashlyticsCore.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(CrashlyticsCore.class) == null ? null : INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
