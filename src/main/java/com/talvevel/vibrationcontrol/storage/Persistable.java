package com.talvevel.vibrationcontrol.storage;

import android.content.Context;

import java.io.Serializable;

/**
 * A value stored by {@link Settings}: serialised on save and deserialised on load.
 */
public interface Persistable extends Serializable {
    /**
     * Called after the value was read back from the settings.
     * @param context
     */
    void onLoad(Context context);

    /**
     * Called before the value is written to the settings.
     * @param context
     */
    void onSave(Context context);
}
