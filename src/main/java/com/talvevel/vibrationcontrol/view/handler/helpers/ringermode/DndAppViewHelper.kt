/*
 * Shows a row with a title and description that opens the system app details screen for
 * packageName when tapped. It implements DoNotDisturbModeViewHelper but keeps the interface
 * defaults, so it reports no selected modes and ignores change actions.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringermode

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class DndAppViewHelper (private val activity: Activity,
                        override val view: View,
                        title: Int,
                        description: Int,
                        val packageName: String)
    : DoNotDisturbModeViewHelper {


    init {
        view.setOnClickListener {
            goToAppPrioritySettings()
        }

        view.findViewById<TextView>(R.id.title).setText(title)
        view.findViewById<ScrollingTextView>(R.id.description).setText(description)
    }

    fun goToAppPrioritySettings() : Unit {
        // Builds a package-scheme URI from packageName, which is the form the app details settings
        // action expects.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))
        activity.startActivity(intent)

    }
}
