/*
 * Clears a notification for each id the data layer reports read, then returns those ids.
 */
package io.github.quatetix.messages

import android.app.Application

internal fun MessagesModel.markRead(ids: Set<Long>?): Set<Long> {
    val read = data.markThreadsRead(ids)
    read.forEach { MessageNotifications.read(getApplication<Application>(), it) }
    return read
}
