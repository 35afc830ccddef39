package io.github.quatetix.messages

import android.os.CancellationSignal

/** Reads the conversation header, pending draft, and message statuses. */
suspend fun refreshConversationSnapshot(
    known: Chat?,
    model: MessagesModel,
    current: Long,
    cancel: CancellationSignal,
    history: List<Message>,
): Triple<Chat?, Draft?, Map<String, String>> = Triple(
    known?.let { model.data.resolveNames(listOf(it), cancel).single() } ?: model.data.chat(current, cancel),
    if (model.draft == null) model.store.draft(current) else null,
    model.store.statuses(history),
)
