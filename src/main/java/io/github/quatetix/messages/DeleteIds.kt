/*
 * Deletes ids one by one, checking for cancellation before each, and returns only those whose
 * delete call finished without throwing.
 */
package io.github.quatetix.messages

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.deleteIds(model: MessagesModel, ids: Set<Long>): Set<Long> = buildSet {
    ids.forEach { id ->
        ensureActive()
        try {
            model.data.delete(id)
            add(id)
            // Notification errors are swallowed, so the id stays in the result.
            runCatching { MessageNotifications.read(model.getApplication<Application>(), id) }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
        }
    }
}
