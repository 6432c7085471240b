// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), which no registry here serves: events go to
// the Android log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i(TAG, "Purchase " + event);
    }
}
