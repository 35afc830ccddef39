/*
 * Immutable record of one operation's fields; as a data class it gets value equality and copy for
 * changing single fields.
 */
package io.github.quatetix.messages

internal data class Operation(
    val token: String,
    val uri: String,
    val kind: String,
    val subscription: Int,
    val state: String,
    val parts: Int,
    val error: String,
    val location: String,
    val file: String,
    val created: Long,
    val retryAt: Long,
    val identity: String,
)
