/*
 * Delegates name resolution for a chunk of chats to data, passing the cancellation signal.
 */
package io.github.quatetix.messages

import android.os.CancellationSignal

internal suspend fun MessagesModel.resolveNames(chunk: List<Chat>, cancel: CancellationSignal): List<Chat> =
    data.resolveNames(chunk, cancel)
