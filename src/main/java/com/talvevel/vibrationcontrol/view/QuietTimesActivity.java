/*
 * Builds the quiet-hours settings screen: onCreate inflates the layout, animates the rows in, and
 * wires each row to a helper that reads its starting value from Settings and writes every change
 * straight back. The allow-calls row is built only when the call setting is on; otherwise it is
 * hidden and held as an empty Option. The master enabled toggle stores its value and calls
 * setRowsEnabled, which turns the charging, allow-calls, start-time and end-time rows on or off.
 * The same call runs once at the end of onCreate, after all four helper fields are assigned, so
 * the rows start out matching the stored state.
 */
package com.talvevel.vibrationcontrol.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.FunctionIO;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.QuietHoursUtil;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil;
import com.talvevel.vibrationcontrol.viewhelpers.TimePickerViewHelper;
import com.talvevel.vibrationcontrol.viewhelpers.ToggleViewHelper;

public class QuietTimesActivity extends AppCompatActivity {
    /**
     * Delay step in milliseconds for the entry animation; row i starts after i * 30 + 100 ms, so
     * row 3 starts after 190 ms.
     */
    private static final int SCALE_DELAY = 30;

    /**
     * Assigned in onCreate and read later by setRowsEnabled, so they must be set before that
     * method first runs.
     */
    ToggleViewHelper charging;
    /**
     * Some only when the call setting is on, None otherwise, so setRowsEnabled can skip the hidden
     * row.
     */
    Option<ToggleViewHelper> allowCall;
    TimePickerViewHelper startTime;
    TimePickerViewHelper endTime;

    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_quiet_hours);

        // Created before any helper, because every builder reads its initial value from it and
        // every change action writes to it.
        settings = new Settings(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; the navigation listener below sends taps on it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // animate rows in
        LinearLayout rows = (LinearLayout) findViewById(R.id.rows);
        // Starts at 1, so the first child gets no animation; each later child scales to full size
        // with a delay that grows by its index.
        for (int i = 1; i < rows.getChildCount(); i++){
            View child = rows.getChildAt(i);
            child.animate().setStartDelay(i * SCALE_DELAY + 100).scaleX(1).scaleY(1);
        }

        // The description row gets only a title, a description and a gray clock icon through
        // fillRow; it has no helper and stores nothing.
        View descriptionRow = rows.findViewById(R.id.row_quiet_hours_description);
        fillRow(descriptionRow, R.string.activity_quiet_hours_title, R.string.activity_quiet_hours_description);


        // The helper is kept in a field so setRowsEnabled can turn it on and off later.
        charging = new ToggleViewHelper.Builder(rows.findViewById(R.id.row_quiet_hours_charging))
                .withTitle(R.string.activity_quiet_hours_charging_title)
                .withDescription(R.string.activity_quiet_hours_charging_description)
                .withCurrentValue(settings.getBoolean(R.string.setting_quiet_hours_charging_only_enabled))
                .withChangeAction(new FunctionI<Boolean>() {
                    @Override
                    public void apply(Boolean value) {
                        settings.setBoolean(R.string.setting_quiet_hours_charging_only_enabled, value);
                    }
                }).create();

        // The null check skips setting the icon when the row has no icon view.
        ImageView chargingIcon = (ImageView) rows.findViewById(R.id.row_quiet_hours_charging).findViewById(R.id.icon);
        if (chargingIcon != null)
            chargingIcon.setImageDrawable(DrawableUtil.handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_battery_charging_full, this)));


        if (settings.getBoolean(R.string.setting_call_enabled)) {
            allowCall = Option.Some(new ToggleViewHelper.Builder(rows.findViewById(R.id.row_quiet_hours_allow_calls))
                    .withTitle(R.string.activity_quiet_hours_allow_calls_title)
                    .withDescription(R.string.activity_quiet_hours_allow_calls_description)
                    .withCurrentValue(settings.getBoolean(R.string.setting_quiet_hours_allow_calls_enabled))
                    .withChangeAction(new FunctionI<Boolean>() {
                        @Override
                        public void apply(Boolean value) {
                            settings.setBoolean(R.string.setting_quiet_hours_allow_calls_enabled, value);
                        }
                    }).create());

            ImageView callIcon = (ImageView) rows.findViewById(R.id.row_quiet_hours_allow_calls).findViewById(R.id.icon);
            if (callIcon != null)
                callIcon.setImageDrawable(DrawableUtil.handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_phone_in_talk, this)));

        } else {
            // GONE removes the row from the layout, and the None below leaves setRowsEnabled
            // nothing to touch for it.
            rows.findViewById(R.id.row_quiet_hours_allow_calls).setVisibility(View.GONE);
            allowCall = Option.None();
        }

        // NOT_SET_VALUE is the fallback when no start time is stored. The filter turns it into an empty
        // Option, so the picker shows no time. x is stored as the hour and y as the minute.
        startTime = new TimePickerViewHelper.Builder(rows.findViewById(R.id.row_quiet_hours_start_time))
                .withTitle(R.string.activity_quiet_hours_time_start_title)
                .withDescription(R.string.activity_quiet_hours_time_start_description)
                .withCurrentValue(Option.Some(new TimePickerViewHelper.Time(
                        settings.getInt(R.string.setting_quiet_hours_start_hour, QuietHoursUtil.NOT_SET_VALUE),
                        settings.getInt(R.string.setting_quiet_hours_start_minute, QuietHoursUtil.NOT_SET_VALUE)))
                        .filter(new FunctionIO<TimePickerViewHelper.Time, Boolean>() {
                            @Override
                            public Boolean apply(TimePickerViewHelper.Time time) {
                                return time.x != QuietHoursUtil.NOT_SET_VALUE && time.y != QuietHoursUtil.NOT_SET_VALUE;
                            }
                        }))
                .withChangeAction(new FunctionI<Option<TimePickerViewHelper.Time>>() {
                    @Override
                    public void apply(Option<TimePickerViewHelper.Time> value) {
                        // An empty value writes nothing, so clearing the picker leaves the last
                        // stored start time in place.
                        if (value.nonEmpty()) {
                            settings.setInt(R.string.setting_quiet_hours_start_hour, value.get().x);
                            settings.setInt(R.string.setting_quiet_hours_start_minute, value.get().y);
                        }
                    }
                }).create();

        // Same NOT_SET_VALUE convention as the start time. The end time has its own hour and minute keys.
        endTime = new TimePickerViewHelper.Builder(rows.findViewById(R.id.row_quiet_hours_end_time))
                .withTitle(R.string.activity_quiet_hours_time_end_title)
                .withDescription(R.string.activity_quiet_hours_time_end_description)
                .withCurrentValue(Option.Some(new TimePickerViewHelper.Time(
                        settings.getInt(R.string.setting_quiet_hours_end_hour, QuietHoursUtil.NOT_SET_VALUE),
                        settings.getInt(R.string.setting_quiet_hours_end_minute, QuietHoursUtil.NOT_SET_VALUE)))
                        .filter(new FunctionIO<TimePickerViewHelper.Time, Boolean>() {
                            @Override
                            public Boolean apply(TimePickerViewHelper.Time time) {
                                return time.x != QuietHoursUtil.NOT_SET_VALUE && time.y != QuietHoursUtil.NOT_SET_VALUE;
                            }
                        }))
                .withChangeAction(new FunctionI<Option<TimePickerViewHelper.Time>>() {
                    @Override
                    public void apply(Option<TimePickerViewHelper.Time> value) {
                        // As with the start time, an empty value keeps the stored end hour and
                        // minute unchanged.
                        if (value.nonEmpty()) {
                            settings.setInt(R.string.setting_quiet_hours_end_hour, value.get().x);
                            settings.setInt(R.string.setting_quiet_hours_end_minute, value.get().y);
                        }
                    }
                }).create();

        // The master toggle is not kept in a field; its change action both stores the flag and
        // enables or disables the other rows.
        new ToggleViewHelper.Builder(rows.findViewById(R.id.row_quiet_hours_enabled))
                .withTitle(R.string.activity_quiet_hours_enabled_title)
                .withCurrentValue(settings.getBoolean(R.string.setting_quiet_hours_enabled))
                .withChangeAction(new FunctionI<Boolean>() {
                    @Override
                    public void apply(Boolean value) {
                        settings.setBoolean(R.string.setting_quiet_hours_enabled, value);
                        // Runs after the setting is written, so the rows follow the value just
                        // chosen.
                        setRowsEnabled(value);
                    }
                }).create();

        ImageView enabledIcon = (ImageView) rows.findViewById(R.id.row_quiet_hours_enabled).findViewById(R.id.icon);
        if (enabledIcon != null)
            enabledIcon.setImageDrawable(DrawableUtil.handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_check, this)));

        // The master row shows only a title, so its description view is hidden when present.
        View enabledDescriptionView = rows.findViewById(R.id.row_quiet_hours_enabled).findViewById(R.id.description);
        if (enabledDescriptionView != null)
            enabledDescriptionView.setVisibility(View.GONE);

        Switch enabledSwitch = (Switch)rows.findViewById(R.id.row_quiet_hours_enabled).findViewById(R.id.toggle_wheel);
        if (enabledSwitch != null)
            enabledSwitch.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // Must come after all four helpers are assigned, or setRowsEnabled would call through a
        // null field.
        setRowsEnabled(settings.getBoolean(R.string.setting_quiet_hours_enabled));
    }

    private void setRowsEnabled(final boolean enabled) {
        charging.setEnabled(enabled);
        // On None the callback never runs, so the hidden allow-calls row is left alone.
        allowCall.map(new FunctionI<ToggleViewHelper>() {
            @Override
            public void apply(ToggleViewHelper value) {
                value.setEnabled(enabled);
            }
        });
        startTime.setEnabled(enabled);
        endTime.setEnabled(enabled);
    }

    /**
     * Unlike the other icon lookups, nothing here is null-checked, so the row must contain title,
     * description and icon views.
     */
    public void fillRow(View view, int title, int desc){
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);

        TextView descView = (TextView)view.findViewById(R.id.description);
        descView.setText(desc);

        ImageView imageView = (ImageView)view.findViewById(R.id.icon);
        imageView.setImageDrawable(MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_access_time, this));
    }
}
