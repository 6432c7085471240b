/*
 * Event whose repeat() returns its own concrete type through the self-referencing type bound.
 */
package com.talvevel.vibrationcontrol.event

interface RepeatableEvent<Repeatable : RepeatableEvent<Repeatable>> : Event {

    val repeated: Int?

    fun repeat(): Repeatable
}
