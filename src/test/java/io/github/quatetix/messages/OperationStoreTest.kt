/*
 * Tests OperationStore, the SQLite store behind sending, receiving and drafts, on a fresh database
 * per test. Operations are created with a kind, subscription and part count; per-part results then
 * drive their state, and statuses turns the newest operation of a message into a status line.
 * Receipts are fingerprints reserved before an incoming message is stored and bound to its URI
 * afterwards. The last test writes version 1 and 2 schemas by hand and checks that opening the
 * store upgrades them.
 */
package io.github.quatetix.messages

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 17 (delivery store) and the rules the send, receive and draft jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class OperationStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = OperationStore(context)

    @Test
    fun partResultsFirstReportWinsAnyFailedPartFailsTheWholeAndDeliveryCounts() {
        // Result codes here use -1, the value of Activity.RESULT_OK, for success and 1 for a
        // failure; the last argument says whether the report is a delivery report.
        val op = store.create("", "SMS", 1, parts = 2)
        assertEquals("SENDING", store.results(op.token, 0, -1, false))
        // The first report for a part wins: part 0 already succeeded, so this later failure
        // changes nothing.
        assertEquals("SENDING", store.results(op.token, 0, 1, false))
        // A part number outside 0 until parts is rejected with null.
        assertNull(store.results(op.token, 2, -1, false))
        // With both parts sent the whole operation becomes SENT.
        assertEquals("SENT", store.results(op.token, 1, -1, false))
        store.results(op.token, 0, -1, true)
        assertFalse(store.delivered(op.token))
        store.results(op.token, 1, -1, true)
        // delivered turns true only once every part has a delivery report.
        assertTrue(store.delivered(op.token))
        val failing = store.create("", "SMS", 1, parts = 2)
        assertEquals("FAILED", store.results(failing.token, 1, 1, false))
        // After one part has failed, later reports return null and the whole stays FAILED.
        assertNull(store.results(failing.token, 0, -1, false))
        assertEquals("FAILED", store.get(failing.token)!!.state)
    }

    @Test
    fun statusesShowTheNewestOperationOfAMessageUnlessItsIdentityDiffers() {
        val uri = "content://sms/7"
        store.state(store.create(uri, "SMS", 1).token, "FAILED")
        val message = Message(Uri.parse(uri), 1, "+15551234", "Hi", 1, false, "Sending")
        // The failed operation on this message's URI shows as the text asking for review before
        // any retry.
        assertEquals(mapOf(uri to "Not sent · review before retry"), store.statuses(listOf(message)))
        store.create(uri, "SMS", 1)
        // A newer operation for the same URI starts out QUEUED and hides the older failed one.
        assertEquals(mapOf(uri to "Queued"), store.statuses(listOf(message)))
        // When the message's identity differs from the operation's, the message gets no status at
        // all.
        assertEquals(emptyMap<String, String>(), store.statuses(listOf(message.copy(identity = "other"))))
    }

    @Test
    fun claimMovesAQueuedDueOperationOnce() {
        val op = store.create("", "ACK", 1)
        // A due QUEUED operation can be claimed once; the second claim fails because the first
        // moved it on.
        assertTrue(store.claim(op.token))
        assertFalse(store.claim(op.token))
        val later = store.create("", "ACK", 1)
        store.state(later.token, "QUEUED", retryAt = System.currentTimeMillis() + 60_000)
        assertFalse(store.claim(later.token))
        // An operation whose retry time lies a minute ahead cannot be claimed yet, but pending
        // still lists it.
        assertEquals(listOf(later.token), store.pending().map { it.token })
    }

    @Test
    fun receiptsAreReservedOnceAndReleasedOnlyWithoutAUri() {
        // null means no reservation; a reservation not yet bound to a URI reads as "".
        assertNull(store.receipt("a"))
        assertTrue(store.reserve("a"))
        // Reserving the same fingerprint twice fails, which is what keeps one incoming message
        // from being stored twice.
        assertFalse(store.reserve("a"))
        assertEquals("", store.receipt("a"))
        store.release("a")
        assertNull(store.receipt("a"))
        store.reserve("b")
        store.received("b", "content://sms/1")
        // Once a URI is recorded, release keeps the receipt, so the stored message stays known.
        store.release("b")
        assertEquals("content://sms/1", store.receipt("b"))
    }

    @Test
    fun blankDraftsAreDeletedAndNamesCapped() {
        // 25 names of 300 characters each, beyond both caps.
        val names = (1..25).associate { "+1555000$it" to "n".repeat(300) }
        store.saveDraft(Draft("d", 4, "+15551234", "Hi", recipientNames = names))
        val saved = store.draft(4)!!
        // Saving caps the map at 20 entries and each name at 200 characters.
        assertEquals(20, saved.recipientNames.size)
        assertEquals(200, saved.recipientNames.values.first().length)
        // A blank address (spaces only) with an empty body deletes the draft instead of saving it.
        store.saveDraft(saved.copy(address = " ", body = ""))
        assertNull(store.draft(4))
        assertTrue(store.drafts().isEmpty())
    }

    @Test
    fun job17UpgradesVersionOneAndTwoDatabases() {
        for (version in 1..2) {
            context.deleteDatabase("delivery.sqlite3")
            // The database is built by hand in the old schema and its version set last, so
            // OperationStore sees an old file and must upgrade it.
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("delivery.sqlite3").apply { parentFile!!.mkdirs() }, null).use { db ->
                val identity = if (version == 2) ", identity TEXT NOT NULL DEFAULT ''" else ""
                db.execSQL("CREATE TABLE operations(token TEXT PRIMARY KEY, uri TEXT NOT NULL, kind TEXT NOT NULL, subscription INTEGER NOT NULL, state TEXT NOT NULL, parts INTEGER NOT NULL, error TEXT NOT NULL DEFAULT '', location TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL, retry_at INTEGER NOT NULL DEFAULT 0$identity)")
                db.execSQL("CREATE TABLE results(token TEXT NOT NULL REFERENCES operations(token) ON DELETE CASCADE, part INTEGER NOT NULL, sent INTEGER, delivered INTEGER, PRIMARY KEY(token,part))")
                db.execSQL("CREATE TABLE receipts(fingerprint TEXT PRIMARY KEY, uri TEXT)")
                db.execSQL("CREATE TABLE drafts(id TEXT PRIMARY KEY, thread INTEGER NOT NULL, address TEXT NOT NULL, body TEXT NOT NULL, image TEXT NOT NULL DEFAULT '')")
                db.execSQL("INSERT INTO operations(token,uri,kind,subscription,state,parts,created) VALUES('t','content://sms/1','SMS',1,'SENDING',1,1)")
                db.execSQL("INSERT INTO drafts(id,thread,address,body) VALUES('d',3,'+15551234','Hi')")
                db.version = version
            }
            val upgraded = OperationStore(context)
            // A version 1 operation left SENDING comes back as UNKNOWN, while version 2 keeps its
            // state.
            assertEquals(if (version == 1) "UNKNOWN" else "SENDING", upgraded.get("t")!!.state)
            // Drafts from before recipient names were stored come back with an empty map.
            assertEquals(emptyMap<String, String>(), upgraded.draft(3)!!.recipientNames)
            // Closing releases the file before the next round deletes it.
            upgraded.close()
        }
    }
}
