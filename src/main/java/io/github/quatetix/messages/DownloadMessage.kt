/*
 * Starts a carrier download for the message URI through a new CarrierTransport.
 */
package io.github.quatetix.messages

import android.app.Application

internal fun MessagesModel.downloadMessage(message: Message) {
    CarrierTransport(getApplication<Application>()).download(message.uri)
}
