/*
 * Base for row helpers that can be switched on or off, where setEnabled toggles the row and paints
 * its title and description black when enabled or dark gray when disabled.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.view.View;
import android.widget.TextView;

import com.talvevel.vibrationcontrol.R;

public abstract class ToggleableViewHelper<T> implements ViewHelper<T> {
    private final View view;

    public ToggleableViewHelper(View view) {
        this.view = view;
    }

    /**
     * Subclasses with extra controls can override this, calling super first.
     */
    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
        int color;
        if (enabled){
            color = view.getResources().getColor(android.R.color.black);
        } else {
            color = view.getResources().getColor(android.R.color.darker_gray);
        }
        ((TextView) view.findViewById(R.id.title)).setTextColor(color);
        ((TextView) view.findViewById(R.id.description)).setTextColor(color);
    }
}
