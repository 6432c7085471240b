// Stand-in for the Kotlin Android Extensions views of layout activity_advanced_settings (the plugin does not run on
// this Kotlin): each property finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_advanced_settings

import android.app.Activity
import android.view.View
import com.talvevel.vibrationcontrol.R

val Activity.row_container: View get() = findViewById(R.id.row_container)
