package io.github.quatetix.messages

import android.app.Application

/** Requeues a failed message through the carrier. */
suspend fun retryMessage(model: MessagesModel, message: Message) {
    // A new CarrierTransport is built per call; only message.uri identifies what is retried.
    CarrierTransport(model.getApplication<Application>()).retry(message.uri)
}
