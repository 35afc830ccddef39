/*
 * Keeps durable records of outgoing sends and downloads, per-part carrier results,
 * received-message fingerprints and compose drafts in one SQLite database. An operation is created
 * as QUEUED, picked up through pending, moved to SENDING by claim, and settled by results into
 * SENT or FAILED, with state also able to write any state, error and retry time directly. Only
 * state calls the changed callback, including when results calls it. Receipts use reserve, then
 * received or release, so the same incoming message is claimed only once. statuses turns the
 * newest operation for each message into the text shown in the conversation.
 */
package io.github.quatetix.messages

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.util.UUID

/** Durable send/download state. */
class OperationStore(private val context: Context, private val changed: () -> Unit = {}) :
    SQLiteOpenHelper(context, "delivery.sqlite3", null, 3) {
    // Foreign keys are off by default in SQLite, and without them deleting an operation would
    // leave its results rows behind instead of cascading.
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE operations(token TEXT PRIMARY KEY, uri TEXT NOT NULL, kind TEXT NOT NULL, subscription INTEGER NOT NULL, state TEXT NOT NULL, parts INTEGER NOT NULL, error TEXT NOT NULL DEFAULT '', location TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL, retry_at INTEGER NOT NULL DEFAULT 0, identity TEXT NOT NULL)")
        db.execSQL("CREATE TABLE results(token TEXT NOT NULL REFERENCES operations(token) ON DELETE CASCADE, part INTEGER NOT NULL, sent INTEGER, delivered INTEGER, PRIMARY KEY(token,part))")
        db.execSQL("CREATE TABLE receipts(fingerprint TEXT PRIMARY KEY, uri TEXT)")
        db.execSQL("CREATE TABLE drafts(id TEXT PRIMARY KEY, thread INTEGER NOT NULL, address TEXT NOT NULL, body TEXT NOT NULL, image TEXT NOT NULL DEFAULT '', recipient_names TEXT NOT NULL DEFAULT '{}')")
        db.execSQL("CREATE INDEX pending ON operations(state,retry_at)")
    }

    // Only upgrades from versions 1 or 2 to 3 are accepted; anything else throws. Both paths add
    // recipient_names to drafts, and a version 1 database also gets identity.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        require(oldVersion in 1..2 && newVersion == 3)
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE operations ADD COLUMN identity TEXT NOT NULL DEFAULT ''")
            // Version 1 rows have no identity, so in-flight operations are marked UNKNOWN rather
            // than being retried or reported.
            db.execSQL("UPDATE operations SET state='UNKNOWN',error='Older delivery identity needs review' WHERE state IN ('SENDING','QUEUED')")
        }
        db.execSQL("ALTER TABLE drafts ADD COLUMN recipient_names TEXT NOT NULL DEFAULT '{}'")
    }

    // The token is a random UUID, and the row is read back through get so callers see the stored
    // defaults, such as an empty error and retry_at 0.
    internal fun create(uri: String, kind: String, subscription: Int, parts: Int = 1, location: String = "", file: String = ""): Operation {
        val token = UUID.randomUUID().toString()
        writableDatabase.insertOrThrow("operations", null, values(
            "token" to token, "uri" to uri, "kind" to kind, "subscription" to subscription,
            "state" to "QUEUED", "parts" to parts, "location" to location, "file" to file,
            "created" to System.currentTimeMillis(),
            "identity" to if (uri.isBlank()) "" else MessageData(context).key(uri)
        ))
        return checkNotNull(get(token))
    }

    // Returns null when no row has the token; every column is looked up by name, so column order
    // does not matter.
    internal fun get(token: String): Operation? = readableDatabase.query("operations", null, "token=?", arrayOf(token), null, null, null).use {
        if (!it.moveToFirst()) null else Operation(
            it.getString(it.getColumnIndexOrThrow("token")), it.getString(it.getColumnIndexOrThrow("uri")),
            it.getString(it.getColumnIndexOrThrow("kind")), it.getInt(it.getColumnIndexOrThrow("subscription")),
            it.getString(it.getColumnIndexOrThrow("state")), it.getInt(it.getColumnIndexOrThrow("parts")),
            it.getString(it.getColumnIndexOrThrow("error")), it.getString(it.getColumnIndexOrThrow("location")),
            it.getString(it.getColumnIndexOrThrow("file")), it.getLong(it.getColumnIndexOrThrow("created")),
            it.getLong(it.getColumnIndexOrThrow("retry_at")),
            it.getString(it.getColumnIndexOrThrow("identity"))
        )
    }

    fun saveDraft(draft: Draft) {
        // A draft with no address, body or image is deleted rather than stored; otherwise the row
        // with the same id is replaced.
        if (draft.address.isBlank() && draft.body.isBlank() && draft.image.isBlank()) return deleteDraft(draft.id)
        writableDatabase.insertWithOnConflict("drafts", null, values("id" to draft.id, "thread" to draft.thread, "address" to draft.address, "body" to draft.body, "image" to draft.image, "recipient_names" to JSONObject(draft.recipientNames).toString()), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun drafts(): List<Draft> = readableDatabase.rawQuery("SELECT id,thread,address,body,image,recipient_names FROM drafts", null).use {
        generateSequence { if (it.moveToNext()) Draft(it.getString(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), draftNames(it.getString(5))) else null }.toList()
    }

    fun draft(thread: Long): Draft? = readableDatabase.rawQuery("SELECT id,thread,address,body,image,recipient_names FROM drafts WHERE thread=? LIMIT 1", arrayOf(thread.toString())).use {
        if (it.moveToFirst()) Draft(it.getString(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), draftNames(it.getString(5))) else null
    }

    // Malformed JSON gives an empty map, and at most 20 names are read, each cut to 200
    // characters.
    private fun draftNames(json: String): Map<String, String> = runCatching { JSONObject(json).let { o -> o.keys().asSequence().take(20).associateWith { key -> o.optString(key).take(200) } } }.getOrDefault(emptyMap())
    fun deleteDraft(id: String) { writableDatabase.delete("drafts", "id=?", arrayOf(id)) }

    // Returns 20 queued operations, those already due first and each group oldest first; retry_at
    // is checked again by claim.
    internal fun pending(): List<Operation> = readableDatabase.rawQuery("SELECT token FROM operations WHERE state='QUEUED' ORDER BY retry_at>?,created LIMIT 20", arrayOf(System.currentTimeMillis().toString())).use {
        // Each token is read again through get, and a row deleted between the two queries is
        // skipped.
        buildList { while (it.moveToNext()) get(it.getString(0))?.let { op -> add(op) } }
    }

    // Returns the most recently created operation for the URI, or null.
    internal fun byUri(uri: String): Operation? = readableDatabase.rawQuery("SELECT token FROM operations WHERE uri=? ORDER BY created DESC LIMIT 1", arrayOf(uri)).use {
        if (it.moveToFirst()) get(it.getString(0)) else null
    }

    fun statuses(messages: List<Message>): Map<String, String> {
        val expected = messages.associate { it.uri.toString() to it.identity }
        val now = System.currentTimeMillis()
        return buildMap {
            // URIs are bound in groups of 200, so each query has at most 200 parameters.
            expected.keys.chunked(200).forEach { uris ->
                val marks = uris.joinToString(",") { "?" }
                readableDatabase.rawQuery("SELECT o.uri,o.identity,o.state,o.kind,o.created,o.parts,(SELECT COUNT(*) FROM results r WHERE r.token=o.token AND r.delivered=-1) FROM operations o WHERE o.uri IN ($marks) ORDER BY o.created DESC,o.rowid DESC", uris.toTypedArray()).use {
                    val seen = mutableSetOf<String>()
                    while (it.moveToNext()) {
                        val uri = it.getString(0)
                        // Rows arrive newest first, and seen is updated before the identity test,
                        // so only the newest operation per URI counts. If its identity differs
                        // from the message's, that URI gets no status and older operations are not
                        // used.
                        if (!seen.add(uri) || expected[uri] != it.getString(1)) continue
                        val kind = it.getString(3)
                        putIfAbsent(uri, when (it.getString(2)) {
                            "QUEUED" -> "Queued"
                            "SENDING" -> if (now - it.getLong(4) > 120_000) "Awaiting carrier status" else "Sending"
                            "SENT" -> if (it.getInt(6) == it.getInt(5)) "Delivered" else if (kind == "DOWNLOAD") "" else "Sent"
                            "UNKNOWN" -> "Delivery unknown · check before resending"
                            "FAILED" -> if (kind == "DOWNLOAD") "Download failed · tap Download to retry" else "Not sent · review before retry"
                            else -> null ?: continue
                        })
                    }
                }
            }
        }
    }

    // The update only matches a due QUEUED row, so when two callers claim the same token, only the
    // one whose update changes the row gets true.
    fun claim(token: String): Boolean = writableDatabase.update("operations", values("state" to "SENDING"), "token=? AND state='QUEUED' AND retry_at<=?", arrayOf(token, System.currentTimeMillis().toString())) == 1

    // Omitted arguments clear the error and set retry_at to 0.
    fun state(token: String, state: String, error: String = "", retryAt: Long = 0) {
        writableDatabase.update("operations", values("state" to state, "error" to error, "retry_at" to retryAt), "token=?", arrayOf(token))
        changed()
    }

    // Returns null for an unknown token, a part outside 0 until parts, or an operation already
    // FAILED. Those early returns skip setTransactionSuccessful, so nothing is committed.
    fun results(token: String, part: Int, result: Int, delivered: Boolean): String? = writableDatabase.run {
        beginTransaction()
        try {
            val op = get(token) ?: return null
            if (part !in 0 until op.parts || op.state == "FAILED") return null
            // Creates the part row if it is missing; a second report for the same part leaves it
            // as it is.
            insertWithOnConflict("results", null, values("token" to token, "part" to part), SQLiteDatabase.CONFLICT_IGNORE)
            val column = if (delivered) "delivered" else "sent"
            // Only a null column is written, so the first result for each part wins and repeated
            // reports change nothing.
            update("results", values(column to result), "token=? AND part=? AND $column IS NULL", arrayOf(token, part.toString()))
            val sent = rawQuery("SELECT sent FROM results WHERE token=? AND sent IS NOT NULL", arrayOf(token)).use { c ->
                sequence { while (c.moveToNext()) yield(c.getInt(0)) }.toList()
            }
            // Any part whose send result is not -1 fails the whole operation.
            val next = when {
                // With 2 parts: sent results [-1] give SENDING, [-1,-1] give SENT, and [-1,0] give
                // FAILED.
                sent.any { it != -1 } -> "FAILED"
                sent.size == op.parts -> "SENT"
                else -> "SENDING"
            }
            // Delivery reports are recorded without changing the operation state.
            if (!delivered) state(token, next, if (next == "FAILED") "Carrier rejected one or more parts. Check details before retrying." else "")
            // For a delivery report the computed state is still returned to the caller, but it is
            // not stored.
            setTransactionSuccessful()
            next
        } finally { endTransaction() }
    }

    // True only when the count of parts reported delivered with -1 equals the operation's part
    // count; an unknown token gives false.
    fun delivered(token: String): Boolean = readableDatabase.rawQuery("SELECT COUNT(*) FROM results WHERE token=? AND delivered=-1", arrayOf(token)).use {
        it.moveToFirst()
        val op = get(token)
        op != null && it.getInt(0) == op.parts
    }

    fun receipt(fingerprint: String): String? = readableDatabase.rawQuery("SELECT uri FROM receipts WHERE fingerprint=?", arrayOf(fingerprint)).use {
        // Null means the fingerprint was never reserved, and an empty string means it is reserved
        // but has no URI yet.
        if (it.moveToFirst()) it.getString(0) ?: "" else null
    }

    // A fingerprint that is already stored is ignored by the insert, so reserve returns false for
    // it.
    fun reserve(fingerprint: String): Boolean = writableDatabase.insertWithOnConflict("receipts", null, values("fingerprint" to fingerprint), SQLiteDatabase.CONFLICT_IGNORE) != -1L
    fun received(fingerprint: String, uri: String) { writableDatabase.update("receipts", values("uri" to uri), "fingerprint=?", arrayOf(fingerprint)) }
    // Only an unfinished reservation is removed; a fingerprint that already has a URI stays.
    fun release(fingerprint: String) { writableDatabase.delete("receipts", "fingerprint=? AND uri IS NULL", arrayOf(fingerprint)) }

    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        // Only String, Int and Long values are put; any other type is dropped without error.
        pairs.forEach { (key, value) -> when (value) { is String -> put(key, value); is Int -> put(key, value); is Long -> put(key, value); else -> {} } }
    }
}
