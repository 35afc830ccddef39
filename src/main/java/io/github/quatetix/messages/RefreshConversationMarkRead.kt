/*
 * Marks the conversation read in the data layer, then passes its id to MessageNotifications.read
 * with the application context.
 */
package io.github.quatetix.messages

import android.app.Application

/** Marks the open conversation read. */
suspend fun refreshConversationMarkRead(model: MessagesModel, current: Long) {
    model.data.markRead(current)
    MessageNotifications.read(model.getApplication<Application>(), current)
}
