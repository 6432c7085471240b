/*
 * Runs a manual test of an event handler: it builds an event of the given type from options the
 * user ticks, then broadcasts it locally either right away or as a delayed reminder, and shows any
 * test results that come back as toasts. execute shows a multi-choice dialog of the generator's
 * keys when there are any; otherwise it sends at once with an empty selection. The ticked flags go
 * from the private Dialog into EventGenerator.generateEvent, where the boolean array lines up with
 * keys by index. A phone-ringing test also shows a dialog, and closing it runs a second executor
 * for the stopped-ringing event.
 */
package com.talvevel.vibrationcontrol.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.PhoneStoppedRingingEvent
import com.talvevel.vibrationcontrol.services.GoodVibrationsEnabled
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.dialog.setNegative
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.view.list.RemindersActivity

class EventHandlerTestExecutor(
    val type: Event.Type,
    val settings: Settings,
    val generator: EventGenerator) {

    val keys = generator.keys
    /**
     * Phone ringing and stopped-ringing tests can only run immediately; every other type gets a
     * delayed button in the dialog.
     */
    val isDelayable = !type.oneOf(Event.Type.PhoneRinging, Event.Type.PhoneStoppedRinging)

    fun execute() {
        if (keys.isNotEmpty()) {
            Dialog(
                settings.context,
                R.string.menu_test,
                keys,
                { when (type) {
                    // Only PhoneRinging goes through sendPhoneIntent, which also arranges the
                    // matching stopped-ringing event.
                    Event.Type.PhoneRinging -> sendPhoneIntent(it)
                    else -> sendIntent(it)
                }},
                if (isDelayable) Option.Some({ selected: BooleanArray -> sendIntent(selected, true) }) else Option.None()
            ).show()
        } else {
            // With no keys there is nothing to choose, so the event is generated from an empty
            // selection and sent without a dialog; sendPhoneIntent's stop callback relies on this
            // path.
            sendIntent(BooleanArray(0))
        }
    }

    private fun sendIntent(selected: BooleanArray, delayed: Boolean = false) {
        val event = generator.generateEvent(selected)

        // Shows the test results reported back for this event type
        val receiver = SmartLocalBroadcastReceiver(
            settings.context,
            { intent -> LocalBroadcast.Event.get(intent).map { it.type == event.type }.getOrElse(false) },
            { intent -> LocalBroadcast.Event.TestResults.getText(intent).forEach { text -> Toast.show(settings.context, text) } },
            1,
            LocalBroadcast.EVENT_TEST_RESULT
        )

        // The receiver is created before anything is broadcast, so it is already in place when
        // results for this event arrive. When delayed, the event is handed to a reminder with 30L
        // * 1000 = 30000 and a lambda that expires the receiver, and the reminders list is opened.
        if (delayed) {
            LocalBroadcast.Reminder(settings.context, event, 30L * 1000) {
                receiver.expire(settings.context)
            }
            RemindersActivity.go(settings.context)
        } else {
            LocalBroadcast.Event(settings.context, event)
        }
        // If the service is disabled or the notification-listener permission is missing, a test
        // result carrying the no-service text is broadcast for this event.
        if (!GoodVibrationsEnabled.isEnabled(settings) || !GoodVibrationsNotificationListenerService.isPermissionGiven(settings)) {
            LocalBroadcast.Event.TestResults(settings.context, event, settings.context.getString(R.string.event_test_no_service))
        }
    }

    fun sendPhoneIntent(selected: BooleanArray) {
        // The ringing event is sent first, and the dialog below then stands for the ongoing call.
        sendIntent(selected)

        val context = settings.context
        // Closing the dialog either way ends the simulated call
        val stop = { _: MaterialDialog ->
            EventHandlerTestExecutor(
                type = Event.Type.PhoneStoppedRinging,
                settings = settings,
                generator = object : EventGenerator {
                    // This generator has no keys, so the nested execute sends
                    // PhoneStoppedRingingEvent immediately without a selection dialog.
                    override fun generateEvent(values: BooleanArray): Event = PhoneStoppedRingingEvent()
                    override val keys: Array<String> = arrayOf()
                }).execute()
        }

        // Because it is not cancelable, the dialog closes only through OK or Cancel, and both run
        // stop.
        MaterialStyledDialog.Builder(context)
            .setTitle(R.string.dialog_call_handler_test_title)
            .setDescription(R.string.dialog_call_handler_test_description)
            .setPositive(android.R.string.ok, stop)
            .setNegative(android.R.string.cancel, stop)
            .setHeaderColor(R.color.gv_phone)
            .setIcon(MaterialIconUtil(GoogleMaterial.Icon.gmd_phone_in_talk, context))
            .withDialogAnimation(true).withIconAnimation(false).setCancelable(false).show()
    }

    /**
     * Multi-choice dialog that records ticks in its own array and passes that array to the chosen
     * button's callback.
     */
    private class Dialog(
        val context: Context,
        val titleId: Int,
        val items: Array<String>,
        val onOk: (BooleanArray) -> Unit,
        val onDelayed: Option<(BooleanArray) -> Unit>) : DialogInterface.OnMultiChoiceClickListener {

        /**
         * One flag per item, index-aligned with items and all false at first; the same array is
         * the initial checked state given to setMultiChoiceItems, so the dialog opens with nothing
         * ticked.
         */
        private var selected: BooleanArray = BooleanArray(items.size)

        override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
            selected[which] = isChecked
        }

        fun show() {
            AlertDialog.Builder(context).apply {
                setTitle(titleId)
                setMultiChoiceItems(items, selected, this@Dialog)
                setPositiveButton(android.R.string.ok) { _, _ -> onOk(selected) }
                // Cancel sends nothing.
                setNegativeButton(android.R.string.cancel, null)
                // The delayed button is added only when a delayed callback was supplied, which
                // execute does only for delayable types.
                if (onDelayed.nonEmpty) {
                    setNeutralButton(R.string.dialog_test_delayed) { _, _ -> onDelayed.get()(selected) }
                }
            }.show()
        }
    }

    /**
     * Produces the event under test; values holds one flag per entry of keys, in the same order,
     * and is empty when keys is.
     */
    interface EventGenerator {
        fun generateEvent(values: BooleanArray): Event
        val keys: Array<String>
    }
}
