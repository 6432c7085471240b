/*
 * Wraps a list row that holds an optional hour and minute chosen by the user. The Builder fills
 * the title and description, shows any starting time in the description view, and makes a click on
 * the row open a 24-hour time dialog that starts at 00:00. Picking a time stores it in the helper,
 * rewrites the description and runs the builder's change action, so getValue returns the latest
 * choice.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.OptionKt;
import com.talvevel.vibrationcontrol.util.Tuple;

public class TimePickerViewHelper extends ToggleableViewHelper<Option<TimePickerViewHelper.Time>> {
    /**
     * Empty until a time is given or picked, and replaced by the dialog callback.
     */
    private Option<Time> time;

    public TimePickerViewHelper(View view, Option<Time> time) {
        super(view);
        this.time = time;

    }

    @Override
    public Option<Time> getValue() {
        return time;
    }

    public static class Time extends Tuple<Integer, Integer> {
        public Time(Integer hour, Integer minute) {
            super(hour, minute);
        }

        @Override
        public String toString() {
            // x and y are each zero-padded to two digits, so 7 and 5 print as 07:05.
            return String.format("%02d", x) + ":" + String.format("%02d", y);
        }
    }

    public static class Builder extends ViewHelper.Builder<Option<Time>, TimePickerViewHelper, Builder> {
        public Builder(View view) {
            super(view);
        }

        @Override
        public TimePickerViewHelper create() {
            setTitle();
            setDescription();
            // value is an optional value whose content is itself an optional time, so flatten
            // collapses both levels and an unset value gives no time.
            final TimePickerViewHelper result = new TimePickerViewHelper(view, OptionKt.flatten(value));
            final TextView descriptionView = (TextView) view.findViewById(R.id.description);
            // Runs after setDescription, so a known time replaces the configured description text.
            if (result.time.nonEmpty())
                descriptionView.setText(result.time.get().toString());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog d = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            result.time = Option.Some(new Time(hourOfDay, minute));
                            descriptionView.setText(result.time.get().toString());
                            onChange.apply(result.time);
                        }
                    }, 0, 0, true);
                    d.show();
                }
            });


            return result;
        }
    }
}
