/*
 * Posts and clears the app's notifications. incoming posts one notification per message thread,
 * read cancels it, and failure posts a single delivery alert. Each of these calls manager first,
 * so the channel a notification uses is registered before it is posted. The tag and id pair
 * "thread:<id>" and 1 links incoming to read, so the two must change together.
 */
package io.github.quatetix.messages

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object MessageNotifications {
    /**
     * Runs on every call and registers both channels each time; re-registering an existing channel
     * id does not reset the user's settings for it.
     */
    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java).apply {
        createNotificationChannel(
            NotificationChannel("messages", "New messages", NotificationManager.IMPORTANCE_HIGH)
        )
        createNotificationChannel(
            NotificationChannel("delivery", "Delivery issues", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Returns without posting if the permission is missing or the "notifications" setting is off.
     * That setting counts as on when it was never saved.
     */
    fun incoming(context: Context, thread: Long, sender: String, body: String) {
        val manager = manager(context)
        if (!granted(context, Manifest.permission.POST_NOTIFICATIONS) ||
            !context.getSharedPreferences("messages-settings", Context.MODE_PRIVATE)
                .getBoolean("notifications", true)
        ) return
        // Every thread uses request code 0, but the thread URI in the data makes each intent
        // distinct, so FLAG_UPDATE_CURRENT does not overwrite another thread's tap target.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setAction("OPEN_THREAD")
                .setData(Uri.parse("aurora-messages://thread/$thread")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // If the lookup throws, the raw sender string is shown instead.
        val name = runCatching { MessageData(context).name(sender) }.getOrDefault(sender)
        val preview = context.getSharedPreferences("messages-settings", Context.MODE_PRIVATE)
            .getBoolean("notification-preview", false)
        // On a secure lock screen this version is shown in place of the full one, so neither the
        // sender nor the text appears there.
        val private = Notification.Builder(context, "messages")
            .setSmallIcon(R.drawable.ic_aurora_notification)
            .setContentTitle("Aurora Messages")
            .setContentText("New message")
            .build()
        // Each thread has its own tag and a fixed id of 1, so a second message in thread 7
        // replaces the "thread:7" notification instead of adding another.
        manager.notify(
            "thread:$thread",
            1,
            Notification.Builder(context, "messages")
                .setSmallIcon(R.drawable.ic_aurora_notification)
                .setContentTitle(
                    if (preview) {
                        name
                    } else {
                        "New message"
                    }
                )
                .setContentText(if (preview) body.take(200) else "Open Aurora Messages to read it")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(private)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build()
        )
    }

    /**
     * Uses the same tag and id as incoming, which is what lets this remove that thread's
     * notification.
     */
    fun read(context: Context, thread: Long) = manager(context).cancel("thread:$thread", 1)

    /**
     * Checks only the permission, not the "notifications" setting. The fixed tag and id 2 make
     * repeated failures update one notification.
     */
    fun failure(context: Context) {
        val manager = manager(context)
        if (!granted(context, Manifest.permission.POST_NOTIFICATIONS)) return
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).setAction("DELIVERY_STATUS"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        manager.notify(
            "delivery",
            2,
            Notification.Builder(context, "delivery")
                .setSmallIcon(R.drawable.ic_aurora_notification)
                .setContentTitle("Message needs attention")
                .setContentText("Open Messages to review its delivery status.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
        )
    }
}
