/*
 * Lets the user edit the WhatsApp notification handler: it wires up the handler's editor, its
 * menu, a name row that controls logging, and a floating add menu that creates or opens WhatsApp
 * sub-handlers. On create, doOnCreate requests the permissions all sub-handlers need, plus storage
 * access tied to the logging flag. It then connects billing, whose callback refreshes the purchase
 * button. The floating helper exists only when VersionHelper.hasNotificationDetails is true, so
 * every use goes through an Option. Billing is disconnected on destroy and receives activity
 * results before the superclass does.
 */
package com.talvevel.vibrationcontrol.view.handler

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.AppNotificationEvent
import com.talvevel.vibrationcontrol.event.Event
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler
import com.talvevel.vibrationcontrol.event.handler.configuration.Deletable
import com.talvevel.vibrationcontrol.event.handler.configuration.LoggingEditor
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.notifications.NotificationSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppContactPickedSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupSubHandler
import com.talvevel.vibrationcontrol.notifications.com.whatsapp.WhatsAppGroupsSubHandler
import com.talvevel.vibrationcontrol.purchases.GoodVibrationsBilling
import com.talvevel.vibrationcontrol.purchases.Purchasable
import com.talvevel.vibrationcontrol.purchases.PurchaseButton
import com.talvevel.vibrationcontrol.util.LoggingOnNameRow
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.VersionHelper
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.view.handler.floating.FloatingButtonHelper
import com.talvevel.vibrationcontrol.view.handler.helpers.text.TextDisplayRow
import com.talvevel.vibrationcontrol.view.handler.subhandler.HandlerEditorCompanion
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppContactPickedSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppGroupSubHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.WhatsAppGroupsSubHandlerEditActivity
import com.talvevel.vibrationcontrol.viewhelpers.menu.HandlerEditMenuHelper

