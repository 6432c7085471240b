// Stand-in for Crashlytics (com.crashlytics.android), which no registry here serves: told at start when the app
// crashed in its previous run.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
