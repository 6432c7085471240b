/*
 * Shared base for the app's notifications: subclasses supply the click target and may override the
 * title, then call one of the post overloads. Each post picks a random id, registers the channel
 * through channel on Android 8 and later, builds the notification in builder and returns the id so
 * it can be passed to cancel.
 */
package com.talvevel.vibrationcontrol.util.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.annotation.StringRes
import android.support.v4.app.NotificationCompat

import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings

import java.util.Random

abstract class GoodVibrationsNotification(protected val settings: Settings) {
    val context: Context = settings.context
    protected val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @StringRes
    protected open fun title(): Int = R.string._app_name

    protected abstract fun clickIntent(): Intent

    protected fun post(
        channel: Channel,
        text: String,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT
    ): Int {
        // The same random id is also the PendingIntent request code in builder, giving each
        // notification its own click intent.
        val notificationId = Random().nextInt()
        notificationManager.notify(notificationId,
            builder(
                id = notificationId,
                text = text,
                priority = priority,
                channelId = channel(channel)
            ).build()
        )
        return notificationId
    }

    protected fun post(
        channel: Channel,
        @StringRes textId: Int,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT
    ): Int {
        // Same flow as the String overload, with the text read from a string resource.
        val notificationId = Random().nextInt()
        notificationManager.notify(notificationId,
            builder(
                id = notificationId,
                text = context.getString(textId),
                priority = priority,
                channelId = channel(channel)
            ).build()
        )
        return notificationId
    }

    /**
     * A null channelId, which channel returns before Android 8, selects the constructor without a
     * channel. BigTextStyle repeats the text so long messages can expand, and FLAG_ONE_SHOT lets
     * the click intent be sent only once.
     */
    protected fun builder(
        id: Int,
        text: String,
        priority: Int,
        channelId: String?
    ): NotificationCompat.Builder = (
        if (channelId != null) NotificationCompat.Builder(context, channelId) else NotificationCompat.Builder(context)
    )
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(context.getString(title()))
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(
            PendingIntent.getActivity(
                context,
                id,
                clickIntent(),
                PendingIntent.FLAG_ONE_SHOT
            )
        )
        .setPriority(priority)

    /**
     * Creates the system channel on every call and returns its id; on Android 8 and later a
     * notification needs a channel, while older versions get null.
     */
    fun channel(channel: Channel): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        channel.toChannel(context).also {
            notificationManager.createNotificationChannel(it)
        }.id
    } else {
        null
    }

    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * Android 8 Notification Channel
     */
    enum class Channel(
        private val channelId: String,
        private val channelNameRes: Int,
        private val channelDescriptionRes: Int
    ) {
        Event(
            "event",
            R.string.notification_channel_event_title,
            R.string.notification_channel_event_description
        ),
        Status(
            "status",
            R.string.notification_channel_status_title,
            R.string.notification_channel_status_description
        );

        /**
         * Every channel uses IMPORTANCE_LOW; its name and description come from the string
         * resources given to the constant.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun toChannel(context: Context): NotificationChannel =
            NotificationChannel(
                channelId,
                context.getString(channelNameRes),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = context.getString(channelDescriptionRes) }
    }
}
