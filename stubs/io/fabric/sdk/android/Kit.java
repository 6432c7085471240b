// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: a kit that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /**
     * Called once, by the first Fabric.with that names this kit, with the application context.
     */
    protected abstract void onStart(Context context);
}
