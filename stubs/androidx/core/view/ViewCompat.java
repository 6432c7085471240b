// Stand-in for AndroidX core (androidx.core.view.ViewCompat), whose AAR is not used here: the one member that
// TapTargetView's classes call.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static boolean isLaidOut(View view) {
        return view.isLaidOut();
    }
}
