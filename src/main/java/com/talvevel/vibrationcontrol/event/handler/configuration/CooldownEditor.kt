/*
 * Holds an optional cooldown, a reset-on-clear flag and a helper that raises the cooldown.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.util.Option

interface CooldownEditor {
    var cooldown: Option<Int>
    var cooldownResetOnClear: Boolean

    /**
     * An unset cooldown starts from minimumFromType, or 0; for example, None with 30 plus 10 gives
     * 40.
     */
    fun increase(increaseSeconds:Int, minimumFromType:Int?=null){
        cooldown = Option.Some(cooldown.getOrElse(minimumFromType?:0) + increaseSeconds)
    }

    fun cooldownInherited() : Boolean = false
}
