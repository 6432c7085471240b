package com.talvevel.vibrationcontrol.util;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.storage.Settings;

public class QuietHoursUtil {
	/**
	 * 999 cannot be a real hour or minute, so it marks a setting that was never stored.
	 */
	public static final int NOT_SET_VALUE = 999;

	public static Option<String> getTimesString(Settings settings) {
		Option<String> start = getStartTimeString(settings);
		Option<String> end = getEndTimeString(settings);

		// A range is produced only when both the start and the end time are configured.
		if (start.nonEmpty() && end.nonEmpty()) {
			return Option.Some(start + " - " + end);
		} else {
			return Option.None();
		}
	}

	public static Option<String> getStartTimeString(Settings settings) {
		return getTimeString(settings,
				R.string.setting_quiet_hours_start_hour,
				R.string.setting_quiet_hours_start_minute);
	}

	public static Option<String> getEndTimeString(Settings settings) {
		return getTimeString(settings,
				R.string.setting_quiet_hours_end_hour,
				R.string.setting_quiet_hours_end_minute);
	}

	/**
	 * Constructs a formatted string of a specific time from the settings before returning it
	 *
	 * @param settings    The settings store for the app
	 * @param hourNameId  The string resource ID for the hour setting name
	 * @param minuteNameId  The string resource ID for the minute setting name
	 * @return An option with a valid string if a time was found
	 */
	private static Option<String> getTimeString(Settings settings, int hourNameId, int minuteNameId) {
		int hour = settings.getInt(hourNameId, NOT_SET_VALUE);
		int minute = settings.getInt(minuteNameId, NOT_SET_VALUE);

		// A stored hour without a minute, or the reverse, still counts as unset.
		if (hour != NOT_SET_VALUE && minute != NOT_SET_VALUE) {
			// Both hour and minute are set, return the value
			String time = "" +
					String.format("%02d", hour) +
					":" +
					String.format("%02d", minute);
			// Both parts are zero-padded, e.g. hour 7 and minute 5 give "07:05".
			return Option.Some(time);
		} else {
			return Option.None();
		}
	}
}
