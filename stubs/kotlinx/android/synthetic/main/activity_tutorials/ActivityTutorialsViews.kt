// Stand-in for the Kotlin Android Extensions views of layout activity_tutorials (the plugin does not run on this
// Kotlin): each property finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_tutorials

import android.app.Activity
import android.view.View
import com.talvevel.vibrationcontrol.R

val Activity.row_tutorial_state_main: View get() = findViewById(R.id.row_tutorial_state_main)
val Activity.row_tutorial_state_action: View get() = findViewById(R.id.row_tutorial_state_action)
val Activity.row_tutorial_state_pattern_list: View get() = findViewById(R.id.row_tutorial_state_pattern_list)
val Activity.row_tutorial_state_pattern_edit: View get() = findViewById(R.id.row_tutorial_state_pattern_edit)
val Activity.row_tutorial_state_pattern_touch: View get() = findViewById(R.id.row_tutorial_state_pattern_touch)
