/*
 * Holds the selected ringer modes; ringerModesInherited returns false unless an implementation
 * overrides it.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes

interface RingerModeEditor {
    var ringerModes: RingerModes

    fun ringerModesInherited() : Boolean = false
}
