/*
 * Records show, click and dismiss analytics for app notifications. Each Events constant pairs
 * three Event values with optional extra parameters, and the companion attaches a constant to
 * intents as a serializable extra. Dismissals go through a broadcast PendingIntent back to
 * onReceive, which sends the dismiss event. Clicks are read from the launching intent by
 * trackClickFromIntent, which removes the extra so each click is counted once. Show events are
 * sent only when the notification can actually be displayed, and broadcast request codes come from
 * a counter shared by the whole process.
 */
package com.gallavio.client.controller

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.analytics.AnalyticsHolder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.Event.*
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor

class NotificationAnalytics(
    private val givenMonitor: AnalyticsMonitor?
) : BroadcastReceiver() {

    /**
     * The system creates the receiver through this no-argument constructor, so it falls back to
     * the shared monitor, read when a broadcast arrives (the receiver may be made before it is set).
     */
    constructor() : this(null)

    /**
     * Resolved on each access, so a monitor placed in AnalyticsHolder after construction is still
     * used; a monitor passed to the constructor always takes precedence over the shared one.
     */
    private val monitor get() = givenMonitor ?: AnalyticsHolder.monitor

    /**
     * Groups the show, open and dismiss Event for each card type; the field named click holds the
     * open event.
     */
    enum class CardEvents(
        val show: Event,
        val click: Event,
        val dismiss: Event
    ) {
        TV_CARD(CARD_TV_SHOW, CARD_TV_OPEN, CARD_TV_DISMISS),
        FAMILY_CARD(CARD_FAMILY_SHOW, CARD_FAMILY_OPEN, CARD_FAMILY_DISMISS),
        BLOG_CARD(CARD_BLOG_SHOW, CARD_BLOG_OPEN, CARD_BLOG_DISMISS),
        FACE_CARD(CARD_FACE_SHOW, CARD_FACE_OPEN, CARD_FACE_DISMISS),
        FREE_UP_STORAGE_CARD(CARD_FREE_UP_STORAGE_SHOW, CARD_FREE_UP_STORAGE_OPEN, CARD_FREE_UP_STORAGE_DISMISS),
        SECURE_STUFF_CARD(CARD_SECURE_STUFF_SHOW, CARD_SECURE_STUFF_OPEN, CARD_SECURE_STUFF_DISMISS),
        XCLOUD_CARD(CARD_XCLOUD_SHOW, CARD_XCLOUD_OPEN, CARD_XCLOUD_DISMISS),
        MARKETING_FRAMES_CARD(CARD_MARKETING_FRAMES_SHOW, CARD_MARKETING_FRAMES_OPEN, CARD_MARKETING_FRAMES_DISMISS)
    }

    /**
     * Each constant bundles the events sent for one notification kind. Its params are attached as
     * analytics extras to every event sent for it, and an empty map makes sendEvent use the plain
     * logEvent call. Constants travel inside intents as Serializable values, which every enum is,
     * and are read back with a cast.
     */
    @Suppress("MatchingDeclarationName")
    enum class Events(
        val show: Event,
        val click: Event,
        val dismiss: Event,
        val params: Map<ExtraKey, ExtraValue> = emptyMap()
    ) {
        CHANGED_CREDENTIALS(
            NOTIFICATION_CHANGED_CREDENTIALS_SHOW,
            NOTIFICATION_CHANGED_CREDENTIALS_CLICK,
            NOTIFICATION_CHANGED_CREDENTIALS_DISMISS
        ),
        CREATE_BLOG(
            NOTIFICATION_CREATE_BLOG_SHOW,
            NOTIFICATION_CREATE_BLOG_CLICK,
            NOTIFICATION_CREATE_BLOG_DISMISS
        ),
        CREATE_FAMILY(
            NOTIFICATION_CREATE_FAMILY_SHOW,
            NOTIFICATION_CREATE_FAMILY_CLICK,
            NOTIFICATION_CREATE_FAMILY_DISMISS
        ),
        NEW_STUFF_IN_FAMILY(
            NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW,
            NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK,
            NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS
        ),
        NEW_MEMBER_IN_FAMILY(
            NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW,
            NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK,
            NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS
        ),
        GRACE_PERIOD(
            NOTIFICATION_GRACE_PERIOD_SHOW,
            NOTIFICATION_GRACE_PERIOD_CLICK,
            NOTIFICATION_GRACE_PERIOD_DISMISS
        ),
        THIS_DEVICE(
            NOTIFICATION_THIS_DEVICE_SHOW,
            NOTIFICATION_THIS_DEVICE_CLICK,
            NOTIFICATION_THIS_DEVICE_DISMISS
        ),
        MY_CONNECTIONS(
            NOTIFICATION_MY_CONNECTIONS_SHOW,
            NOTIFICATION_MY_CONNECTIONS_CLICK,
            NOTIFICATION_MY_CONNECTIONS_DISMISS
        ),
        /**
         * This constant and FREE_UP_STORAGE_CRITICAL send the same three events; only the MODE
         * extra tells them apart in analytics.
         */
        FREE_UP_STORAGE_NORMAL(
            NOTIFICATION_FREE_UP_STORAGE_SHOW,
            NOTIFICATION_FREE_UP_STORAGE_CLICK,
            NOTIFICATION_FREE_UP_STORAGE_DISMISS,
            mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_NORMAL)
        ),
        FREE_UP_STORAGE_CRITICAL(
            NOTIFICATION_FREE_UP_STORAGE_SHOW,
            NOTIFICATION_FREE_UP_STORAGE_CLICK,
            NOTIFICATION_FREE_UP_STORAGE_DISMISS,
            mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_CRITICAL)
        ),
        NEW_HIGHLIGHT_MULTIPLE(
            NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS
        ),
        NEW_HIGHLIGHT_EVENT(
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS
        ),
        NEW_HIGHLIGHT_EVENT_MOVIE(
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS
        ),
        NEW_HIGHLIGHT_FLASHBACK(
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS
        ),
        NEW_HIGHLIGHT_FLASHBACK_MOVIE(
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS
        ),
        NEW_HIGHLIGHT_UNKNOWN(
            NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW,
            NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK,
            NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS
        ),
        /**
         * The three picture-of-the-day constants share their events and differ only in the ITEM
         * extra, one value per message variant.
         */
        NEW_PIC_OF_THE_DAY_MESSAGE_0(
            NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_0)
        ),
        NEW_PIC_OF_THE_DAY_MESSAGE_1(
            NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_1)
        ),
        NEW_PIC_OF_THE_DAY_MESSAGE_2(
            NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_2)
        ),
        NEW_ITEMS_IN_LABEL(
            NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW,
            NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK,
            NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS
        ),
        NEW_USERS_IN_LABEL(
            NOTIFICATION_NEW_USERS_IN_LABEL_SHOW,
            NOTIFICATION_NEW_USERS_IN_LABEL_CLICK,
            NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS
        ),
        FACE_CONSENT(
            NOTIFICATION_FACE_CONSENT_SHOW,
            NOTIFICATION_FACE_CONSENT_CLICK,
            NOTIFICATION_FACE_CONSENT_DISMISS
        ),
        EMAIL_VALIDATION(
            NOTIFICATION_EMAIL_VALIDATION_SHOW,
            NOTIFICATION_EMAIL_VALIDATION_CLICK,
            NOTIFICATION_EMAIL_VALIDATION_DISMISS
        ),
        BACKUP_MISSING_PERMISSIONS(
            NOTIFICATION_BACKUP_MISSING_PERMISSIONS_SHOW,
            NOTIFICATION_BACKUP_MISSING_PERMISSIONS_CLICK,
            NOTIFICATION_BACKUP_MISSING_PERMISSIONS_DISMISS
        ),
        TV_PANEL(
            NOTIFICATION_TV_PANEL_SHOW,
            NOTIFICATION_TV_PANEL_CLICK,
            NOTIFICATION_TV_PANEL_DISMISS
        ),
        MARKETING_FRAMES(
            NOTIFICATION_MARKETING_FRAMES_SHOW,
            NOTIFICATION_MARKETING_FRAMES_CLICK,
            NOTIFICATION_MARKETING_FRAMES_DISMISS
        ),
        PUZZLE(
            NOTIFICATION_PUZZLE_SHOW,
            NOTIFICATION_PUZZLE_CLICK,
            NOTIFICATION_PUZZLE_DISMISS
        ),
        COLLAGE(
            NOTIFICATION_COLLAGE_SHOW,
            NOTIFICATION_COLLAGE_CLICK,
            NOTIFICATION_COLLAGE_DISMISS
        ),
        WAKEUP(
            NOTIFICATION_WAKEUP_SHOW,
            NOTIFICATION_WAKEUP_CLICK,
            NOTIFICATION_WAKEUP_DISMISS
        )
    }

    /**
     * Receives the broadcast built by createDismissPendingIntent. Only the dismiss action is
     * handled; an intent without the events extra, without an action, or with any other action is
     * ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when {
            intent.hasExtra("EXTRA_ANALYTICS_EVENTS") && intent.action != null -> {
                // The cast throws if the extra holds something other than an Events value, so only
                // this class should write this key.
                val events = intent.getSerializableExtra("EXTRA_ANALYTICS_EVENTS") as Events
                intent.action?.let { action ->
                    when (action) {
                        "NOTIFICATION_ACTION_DISMISSED" -> trackDismiss(events, monitor)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Incremented before each PendingIntent is created, so successive calls get codes 1, 2, 3
         * and so on. With FLAG_UPDATE_CURRENT, two requests with the same action, component and
         * code would share one PendingIntent, and the later extras would overwrite the earlier
         * ones. The counter lives only in memory.
         */
        private var requestCode = 0

        /**
         * Stores the events under the click key on an intent that starts the app;
         * trackClickFromIntent later reads that key and removes it.
         */
        @JvmStatic
        fun putClickEvents(events: Events, intent: Intent) {
            intent.putExtra("EXTRA_ANALYTICS_FOR_CLICK", events)
        }

        /**
         * Attaches the click events to the last intent in the stack, the one delivered to the
         * activity that opens; nothing is attached if editIntentAt returns null.
         */
        @JvmStatic
        fun addClickToStack(events: Events, stackBuilder: TaskStackBuilder) {
            val main = stackBuilder.editIntentAt(stackBuilder.intentCount - 1)
            if (main != null) {
                putClickEvents(events, main)
            }
        }

        /**
         * Sends the show event to the shared AnalyticsHolder monitor rather than to a passed one,
         * and skips it when the notification would not be displayed.
         */
        @JvmStatic
        fun trackShown(events: Events, notification: Notification, appContext: Context) {
            if (isChannelEnabled(appContext, notification)) {
                sendShowEvent(events, AnalyticsHolder.monitor)
            }
        }

        /**
         * Sends the click event with the constant's params; unlike trackShown, the caller chooses
         * the monitor.
         */
        fun trackClick(events: Events, monitor: AnalyticsMonitor) {
            sendEvent(events.click, monitor, events.params)
        }

        /**
         * Call with the intent that opened the screen; an intent without the click key is left
         * untouched.
         */
        @JvmStatic
        fun trackClickFromIntent(intent: Intent) {
            val bundle = intent.extras
            if (bundle != null && bundle.containsKey("EXTRA_ANALYTICS_FOR_CLICK")) {
                val events = intent.getSerializableExtra("EXTRA_ANALYTICS_FOR_CLICK") as Events
                trackClick(events, AnalyticsHolder.monitor)
                // intent.extras returns a copy, so the removal only takes effect once the bundle
                // is written back with replaceExtras. After that, a later call on the same intent
                // object finds no key and does not count the click again.
                bundle.remove("EXTRA_ANALYTICS_FOR_CLICK")
                intent.replaceExtras(bundle)
            }
        }

        /**
         * The returned intent broadcasts to this receiver with the dismiss action and the events
         * extra, which onReceive turns into a dismiss event.
         */
        @JvmStatic
        fun createDismissPendingIntent(events: Events, appContext: Context): PendingIntent {
            return createPendingIntent(events, "NOTIFICATION_ACTION_DISMISSED", appContext)
        }

        fun trackDismiss(events: Events, monitor: AnalyticsMonitor) {
            sendEvent(events.dismiss, monitor, events.params)
        }

        /**
         * For example, FREE_UP_STORAGE_NORMAL has one param, so its events go through trackEvent
         * with MODE set to FREE_UP_STORAGE_NORMAL. CREATE_BLOG has an empty map, so its events go
         * through logEvent with no extras.
         */
        private fun sendEvent(event: Event, monitor: AnalyticsMonitor, params: Map<ExtraKey, ExtraValue>) {
            if (params.isEmpty()) {
                monitor.logEvent(event)
            } else {
                val extras = AnalyticsExtras()
                params.forEach { entry ->
                    extras.putValue(entry.key, entry.value)
                }
                monitor.trackEvent(event, extras)
            }
        }

        private fun sendShowEvent(events: Events, monitor: AnalyticsMonitor) {
            sendEvent(events.show, monitor, events.params)
        }

        /**
         * On Android O and later the check is per channel. A notification without a channel id
         * counts as disabled, and a channel at IMPORTANCE_NONE is one the user has blocked.
         * Earlier versions have no channels, so the app-wide notification setting decides.
         */
        private fun isChannelEnabled(context: Context, notification: Notification): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = notification.channelId
                if (!channelId.isNullOrEmpty()) {
                    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = manager.getNotificationChannel(channelId)
                    channel.importance != NotificationManager.IMPORTANCE_NONE
                } else {
                    false
                }
            } else {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }

        /**
         * The action and the extra key written here must match the ones onReceive checks, or the
         * dismiss event is never sent.
         */
        private fun createPendingIntent(events: Events, action: String?, context: Context): PendingIntent {
            val intent = Intent(context, NotificationAnalytics::class.java).also {
                it.action = action
                it.putExtra("EXTRA_ANALYTICS_EVENTS", events)
            }

            // FLAG_IMMUTABLE exists only from Android M. It stops the receiving side from changing
            // the intent, and newer Android versions require a mutability flag on every
            // PendingIntent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(
                    context,
                    ++requestCode,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getBroadcast(context, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
    }
}
