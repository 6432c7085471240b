/*
 * Runs storage migrations when the build changes. The stored storage version is compared with the
 * current build number, the matching evolutions are applied in order, and then the current build
 * is recorded.
 */
package com.talvevel.vibrationcontrol.storage.evolutions

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.VersionHelper

class EvolutionRunner private constructor(private val settings: Settings) {

    private fun run(version: Int) {
        getEvolutionsToRun(version).forEach(Evolution::apply)
    }

    private fun getEvolutionsToRun(version: Int) = buildList<Evolution> {
        // The ranges chain, so a stored version of 400 runs Evolution500 and then Evolution516.
        // UNSET_VERSION (-1) matches neither range, so nothing runs for it.
        if (version in 301..499) {
            add(Evolution500(settings))
        }
        if (version in 500..516) {
            add(Evolution516(settings))
        }
    }

    companion object {
        private const val UNSET_VERSION = -1

        @JvmStatic
        fun run(settings: Settings) = with(settings) {
            val currentVersion = VersionHelper.getBuildNumber(context)
            val storageVersion = getInt(R.string.setting_storage_version, UNSET_VERSION)
            if (storageVersion != currentVersion) {
                EvolutionRunner(this).run(storageVersion)
            }
            // The version is written even when no evolution matched, so a later start on the same
            // build skips the migrations.
            setInt(R.string.setting_storage_version, currentVersion)
        }
    }
}
