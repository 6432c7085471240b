/*
 * Models an app notification as an event that records its package, timing, text content and
 * identifiers. The factory `of` reads these from a StatusBarNotification and fills each field only
 * when the device's API level provides it. The event's type is derived from the package name, and
 * its title is taken from the captured text. A second constructor builds a test event with an
 * empty notification. `repeat` returns a copy with a higher repeat counter and leaves the original
 * unchanged.
 */
package com.talvevel.vibrationcontrol.event

import android.annotation.TargetApi
import android.os.Build
import android.service.notification.StatusBarNotification
import com.talvevel.vibrationcontrol.util.extensions.StatusBarNotificationUtil
import java.io.Serializable

/**
 * Un évènement de notification d'application
 */
data class AppNotificationEvent(
        @JvmField val packageName: String,
        @JvmField val time: Time = Time(System.currentTimeMillis()),
        val notification: Notification,
        val extra: Extra = Extra(0),
        override val test: Event.Test? = null,
        override val repeated: Int? = null)
    : RepeatableEvent<AppNotificationEvent>, Event {
    /**
     * This is computed in the class body, so every `copy` runs the primary constructor again and
     * recomputes it from the copied package name.
     */
    override val type: Event.Type = Event.Type.byPackageName(packageName)
    /**
     * Ticker text takes priority over the title. For example, ticker "New mail" with title "Inbox"
     * gives "New mail". If both are null the title is null, which is always the case for events
     * built by the test constructor.
     */
    override val title: String? = notification.tickerText ?: notification.title

    /**
     * Constructeur pour un test
     */
    constructor(packageName: String, test: Event.Test)
            : this(packageName, time = Time(System.currentTimeMillis()), notification = Notification.empty, test = test)

    /**
     * A null counter counts as 0, so the first repeat gives 1 and the next gives 2. Every other
     * field, including `time`, is copied as is.
     */
    override fun repeat(): AppNotificationEvent {
        return copy(repeated = (this.repeated ?: 0) + 1)
    }

    /**
     * In `of`, the notification's own `when` becomes `notificationTime`, while `realTime` defaults
     * to the moment of capture. `key` is read only on API 20 and up, and the group key only on API
     * 21 and up; on older versions both stay null.
     */
    companion object {
        private const val serialVersionUID = 20170630L

        /**
         * Crée un AppNotificationEvent à partir d'une StatusBarNotification
         */
        @JvmStatic
        fun of(sbn: StatusBarNotification) = AppNotificationEvent(
                packageName = sbn.packageName,
                time = Time(sbn.notification.`when`),
                notification = Notification(sbn),
                extra = Extra(
                        id = sbn.id,
                        key = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) sbn.key else null,
                        keyGroup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) sbn.groupKey else null,
                        tag = sbn.tag)
        )
    }

    /**
     * Liste des infos utiles de la notification d'application
     */
    data class Notification(
            val tickerText: String? = null,
            val title: String? = null,
            val text: String? = null,
            val infoText: String? = null,
            val people: List<String>? = null,
            val summaryText: String? = null,
            val textLines: List<String>? = null,
            val titleBig: String? = null,
            val selfDisplayName: String? = null,
            val conversationTitle: String? = null,
            val messages: List<Message>? = null
    ) : Serializable {
        companion object {
            /**
             * This is the fixed serialization version id. Changing it makes previously serialized
             * instances fail to deserialize.
             */
            private const val serialVersionUID = 20170630L

            /**
             * Notification vide
             */
            val empty: Notification = Notification()

            /**
             * Crée une notification d'évènement à partir d'une StatusBarNotification
             */
            operator fun invoke(sbn: StatusBarNotification): Notification = with(StatusBarNotificationUtil) {
                // On API 24 and up, every field is filled, including the messaging-style ones. On
                // API 19 to 23 the last three fields stay null. Below 19, only the ticker text is
                // kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Each messaging entry is converted into a Message. A null list stays null
                    // rather than becoming empty.
                    Notification(
                            tickerText = sbn.tickerText(),
                            title = sbn.title(),
                            text = sbn.text(),
                            infoText = sbn.infoText(),
                            people = sbn.people(),
                            summaryText = sbn.summaryText(),
                            textLines = sbn.textLines(),
                            titleBig = sbn.bigTitle(),
                            selfDisplayName = sbn.selfDisplayName(),
                            conversationTitle = sbn.conversationTitle(),
                            messages = sbn.messages()?.map { Message(it) }
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Notification(
                        tickerText = sbn.tickerText(),
                        title = sbn.title(),
                        text = sbn.text(),
                        infoText = sbn.infoText(),
                        people = sbn.people(),
                        summaryText = sbn.summaryText(),
                        textLines = sbn.textLines(),
                        titleBig = sbn.bigTitle()
                ) else Notification(
                        tickerText = sbn.tickerText()
                )
            }

        }

        /**
         * Message d'une discussion dans une notification (à partir d'Android N)
         */
        data class Message(
                val text: String?,
                val timestamp: Long,
                val sender: String?
        ) : Serializable {
            companion object {
                private const val serialVersionUID = 20170630L

                /**
                 * Crée un message à partir d'un MessagingStyle.Message
                 */
                @TargetApi(Build.VERSION_CODES.N)
                operator fun invoke(m: android.app.Notification.MessagingStyle.Message) = Message(
                        text = m.text?.toString(),
                        timestamp = m.timestamp,
                        sender = m.sender?.toString()
                )
            }
        }
    }

    /**
     * Holds the identifiers of the posted notification. Events not built through `of` get the
     * default `Extra(0)`, whose key, group key and tag are all null.
     */
    data class Extra(
            val id: Int,
            val key: String? = null,
            val keyGroup: String? = null,
            val tag: String? = null
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 20170630L
        }
    }

    /**
     * `notificationTime` is the timestamp the notification itself carries. `realTime` defaults to
     * the moment this Time object is created, so the two can differ when a notification's `when`
     * is set in the past or the future.
     */
    data class Time(
            val notificationTime: Long,
            val realTime: Long = System.currentTimeMillis()
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 20170630L
        }
    }
}
