/*
 * Represents a rule for notifications from a single app. An event matches when its package name
 * equals the stored one, and the id, hash and icon all come from that package name. Instances are
 * data-class values, so `updated` and the logging editor save changed copies instead of mutating
 * fields. The companion supplies the configuration bound to `AppsEventHandler`, the "app:" prefix
 * used in ids, an empty template and the generic Android icon used as a fallback.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import android.content.Context
import android.graphics.drawable.Drawable

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.LoggingEditor
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerEditor
import com.talvevel.vibrationcontrol.event.handler.util.HasPackageName
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.util.FileLogger
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.icons.AppIcon

data class AppSubHandler(
        override val packageName: String,
        override val title: String,
        override val data: SubHandlerData,
        override val logging: Boolean = false
) : SubHandler, NotificationSubHandler, HasPackageName, FileLogger {
    override val type: Event.Type = Event.Type.App

    /**
     * Prefixing with the companion's subType keeps these ids apart from other sub-handler kinds;
     * for package com.example.chat the id is app:com.example.chat.
     */
    override val id: String
        get() = "$subType$packageName"

    // Falls back to the generic app icon when the package icon can't be loaded
    override fun getIcon(context: Context): Drawable = AppIcon(context.packageManager, packageName) { Companion.getIcon(context) }

    /**
     * Exact, case-sensitive string comparison; title, data and logging play no part in matching.
     */
    override fun matches(event: AppNotificationEvent): Boolean = event.packageName == packageName

    override fun equals(other: Any?): Boolean = other is AppSubHandler && equals(other)

    /**
     * The hash depends only on the id, so two handlers for the same package hash alike even when
     * their title, data or logging differ.
     */
    override fun hashCode(): Int = id.hashCode()

    override fun updated(updatedData: SubHandlerData): SubHandler = copy(data = updatedData)

    companion object : SubHandlerConfiguration<AppSubHandler, AppSubHandler>(AppsEventHandler), SubHandler.SubHandlerCompanion<AppSubHandler> {
        override val subType: String = "app:"

        const val serialVersionUID = 20170127L

        override fun empty(): AppSubHandler = AppSubHandler("", "", SubHandlerData.empty())

        override fun getIcon(context: Context): Drawable = MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_android, R.color.gv_app, context)

        // Reads go through the editor's current value, and writes save a copy in which only
        // logging changes.
        fun loggingEditor(editor: SubHandlerEditor<AppSubHandler, AppSubHandler>): LoggingEditor = object : LoggingEditor {
            override var logging: Boolean
                get() = editor.getCustomField { it.logging }
                set(value) {
                    editor.save { it.copy(logging = value) }
                }
        }
    }
}
