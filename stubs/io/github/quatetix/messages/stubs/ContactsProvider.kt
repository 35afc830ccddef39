// Stands in for Android's Contacts provider (com.android.contacts): phone lookup by number and the phone
// numbers list with its filter, over the contacts added with add().
package io.github.quatetix.messages.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private val people = mutableListOf<Pair<String, String>>()

    /** Adds a contact with one phone number. */
    fun add(name: String, number: String) {
        synchronized(people) { people += name to number }
        context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
    }

    override fun onCreate() = true

    // phone_lookup/<number> (display_name); data/phones and data/phones/filter/<text> (display_name, data1, sort_key)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // Selection, its arguments and the sort order are ignored and rows always come by
            // lowercase name, while Android's contacts provider applies them.
            val s = uri.pathSegments
            val text = if (s.size > 1 && s[s.size - 2] in listOf("phone_lookup", "filter")) s.last() else null
            synchronized(people) { people.sortedBy { it.first.lowercase() } }.filter { (name, number) ->
                when {
                    text == null -> true
                    s[0] == "phone_lookup" -> PhoneNumberUtils.compare(number, text)
                    else -> name.split(' ').any { it.startsWith(text, true) } ||
                        text.any(Char::isDigit) && PhoneNumberUtils.normalizeNumber(number).contains(PhoneNumberUtils.normalizeNumber(text))
                }
            }.forEach { (name, number) ->
                addRow(columnNames.map { mapOf("display_name" to name, "data1" to number, "number" to number, "sort_key" to name)[it] })
            }
        }

    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing and return null or 0, while Android's contacts provider stores them.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
