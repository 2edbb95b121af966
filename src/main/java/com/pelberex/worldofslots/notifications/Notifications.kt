/*
 * Schedules notifications with AlarmManager and cancels them again. schedule sets a send alarm for
 * each NotificationData and, when duration is positive, a later expire alarm; both go to
 * NotificationBroadcastReceiver, and the id is recorded in shared preferences. unscheduleAll
 * rebuilds matching PendingIntents from those stored ids and cancels both alarms for each. It then
 * clears the record and removes every posted notification.
 */
package com.pelberex.worldofslots.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

class Notifications(private val context: Context) {
    // The scheduled ids, kept so that unscheduleAll can find each alarm's PendingIntent again.
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun schedule(notifs: List<NotificationData>) {
        for (notif in notifs) {
            schedule(notif)
        }
    }

    fun schedule(notif: NotificationData) {
        Log.d(TAG, "schedule " + notif)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, NotificationBroadcastReceiver::class.java)
        intent.setAction(ACTION_SEND)
        intent.putExtra(NotificationBroadcastReceiver.EXTRAS_ID_NOTIF, notif.id)
        intent.putExtra(NotificationBroadcastReceiver.EXTRAS_TITLE, notif.title)
        intent.putExtra(NotificationBroadcastReceiver.EXTRAS_MESSAGE, notif.message)
        // The id is the request code, so scheduling the same id again yields the same
        // PendingIntent and replaces the earlier alarm.
        val pIntent =
            PendingIntent.getBroadcast(
                context,
                notif.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // delay is in seconds, so a delay of 60 triggers 60000 ms after now; 1000L keeps the
        // product in Long.
        val triggerAt =
            System.currentTimeMillis() + notif.delay * 1000L
        Log.i(TAG, "TriggerAt: " + triggerAt)
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, pIntent)
        // The + builds a new set rather than changing the one getStringSet returned, and a
        // repeated id is stored only once.
        prefs.edit().putStringSet(KEY_IDS, prefs.getStringSet(KEY_IDS, emptySet())!! + notif.id.toString()).apply()
        // Example: a delay of 60 and a duration of 300 put the expire alarm 360 seconds from now.
        // Its action differs from the send intent's, so it gets a separate PendingIntent even
        // though both share the request code.
        if (notif.duration > 0) {
            Log.i(TAG, "Add expire for #" + notif.id)
            val intentExpire = Intent(context, NotificationBroadcastReceiver::class.java)
            intentExpire.setAction(ACTION_EXPIRE)
            intentExpire.putExtra(NotificationBroadcastReceiver.EXTRAS_ID_NOTIF, notif.id)
            intentExpire.putExtra(NotificationBroadcastReceiver.EXTRAS_EXPIRES, true)
            val pIntentExpire =
                PendingIntent.getBroadcast(
                    context,
                    notif.id,
                    intentExpire,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            am.set(
                AlarmManager.RTC_WAKEUP,
                triggerAt + notif.duration * 1000L,
                pIntentExpire
            )
        }
        Log.i(
            TAG,
            "SetAlarmNotification(). action:" + intent.action + "; title:" + intent.getStringExtra(
                NotificationBroadcastReceiver.EXTRAS_TITLE
            ) + "; message: " + intent.getStringExtra(
                NotificationBroadcastReceiver.EXTRAS_MESSAGE
            ) + "; delay=" + notif.delay
        )
    }

    fun unscheduleAll() {
        Log.d(TAG, "unscheduleAll")
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Each alarm is found by its id as request code and its action, as schedule made it.
        for (id in prefs.getStringSet(KEY_IDS, emptySet())!!) for (action in listOf(ACTION_SEND, ACTION_EXPIRE)) {
            // No extras are needed here, since PendingIntent matching ignores extras.
            val intent = Intent(context, NotificationBroadcastReceiver::class.java).setAction(action)
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no match
            // exists, as for the expire alarm of a notification with no duration.
            var pIntent =
                PendingIntent.getBroadcast(
                    context,
                    id.toInt(),
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
            if (pIntent != null) {
                am.cancel(pIntent)
            }
        }
        prefs.edit().remove(KEY_IDS).apply()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only the scheduled ones.
        nm.cancelAll()
    }

    companion object {
        private const val TAG = "Notifications"
        private const val ACTION_SEND = "com.pelberex.notification.SEND"
        private const val ACTION_EXPIRE = "com.pelberex.notification.EXPIRE"
        private const val PREFS = "notifications"
        private const val KEY_IDS = "scheduled_ids"
    }
}
