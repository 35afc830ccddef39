/*
 * Searches contacts on the IO dispatcher after a short delay, and publishes the results only while
 * the search is still current: same draft session, same signal, and contacts permission granted.
 */
package io.github.quatetix.messages

import android.app.Application
import android.os.CancellationSignal
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun MessagesModel.searchContacts(session: Int, cancel: CancellationSignal, requested: String) {
    try {
        // Short pause so that a newer search can cancel this one before it queries contacts.
        delay(120)
        val result = withContext(Dispatchers.IO) { data.contacts(requested, cancel) }
        coroutineContext.ensureActive()
        if (session == draftSession && contactSignal === cancel &&
            granted(getApplication<Application>(), "android.permission.READ_CONTACTS")) people = result
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        // No error is shown once the signal is cancelled, because that failure is expected.
        if (!cancel.isCanceled) contactsError = "Contacts could not be searched. Enter a phone number or try again."
    } finally {
        // Only the current search clears the busy flag, so a stale search cannot hide a newer
        // search's progress.
        if (contactSignal === cancel) contactsBusy = false
    }
}
