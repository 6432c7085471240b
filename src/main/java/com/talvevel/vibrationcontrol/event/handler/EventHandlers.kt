/*
 * Keeps one reloadable handler per event type, each loaded from Settings, and routes every
 * incoming event to the handler for its type. When no handler is loaded for that type, the result
 * is Option.None. Calling update() reloads all four handlers from the current settings, so the
 * instance stays in step after the settings change. The query methods scan the Apps, Phone and
 * WhatsApp handlers and their subhandlers to report needs such as contacts permission, ringtones,
 * logging and in-call patterns.
 */
package com.talvevel.vibrationcontrol.event.handler

import android.Manifest
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneRingingEvent
import com.talvevel.vibrationcontrol.event.PhoneStoppedRingingEvent
import com.talvevel.vibrationcontrol.event.handler.configuration.EventHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.HandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.result.EventResult
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option

class EventHandlers(private val settings: Settings) {

    companion object {
        /**
         * PhoneStoppedRinging has no configuration, so byType and editorByType return null for it.
         */
        fun configByType(type: Event.Type): HandlerConfiguration<*, *>? =
            when (type) {
                Event.Type.PhoneRinging -> PhoneRingingEventHandler
                Event.Type.PhoneStoppedRinging -> null
                Event.Type.WhatsApp -> WhatsAppEventHandler
                Event.Type.App -> AppsEventHandler
            }

        fun byType(settings: Settings, type: Event.Type): EventHandler<*, *>? =
            configByType(type)?.load(settings)

        fun editorByType(settings: Settings, type: Event.Type): EventHandlerEditor<*>? =
            configByType(type)?.editor(settings)
    }

    // Keeps a handler that can be loaded again from the settings on update()
    inner class Reloadable<E: Event, SH: SubHandler>(private val load: () -> EventHandler<E, SH>?) {
        /**
         * Loaded once at construction; if it is null, handle() returns None until update() loads a
         * handler.
         */
        var handler: EventHandler<E, SH>? = load()

        fun update() { handler = load() }

        fun handle(event: E): Option<EventResult> =
            handler?.handleEvent(settings, event) ?: Option.None()
    }

    val Phone = Reloadable { PhoneRingingEventHandler.load(settings) }
    val PhoneStopped = Reloadable { PhoneStoppedRingingEventHandler.load() }
    val WhatsApp = Reloadable { WhatsAppEventHandler.load(settings) }
    val Apps = Reloadable { AppsEventHandler.load(settings) }

    private val reloadableHandlers = listOf(Phone, PhoneStopped, WhatsApp, Apps)

    /**
     * PhoneStopped is left out, so none of the queries below look at it, and handlers that failed
     * to load are dropped.
     */
    private fun getHandlers(): List<EventHandler<out Event, out SubHandler>> =
        listOf(Apps.handler, Phone.handler, WhatsApp.handler).filterNotNull()

    /**
     * The Apps handler only counts as content through its subhandlers. This is true when neither
     * Phone nor WhatsApp is loaded and Apps is either missing or has no subhandlers.
     */
    val isEmpty: Boolean
        get() =
            getHandlers().minus(Apps.handler).isEmpty() &&
            (Apps.handler?.subHandlers?.isEmpty() ?: true)

    /**
     * Each cast relies on event.type agreeing with the event's class; a mismatch throws
     * ClassCastException.
     */
    fun handleEvent(event: Event): Option<EventResult> =
        when (event.type) {
            Event.Type.PhoneRinging -> Phone.handle(event as PhoneRingingEvent)
            Event.Type.PhoneStoppedRinging -> PhoneStopped.handle(event as PhoneStoppedRingingEvent)
            Event.Type.WhatsApp -> WhatsApp.handle(event as AppNotificationEvent)
            Event.Type.App -> Apps.handle(event as AppNotificationEvent)
        }

    /**
     * Lists Apps' subhandlers one by one in place of the Apps handler itself, sorted by
     * DisplayableHandler's ordering. The Apps handler must be loaded here, or the !! throws.
     */
    val handlersForDisplay: List<DisplayableHandler> get() =
        (getHandlers().minus(Apps.handler)
                + Apps.handler!!.subHandlers)
            .filterNotNull()
            .sorted()

    /**
     * Returns this so that a reload can be chained with a query.
     */
    fun update(): EventHandlers {
        reloadableHandlers.forEach { h -> h.update() }
        return this
    }

    fun hasPhoneRingingEventHandler(): Boolean =
        Phone.handler != null

    /**
     * True as soon as any subhandler of Apps, Phone or WhatsApp lists READ_CONTACTS among its
     * required permissions.
     */
    fun hasContactPatterns(): Boolean =
        getHandlers().any { h ->
            h.subHandlers.any { sh ->
                sh.requiresPermissions().contains(Manifest.permission.READ_CONTACTS)
            }
        }

    fun hasRingtone(): Boolean =
        getHandlers().any { h ->
            h.ringtone.nonEmpty || h.subHandlers.any { sh -> sh.data.ringtone?.uri?.nonEmpty ?: false}
        }

    fun hasLoggingEnabled(): Boolean =
        Apps.handler?.subHandlers?.any { it.logging } ?: false

    fun hasInCallPatterns(): Boolean =
        getHandlers().any { h ->
            h.patternInCall.nonEmpty || h.subHandlers.any { sh -> sh.data.patternInCall != null }
        }
}
