/*
 * Splits a comma or semicolon separated recipient field into entries, showing the recipientNames
 * name for an entry only when recipients returns exactly one value for it.
 */
package io.github.quatetix.messages

internal fun String.substringBeforeLastRecipient(): String {
    val separator = indexOfLast { it == ',' || it == ';' }
    // With no separator the index is -1, so the prefix is empty; for example, "a, b" yields "a, ".
    val prefix = substring(0, separator + 1)
    return if (prefix.isEmpty()) "" else "${prefix.trimEnd()} "
}

internal fun Draft.recipientChips(): List<Pair<String, String>> {
    return address.split(',', ';').dropLast(1)
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map { value -> value to (runCatching { recipients(value).single() }.getOrNull()?.let(recipientNames::get) ?: value) }
}

internal fun Draft.displayRecipients(): String {
    return address.split(',', ';').mapNotNull { value ->
        value.trim().takeIf(String::isNotEmpty)?.let { raw ->
            runCatching { recipients(raw).single() }.getOrNull()?.let(recipientNames::get) ?: raw
        }
    }.joinToString(", ")
}
