/*
 * Checks the input guards in isolation: MmsCodec resolving names under filesDir/carrier,
 * MmsCodec.parse refusing bad byte arrays, and IncomingJournal.stage enforcing its size limits and
 * de-duplicating repeated broadcasts.
 */
package io.github.quatetix.messages

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the send, download and receive jobs: carrier file names, PDU limits, the incoming journal. */
@RunWith(RobolectricTestRunner::class)
class CodecJournalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun carrierFileNamesStayInsideTheCarrierDirectory() {
        assertEquals(File(context.filesDir, "carrier/a-1.pdu"), MmsCodec.file(context, "a-1.pdu"))
        // The rejected names in turn climb out of the directory, reach into a subdirectory, lack
        // the .pdu suffix, or have nothing before the suffix.
        for (name in listOf("../a.pdu", "a/b.pdu", "a.txt", ".pdu")) {
            assertThrows(name, IllegalArgumentException::class.java) { MmsCodec.file(context, name) }
        }
    }

    @Test
    fun parseRejectsEmptyOversizedAndUnreadablePdus() {
        // An empty array, one byte over MAX_PDU, and three bytes that form no PDU all throw
        // IllegalArgumentException.
        for (bytes in listOf(ByteArray(0), ByteArray(MmsCodec.MAX_PDU + 1), byteArrayOf(1, 2, 3))) {
            assertThrows(IllegalArgumentException::class.java) { MmsCodec.parse(bytes) }
        }
    }

    @Test
    fun journalBoundsItsPacketsAndStagesARepeatedBroadcastOnce() {
        fun sms(vararg pdus: ByteArray) = Intent().putExtra("pdus", arrayOf(*pdus)).putExtra("subscription", 1)
        // An SMS with no pdus, one with 257 of them, and an MMS over 5 MiB are all refused.
        assertThrows(IllegalArgumentException::class.java) { IncomingJournal.stage(context, sms(), "SMS") }
        assertThrows(IllegalArgumentException::class.java) {
            IncomingJournal.stage(context, sms(*Array(257) { byteArrayOf(1) }), "SMS")
        }
        assertThrows(IllegalArgumentException::class.java) {
            IncomingJournal.stage(context, Intent().putExtra("data", ByteArray(5 * 1024 * 1024 + 1)), "MMS")
        }
        IncomingJournal.stage(context, sms(byteArrayOf(1, 2)), "SMS")
        IncomingJournal.stage(context, sms(byteArrayOf(1, 2)), "SMS")
        // Two identical broadcasts stage one json file, and changing only the subscription counts
        // as new, so the count is 2.
        IncomingJournal.stage(context, sms(byteArrayOf(1, 2)).putExtra("subscription", 2), "SMS")
        assertEquals(2, File(context.filesDir, "incoming").listFiles()!!.count { it.extension == "json" })
    }
}
