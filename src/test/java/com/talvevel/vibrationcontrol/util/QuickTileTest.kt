/*
 * Drives the quick-settings tile service directly: each click flips the global enabled switch, and
 * the tile state must follow it. A change made outside the tile shows once onStartListening runs
 * again.
 */
package com.talvevel.vibrationcontrol.util

import android.service.quicksettings.Tile
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled
import com.talvevel.vibrationcontrol.services.GoodVibrationsQuickTileService
import com.talvevel.vibrationcontrol.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickTileTest {
    @Test
    fun aClickTurnsTheGlobalSwitchOffOrOnAndTheTileShowsIt() {
        val tile = Robolectric.buildService(GoodVibrationsQuickTileService::class.java).create().get()
        fun shows(enabled: Boolean) {
            assertEquals(enabled, GoodVibrationsEnabled.isEnabled(settings))
            assertEquals(if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE, tile.qsTile.state)
        }
        tile.onStartListening()
        shows(true)
        tile.onClick()
        shows(false)
        // Even with the device locked, a click still turns the switch back on.
        shadowOf(tile).setLocked(true)
        tile.onClick()
        shows(true)

        // Disabled through settings rather than the tile, so the tile reflects it only after the
        // next onStartListening.
        GoodVibrationsEnabled.disable(settings)
        tile.onStartListening()
        shows(false)
    }
}
