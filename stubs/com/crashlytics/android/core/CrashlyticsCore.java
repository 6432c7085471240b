// Stand-in for Crashlytics (com.crashlytics.android), which no registry here serves: the crash-reporting kit. When
// started it records any uncaught crash of the app in a private preferences file (then hands the crash on to the
// handler that was there before), and at the next start it tells its listener once about that crash.
// Nothing is sent anywhere.
package com.crashlytics.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private static final String TAG = "CrashlyticsCore";
    private static final String PREFERENCES = "com.crashlytics.android.core.CrashlyticsCore";
    private static final String KEY_CRASHED = "crashed";

    private final CrashlyticsListener listener;

    private CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    Log.e(TAG, "Crash in thread " + thread.getName(), throwable);
                    preferences.edit().putBoolean(KEY_CRASHED, true).commit();
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            }
        });

        if (preferences.getBoolean(KEY_CRASHED, false)) {
            preferences.edit().putBoolean(KEY_CRASHED, false).commit();
            if (listener != null) {
                listener.crashlyticsDidDetectCrashDuringPreviousExecution();
            }
        }
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }
}
