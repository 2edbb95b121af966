/*
 * Receives push messages. When the data map has a "message" entry, that entry is parsed as a JSON
 * object into NotificationData and handed to Notifications for scheduling. Missing optional keys
 * fall back to defaults: a generated id from a shared counter, and zero for delay and period.
 */
package com.pelberex.worldofslots.utils

import android.util.Log
import com.pelberex.worldofslots.notifications.NotificationData
import com.pelberex.worldofslots.notifications.Notifications
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        private const val TAG = "FirebaseMsgService"
        private const val EXTRAS_MESSAGE = "message"

        private const val KEY_ID = "notify_id"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_DELAY = "delay"
        private const val KEY_PERIOD = "period"
        /**
         * Lives in the companion, so it is shared by all service instances and generated ids keep
         * advancing across messages.
         */
        private var nextId: AtomicInteger = AtomicInteger()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val from = message.from
        val data = message.data
        // Indented by two spaces only so the log line below is readable.
        val jsonData = JSONObject(data).toString(2)

        Log.i(TAG, "onMessageReceived from: $from")
        Log.i(TAG, "onMessageReceived data: $jsonData")

        if (data.containsKey(EXTRAS_MESSAGE)) {
            val notify = Notifications(this)
            val msg = data[EXTRAS_MESSAGE]!!
            // If the string is malformed, or has no title or message, parseMessage throws and
            // nothing here catches it.
            notify.schedule(parseMessage(msg))
        }
    }

    @Throws(JSONException::class)
    private fun parseMessage(msgJson: String): NotificationData {
        val obj = JSONObject(msgJson)
        // Without notify_id the id cycles through 100..199. For example, the first call gives 1 %
        // 100 + 100 = 101, and the hundredth call gives 100.
        val id = if(obj.has(KEY_ID))
            obj.getInt(KEY_ID)
        else
            ((nextId.incrementAndGet() % 100) + 100)
        val title = obj.getString(KEY_TITLE)
        val message = obj.getString(KEY_MESSAGE)
        val delay = if(obj.has(KEY_DELAY)) obj.getInt(KEY_DELAY) else 0
        val period = if(obj.has(KEY_PERIOD)) obj.getInt(KEY_PERIOD) else 0

        return NotificationData(id, title, message, delay, period)
    }
}
