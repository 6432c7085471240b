/*
 * Binds the main, in-call and screen-on pattern rows of a handler configuration screen to a
 * PatternEditor. Construction looks up the sub-row views, loads faded icons, makes all three rows
 * visible, then builds one PatternPickerViewHelper per row; their change and unset actions write
 * into the editor and call updateIndicators to redraw the sub-row icons. Choosing an in-call
 * pattern also requests the phone-state permission: permissions() asks for it only while an
 * in-call pattern is set, and onPermissionDenied clears that pattern from both the editor and its
 * picker.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.pattern

import android.Manifest
import android.app.Activity
import android.graphics.drawable.Drawable
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.configuration.PatternEditor
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.FunctionI
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.extensions.handler.row.handlerRowAlpha
import com.talvevel.vibrationcontrol.util.extensions.handler.row.withInheritedIndicator
import com.talvevel.vibrationcontrol.view.pattern.PatternListActivity

/**
 * View Helper for populating Pattern-Settings in the HandlerConfiguration Screen, i.e.
 * Main Pattern, InCall-Pattern, ScreenOn-Pattern.
 */
class PatternHandlerRows(
    val activity: Activity,
    val settings: Settings,
    val editor: PatternEditor,
    val patternView: View
) : Permissions.NeedsPermissions {

    companion object {
        /**
         * Request code sent with the phone-state permission request made from the in-call row, so
         * the result can be matched to that request.
         */
        const val PERMISSION_IN_CALL_PATTERN_SET_RESULT = 18
    }

    val patternInCallView: View
    val patternScreenOnView: View

    private val patternIcon: Drawable
    /**
     * Nullable because the PatternUtil lookup may return null; updateIndicators then sets a null
     * drawable, leaving the sub-row without an icon.
     */
    private val patternInCallIcon: Drawable?
    private val patternScreenOnIcon: Drawable?

    val patternPicker: PatternPickerViewHelper
    val patternScreenOnPicker: PatternPickerViewHelper
    val patternInCallPicker: PatternPickerViewHelper

    init {
        patternInCallView = patternView.findViewById(R.id.row_pattern_in_call)
        patternScreenOnView = patternView.findViewById(R.id.row_pattern_screen_on)

        patternIcon = PatternUtil.getPatternIcon(activity).handlerRowAlpha()
        patternInCallIcon = PatternUtil.getPatternInCallIcon(activity)?.handlerRowAlpha()
        patternScreenOnIcon = PatternUtil.getPatternScreenOnIcon(activity)?.handlerRowAlpha()

        patternView.visibility = View.VISIBLE
        patternView.findViewById<ImageView>(R.id.icon).setImageDrawable(patternIcon)

        patternInCallView.visibility = View.VISIBLE
        patternScreenOnView.visibility = View.VISIBLE

        // Runs before any picker exists; it reads only the sub-row views, the icons and the
        // editor, which are all assigned by this point.
        updateIndicators()

        // The main pattern is kept non-optional: its value is wrapped in Some here and unwrapped
        // with get() on change. Its neutral button is always enabled and opens the pattern list
        // instead of clearing the value.
        patternPicker =
            PatternPickerViewHelper.Builder(
                settings,
                patternView.findViewById<CardView>(R.id.top_row)
            )
                .withTitle(R.string.activity_edit_sub_pattern_pattern_title)
                .withDescription(R.string.activity_edit_sub_pattern_pattern_null)
                .withCurrentValue(Option.Some(editor.pattern))
                .withChangeAction { p ->
                    editor.pattern = p.get()
                    // Redraws the sub-row icons from the editor's current inherited state after
                    // the main pattern changes.
                    updateIndicators()
                }
                .withNeutralButton(
                    R.string.dialog_pattern_new, { true },
                    {
                        PatternListActivity.go(settings.context)
                    }
                )
                .create()

        patternScreenOnPicker =
            PatternPickerViewHelper.Builder(settings, patternScreenOnView)
                .withDescription(R.string.activity_edit_handler_pattern_screen_on_null)
                .withPrependText(R.string.activity_edit_handler_pattern_screen_on_title)
                .withCurrentValue(editor.patternScreenOn)
                .withChangeAction { p ->
                    editor.patternScreenOn = p
                    updateIndicators()
                }
                .withNeutralButton(
                    R.string.dialog_pattern_unset,
                    { editor.patternScreenOn.nonEmpty },
                    { p ->
                        editor.patternScreenOn = Option.None()
                        // p may be null; when it is present, its value is reset as well, so the
                        // row shows the unset state and not only the editor.
                        p?.let { it.value = Option.None() }
                        updateIndicators()
                    }
                )
                .create()

        // in-call
        val rowClickAction = FunctionI<Option<Pattern>> { p ->
            Permissions.requestPermission(activity,
                PERMISSION_IN_CALL_PATTERN_SET_RESULT, Manifest.permission.READ_PHONE_STATE)
            // The pattern is stored right after the request, whatever the user answers; a later
            // denial is handled in onPermissionDenied, which clears it again.
            editor.patternInCall = p
            updateIndicators()
        }

        patternInCallPicker =
            PatternPickerViewHelper.Builder(settings, patternInCallView)
                .withDescription(R.string.activity_edit_handler_pattern_in_call_null)
                .withPrependText(R.string.activity_edit_handler_pattern_in_call_title)
                .withCurrentValue(editor.patternInCall)
                .withChangeAction(rowClickAction)
                .withNeutralButton(
                    R.string.dialog_pattern_unset,
                    { editor.patternInCall.nonEmpty },
                    { p ->
                        editor.patternInCall = Option.None()
                        p?.let { it.value = Option.None() }
                        updateIndicators()
                    }
                )
                .create()

    }

    /**
     * Applies the inherited marker to each sub-row icon using the matching editor flag; a null
     * icon leaves that sub-row blank.
     */
    private fun updateIndicators() {
        patternInCallView.findViewById<ImageView>(R.id.sub_row_icon).setImageDrawable(
            patternInCallIcon?.withInheritedIndicator(activity, editor.patternInCallInherited())
        )

        patternScreenOnView.findViewById<ImageView>(R.id.sub_row_icon).setImageDrawable(
            patternScreenOnIcon?.withInheritedIndicator(activity, editor.patternScreenOnInherited())
        )
    }

    /**
     * Once the in-call pattern is unset, this returns an empty set, so the phone-state permission
     * is no longer demanded.
     */
    override fun permissions(): Set<String> =
        if (editor.patternInCall.nonEmpty) setOf(Manifest.permission.READ_PHONE_STATE) else
            emptySet()


    override fun onPermissionDenied() {
        Toast.show(activity, R.string.permissions_phone_denied_in_call_pattern)
        editor.patternInCall = Option.None()
        // Resets the picker too, so the row stops showing the pattern that was just dropped from
        // the editor.
        patternInCallPicker.value = Option.None()
        updateIndicators()
    }

}
