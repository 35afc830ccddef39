// Stands in for Android's Telephony provider (content://sms, content://mms, content://mms-sms): the phone's
// message store, on an SQLite database. Columns, threads and summaries are computed from its rows.
package io.github.quatetix.messages.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import java.io.File

/**
 * Nothing checks permissions: any caller can read and write. The real provider needs READ_SMS to
 * read, and it does not let apps other than the default SMS app write.
 */
class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate() = true.also {
        // The store lives in memory, so its messages and threads last only as long as the process.
        // The device's provider keeps them on disk.
        db = SQLiteDatabase.create(null)
        """CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,
             date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0,
             seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, protocol INTEGER, reply_path_present INTEGER,
             service_center TEXT);
           CREATE TABLE pdu(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, msg_box INTEGER, m_type INTEGER,
             v INTEGER, date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,
             ct_t TEXT, sub TEXT, sub_cs INTEGER, m_id TEXT, tr_id TEXT, ct_l TEXT, m_size INTEGER, exp INTEGER);
           CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,
             chset INTEGER, name TEXT, cl TEXT, cid TEXT, fn TEXT, text TEXT, _data TEXT);
           CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER,
             charset INTEGER);
           CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT);
           CREATE TABLE threads(_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT);
           CREATE VIEW m AS SELECT _id, thread_id, date, date AS normalized_date, NULL AS msg_box, body, NULL AS sub,
             NULL AS sub_cs, read FROM sms UNION ALL SELECT _id, thread_id, date, date * 1000, msg_box, NULL, sub,
             sub_cs, read FROM pdu;
           CREATE VIEW conversations AS SELECT *, MAX(normalized_date) FROM m GROUP BY thread_id;
           CREATE VIEW simple AS SELECT _id, recipient_ids,
             NOT EXISTS(SELECT 1 FROM m WHERE thread_id = t._id AND read = 0) AS read,
             (SELECT COUNT(*) FROM m WHERE thread_id = t._id) AS message_count,
             EXISTS(SELECT 1 FROM part JOIN pdu ON mid = pdu._id WHERE thread_id = t._id
               AND ct NOT IN ('text/plain', 'application/smil')) AS has_attachment FROM threads t"""
            .split(";").forEach(db::execSQL)
    }

    /** The table a URI names and the column values its path fixes (a row id, a box, a parent message). */
    private fun target(uri: Uri): Pair<String, Map<String, Long>> {
        val s = uri.pathSegments
        val id = s.getOrNull(0)?.toLongOrNull()
        val child = s.getOrNull(1)?.toLongOrNull()?.let { mapOf("_id" to it) }.orEmpty()
        val box = s.getOrNull(0)?.let { listOf("", "inbox", "sent", "draft", "outbox", "failed", "queued").indexOf(it.removeSuffix("s")) }
        return when {
            id != null && s.size > 1 -> (if (s[1] == "part") "part" to mapOf("mid" to id) else "addr" to mapOf("msg_id" to id))
            id != null -> (if (uri.authority == "sms") "sms" else "pdu") to mapOf("_id" to id)
            s.getOrNull(0) == "part" -> "part" to child
            uri.authority == "sms" -> "sms" to (box?.let { mapOf("type" to it.toLong()) }.orEmpty() + child)
            else -> "pdu" to (box?.let { mapOf("msg_box" to it.toLong()) }.orEmpty() + child)
        }
    }

    private fun where(fixed: Map<String, Long>, selection: String?) =
        (fixed.map { "${it.key}=${it.value}" } + listOfNotNull(selection?.takeIf(String::isNotBlank)?.let { "($it)" }))
            .joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        when (uri.authority) {
            "mms-sms" -> when (uri.pathSegments[0]) {
                "threadID" -> MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(thread(uri.getQueryParameters("recipient")))) }
                "canonical-addresses" -> db.query("canonical_addresses", projection, selection, args, null, null, sort)
                else -> db.query(if (uri.getQueryParameter("simple") == "true") "simple" else "conversations",
                    projection, selection, args, null, null, sort)
            }
            else -> target(uri).let { (table, fixed) -> db.query(table, projection, where(fixed, selection), args, null, null, sort) }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, fixed) = target(uri)
        val row = ContentValues(values ?: ContentValues()).apply { fixed.forEach { (k, v) -> put(k, v) } }
        if (table == "sms" || table == "pdu") {
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis() / if (table == "sms") 1 else 1000)
            if (!row.containsKey("thread_id") && row.containsKey("address")) row.put("thread_id", thread(listOf(row.getAsString("address"))))
        }
        val id = db.insertOrThrow(table, null, row)
        if (table == "part") db.execSQL("UPDATE part SET _data=? WHERE _id=$id", arrayOf(file(id).path))
        return notify(Uri.parse(when (table) {
            "sms" -> "content://sms/$id"
            "pdu" -> "content://mms/$id"
            "part" -> "content://mms/part/$id"
            else -> "$uri/$id"
        }))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        target(uri).let { (table, fixed) -> db.update(table, values, where(fixed, selection), args) }.also { if (it > 0) notify(uri) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val count = if (uri.authority == "mms-sms") {
            // content://mms-sms/conversations/N: the thread with all its messages
            val thread = uri.lastPathSegment!!.toLong()
            db.delete("threads", "_id=$thread", null)
            db.delete("sms", "thread_id=$thread", null) + db.delete("pdu", "thread_id=$thread", null)
        } else target(uri).let { (table, fixed) -> db.delete(table, where(fixed, selection), args) }
        db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)")
        db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)")
        if (count > 0) notify(uri)
        return count
    }

    /** A part's data stream: content://mms/part/N. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri.lastPathSegment!!.toLong()), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every URI gives a null type here, while the real provider returns the MIME type of its SMS,
     * MMS and conversation directories and items.
     */
    override fun getType(uri: Uri): String? = null

    private fun file(part: Long) = File(context!!.getDir("telephony", 0), "part-$part")

    private fun notify(uri: Uri) = uri.also { context!!.contentResolver.notifyChange(it, null) }

    /** The thread of exactly these recipients, made on first use (what getOrCreateThreadId asks for). */
    @Synchronized
    private fun thread(recipients: List<String>): Long {
        val ids = recipients.map(::canonical).distinct().sorted().joinToString(" ")
        db.query("threads", arrayOf("_id"), "recipient_ids=?", arrayOf(ids), null, null, null).use { if (it.moveToFirst()) return it.getLong(0) }
        return db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    private fun canonical(address: String): Long {
        db.query("canonical_addresses", arrayOf("_id", "address"), null, null, null, null, null).use {
            while (it.moveToNext()) {
                val known = it.getString(1)
                if (known == address || address.any(Char::isDigit) && known.any(Char::isDigit) && PhoneNumberUtils.compare(known, address))
                    return it.getLong(0)
            }
        }
        return db.insert("canonical_addresses", null, ContentValues().apply { put("address", address) })
    }
}
