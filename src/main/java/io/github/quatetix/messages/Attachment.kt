/*
 * Holds one attachment as a content Uri, its MIME type and a name.
 */
package io.github.quatetix.messages

import android.net.Uri

data class Attachment(val uri: Uri, val mime: String, val name: String)
