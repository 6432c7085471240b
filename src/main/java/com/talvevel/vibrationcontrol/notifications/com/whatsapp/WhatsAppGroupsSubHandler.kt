/*
 * Defines the WhatsApp sub handler for group-chat notifications, and the priority that orders it
 * among the WhatsApp sub handlers. The companion supplies the shared subtype, icon and empty
 * instance, and each instance reads its id, title and icon back from it. Matching goes to
 * WhatsAppParser's ticker-text check. updated returns a changed copy instead of changing the
 * instance.
 */
package com.talvevel.vibrationcontrol.notifications.com.whatsapp

import android.content.Context
import android.graphics.drawable.Drawable

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.SubHandlerConfiguration
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

/**
 * SubHandler of [Event.Type.WhatsApp] events.
 */
data class WhatsAppGroupsSubHandler(override val data: SubHandlerData) : SubHandler,
		NotificationSubHandler {

	companion object : SubHandlerConfiguration<WhatsAppGroupsSubHandler, NotificationSubHandler>(WhatsAppEventHandler), SubHandler.SubHandlerCompanion<WhatsAppGroupsSubHandler> {
		const val serialVersionUID: Long = 20170112

		override val subType: String = "whatsapp-groups"

		override fun getIcon(context: Context): Drawable {
			return MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_group, R.color.gv_whatsapp, context)
		}

		override fun empty(): WhatsAppGroupsSubHandler {
			return WhatsAppGroupsSubHandler(SubHandlerData.empty())
		}
	}

	override val type: Event.Type = Event.Type.WhatsApp
	/**
	 * Id and title both resolve to the companion's subtype, so every instance has the same id.
	 */
	override val id: String
		get() = subType
	override val title: String
		get() = subType

	override fun getIcon(context: Context) = Companion.getIcon(context)

	/**
	 * Uses the single-argument ticker check, so any notification whose ticker has the group form
	 * matches, whatever the group name.
	 */
	override fun matches(event: AppNotificationEvent): Boolean {
		return WhatsAppParser.isGroup(event)
	}

	override fun equals(other: Any?): Boolean {
		return other is WhatsAppGroupsSubHandler && super<SubHandler>.equals(other)
	}

	/**
	 * The id is constant, so all instances share one hash code, and equals alone tells them apart.
	 */
	override fun hashCode(): Int {
		return id.hashCode()
	}

	override fun updated(updatedData: SubHandlerData): SubHandler {
		return copy(data = updatedData)
	}

	/**
	 * Between WhatsApp sub handlers the fixed priorities decide. Against the group handler
	 * (priority 2), 9.compareTo(2) is positive, so this handler sorts after it. When the other
	 * handler has priority 0, the order falls back to compareWith.
	 */
	override fun compareTo(other: DisplayableHandler): Int {
		return if (other is NotificationSubHandler && other.whatsAppSubHandlerPriority > 0)
			whatsAppSubHandlerPriority.compareTo(other.whatsAppSubHandlerPriority)
		else compareWith(other)
	}

}

/**
 * Ordering priority among the WhatsApp sub handlers; 0 for any other handler.
 */
val NotificationSubHandler.whatsAppSubHandlerPriority: Int
	get() = when (this) {
		is WhatsAppContactPickedSubHandler -> 1
		is WhatsAppGroupSubHandler -> 2
		is WhatsAppGroupsSubHandler -> 9
		else -> 0
	}
