/*
 * Checks local notifications from end to end. They are scheduled through the bridge, their alarms
 * are fired by hand at NotificationBroadcastReceiver, and the test checks what NotificationManager
 * then shows. It also checks that a push message schedules a notification in the same way. Alarms
 * and notifications are read through Robolectric shadows of the system services.
 */
package com.pelberex.worldofslots

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.pelberex.worldofslots.notifications.NotificationBroadcastReceiver
import com.pelberex.worldofslots.utils.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** Fires an alarm at the receiver that it names and waits for the receiver's thread. */
    private fun fire(alarm: Int, shown: Int) {
        // The alarm's saved intent goes straight into onReceive, so no alarm time has to pass.
        NotificationBroadcastReceiver().onReceive(context, shadowOf(alarms.scheduledAlarms[alarm].operation).savedIntent)
        val until = System.currentTimeMillis() + 5000
        // Polls every 10 ms until the count matches or 5000 ms have passed; the assert then
        // reports a timeout as a wrong count.
        while (notifications.size() != shown && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(shown, notifications.size())
    }

    @Test
    fun scheduledNotificationsShowThenExpire() {
        val page = Page()
        // Bonus: id 7, shown after 60 s and expiring 300 s later; Daily: id 8, with no delay and
        // no duration.
        page.bridge.notificationsSchedule("[{\"id\":7,\"title\":\"Bonus\",\"message\":\"Free spins!\",\"delay\":60,\"duration\":300}," +
            "{\"id\":8,\"title\":\"Daily\",\"message\":\"Come back\",\"delay\":0,\"duration\":0}]")
        val triggers = alarms.scheduledAlarms.map { it.triggerAtMs }
        assertEquals(3, triggers.size) // two shows and the first one's expiry
        // The expiry is the latest trigger and the next latest is the Bonus show, so the gap is
        // the duration, 300 s = 300_000 ms; Daily's zero duration adds no expiry alarm.
        assertEquals(300_000L, triggers.max() - triggers.filter { it != triggers.max() }.max())

        // Alarms are found by their extras because this test does not fix their order.
        val show = alarms.scheduledAlarms.indexOfFirst { shadowOf(it.operation).savedIntent.getStringExtra("Title") == "Bonus" }
        fire(show, 1)
        val notification = notifications.getNotification(7)
        assertEquals("Bonus", shadowOf(notification).contentTitle)
        assertEquals("Free spins!", shadowOf(notification).contentText)
        // Tapping the notification opens MainActivity with the notification id in the extra
        // idNotif.
        val launch = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(7, launch.getIntExtra("idNotif", -1))

        // Firing the expiry alarm takes the Bonus notification down again.
        fire(alarms.scheduledAlarms.indexOfFirst { shadowOf(it.operation).savedIntent.getBooleanExtra("sExpires", false) }, 0)

        fire(alarms.scheduledAlarms.indexOfFirst { shadowOf(it.operation).savedIntent.getStringExtra("Title") == "Daily" }, 1)
        // Unscheduling clears both the Daily notification now shown and every pending alarm.
        page.bridge.notificationsUnscheduleAll()
        assertEquals(0, notifications.size())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiverPostsNothingWithoutText() {
        // Only an id is given, with no title or message; there is no count to wait for, so a fixed
        // 100 ms sleep gives the receiver's thread time to run.
        NotificationBroadcastReceiver().onReceive(context, Intent().putExtra(NotificationBroadcastReceiver.EXTRAS_ID_NOTIF, 3))
        Thread.sleep(100)
        assertEquals(0, notifications.size())
    }

    @Test
    fun pushMessageSchedulesANotification() {
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        // Data without a message key schedules nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("campaign", "x") }))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // The message value is notification JSON, scheduled as one alarm that carries its
            // title.
            putString("message", "{\"title\":\"Jackpot\",\"message\":\"Spin now\",\"delay\":10}")
        }))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals("Jackpot", shadowOf(alarm.operation).savedIntent.getStringExtra("Title"))
    }
}
