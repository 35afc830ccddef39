/*
 * Immutable conversation summary: addresses, name, preview, date, unread flag, count and
 * attachment.
 */
package io.github.quatetix.messages

data class Chat(
    val id: Long,
    val addresses: List<String>,
    val name: String,
    val preview: String,
    val date: Long,
    val unread: Boolean,
    val count: Int,
    val attachment: Boolean
)
