/*
 * Shows the server's broadcast notifications as Android notifications on one channel. It keeps the
 * ids already posted in private shared preferences, so each id appears once across runs. On
 * Android 8 and later, the channel must be created before posting for anything to appear.
 * processNotifications is synchronized, so two callers cannot both read the old set and post the
 * same id.
 */
package com.alvinex.muzo.muzo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import unnamed.AppLog

/** Posts the server's broadcast notifications as Android notifications, each one once. */
object NotificationDispatcher {
    private const val CHANNEL_ID = "muzo_broadcasts"
    private const val KEY_POSTED = "posted_ids"

    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "MUZO news", NotificationManager.IMPORTANCE_DEFAULT)
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** Posts each notification whose id was not posted before; the posted ids are kept across runs. */
    @Synchronized
    fun processNotifications(context: Context, notifications: List<BroadcastNotification>) {
        val prefs = context.getSharedPreferences("muzo_notifications", Context.MODE_PRIVATE)
        // The set from getStringSet must not be modified, so it is copied before ids are added.
        val posted = prefs.getStringSet(KEY_POSTED, emptySet()).orEmpty().toMutableSet()
        val manager = NotificationManagerCompat.from(context)
        for (item in notifications) {
            // Blank ids are skipped. add returns false for an id posted earlier or repeated within
            // the same list.
            if (item.id.isBlank() || !posted.add(item.id)) continue
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(item.title)
                .setContentText(item.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.message))
                .setAutoCancel(true)
                .build()
            try {
                // The Android notification id is the string id's hashCode.
                manager.notify(item.id.hashCode(), notification)
            } catch (e: SecurityException) {
                // Without the notification permission nothing is shown; the id stays unposted.
                posted.remove(item.id)
                AppLog.log("NotificationDispatcher", "Cannot post ${item.id}: ${AppLog.describe(e)}", true)
            }
        }
        // The set is saved once after the loop, so the whole batch's ids are stored together,
        // minus those that failed to post.
        prefs.edit { putStringSet(KEY_POSTED, posted) }
    }
}
