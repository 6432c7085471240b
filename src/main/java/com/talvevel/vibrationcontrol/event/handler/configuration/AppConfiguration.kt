/*
 * Pairs an app's package name with a settings check. packageNameIfEnabled keeps the name only
 * while enabled(settings) is true.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option

interface AppConfiguration {

    val packageName: String

    fun packageNameIfEnabled(settings: Settings): Option<String> {
        return Option.Some(packageName)
            .filter { enabled(settings) }
    }

    fun enabled(settings: Settings): Boolean
}
