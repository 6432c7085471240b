/*
 * Holds an optional ringtone URI and an enabled flag; inheritance defaults to false.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import android.net.Uri
import com.talvevel.vibrationcontrol.util.Option

interface RingtoneEditor {
    var ringtone: Option<Uri>
    var ringtoneEnabled: Boolean

    fun ringtoneInherited() : Boolean = false
}
