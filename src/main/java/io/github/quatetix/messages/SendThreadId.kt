package io.github.quatetix.messages

import android.app.Application
import android.net.Uri

/** Reads the thread id of a queued message. */
suspend fun sendThreadId(model: MessagesModel, uri: Uri): Long? =
    model.getApplication<Application>().contentResolver.query(uri, arrayOf("thread_id"), null, null, null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else null }
