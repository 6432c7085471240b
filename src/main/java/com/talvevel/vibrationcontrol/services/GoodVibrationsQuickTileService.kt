/*
 * Quick Settings tile that shows and toggles the on/off setting kept by GoodVibrationsEnabled. A
 * click flips the stored setting and then repaints the tile. When listening starts, the tile
 * repaints if the setting changed after its last repaint or if its state differs from the stored
 * value. Every repaint goes through changeTileState, which does nothing when the state already
 * matches.
 */
package com.talvevel.vibrationcontrol.services

import android.annotation.TargetApi
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings

@TargetApi(Build.VERSION_CODES.N)
class GoodVibrationsQuickTileService : TileService() {

    private val settings by lazy { Settings(this) }
    /**
     * Starts at creation time, so a change made before this service existed shows up only through
     * the state comparison in onStartListening.
     */
    private var tileUpdated = System.currentTimeMillis()

    override fun onStartListening() {
        // Redraws if the setting was changed elsewhere after this tile last changed its own
        // state, or if the tile does not show the stored setting (e.g. after a process start).
        if (tileUpdated < GoodVibrationsEnabled.lastUpdated || qsTile.state != goodVibrationsTileState) {
            changeTileState(goodVibrationsTileState)
        }
        super.onStartListening()
    }

    override fun onClick() {
        if (!isLocked) {
            updateTile()
        } else {
            unlockAndRun(::updateTile)
        }
        super.onClick()
    }

    private val goodVibrationsTileState: Int
        get() = if (GoodVibrationsEnabled.isEnabled(settings)) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }


    private fun updateTile() {
        // Toggles the stored setting; the tile then shows the new state.
        when (goodVibrationsTileState) {
            // goodVibrationsTileState yields only ACTIVE or INACTIVE, so one branch always runs.
            // The branch is chosen from the stored setting, not from what the tile shows.
            Tile.STATE_ACTIVE -> {
                GoodVibrationsEnabled.disable(settings)
                changeTileState(Tile.STATE_INACTIVE)
            }
            Tile.STATE_INACTIVE -> {
                GoodVibrationsEnabled.enable(settings)
                changeTileState(Tile.STATE_ACTIVE)
            }
        }
    }

    private fun changeTileState(state: Int) {
        if (qsTile.state != state) {
            qsTile.icon = when (state) {
                Tile.STATE_ACTIVE -> {
                    Icon.createWithResource(this, R.drawable.quicktile)
                }
                else -> {
                    Icon.createWithResource(this, R.drawable.quicktile_disabled)
                }
            }
            qsTile.state = state
            qsTile.updateTile()
            // Stamped after updateTile writes the setting, so tileUpdated is not below
            // lastUpdated. The strict comparison in onStartListening then skips a repaint for the
            // tile's own change.
            tileUpdated = System.currentTimeMillis()
        }
    }
}
