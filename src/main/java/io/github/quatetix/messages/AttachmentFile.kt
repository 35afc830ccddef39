/*
 * Passes the application context and attachment URI to MmsCodec.image, returning its string.
 */
package io.github.quatetix.messages

import android.app.Application
import android.net.Uri

internal suspend fun MessagesModel.attachmentFile(uri: Uri): String =
    MmsCodec.image(getApplication<Application>(), uri)
