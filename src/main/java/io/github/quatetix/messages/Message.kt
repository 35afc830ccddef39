/*
 * Holds one message with its thread, sender address, state and attachments. Optional fields
 * default to empty or false.
 */
package io.github.quatetix.messages

import android.net.Uri

data class Message(
    val uri: Uri,
    val thread: Long,
    val address: String,
    val body: String,
    val date: Long,
    val incoming: Boolean,
    val state: String,
    val attachments: List<Attachment> = emptyList(),
    val downloadable: Boolean = false,
    val identity: String = "",
)
