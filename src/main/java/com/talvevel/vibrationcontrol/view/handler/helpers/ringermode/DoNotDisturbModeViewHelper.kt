/*
 * Common contract for the views that configure Do Not Disturb behaviour. It decides from the
 * ringer modes whether the view is shown, and supplies defaults for implementations that offer no
 * mode choice.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringermode

import android.view.View
import com.talvevel.vibrationcontrol.event.handler.ringermode.DoNotDisturbMode
import com.talvevel.vibrationcontrol.event.handler.ringermode.RingerMode
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.util.VersionHelper

interface DoNotDisturbModeViewHelper {
    fun checkVisibility(ringerModes: Set<RingerMode>?) {
        // Visible only when the device supports notification filtering and Silent is among the
        // ringer modes. A null set hides the view.
        if (VersionHelper.hasNotificationFiltering && (ringerModes?.contains(RingerMode.Silent) == true)) {
            view.visibility = View.VISIBLE
        }
        else {
            view.visibility = View.GONE
        }
    }

    val view: View

    /**
     * Defaults let implementations without a mode choice, such as DndAppViewHelper, report nothing
     * and ignore change actions.
     */
    fun selectedDoNotDisturbMode(): Set<DoNotDisturbMode> {
        return setOf()
    }

    fun setChangeAction(changeAction: Function) {}
}
