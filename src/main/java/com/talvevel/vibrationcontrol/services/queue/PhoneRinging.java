/*
 * Plays one EventResult at a time for a ringing phone. start first calls stop, then, for a result
 * that does something, enables compatibility mode when required, posts the event notification,
 * starts a ringtone player when there is a ringtone and the ringer mode allows it, and loops the
 * vibration pattern. stop undoes each of these and resets every Option to None. The three methods
 * and the ringtone callback all lock this instance, so a callback that arrives after a stop or a
 * newer start finds an empty or different player.
 */
package com.talvevel.vibrationcontrol.services.queue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.talvevel.vibrationcontrol.event.handler.result.EventResult;
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.CompatibilityMode;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.mediaplayer.MediaPlayerUtilKt;
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsEventNotification;

/**
 * Plays the result of a ringing phone (pattern, ringtone, compatibility mode) until stopped.
 * Nothing here blocks the caller.
 */
class PhoneRinging {

    /**
     * Repeat index for the vibrator: loop from the start of the pattern until cancelled
     */
    private static final int REPEAT_FROM_START = 0;

    private final Settings settings;
    private final Context context;
    private final Vibrator vibrator;
    private final GoodVibrationsEventNotification notification;

    /**
     * Set only once a result that does something has begun; stop returns at once while it is
     * false, so a second stop does nothing.
     */
    private boolean active = false;
    private Option<CompatibilityMode> compatibilityMode = Option.None();
    private Option<MediaPlayer> mediaPlayer = Option.None();
    private Option<Integer> notificationId = Option.None();

    PhoneRinging(Settings settings) {
        this.settings = settings;
        this.context = settings.getContext();
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.notification = new GoodVibrationsEventNotification(settings);
    }

    /**
     * Start playing the result, until {@link #stop()} is called
     *
     * @param result
     */
    synchronized void start(EventResult result) {
        // A new start replaces whatever is still playing: the old player is released and the old
        // notification cancelled before anything new begins.
        stop();
        // Returns before active is set, so isActive stays false and no notification is posted.
        if (result.doesNothing()) return;
        active = true;

        compatibilityMode = CompatibilityMode.ifRequired(settings, result);
        if (compatibilityMode.nonEmpty()) compatibilityMode.get().start();
        notificationId = notification.post(result);

        if (result.getRingtone().nonEmpty() && RingerMode.Companion.canPlayRingtone(context)) {
            final MediaPlayer player = new MediaPlayer();
            // Stored before play so the callback at 151 can check by identity that this player is
            // still the current one.
            mediaPlayer = Option.Some(player);
            MediaPlayerUtilKt.play(player, settings, result.getRingtone().get(), AudioManager.STREAM_RING, new FunctionI<Integer>() {
                @Override
                public void apply(Integer duration) {
                    // If stop released this player or a later start replaced it, mediaPlayer is
                    // None or another player, and the old one is left alone; a null duration also
                    // leaves looping off.
                    synchronized (PhoneRinging.this) {
                        // the ringtone goes on as long as the phone rings
                        if (duration != null && mediaPlayer.nonEmpty() && mediaPlayer.get() == player) player.setLooping(true);
                    }
                }
            });
        }

        // With repeat index 0 the vibrator goes back to the start of the pattern after each pass
        // until stop cancels it.
        vibrator.vibrate(result.getPattern().getCompletePattern(), REPEAT_FROM_START);
    }

    synchronized boolean isActive() {
        return active;
    }

    /**
     * Stop everything that {@link #start(EventResult)} began
     */
    synchronized void stop() {
        if (!active) return;
        active = false;
        // Each field is reset to None right after its resource is released, so the ringtone
        // callback no longer matches a released player.
        vibrator.cancel();
        if (mediaPlayer.nonEmpty()) mediaPlayer.get().release();
        mediaPlayer = Option.None();
        if (compatibilityMode.nonEmpty()) compatibilityMode.get().stop();
        compatibilityMode = Option.None();
        if (notificationId.nonEmpty()) notification.cancel(notificationId.get());
        notificationId = Option.None();
    }
}
