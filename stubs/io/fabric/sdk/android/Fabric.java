// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: it keeps the kits of the first
// Fabric.with and starts them; later calls keep the first set. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static volatile Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric(Kit... kits) {
        for (Kit kit : kits) {
            this.kits.put(kit.getClass(), kit);
        }
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric(kits);
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                for (Kit kit : kits) {
                    kit.onStart(appContext);
                }
            }
            return singleton;
        }
    }

    /**
     * The started kit of that type, or null while Fabric.with has not started one.
     */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        return fabric == null ? null : type.cast(fabric.kits.get(type));
    }
}
