/*
 * Ties a cooldown editor to a row view: the cooldown, stored in the editor as whole seconds, is
 * shown and edited as a minutes/seconds pair through an IntViewHelper dialog. Each change is
 * written back to the editor, checked against optional MinimumSettings, and followed by a redraw
 * of the row icon with its inherited indicator. withMinimum attaches the minimum after
 * construction, and resettable adds a toggle sub-row for the reset-on-clear flag. The private
 * setValue keeps the editor, the displayed value and the icon in step.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.cooldown

import android.content.Context
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.CooldownEditor
import com.talvevel.vibrationcontrol.util.Function
import com.talvevel.vibrationcontrol.util.FunctionI
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Option.None
import com.talvevel.vibrationcontrol.util.Option.Some
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.extensions.dialog.setPositive
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.extensions.handler.row.withInheritedIndicator
import com.talvevel.vibrationcontrol.viewhelpers.IntViewHelper
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

class CooldownHandlerRow(
    val view: View,
    val editor: CooldownEditor
) {
    /**
     * Base icon, built once and decorated again on every updateIndicators call.
     */
    private val icon = handlerRowAlpha(
        MaterialIconUtil.black(GoogleMaterial.Icon.gmd_timelapse, view.context)
    )

    /**
     * Splits the stored seconds into minutes and remainder, e.g. 125 gives 2 minutes and 5
     * seconds; both stay empty when no cooldown is configured.
     */
    val initialMinutes = editor.cooldown.map { it / 60 }

    val initialSeconds = editor.cooldown.map { it % 60 }

    private var minimum: Option<MinimumSettings> = None()

    private val subRowContainer = view.findViewById<LinearLayout>(R.id.sub_rows)

    private val inflater = LayoutInflater.from(view.context)

    /**
     * Initializers run in declaration order, so cooldownViewHelper is not built yet here;
     * updateIndicators only needs view, icon and editor, which are already set.
     */
    init {
        view.visibility = View.VISIBLE
        updateIndicators()
    }

    val cooldownViewHelper = IntViewHelper.Builder(view.findViewById<CardView>(R.id.top_row))
        .withTitle(R.string.activity_edit_handler_cooldown_title)
        .withDescription(R.string.activity_edit_handler_cooldown_description)
        .withDialogTitle(R.string.dialog_cooldown_title)
        .withDialogDescription(R.string.dialog_cooldown_description)
        .withDialogStyle(R.color.gv_blue, GoogleMaterial.Icon.gmd_timelapse)
        .withCurrentValue(arrayOf(initialMinutes.getOrElse(0), initialSeconds.getOrElse(0)))
        .withMaximumValue(60, 59)
        .withUpdateViewFunction(object : IntViewHelper.Builder.UpdateViewFunction() {
            // A zero minutes part selects the seconds-only string, e.g. [0, 45]; [2, 5] uses the
            // string with minutes.
            override fun setValue(view: View, values: Array<Int>) {
                super.setValue(
                    view,
                    if (values.minutes == 0)
                        view.resources.getString(
                            R.string.activity_edit_handler_cooldown_value_seconds,
                            values.seconds.toString()
                        )
                    else
                        view.resources.getString(
                            R.string.activity_edit_handler_cooldown_value_with_minutes,
                            values.minutes.toString(),
                            values.seconds.toString()
                        )
                )
            }
        })
        .withDialogNeutralButton(R.string.dialog_cooldown_unset, object : Function {
            // Sets 0 minutes plus the minimum's seconds when a minimum is attached, otherwise 0,
            // and stores that value in the editor.
            override fun apply() {
                setValue(0, minimum.map { it.minimumSeconds }.getOrElse(0))
            }
        })
        .withChangeAction(object : FunctionI<Array<Int>> {
            override fun apply(input: Array<Int>) {
                // E.g. [2, 5] becomes 125 seconds; the value is stored before the minimum check,
                // so a "use minimum" choice in its dialog overwrites it.
                val cooldown = input.minutes * 60 + input.seconds
                editor.cooldown = Some(cooldown)
                minimum.forEach { it.invoke(this@CooldownHandlerRow, cooldown) }
                updateIndicators()
            }
        })
        .create()

    /**
     * The indicator reflects editor.cooldownInherited(), so this must run after every write to
     * editor.cooldown.
     */
    private fun updateIndicators() {
        view.findViewById<ImageView>(R.id.icon)
            .setImageDrawable(icon.withInheritedIndicator(view.context, editor.cooldownInherited(), 56, 56))
    }

    fun notSupported() {
        view.visibility = View.GONE
    }

    /**
     * Stores the settings so later changes are checked; the starting minimum applies only when the
     * editor had no cooldown at construction, and it updates the display only, not
     * editor.cooldown.
     */
    fun withMinimum(settings: MinimumSettings) {
        this.minimum = Some(settings)

        // Without a configured cooldown, start from the minimum
        if (initialMinutes.isEmpty() && initialSeconds.isEmpty()) {
            cooldownViewHelper.setValue(0, settings.minimumSeconds)
            updateIndicators()
        }
    }

    /**
     * Yields null when the view has no sub_rows container; otherwise inflates one toggle row bound
     * to editor.cooldownResetOnClear.
     */
    fun resettable() = subRowContainer?.run {
        val row = inflater.inflate(R.layout.sub_toggle_row, this, false)
        row.findViewById<ImageView>(R.id.sub_row_icon).setImageDrawable(
                handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_cancel, row.context)))
        row.findViewById<ScrollingTextView>(R.id.sub_row_title)
            ?.setText(R.string.activity_edit_handler_cooldown_reset_on_clear)
        row.findViewById<Switch>(R.id.toggle)
            .init(row, editor.cooldownResetOnClear) { editor.cooldownResetOnClear = it }
        this.addView(row)
    }

    /**
     * Changing isChecked from the row click fires the checked-change listener, so onChange also
     * runs when the row itself is tapped.
     */
    fun Switch.init(parent: View, initialValue: Boolean, onChange: (Boolean) -> Unit) {
        isChecked = initialValue
        setOnCheckedChangeListener { _, isChecked ->
            onChange(isChecked)
        }
        // Clicking anywhere on the row flips the switch
        parent.setOnClickListener {
            // The switch was found by R.id.toggle, so findViewById on it returns the switch
            // itself.
            findViewById<Switch>(R.id.toggle).isChecked = !findViewById<Switch>(R.id.toggle).isChecked
        }
    }

    /**
     * Index 0 is minutes and index 1 is seconds, matching the order passed to withCurrentValue and
     * withMaximumValue.
     */
    private val Array<Int>.minutes: Int
        get() = this[0]

    private val Array<Int>.seconds: Int
        get() = this[1]

    /**
     * dialogTitle and dialogDescription are string resource ids; the description is formatted with
     * minimumSeconds.
     */
    data class MinimumSettings(
        val minimumSeconds: Int,
        val dialogTitle: Int,
        val dialogDescription: Int
    ) {
        operator fun invoke(row: CooldownHandlerRow, cooldown: Int) {
            // E.g. with a minimum of 30, a cooldown of 10 opens the dialog; 30 or more shows
            // nothing. The dialog cannot be cancelled, so one of its two buttons must be chosen.
            if (cooldown < minimumSeconds) {
                val context: Context = row.view.context
                MaterialStyledDialog.Builder(context)
                    .setTitle(dialogTitle)
                    .setDescription(context.getString(dialogDescription, minimumSeconds))
                    .setPositive(R.string.dialog_cooldown_use_minimum) { row.setValue(0, minimumSeconds) }
                    .setNegativeText(R.string.dialog_cooldown_ignore_minimum)
                    .setHeaderColor(R.color.gv_blue)
                    .setIcon(MaterialIconUtil(GoogleMaterial.Icon.gmd_timelapse, context))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Takes minutes and seconds separately and stores their total in seconds, e.g. (1, 30) stores
     * 90.
     */
    private fun setValue(minutes: Int, seconds: Int) {
        editor.cooldown = Some(minutes * 60 + seconds)
        cooldownViewHelper.setValue(minutes, seconds)
        updateIndicators()
    }
}
