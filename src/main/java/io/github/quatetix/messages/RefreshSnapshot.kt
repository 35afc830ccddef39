/*
 * Fetches chats capped at limit, then drafts, then sims, into one triple.
 */
package io.github.quatetix.messages

import android.os.CancellationSignal

internal suspend fun MessagesModel.refreshSnapshot(cancel: CancellationSignal): Triple<List<Chat>, List<Draft>, List<Sim>> =
    Triple(data.chats(limit, cancel), store.drafts(), data.sims())
