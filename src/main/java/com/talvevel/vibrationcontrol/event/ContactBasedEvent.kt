/*
 * Marks events that carry a caller's phone number, which may be null.
 */
package com.talvevel.vibrationcontrol.event

interface ContactBasedEvent : Event {

    val phoneNumber: String?

}
