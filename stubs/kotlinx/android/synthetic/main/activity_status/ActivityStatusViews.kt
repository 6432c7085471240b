// Stand-in for the Kotlin Android Extensions views of layout activity_status (the plugin does not run on this
// Kotlin): each property finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_status

import android.app.Activity
import android.view.View
import com.talvevel.vibrationcontrol.R

val Activity.row_nl_service_running: View get() = findViewById(R.id.row_nl_service_running)
val Activity.row_notification_filter: View get() = findViewById(R.id.row_notification_filter)
val Activity.row_event_handlers_not_empty: View get() = findViewById(R.id.row_event_handlers_not_empty)
val Activity.row_quiet_hours_active: View get() = findViewById(R.id.row_quiet_hours_active)
