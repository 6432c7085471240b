/*
 * Plays notification events one after another, each with its vibration, sound and notification,
 * while a ringing call takes priority over all of them. register routes each event. A call goes
 * straight to the PhoneRinging processor and interrupts the running executor. Other events go into
 * a priority queue and start an Executor thread, unless a call is ringing. The Executor holds
 * executorLock while it drains the queue and runs each event through eventHandlers. After each
 * result that acts, it sleeps for that result's length plus a pause before taking the next. The
 * caller and the thread share the queue, the executor reference and the lock, and isActive reads
 * all three.
 */
package com.talvevel.vibrationcontrol.services.queue;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.talvevel.vibrationcontrol.event.Event;
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent;
import com.talvevel.vibrationcontrol.event.handler.EventHandlers;
import com.talvevel.vibrationcontrol.event.handler.result.EventResult;
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled;
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.CompatibilityMode;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.History;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.notifications.GoodVibrationsEventNotification;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public class EventQueue {

    /**
     * How long we must wait between 2 vibrations
     */
    private static final long WAIT_TIME_AFTER_VIBRATION = 1000;

    /**
     * Creates the single instance lazily on the first call; settings passed on later calls are
     * ignored, so every caller shares the handlers and ringing processor built from the first one.
     */
    public static EventQueue get(Settings settings) {
        if (instance == null) instance = new EventQueue(settings);
        return instance;
    }

    /**
     * Singleton
     */
    private static EventQueue instance;

    /**
     * The event queue
     */
    private final PriorityBlockingQueue<Event> queue = new PriorityBlockingQueue<>();

    /**
     * Only one executor processes the queue at a time.
     */
    private final ReentrantLock executorLock = new ReentrantLock();

    /**
     * The settings instance
     */
    private final Settings settings;

    /**
     * The handlers
     */
    public final EventHandlers eventHandlers;

    /**
     * The phone callback processor
     */
    private final PhoneRinging ringing;

    /**
     * The handlers and the ringing processor are built once here and live as long as the
     * singleton.
     */
    private EventQueue(Settings settings) {
        this.settings = settings;
        this.eventHandlers = new EventHandlers(settings);
        this.ringing = new PhoneRinging(settings);
    }

    /**
     * Process an event. If the event is a phone call, process it immediately
     *
     * @param event
     */
    public void register(final Event event) {
        // When the app is disabled, the event is dropped rather than queued, so nothing registered
        // now plays later.
        if (GoodVibrationsEnabled.isEnabled(settings)) {
            switch (event.getType()) {
                case PhoneRinging:
                    // A call is handled outside the queue: only when the phone handler yields a
                    // result does it stop the running executor (whose interrupt cancels the
                    // current vibration) and hand the result to the ringing processor.
                    final Option<EventResult> phoneResult = eventHandlers.getPhone().handle((PhoneRingingEvent) event);
                    if (phoneResult.nonEmpty()) {
                        if (isActive()) stop();
                        ringing.start(phoneResult.get());
                    }
                    break;
                case PhoneStoppedRinging:
                    // The end of a call is queued only while a ringing is active; it then restarts
                    // the executor the call stopped, so events queued during the call resume.
                    if (ringing.isActive()) {
                        ringing.stop();
                        queue.offer(event);
                        start();
                    }
                    break;
                default:
                    queue.offer(event);
                    // While a call rings, events pile up without starting a thread; the
                    // stopped-ringing case above starts it later.
                    if (!ringing.isActive()) start();
                    break;
            }
        }
    }

    /**
     * Collection.removeIf needs API level 24; it drops matching events still waiting, not the one
     * the executor has already taken.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void removeIf(Predicate<Event> selector) {
        queue.removeIf(selector);
    }

    /**
     * Start the thread that process the queue
     */
    private void start() {
        // A fresh thread is created each time because a finished Thread cannot be restarted; while
        // one is active it keeps draining the queue, so a second is not needed.
        if (!isActive()) {
            executor = new Executor();
            executor.start();
        }
    }

    /**
     * Stop the current thread
     */
    private void stop() {
        // The interrupt ends the drain loop and breaks the wait or sleep in processResult, which
        // cancels the vibration and sound.
        if (isActive()) executor.interrupt();
    }

    private boolean isActive() {
        // An executor counts as active only while its thread is alive and the lock is held, so one
        // that has left its loop but not yet died is treated as gone and start may create another;
        // the recheck at the end of run covers the other side of that race.
        return executor != null && executor.isAlive() && executorLock.isLocked();
    }

    /**
     * Our thread :-)
     */
    private Executor executor;

    /**
     * Drains the queue on its own thread, one event at a time, pausing after each result that
     * plays for as long as it lasts.
     */
    private class Executor extends Thread {

        /**
         * The needed components for notification
         */
        private Vibrator vibrator = (Vibrator) settings.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        private Context context = settings.getContext();
        private GoodVibrationsEventNotification notification = new GoodVibrationsEventNotification(settings);

        /**
         * Current event
         */
        Option<Event> currentEvent;

        /**
         * Start executor
         */
        @Override
        public void run() {
            // A second executor that finds the lock taken returns at once and leaves the queue to
            // the one holding it.
            if (!executorLock.isLocked()) {
                executorLock.lock();
                try {
                    while (queue.size() > 0 && !isInterrupted()) {
                        currentEvent = Option.of(queue.poll());
                        // poll gives nothing when the queue emptied between the size check and
                        // here, and an interrupt may arrive meanwhile; both cases go back to the
                        // loop test.
                        if (!currentEvent.nonEmpty() || isInterrupted()) continue;
                        Option<EventResult> result = eventHandlers.handleEvent(currentEvent.get());
                        result.map(new FunctionI<EventResult>() {
                            @Override
                            public void apply(EventResult result) {
                                // The previous activation is read from History before this result
                                // is registered, so the result sees the earlier activation, not
                                // itself.
                                result.setLastActivation(History.getLastActivation(result));
                                if (!result.doesNothing()) {
                                    processResult(currentEvent.get(), result);
                                } else {
                                    // Results that do nothing are still recorded in History, but
                                    // nothing is played.
                                    History.register(result);
                                }
                            }
                        });
                    }
                } finally {
                    // Unlocking in finally keeps a failing handler from leaving the lock held,
                    // which would make every later executor return at once.
                    executorLock.unlock();
                }
                // an event registered while this executor was leaving found it still active
                if (queue.size() > 0 && !isInterrupted() && !ringing.isActive()) EventQueue.this.start();
            }
        }

        /**
         * Do the actual action of vibrating / buzzing
         *
         * @param event
         * @param result
         */
        private void processResult(Event event, EventResult result) {
            Option<CompatibilityMode> compatibilityMode = CompatibilityMode.ifRequired(settings, result);
            if (compatibilityMode.nonEmpty()) compatibilityMode.get().start();
            // A MediaPlayer is created only when the result has a ringtone, and it is released in
            // the finally below.
            Option<MediaPlayer> mediaPlayer = result.getRingtone().nonEmpty() ? Option.Some(new MediaPlayer()) : Option.<MediaPlayer>None();
            // The id of a posted notification is kept so that the notification is removed once the
            // result has finished playing.
            Option<Integer> notificationId = notification.post(result);

            // Start the action, and retrieve the event length so we can correctly pause for more than needed
            /**
             * A list that will hold only 1 value
             */
            final Set<Long> resultTime = new HashSet<>();
            // play reports the result's duration through this callback, possibly on another
            // thread; the value is handed over under playLock, and notify wakes the wait below.
            result.play(settings, vibrator, mediaPlayer, new FunctionI<Long>() {
                @Override
                public void apply(Long value) {
                    synchronized (playLock) {
                        resultTime.add(value);
                        playLock.notify();
                    }
                }
            });

            // add a new line to history
            History.register(result);

            // Set up reminder if needed
            if (result.getReminder().nonEmpty() && !event.isTest()) {
                // Test events never schedule a reminder.
                LocalBroadcast.Reminder.invoke(context, event,
                        result.getReminder().get().getInterval(),
                        result.getReminder().get().getRepeat());
            }
            try {
                synchronized (playLock) {
                    while (resultTime.isEmpty()) playLock.wait();
                    // A positive duration gets a one-second pause added, e.g. 400 ms plays and
                    // then the thread sleeps 1400 ms; a zero or negative duration means no sleep.
                    long time = resultTime.iterator().next() > 0 ? resultTime.iterator().next() + WAIT_TIME_AFTER_VIBRATION : 0;
                    if (compatibilityMode.nonEmpty()) {
                        // While compatibility mode runs, the thread waits at least
                        // CompatibilityMode.minimumDuration, even when the duration was zero.
                        time = Math.max(time, CompatibilityMode.minimumDuration);
                    }
                    if (time > 0) Thread.sleep(time);
                }
            } catch (InterruptedException e) {
                // keep the interruption so the queue stops; kill the vibration unless a call now rings
                interrupt();
                // Locking on ringing and checking it keeps this cancel from stopping the vibration
                // of a call that has just started ringing.
                synchronized (ringing) { if (!ringing.isActive()) vibrator.cancel(); }
                if (mediaPlayer.nonEmpty()) mediaPlayer.get().stop();
            } finally {
                // Runs whether playing ended normally or by interrupt, so the compatibility mode,
                // player and notification do not outlive the event.
                if (compatibilityMode.nonEmpty()) compatibilityMode.get().stop();
                if (mediaPlayer.nonEmpty()) mediaPlayer.get().release();
                if (notificationId.nonEmpty()) notification.cancel(notificationId.get());
            }
        }

        // Helper lock to wait for the end of the vibration before processing the next event
        private final String playLock = "playLock";
    }
}
