package io.github.quatetix.messages

import android.os.CancellationSignal

/** Loads another page of history. */
suspend fun refreshConversationMessages(model: MessagesModel, current: Long, pageLimit: Int, cancel: CancellationSignal): List<Message> = model.data.messages(current, pageLimit, cancel)
