/*
 * Receives alarm broadcasts and turns them into status-bar notifications. An intent with the
 * expire flag cancels the notification shown under its id. Otherwise the title and message are
 * posted under that id on a background thread, and a tap opens the app's launch intent. On Android
 * 8 and later, checkCreateNotificationChannel must already have created the channel, since
 * doNotify posts to that channel id.
 */
package com.pelberex.worldofslots.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelberex.worldofslots.PelbeRexApplication
import com.pelberex.worldofslots.R

class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i(LOG_TAG, "onReceive");
        if (context == null || intent == null) {
            return
        }
        var nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // getExtras is null for an intent with no extras, and the !! then throws; both intents
        // built by Notifications put extras.
        var extras = intent.getExtras()!!
        // -1 is used when the id extra is missing.
        val idNotif = extras.getInt(EXTRAS_ID_NOTIF, -1)
        Log.i(LOG_TAG, "onReceive #" + idNotif);

        // Check notification expires
        if (extras.getBoolean(EXTRAS_EXPIRES, false)) {
            // Remove from shade
            Log.i(LOG_TAG, "notification #" + idNotif + " was expired!");
            // Cancelling by the same id that doNotify posted under removes that notification from
            // the shade.
            nm.cancel(idNotif)
            return
        }

        val sTitle = extras.getString(EXTRAS_TITLE)
        val sMessage = extras.getString(EXTRAS_MESSAGE)

        if (sTitle == null && sMessage == null) {
            Log.i(LOG_TAG, "onReceive() - NULLS")
            return
        }

        Log.i(LOG_TAG, "onReceive(). #" + intent.action + ";  title:" + sTitle + "; message:" + sMessage)
        val launchIntent = PelbeRexApplication.getLaunchIntent()
        // The id and the channel id are passed along to the launched activity.
        launchIntent.putExtra(EXTRAS_ID_NOTIF, idNotif)
        launchIntent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getString(R.string.notif_channel_id))

        // Using idNotif as the request code gives each id its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when one for that id already exists.
        val pendingIntent =
            PendingIntent.getActivity(context, idNotif, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        Log.i(LOG_TAG, "pendingIntent.hash=" + pendingIntent.hashCode())

        // Posting runs on a new thread, so onReceive returns before the notification is shown.
        Thread {
            doNotify(context, nm, idNotif, sTitle!!, sMessage!!, pendingIntent)
        }.start()
    }

    /**
     * Posting under idNotify replaces any notification already shown with that id. setAutoCancel
     * removes the notification when it is tapped, and BigTextStyle shows the full message when it
     * is expanded.
     */
    private fun doNotify(
        context: Context, notificationManager: NotificationManager,
        idNotify: Int, title: String, message: String, pendingIntent: PendingIntent
    ) {
        Log.i(LOG_TAG, "doNotify() - START");
        val pushNotificationChannelId = context.getString(R.string.notif_channel_id);
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, pushNotificationChannelId).
                setSmallIcon(R.drawable.notif_small_icon).
                setContentIntent(pendingIntent).
                setContentTitle(title).
                setContentText(message).
                setStyle(NotificationCompat.BigTextStyle().bigText(message)).
                setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_notif_large)).
                setPriority(NotificationCompat.PRIORITY_DEFAULT).
                setWhen(System.currentTimeMillis()).
                setAutoCancel(true)
        Log.i(LOG_TAG, "doNotify() - builder.build()");
        val notif: Notification = builder.build()
        Log.i(LOG_TAG, "doNotify() - notificationManager.notify(" + idNotify + ", notification)")
        notificationManager.notify(idNotify, notif)
        Log.i(LOG_TAG, "doNotify() - END");
    }

    companion object {
        private const val LOG_TAG = "NotificationReceiver"
        const val EXTRAS_ID_NOTIF = "idNotif"
        const val EXTRAS_MESSAGE = "Message"
        const val EXTRAS_TITLE = "Title"
        const val EXTRAS_EXPIRES = "sExpires"
        /**
         * Creates the channel only on API 26 and later and only when it is missing, so repeated
         * calls change nothing; below API 26 it does nothing.
         */
        fun checkCreateNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationChannelId = context.getString(R.string.notif_channel_id)
                if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                    val notificationChannel = NotificationChannel(
                        notificationChannelId,
                        context.getString(R.string.notif_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }
    }
}
