/*
 * Draft keyed by its string id; every other field defaults to empty or zero.
 */
package io.github.quatetix.messages

data class Draft(val id: String, val thread: Long = 0, val address: String = "", val body: String = "", val image: String = "", val recipientNames: Map<String, String> = emptyMap())