class WhatsAppEventHandlerEditActivity : AbstractHandlerEditActivity<NotificationSubHandler>(
		Event.Type.WhatsApp, WhatsAppEventHandlerEditActivity, Option.Some(WhatsAppEventHandler.packageName)),
		LoggingOnNameRow {

	override val menuHelper by lazy {
		// The editor is cast to Deletable here, and the lambda turns its argument into an
		// AppNotificationEvent bound to the WhatsApp package name.
		HandlerEditMenuHelper(Event.Type.WhatsApp, this, ringtoneRow, editor as Deletable, { AppNotificationEvent(WhatsAppEventHandler.packageName, it) })
	}

	override val editor by lazy { WhatsAppEventHandler.editor(settings) }
	override val handlerTitle by lazy { getString(R.string.activity_edit_handler_whatsapp_title) }
	override val icon by lazy { WhatsAppEventHandler.icon(this) }

	override val nameRow : TextDisplayRow by lazy {
		// The logging background is applied to the row view before the TextDisplayRow is built,
		// and a click opens the logging dialog. Both casts throw ClassCastException if the editor
		// is not a LoggingEditor.
		loggingBackground(this, findViewById(R.id.row_name), editor as LoggingEditor)
		TextDisplayRow(
				findViewById(R.id.row_name),
				handlerTitle,
				packageOption.get(),
				icon,
				{ loggingDialog(this, findViewById(R.id.row_name), editor as LoggingEditor) })
	}

    /**
     * When floatingButton is None, for example on devices without notification details, this falls
     * back to Option.None().
     */
    override val tutorials by lazy { floatingButton.map { it.tutorials }.getOrElse(Option.None()) }

	/**
	 * Built on first use, which is the connect call in doOnCreate.
	 */
	val billing by lazy { GoodVibrationsBilling(this, settings) }

	/**
	 * Option(condition) builds the helper only when hasNotificationDetails is true, and lazy
	 * delays the content_layout lookup until first access.
	 */
	val floatingButton by lazy { Option(VersionHelper.hasNotificationDetails) { AddWhatsAppSubHandlerFloatingButtonHelper(findViewById<FrameLayout>(R.id.content_layout)) } }

	inner class AddWhatsAppSubHandlerFloatingButtonHelper(
			viewGroup: ViewGroup
	) : FloatingButtonHelper(this@WhatsAppEventHandlerEditActivity,
			settings,
			viewGroup,
			R.layout.floating_add_whatsapp_sub_pattern) {

		/**
		 * Every lookup is nullable, and the ?. calls below silently skip any button that was not
		 * found.
		 */
		val addButton: FloatingActionMenu? = activity.findViewById(R.id.add_sub_pattern)
		val addContactPicked: FloatingActionButton? = activity.findViewById(R.id.add_contact_picked_pattern)
		val addContactPickedPreview: FloatingActionButton? = activity.findViewById(R.id.add_contact_picked_pattern_preview)
		val addGroup: FloatingActionButton? = activity.findViewById(R.id.add_group_pattern)
		val addGroupPreview: FloatingActionButton? = activity.findViewById(R.id.add_group_pattern_preview)
		val addGroups: FloatingActionButton? = activity.findViewById(R.id.add_groups_pattern)
		val addGroupsPreview: FloatingActionButton? = activity.findViewById(R.id.add_groups_pattern_preview)

		/**
		 * The real add buttons and their preview twins are passed as separate sets. update() is
		 * triggered from the billing callback in doOnCreate. The !! throws if the WhatsApp event
		 * type has no integration.
		 */
		val purchase = PurchaseButton(
				activity.findViewById<FloatingActionButton>(R.id.purchase),
				billing,
				Event.Type.WhatsApp.integration!! as Purchasable,
				setOf(addContactPicked, addGroup, addGroups),
				setOf(addContactPickedPreview, addGroupPreview, addGroupsPreview)
		)

		/**
		 * Each add button and its preview get the same light-gray icon. Clicking an add button
		 * navigates to a new sub-handler of that class and closes the menu without animation.
		 */
		init {
			addButton?.setClosedOnTouchOutside(true)
			addContactPickedPreview?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_add, R.color.gv_graySuperLight, activity))
			addContactPicked?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_person_add, R.color.gv_graySuperLight, activity))
			addContactPicked?.setOnClickListener {
				subHandlerNavigation.newSubHandler(activity, WhatsAppContactPickedSubHandler::class)
				addButton?.close(false)
			}
			addGroupPreview?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_group_add, R.color.gv_graySuperLight, activity))
			addGroup?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_group_add, R.color.gv_graySuperLight, activity))
			addGroup?.setOnClickListener {
				subHandlerNavigation.newSubHandler(activity, WhatsAppGroupSubHandler::class)
				addButton?.close(false)
			}
			addGroupsPreview?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_group_add, R.color.gv_graySuperLight, activity))
			addGroups?.setImageDrawable(MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_group_add, R.color.gv_graySuperLight, activity))
			addGroups?.setOnClickListener {
				// Unlike the other two buttons, this one reuses the first existing
				// WhatsAppGroupsSubHandler if there is one, so a second press edits it instead of
				// adding another. A new one is created only when none exists.
				val group = editor.subHandlers.firstOrNull { it is WhatsAppGroupsSubHandler }
				if (group != null)
					subHandlerNavigation.goToSubHandler(activity, group as WhatsAppGroupsSubHandler)
				else
					subHandlerNavigation.newSubHandler(activity, WhatsAppGroupsSubHandler::class)
				addButton?.close(false)
			}
		}

		/**
		 * Three tutorial steps are chained with +. The first opens the menu so its buttons are
		 * visible, and the last closes the menu and marks the setting as shown. Each target is
		 * whichever of the add button or its preview is currently enabled.
		 */
		override val tutorials: Iterable<Tutorial>? = Tutorial(
				settings,
				R.string.setting_tutorial_floating_whatsapp
		) {
			Tutorial(
					Tutorial.Target(
							{
								enabled(
										activity.findViewById<FloatingActionButton>(R.id.add_contact_picked_pattern),
										activity.findViewById<FloatingActionButton>(R.id.add_contact_picked_pattern_preview)
								)
							},
							R.string.tutorial_floating_whatsapp_contact_title,
							R.string.tutorial_floating_whatsapp_contact_description
					),
					{ addButton?.open(false) }
			) +
					Tutorial(
							Tutorial.Target(
									{
										enabled(
												activity.findViewById<FloatingActionButton>(R.id.add_group_pattern),
												activity.findViewById<FloatingActionButton>(R.id.add_group_pattern_preview)
										)
									},
									R.string.tutorial_floating_whatsapp_group_title,
									R.string.tutorial_floating_whatsapp_group_description
							)
					) +
					Tutorial(
							Tutorial.Target(
									{
										enabled(
												activity.findViewById<FloatingActionButton>(R.id.add_groups_pattern),
												activity.findViewById<FloatingActionButton>(R.id.add_groups_pattern_preview)
										)
									},
									R.string.tutorial_floating_whatsapp_groups_title,
									R.string.tutorial_floating_whatsapp_groups_description
							),
							after = {
								addButton?.close(false)
								Tutorial.markShown(settings, R.string.setting_tutorial_floating_whatsapp)
							}
					)
		}

		/**
		 * Returns true if event is consumed
		 */
		fun onBackPressed() : Boolean {
            // The event is consumed only when the menu was open; in that case it is closed with
            // animation instead of leaving the activity.
            var handled = false
            addButton?.let {
                if (it.isOpened) {
                    it.close(true)
                    handled = true
                }
            }

			return handled
		}

		/**
		 * Returns the first view that is non-null and not GONE, or null if none qualifies. For
		 * example, if the add button is GONE and its preview is VISIBLE, the preview becomes the
		 * tutorial target. An INVISIBLE view still counts as enabled.
		 */
		fun enabled(vararg views: View?) = views.firstOrNull { view -> view != null && view.visibility != View.GONE }
	}

	/**
	 * These three overrides forward explicitly to LoggingOnNameRow's implementations through
	 * super<LoggingOnNameRow>.
	 */
	override fun loggingDialog(activity: Activity, nameRow: View, editor: LoggingEditor) {
		super<LoggingOnNameRow>.loggingDialog(activity, nameRow, editor)
	}

	override fun loggingBackground(activity: Activity, nameRow: View, editor: LoggingEditor) {
		super<LoggingOnNameRow>.loggingBackground(activity, nameRow, editor)
	}

	override fun requestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray, editor: LoggingEditor) {
		super<LoggingOnNameRow>.requestPermissionsResult(activity, requestCode, permissions, grantResults, editor)
	}

	/**
	 * Permissions from all sub-handlers are flattened and deduplicated with toSet. The storage
	 * read and write permissions are added with editor.logging passed alongside them.
	 */
	override fun doOnCreate(savedInstanceState: Bundle?, permissions: Permissions.RequestBuilder) {
		permissions
				.with(
						editor.subHandlers.flatMap { it.requiresPermissions() }.toSet()
				).with(android.Manifest.permission.READ_EXTERNAL_STORAGE, editor.logging)
				.with(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, editor.logging)

		// The callback refreshes the purchase button only when the floating helper exists; forEach
		// on an empty Option does nothing.
		billing.connect(Event.Type.WhatsApp) { floatingButton.forEach { floatingButton -> floatingButton.purchase.update() } }
		cooldownRow.resettable()
	}

	/**
	 * Billing is disconnected before the superclass tears the activity down.
	 */
	override fun onDestroy() {
		this.billing.disconnect()
		super.onDestroy()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Billing sees every activity result first, then the superclass handles it as usual.
		billing.onActivityResult(requestCode, resultCode, data)
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// The logging trait handles the permission result, and the editor cast throws if the
		// editor is not a LoggingEditor.
		requestPermissionsResult(this, requestCode, permissions, grantResults, editor as LoggingEditor)
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

    override fun onBackPressed() {
        // Normal back handling runs when there is no floating helper or its menu was already
        // closed. Otherwise the press only closes the open menu.
        if (floatingButton.isEmpty() || !floatingButton.get().onBackPressed()) {
            super.onBackPressed()
        }
    }

	/**
	 * Maps each WhatsApp sub-handler class to its edit activity, for example
	 * WhatsAppGroupsSubHandler to WhatsAppGroupsSubHandlerEditActivity. Any other class throws
	 * NotImplementedError.
	 */
	companion object : HandlerEditorCompanion<SubHandler>(WhatsAppEventHandlerEditActivity::class, WhatsAppGroupSubHandlerEditActivity::class, { clazz ->
		when (clazz) {
			WhatsAppGroupSubHandler::class -> WhatsAppGroupSubHandlerEditActivity::class
			WhatsAppGroupsSubHandler::class -> WhatsAppGroupsSubHandlerEditActivity::class
			WhatsAppContactPickedSubHandler::class -> WhatsAppContactPickedSubHandlerEditActivity::class
			else -> throw NotImplementedError()
		}
	})

}
