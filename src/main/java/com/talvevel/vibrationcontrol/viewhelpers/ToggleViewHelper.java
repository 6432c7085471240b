/*
 * Binds a row's switch to a boolean value. The Builder sets the switch from the current value,
 * using false when there is none. It forwards each checked change to the change action and makes a
 * click anywhere on the row flip the switch. getValue reads the switch directly.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.talvevel.vibrationcontrol.R;

public class ToggleViewHelper extends ToggleableViewHelper<Boolean> {
    final Switch toggle;

    private ToggleViewHelper(View view, Switch toggle) {
        super(view);
        this.toggle = toggle;

    }

    @Override
    public Boolean getValue() {
        return toggle.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The base class disables only the row and greys its text, so the switch needs its own
        // call.
        toggle.setEnabled(enabled);
    }

    public static class Builder extends ViewHelper.Builder<Boolean, ToggleViewHelper, Builder> {

        public Builder(View view) {
            super(view);
        }

        @Override
        public ToggleViewHelper create() {
            setTitle();
            setDescription();
            //create toggle and set current value
            final Switch toggle = (Switch) view.findViewById(R.id.toggle_wheel);
            // Set before the listener is attached, so the starting value does not run the change
            // action.
            toggle.setChecked(value.getOrElse(false));
            //set listeners
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onChange.apply(isChecked);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the switch fires the checked-change listener, so one row click runs
                    // the change action once.
                    toggle.setChecked(!toggle.isChecked());
                }
            });

            return new ToggleViewHelper(view, toggle);
        }
    }
}
