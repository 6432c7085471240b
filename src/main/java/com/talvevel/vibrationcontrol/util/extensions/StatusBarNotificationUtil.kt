/*
 * Reads display fields from a posted notification's extras bundle as plain strings and lists.
 * Single-value getters return null when an extra is absent. List getters drop null entries and
 * fall back to an empty list. messages hands each stored parcelable to the private parser, which
 * turns it back into a messaging-style entry or rejects it.
 */
package com.talvevel.vibrationcontrol.util.extensions

import android.annotation.TargetApi
import android.app.Notification
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.StatusBarNotification

object StatusBarNotificationUtil {

    fun StatusBarNotification.tickerText(): String? = notification.tickerText?.toString()

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.title(): String? = notification.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.bigTitle(): String? = notification.extras?.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.text(): String? = notification.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.infoText(): String? = notification.extras?.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.summaryText(): String? = notification.extras?.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.textLines(): List<String> = notification.extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.removeNull()?.map { it.toString() }.orEmpty()
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.people(): List<String> = notification.extras?.getCharSequenceArray(Notification.EXTRA_PEOPLE)?.removeNull()?.map { it.toString() }.orEmpty()

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun StatusBarNotification.hasProgress(): Boolean = (notification.extras?.getInt(Notification.EXTRA_PROGRESS) ?: 0) > 0
            || (notification.extras?.getInt(Notification.EXTRA_PROGRESS_MAX) ?: 0) > 0
            || (notification.extras?.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ?: false)

    @TargetApi(Build.VERSION_CODES.N)
    fun StatusBarNotification.selfDisplayName(): String? = notification.extras?.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)?.toString()
    @TargetApi(Build.VERSION_CODES.N)
    fun StatusBarNotification.conversationTitle(): String? = notification.extras?.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()

    @TargetApi(Build.VERSION_CODES.N)
    fun StatusBarNotification.messages(): List<Notification.MessagingStyle.Message>? {
        // Null here means only that the extra is missing; when present, its non-null entries each
        // go to MessageParser.
        if (notification.extras?.getParcelableArray(Notification.EXTRA_MESSAGES) == null) {
            return null
        } else {
            return notification.extras?.getParcelableArray(Notification.EXTRA_MESSAGES)?.removeNull()?.flatMapNull {
                MessageParser(it)
            }
        }
    }

    /**
     * A null array yields an empty list rather than null.
     */
    private fun <T : Any> Array<out T?>?.removeNull() = this?.filterNotNull() ?: emptyList()

    /**
     * Text and timestamp keys are required to build a message, while sender may be absent.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private object MessageParser {

        val KEY_TEXT = "text"
        val KEY_TIMESTAMP = "time"
        val KEY_SENDER = "sender"
        val KEY_DATA_MIME_TYPE = "type"
        val KEY_DATA_URI = "uri"

        // The catch covers the Bundle cast, so a parcelable of another type yields null instead of
        // throwing.
        operator fun invoke(p: Parcelable): Notification.MessagingStyle.Message? {
            try {
                val bundle = p as Bundle
                if (bundle.containsKey(KEY_TEXT) && bundle.containsKey(KEY_TIMESTAMP)) {
                    val message = Notification.MessagingStyle.Message(
                            bundle.getCharSequence(KEY_TEXT),
                            bundle.getLong(KEY_TIMESTAMP),
                            bundle.getCharSequence(KEY_SENDER))
                    if (bundle.containsKey(KEY_DATA_MIME_TYPE) && bundle.containsKey(KEY_DATA_URI)) {
                        val mimeType = bundle.getString(KEY_DATA_MIME_TYPE)
                        // TypeCastException is a ClassCastException, so a stored null URI reaches
                        // the catch and discards the whole message, not just its data.
                        val uri = bundle.getParcelable<Uri>(KEY_DATA_URI) ?: throw TypeCastException("null cannot be cast to non-null type android.net.Uri")
                        message.setData(mimeType, uri)
                    }
                    return message
                } else {
                    return null
                }
            } catch (e: ClassCastException) {
                return null
            }

        }
    }

}
