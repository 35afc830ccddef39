package io.github.quatetix.messages

import android.os.CancellationSignal

/** Loads the first history page. */
suspend fun refreshConversationHistory(model: MessagesModel, current: Long, firstLimit: Int, cancel: CancellationSignal): List<Message> = model.data.messages(current, firstLimit, cancel)
