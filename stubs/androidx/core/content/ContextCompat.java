// Stand-in for AndroidX core (androidx.core.content.ContextCompat), whose AAR is not used here: the one member that
// TapTargetView's classes call.
package androidx.core.content;

import android.content.Context;
import android.os.Build;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
