package io.github.quatetix.messages

import android.app.Application
import android.net.Uri

/** Queues a carrier message for delivery. */
suspend fun sendQueue(model: MessagesModel, draft: Draft): Uri = CarrierTransport(model.getApplication<Application>())
    .queue(draft.address, draft.body, draft.image, model.subscription)
