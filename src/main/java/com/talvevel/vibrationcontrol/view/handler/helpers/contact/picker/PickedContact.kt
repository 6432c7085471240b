/*
 * Carries a picked contact's id, name and numbers. It orders and prints by name only and is
 * Serializable, so it can ride in an intent.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.contact.picker

import java.io.Serializable

data class PickedContact(val id: String, val name: String, val numbers: List<String>): Comparable<PickedContact>,
    Serializable {
    override fun compareTo(other: PickedContact) = name.compareTo(other.name)
    override fun toString(): String = name

    companion object {
        private val serialVersionUID: Long = 20170823L
    }
}
