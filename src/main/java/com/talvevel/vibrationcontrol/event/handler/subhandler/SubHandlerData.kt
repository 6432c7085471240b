/*
 * Holds the settings for one sub-handler: a required base pattern plus optional screen-on and
 * in-call patterns, ringtone, cooldown, reminder, ringer-mode and compatibility values. It
 * implements Persistable, and its onLoad and onSave hooks pass the Context on to each pattern that
 * is present.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerModes
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.storage.Persistable
import com.talvevel.vibrationcontrol.util.Option
import android.net.Uri
import java.io.Serializable

data class SubHandlerData(
    val pattern: Pattern,
    val ringtone: Ringtone? = null,
    val patternScreenOn: Pattern? = null,
    val patternInCall: Pattern? = null,
    val cooldown: Int? = null,
    val cooldownResetOnClear: Boolean = false,
    val reminder: Reminder? = null,
    val ringerModes: RingerModes? = null,
    val compatibilityMode: Boolean? = null,
    val compatibilityModeVibrateOnly: Boolean? = null,
    val new: Boolean = true
) : Persistable {

    companion object {
        private const val serialVersionUID = 20170319L

        /**
         * Only the base Pattern() is supplied, so every optional field keeps its default and new
         * stays true.
         */
        fun empty() = SubHandlerData(Pattern())
    }

    data class Reminder(
        val intervalMinutes: Int = 0,
        val repeatMax: Int = 5
    ) : Serializable {

        companion object {
            private const val serialVersionUID = 20170319L
        }
    }

    data class Ringtone(
        val enabled: Boolean,
        val uriString: String? = null
    ) : Serializable {

        companion object {
            private const val serialVersionUID = 20170319L
        }

        /**
         * The filter ignores the string and checks only enabled, so a disabled ringtone gives no
         * Uri even when uriString is set; the string is parsed again on each access.
         */
        val uri: Option<Uri>
            get() = Option(uriString)
                .filter { enabled }
                .map { Uri.parse(it) }
    }

    /**
     * Only the patterns take part here, and a null screen-on or in-call pattern is skipped.
     */
    override fun onLoad(context: Context) {
        pattern.onLoad(context)
        patternInCall?.onLoad(context)
        patternScreenOn?.onLoad(context)
    }

    override fun onSave(context: Context) {
        pattern.onSave(context)
        patternInCall?.onSave(context)
        patternScreenOn?.onSave(context)
    }
}
