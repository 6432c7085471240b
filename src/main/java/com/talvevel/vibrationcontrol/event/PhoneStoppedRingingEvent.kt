/*
 * Event raised when ringing stops; its title is the type name.
 */
package com.talvevel.vibrationcontrol.event

data class PhoneStoppedRingingEvent(override val test: Event.Test? = null) : Event {

    override val type = Event.Type.PhoneStoppedRinging
    override val title: String = type.name
}
