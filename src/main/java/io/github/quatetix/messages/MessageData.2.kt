package io.github.quatetix.messages

import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils

fun Context.granted(permission: String) =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

fun Context.smsRole() =
    getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)

// Splits a comma- or semicolon-separated list into distinct normalized phone numbers.
fun recipients(input: String) = input.takeIf {
    // Overlong or control-character input becomes null here and ends in the generic exception at
    // the bottom.
    it.length <= 1_000 && it.none(Char::isISOControl)
}?.split(',', ';')?.map(String::trim)
    ?.filter(String::isNotEmpty)
    ?.also { require(it.size in 1..20) { "Enter up to 20 phone numbers." } }
    ?.map {
        require(it.length <= 80 && it.all { character -> character.isDigit() || character in "+ -()." }) {
            "Enter a phone number, including its country code when needed."
        }
        val normalized = PhoneNumberUtils.normalizeNumber(it)
        // A plus sign may appear once, and only as the first character.
        require(normalized.length in 2..30 && normalized.count { character -> character == '+' } <= 1 &&
            (!normalized.contains('+') || normalized.startsWith('+'))
        ) { "Enter a valid phone number." }
        normalized
    }?.distinct() ?: throw IllegalArgumentException("Enter valid phone numbers.")

fun messageUri(uri: String) = Uri.parse(uri).also {
    require(it.scheme == "content" && it.authority in listOf("sms", "mms") &&
        it.pathSegments.size == 1 && it.lastPathSegment?.toLongOrNull() != null
    )
}
