/*
 * Checks that MessageNotifications.incoming posts a notification shaped by two switches in the
 * "messages-settings" preferences: "notification-preview", which lets sender and body show, and
 * "notifications", which turns posting off. shown() reads the title and text of every notification
 * still posted, so each assertion sees the combined effect of the calls made before it.
 */
package io.github.quatetix.messages

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The incoming-message notification follows the notifications and message-preview settings. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val settings = context.getSharedPreferences("messages-settings", Context.MODE_PRIVATE)

    /**
     * getCharSequence(...).toString() gives "null" rather than failing when a notification has no
     * text.
     */
    private fun shown() = manager.allNotifications.map {
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun titleAndTextFollowThePreviewAndNotificationSettings() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MessageNotifications.incoming(context, 1, "+15551234", "Lunch?")
        // By default the preview is off, so neither the sender nor the body appears.
        assertEquals(listOf("New message" to "Open Aurora Messages to read it"), shown())
        settings.edit { putBoolean("notification-preview", true) }
        MessageNotifications.incoming(context, 1, "+15551234", "Lunch?")
        // Posting again for thread 1 replaced the first notification instead of adding a second,
        // so the list still has one entry.
        assertEquals(listOf("+15551234" to "Lunch?"), shown())
        // Cancels thread 1's notification first, so the empty list below proves that thread 2's
        // message was not posted at all.
        MessageNotifications.read(context, 1)
        settings.edit { putBoolean("notifications", false) }
        MessageNotifications.incoming(context, 2, "+15551234", "Lunch?")
        assertEquals(emptyList<Pair<String?, String>>(), shown())
    }
}
