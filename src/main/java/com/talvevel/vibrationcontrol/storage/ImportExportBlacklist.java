package com.talvevel.vibrationcontrol.storage;

import android.content.Context;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling;
import com.talvevel.vibrationcontrol.purchases.Purchasable;

import java.util.HashSet;
import java.util.Set;

/**
 * Preference keys that are not carried over by export and import:
 * purchase flags (only a purchase sets them) and run-time state.
 */
public class ImportExportBlacklist {

    /**
     * @param context
     * @return keys left out of an export
     */
    public static Set<String> forExport(Context context) {
        Set<String> keys = new HashSet<>();
        for (Purchasable purchasable : GoodVibrationsBilling.Companion.getAll()) {
            keys.add(context.getString(purchasable.getPurchased()));
        }
        keys.add(context.getString(R.string.setting_phone_in_call));
        keys.add(context.getString(R.string.setting_log_crashed));
        return keys;
    }

    /**
     * @param context
     * @return keys an import does not write
     */
    public static Set<String> forImport(Context context) {
        return forExport(context);
    }
}
