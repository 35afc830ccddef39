/*
 * Tests the recipient rules of composing. recipients() splits and normalizes a typed address line
 * and throws IllegalArgumentException whose message is the error shown to the user.
 * MessagesModel's contact choosing, chip removal and query editing all rewrite the draft's address
 * text in place.
 */
package io.github.quatetix.messages

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recipient rules of the compose job: parsing and its messages, and the model's recipient editing. */
@RunWith(RobolectricTestRunner::class)
class RecipientRulesTest {
    @Test
    fun recipientsAreNormalizedDistinctAndExplained() {
        // Commas and semicolons separate entries, punctuation and spaces are dropped, a repeat of
        // +15551234 is dropped, and the trailing comma adds nothing.
        assertEquals(listOf("+15551234", "5559876"), recipients("+1 (555) 1234; 555-9876, +15551234,"))
        fun message(input: String) = assertThrows(IllegalArgumentException::class.java) { recipients(input) }.message
        // Input with only separators yields no number and gets the same message as too many
        // numbers.
        assertEquals("Enter up to 20 phone numbers.", message(" , ;"))
        assertEquals("Enter up to 20 phone numbers.", message((1..21).joinToString(",") { "55512$it" }))
        assertEquals("Enter a phone number, including its country code when needed.", message("Ada"))
        assertEquals("Enter a valid phone number.", message("1"))
        // A newline does not separate entries, so "555\n1234" is one invalid entry.
        assertEquals("Enter valid phone numbers.", message("555\n1234"))
    }

    @Test
    fun contactsAndChipsEditTheDraftAddress() {
        val model = MessagesModel(ApplicationProvider.getApplicationContext<Application>(), SavedStateHandle())
        // The trailing "jo" is the query still being typed.
        model.compose(address = "+15551234, jo")
        // The chosen contact replaces the partial query with its normalized number plus ", " and
        // records the name "Jo" for its chip.
        model.chooseContact("+1 555 9876", name = "Jo")
        assertEquals("+15551234, +15559876, ", model.draft!!.address)
        assertEquals(listOf("+15551234" to "+15551234", "+15559876" to "Jo"), model.draft!!.recipientChips())
        model.chooseContact("+15550000", append = true)
        assertEquals("+15551234, +15559876, +15550000, ", model.draft!!.address)
        model.changeRecipientQuery("55")
        model.removeRecipient(0)
        // The first chip is removed and the query "55" stays at the end after the last separator.
        assertEquals("+15559876, +15550000,  55", model.draft!!.address)
        assertEquals("Jo, +15550000, 55", model.draft!!.displayRecipients())
        model.chooseContact("Ada")
        // A name instead of a number sets the model's error text rather than throwing.
        assertEquals("Enter a phone number, including its country code when needed.", model.error)
    }
}
