/*
 * Holds the vibration settings tied to one app: ringtone, ringer modes, reminders, cooldown and up
 * to three patterns (general, in call, screen on). The constructor unpacks Option arguments into
 * nullable fields and the getters wrap them again. The App reference is transient, so onLoad must
 * run after loading to rebuild it from the saved id and name and to let the main pattern load.
 * Equality and hashing rest on the app id alone.
 */
package com.talvevel.vibrationcontrol.pattern;

import android.content.Context;
import android.net.Uri;

import com.talvevel.vibrationcontrol.storage.App;
import com.talvevel.vibrationcontrol.storage.Persistable;
import com.talvevel.vibrationcontrol.util.Option;

/**
 * A pattern linked to a specific app
 */
@Deprecated
public class AppPattern implements Persistable {
    private static final long serialVersionUID = 20120810L;
    public final String appName;
    public final boolean ringtoneEnabled;
    public final String ringerModes;
    public final int reminderIntervalMinutes;
    public final Pattern pattern;
    private final Pattern patternInCall;
    private final Pattern patternScreenOn;
    public final boolean compatibilityMode;
    public final long cooldown;
    public final String id;
    public final int reminderRepeatMax;
    public transient App app;
    /**
     * Kept as the Uri's string form, or null when no ringtone was chosen; getRingtone parses it
     * back on each call.
     */
    private final String ringtone;

    public AppPattern(App app, Option<Uri> ringtone, boolean ringtoneEnabled, Pattern pattern,
                      String ringerModes, Option<Pattern> patternInCall, Option<Pattern> patternScreenOn, boolean compatibilityMode,
                      long cooldown, int reminderIntervalMinutes, int reminderRepeatMax) {
        this.id = app.getId();
        this.appName = app.getName();
        this.app = app;
        this.ringtone = ringtone.nonEmpty() ? ringtone.get().toString() : null;
        this.ringtoneEnabled = ringtoneEnabled;
        this.pattern = pattern;
        this.patternInCall = patternInCall.getNullable();
        this.patternScreenOn = patternScreenOn.getNullable();
        this.ringerModes = ringerModes;
        this.compatibilityMode = compatibilityMode;
        this.cooldown = cooldown;
        this.reminderIntervalMinutes = reminderIntervalMinutes;
        this.reminderRepeatMax = reminderRepeatMax;
    }

    public Option<Uri> getRingtone() {
        return ringtone != null ? Option.of(Uri.parse(ringtone)) : Option.None();
    }

    public Option<Pattern> getPatternInCall() {
        return Option.of(patternInCall);
    }

    public Option<Pattern> getPatternScreenOn() {
        return Option.of(patternScreenOn);
    }

    @Override
    public void onLoad(Context context) {
        if (pattern != null)
            pattern.onLoad(context);
        // Only the id and name are saved, so the rebuilt App carries just those two values.
        app = new App(id, appName);
    }

    @Override
    public void onSave(Context context) {
        if (pattern != null)
            pattern.onSave(context);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances match when both ids are null or the ids are equal; every other setting is
        // ignored, which keeps equals in line with hashCode.
        boolean result = false;
        if (o instanceof AppPattern) {
            final AppPattern p = (AppPattern) o;
            if (p.id == null)
                result = id == null;
            else
                result = p.id.equals(id);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which treats two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return app.toString();
    }
}
