/*
 * Event for an incoming ring, carrying the caller's number when it is known.
 */
package com.talvevel.vibrationcontrol.event

data class PhoneRingingEvent(
    override val phoneNumber: String?,
    override val test: Event.Test? = null
) : Event, ContactBasedEvent {

    override val type = Event.Type.PhoneRinging
    /**
     * With no number, the title is just "PhoneRinging".
     */
    override val title: String = phoneNumber?.let { "${type.name}: $phoneNumber" } ?: type.name
}
