/*
 * Reads and updates the device's SMS and MMS store through the content resolver and turns its rows
 * into Chat, Message, Sim and Attachment values. Conversation lists come from one query for each
 * thread's newest entry, then thread summaries and canonical addresses are fetched in batches of
 * 200. Names come only from the cache at first; resolveNames does the contact lookups and fills
 * the cache. Message history merges an SMS page and an MMS page, then loads MMS parts and senders
 * only for the rows that are kept. The name cache and its generation counter are shared state,
 * guarded by locking on the cache; read-state writes need the SMS role and are checked against a
 * second snapshot.
 */
package io.github.quatetix.messages

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.CancellationSignal
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionManager
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.PduHeaders
import org.json.JSONArray
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Several query methods are open or internal open, so a subclass can replace the resolver calls
 * made by name, conversationQuery, historyQuery and parts.
 */
open class MessageData(private val context: Context) {

    /**
     * One row of the simple threads table: recipients holds space-separated canonical address ids,
     * and unread is true when the READ column is 0.
     */
    private data class Summary(
        val id: Long,
        val recipients: String,
        val unread: Boolean,
        val count: Int,
        val attachment: Boolean
    )

    /**
     * Read from the context on every access rather than stored.
     */
    private val resolver get() = context.contentResolver
    /**
     * The third constructor argument turns on access order, so even a get reorders entries and
     * every access is made under synchronized(nameCache); removeEldestEntry drops the least
     * recently used name once a 513th entry goes in.
     */
    private val nameCache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 512
    }
    /**
     * Raised by invalidateContactNames; contactName compares it before and after a lookup so that
     * a name fetched before an invalidation is not stored.
     */
    private var namesGeneration = 0

    /**
     * Rebuilds the same fingerprint that messages() puts in Message.identity, so the column lists
     * must keep the field order used there: date, address, body, subscription for SMS; date,
     * transaction id, subscription for MMS. A null column becomes "", as it does in messages(). An
     * invalid uri throws from messageUri, and a missing row or null cursor gives "".
     */
    fun key(uri: String) = messageUri(uri).let { u ->
        val columns = if (u.authority == "sms")
            arrayOf(Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.SUBSCRIPTION_ID)
        else arrayOf(Telephony.Mms.DATE, Telephony.Mms.TRANSACTION_ID, Telephony.Mms.SUBSCRIPTION_ID)
        resolver.query(u, columns, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) "" else identity(u.toString(), columns.indices.map { cursor.getString(it) ?: "" })
        }.orEmpty()
    }

    /**
     * Returns the first PhoneLookup display name for the address. It falls back to the address
     * itself when contacts permission is missing, the cursor is null, no row matches or the name
     * column is null.
     */
    open fun name(
        address: String,
        signal: CancellationSignal? = null
    ): String =
        if (granted(context, Manifest.permission.READ_CONTACTS)) {
            resolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null,
                signal
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: address
        } else {
            address
        }

    /**
     * A blank query lists every phone row, and any other query uses the filter URI. Rows come in
     * localized sort-key order and the loop stops after 100 rows with a non-blank number. distinct
     * runs after that cap, so duplicates can leave fewer than 100 pairs. The default signal is a
     * new one that nothing cancels.
     */
    open fun contacts(query: String, signal: CancellationSignal = CancellationSignal()): List<Pair<String, String>> {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return emptyList()
        val uri = if (query.isBlank()) ContactsContract.CommonDataKinds.Phone.CONTENT_URI else Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(query)
        )
        return resolver.query(
            uri,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC",
            signal
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext() && size < 100) {
                    // Throws OperationCanceledException; use still closes the cursor.
                    signal.throwIfCanceled()
                    val name = cursor.getString(0).orEmpty()
                    val number = cursor.getString(1).orEmpty()
                    // Rows without a number are skipped and do not count toward the 100.
                    if (number.isNotBlank()) add(name to number)
                }
            }
        }.orEmpty().distinct()
    }

    /**
     * A SecurityException, for example when phone-state permission is missing, gives an empty list
     * instead of failing.
     */
    fun sims() = try {
        context.getSystemService(SubscriptionManager::class.java)
            .activeSubscriptionInfoList
            .orEmpty()
            .map {
                Sim(
                    it.subscriptionId,
                    it.displayName.toString().ifBlank { "SIM ${it.simSlotIndex + 1}" }
                )
            }
    } catch (e: SecurityException) {
        emptyList()
    }

    /**
     * Thin wrapper around the resolver. It is used for the threads, summary and canonical-address
     * queries so they can be overridden together.
     */
    internal open fun conversationQuery(
        uri: Uri,
        projection: Array<String>,
        selection: String?,
        args: Array<String>?,
        sort: String?,
        signal: CancellationSignal
    ) = resolver.query(uri, projection, selection, args, sort, signal)

    /**
     * Thin wrapper around the resolver, used by historyPage for both the limited attempt and the
     * fallback query.
     */
    internal open fun historyQuery(
        uri: Uri,
        projection: Array<String>,
        selection: String,
        args: Array<String>,
        sort: String,
        signal: CancellationSignal
    ) = resolver.query(uri, projection, selection, args, sort, signal)

    /**
     * Returns a newest-first cursor over one thread. When the fallback runs, the cursor is
     * unbounded, so callers must stop reading at their own limit, as messages() does with its
     * counters.
     */
    private fun historyPage(
        uri: Uri,
        projection: Array<String>,
        selection: String,
        thread: Long,
        limit: Int,
        signal: CancellationSignal
    ): Cursor = run {
        val args = arrayOf(thread.toString())
        // Providers that reject a LIMIT clause in the sort order get the unlimited query instead
        val cursor = try {
            // With limit 50 the sort string becomes "date DESC, _id DESC LIMIT 50".
            historyQuery(uri, projection, selection, args, "date DESC, _id DESC LIMIT $limit", signal)
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: SQLiteException) {
            null
        }
        // Closing the first cursor before rethrowing keeps a cancelled call from leaking it.
        if (signal.isCanceled) {
            cursor?.close()
            signal.throwIfCanceled()
        }
        // A null first result, not only an exception, also leads to the second query. A null from
        // that query throws IllegalStateException.
        cursor ?: checkNotNull(
            historyQuery(uri, projection, selection, args, "date DESC, _id DESC", signal)
        ) { "Message history unavailable" }
    }

    /**
     * Ids are queried in chunks of 200 placeholders, so 450 ids take three queries of 200, 200 and
     * 50. Ids the provider does not return are simply missing from the map. A null cursor throws.
     */
    private fun summaries(signal: CancellationSignal, ids: List<Long>): Map<Long, Summary> =
        buildMap {
            ids
                .chunked(200)
                .forEach { batch ->
                    val uri = Telephony.Threads.CONTENT_URI.buildUpon()
                        .appendQueryParameter("simple", "true")
                        .build()
                    val projection = arrayOf(
                        Telephony.Threads._ID,
                        Telephony.Threads.RECIPIENT_IDS,
                        Telephony.Threads.READ,
                        Telephony.Threads.MESSAGE_COUNT,
                        Telephony.Threads.HAS_ATTACHMENT
                    )
                    val selection = "${Telephony.Threads._ID} IN (${batch.joinToString(",") { "?" }})"
                    conversationQuery(
                        uri,
                        projection,
                        selection,
                        batch.map(Long::toString).toTypedArray(),
                        null,
                        signal
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            signal.throwIfCanceled()
                            // The thread id is used both as map key and as Summary.id; READ 0
                            // becomes unread true.
                            put(
                                cursor.getLong(0),
                                Summary(cursor.getLong(0), cursor.getString(1).orEmpty(), cursor.getInt(2) == 0, cursor.getInt(3), cursor.getInt(4) != 0)
                            )
                        }
                    } ?: error("Conversation summaries unavailable")
                }
        }

    /**
     * Splits every recipients string on spaces, drops tokens that are not numbers and removes
     * repeats, so "3 7" and "7 9" query ids 3, 7 and 9 once each. No summaries means no queries
     * and an empty map. A null cursor throws.
     */
    private fun addresses(summaries: Collection<Summary>, signal: CancellationSignal): Map<Long, String> {
        val ids = summaries
            .flatMap { it.recipients.split(' ') }
            .mapNotNull(String::toLongOrNull)
            .distinct()
        return buildMap {
            ids
                .chunked(200)
                .forEach { batch ->
                    conversationQuery(
                        Uri.parse("content://mms-sms/canonical-addresses"),
                        arrayOf(BaseColumns._ID, Telephony.CanonicalAddressesColumns.ADDRESS),
                        "${BaseColumns._ID} IN (${batch.joinToString(",") { "?" }})",
                        batch.map(Long::toString).toTypedArray(),
                        null,
                        signal
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            signal.throwIfCanceled()
                            put(cursor.getLong(0), cursor.getString(1).orEmpty())
                        }
                    } ?: error("Conversation recipients unavailable")
                }
        }
    }

    /**
     * Maps recipient ids to numbers in recipient order and drops ids with no address or a blank
     * one. The display name uses only cached contact names, with no lookup, and falls back to each
     * number. It is "Unknown sender" when no number is left.
     */
    private fun chat(summary: Summary, addresses: Map<Long, String>, date: Long = 0, preview: String = "") =
        summary.recipients.split(' ')
            .mapNotNull { addresses[it.toLongOrNull() ?: return@mapNotNull null] }
            .filter(String::isNotBlank).let { numbers ->
                Chat(
                    summary.id, numbers,
                    numbers.joinToString(", ") { cachedName(it) ?: it }.ifBlank { "Unknown sender" },
                    preview, date, summary.unread, summary.count, summary.attachment
                )
            }

    /**
     * Returns null when the thread has no summary. For a found thread, resolveNames does the real
     * contact lookups, and single() holds because exactly one chat is passed in.
     */
    open fun chat(id: Long, signal: CancellationSignal) =
        summaries(signal, listOf(id))[id]?.let { summary ->
            resolveNames(listOf(chat(summary, addresses(listOf(summary), signal))), signal).single()
        }

    /**
     * The permission check comes before require, so without READ_SMS even a limit of 0 returns an
     * empty list instead of throwing. Chats keep the newest-first order of the threads query.
     * Threads with no summary are dropped, and names come only from the cache.
     */
    open fun chats(limit: Int, signal: CancellationSignal): List<Chat> {
        data class Latest(val id: Long, val date: Long, val preview: String)

        if (!granted(context, Manifest.permission.READ_SMS)) return emptyList()
        require(limit > 0)
        val latest = checkNotNull(
            conversationQuery(
                Telephony.Threads.CONTENT_URI,
                arrayOf(
                    Telephony.BaseMmsColumns.THREAD_ID,
                    Telephony.BaseMmsColumns.DATE,
                    Telephony.BaseMmsColumns.MESSAGE_BOX,
                    Telephony.Sms.BODY,
                    Telephony.Mms.SUBJECT,
                    Telephony.Mms.SUBJECT_CHARSET
                ),
                null,
                null,
                "normalized_date DESC, ${Telephony.BaseMmsColumns.THREAD_ID} DESC",
                signal
            )
        ) { "Conversations unavailable" }.use { cursor ->
            buildList {
                // Stops after limit rows; each row is taken as one thread's latest entry.
                while (size < limit && cursor.moveToNext()) {
                    signal.throwIfCanceled()
                    // Only MMS rows carry a message box; their dates are in seconds
                    val mms = !cursor.isNull(2)
                    add(
                        Latest(
                            cursor.getLong(0),
                            cursor.getLong(1) * if (mms) 1000 else 1,
                            if (mms) decode(cursor.getString(4).orEmpty(), cursor.getInt(5))
                            else cursor.getString(3).orEmpty()
                        )
                    )
                }
            }
        }
        val ids = latest.map(Latest::id)
        val summaries = summaries(signal, ids)
        val addresses = addresses(summaries.values, signal)
        // Summaries and addresses are each loaded with one batched pass over all threads, not with
        // a query per chat.
        return latest.mapNotNull { latest -> summaries[latest.id]?.let { chat(it, addresses, latest.date, latest.preview) } }
    }

    /**
     * Builds the newest limit messages of a thread in oldest-first order. Each table gives up to
     * limit rows, so up to 2 × limit rows are merged before trimming.
     */
    open fun messages(thread: Long, limit: Int, signal: CancellationSignal): List<Message> {
        require(limit > 0)
        val messages = mutableListOf<Message>()
        val mms = mutableMapOf<Uri, Long>()
        historyPage(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.STATUS,
                Telephony.Sms.SUBSCRIPTION_ID
            ),
            "${Telephony.Sms.THREAD_ID}=? AND (${Telephony.Sms.TYPE} IS NULL OR ${Telephony.Sms.TYPE}!=${Telephony.Sms.MESSAGE_TYPE_DRAFT})",
            thread,
            limit,
            signal
        ).use { cursor ->
            while (messages.size < limit && cursor.moveToNext()) {
                // Each loop checks for cancellation, so a long page stops promptly.
                signal.throwIfCanceled()
                val type = cursor.getInt(4)
                // Drafts are skipped even if a provider ignores the selection; skipped rows do not
                // count toward the limit.
                if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) continue
                val status = when (type) {
                    Telephony.Sms.MESSAGE_TYPE_FAILED -> "Not sent"
                    Telephony.Sms.MESSAGE_TYPE_OUTBOX -> "Sending"
                    Telephony.Sms.MESSAGE_TYPE_QUEUED -> "Sending"
                    // A sent SMS shows "Delivered" only when its status is STATUS_COMPLETE;
                    // otherwise it shows "Sent".
                    Telephony.Sms.MESSAGE_TYPE_SENT -> if (cursor.getInt(5) == Telephony.Sms.STATUS_COMPLETE)
                        "Delivered" else "Sent"
                    Telephony.Sms.MESSAGE_TYPE_INBOX -> ""
                    else -> ""
                }
                messages.add(
                    Message(
                        ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cursor.getLong(0)),
                        thread,
                        cursor.getString(1).orEmpty(),
                        cursor.getString(2).orEmpty(),
                        cursor.getLong(3),
                        type == Telephony.Sms.MESSAGE_TYPE_INBOX,
                        status,
                        identity = identity(
                            ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cursor.getLong(0)).toString(),
                            listOf(
                                cursor.getString(3).orEmpty(),
                                cursor.getString(1).orEmpty(),
                                cursor.getString(2).orEmpty(),
                                cursor.getString(6).orEmpty()
                            )
                        )
                    )
                )
            }
        }
        historyPage(
            Telephony.Mms.CONTENT_URI,
            arrayOf(
                Telephony.Mms._ID,
                Telephony.BaseMmsColumns.DATE,
                Telephony.BaseMmsColumns.MESSAGE_BOX,
                Telephony.BaseMmsColumns.MESSAGE_TYPE,
                Telephony.Mms.SUBJECT,
                Telephony.Mms.SUBJECT_CHARSET,
                Telephony.Mms.SUBSCRIPTION_ID,
                Telephony.Mms.TRANSACTION_ID
            ),
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}!=${Telephony.Mms.MESSAGE_BOX_DRAFTS} AND ${Telephony.Mms.MESSAGE_TYPE} IN (${PduHeaders.MESSAGE_TYPE_SEND_REQ},${PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND},${PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF})",
            thread,
            limit,
            signal
        ).use { cursor ->
            var count = 0
            // messages.size already counts SMS rows, so MMS rows use their own counter.
            while (count < limit && cursor.moveToNext()) {
                count++
                signal.throwIfCanceled()
                val id = cursor.getLong(0)
                // A notification stands for an MMS that has not been downloaded yet
                val pending = cursor.getInt(3) == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND
                val status = if (pending)
                    "MMS waiting to download"
                else when (cursor.getInt(2)) {
                    Telephony.Mms.MESSAGE_BOX_SENT -> "Sent"
                    Telephony.Mms.MESSAGE_BOX_OUTBOX -> "Sending"
                    else -> ""
                }
                // The map records which kept messages are MMS, so their parts and sender can be
                // fetched after trimming.
                val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id)
                mms[uri] = id
                messages.add(
                    Message(
                        uri,
                        thread,
                        "",
                        decode(cursor.getString(4).orEmpty(), cursor.getInt(5)),
                        cursor.getLong(1) * 1000,
                        cursor.getInt(2) == Telephony.Mms.MESSAGE_BOX_INBOX,
                        status,
                        downloadable = pending,
                        identity = identity(
                            uri.toString(),
                            listOf(
                                cursor.getString(1).orEmpty(),
                                cursor.getString(7).orEmpty(),
                                cursor.getString(6).orEmpty()
                            )
                        )
                    )
                )
            }
        }
        // Ties on date put "mms" before "sms" and then the higher id first. For limit 3, SMS at
        // 10, 8, 5 and MMS at 9, 7, 1 sort as 10, 9, 8, 7, 5, 1, keep 10, 9, 8 and return 8, 9,
        // 10.
        return messages
            .sortedWith(
                compareByDescending<Message> { it.date }
                    .thenBy { it.uri.authority }
                    .thenByDescending { ContentUris.parseId(it.uri) }
            )
            .take(limit)
            .reversed()
            .map { message ->
                mms[message.uri]?.let { id ->
                    signal.throwIfCanceled()
                    // Parts and the sender are loaded only for MMS rows that survived take(limit),
                    // so discarded rows cost no further queries.
                    val parts = parts(id, signal)
                    // The FROM address, or "" when there is no such row or the cursor is null.
                    val address = resolver.query(
                        Uri.parse("content://mms/$id/addr"),
                        arrayOf(Telephony.Mms.Addr.ADDRESS),
                        "${Telephony.Mms.Addr.TYPE}=${PduHeaders.FROM}",
                        null,
                        null,
                        signal
                    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }.orEmpty()
                    // The subject and the text parts are joined by a newline, leaving out blank
                    // pieces; subject "Hi" with no text gives just "Hi".
                    message.copy(
                        address = address,
                        body = listOf(message.body, parts.first).filter(String::isNotBlank).joinToString("\n"),
                        attachments = parts.second
                    )
                } ?: message
            }
    }

    /**
     * Reads parts in SEQ order: plain text is gathered, SMIL is ignored and every other type
     * becomes an attachment named by its name or content location, else "Attachment". At most 64
     * text and media parts are kept, and SMIL parts do not count. A null cursor gives ("", empty
     * list).
     */
    internal open fun parts(id: Long, signal: CancellationSignal): Pair<String, List<Attachment>> {
        val texts = mutableListOf<String>()
        val media = mutableListOf<Attachment>()
        resolver.query(
            Uri.parse("content://mms/$id/part"),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT, Telephony.Mms.Part.NAME, Telephony.Mms.Part.CONTENT_LOCATION, Telephony.Mms.Part.FILENAME),
            null,
            null,
            Telephony.Mms.Part.SEQ,
            signal
        )?.use { cursor ->
            while (cursor.moveToNext() && texts.size + media.size < 64) {
                val type = cursor.getString(1).orEmpty()
                when (type) {
                    "text/plain" -> texts.add(cursor.getString(2).orEmpty())
                    "application/smil" -> Unit
                    else -> media.add(
                        Attachment(
                            Uri.parse("content://mms/part/${cursor.getLong(0)}"),
                            type,
                            cursor.getString(3) ?: cursor.getString(4) ?: "Attachment"
                        )
                    )
                }
            }
        }
        return texts.joinToString("\n") to media
    }

    /**
     * The set of threads that changed is not used here.
     */
    open fun markRead(thread: Long) {
        markThreadsRead(setOf(thread))
    }

    /**
     * A null set means every thread, and an empty set returns at once but only after the role
     * check. Each unread, non-draft row is marked read and seen by id. A later snapshot throws
     * IllegalStateException if any of those ids is still unread, while rows that arrive in between
     * are allowed. It returns the threads that were unread before and have none after, so before
     * {4: rows 10, 11; 5: row 12} and after {5: row 20} return {4}.
     */
    open fun markThreadsRead(threads: Set<Long>?): Set<Long> {
        fun snapshot(): Map<Uri, List<Pair<Long, Long>>> =
            listOf(Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI).associateWith { table ->
                (threads?.toList()?.chunked(200) ?: listOf(null)).flatMap { batch ->
                    val messages = if (table == Telephony.Sms.CONTENT_URI)
                        "${Telephony.Sms.TYPE}!=${Telephony.Sms.MESSAGE_TYPE_DRAFT}"
                    else "${Telephony.Mms.MESSAGE_BOX}!=${Telephony.Mms.MESSAGE_BOX_DRAFTS}"
                    // A null batch adds no thread filter and passes null arguments, which covers
                    // the whole table.
                    val scope = batch?.let { " AND ${Telephony.Sms.THREAD_ID} IN (${it.joinToString(",") { "?" }})" }.orEmpty()
                    checkNotNull(
                        resolver.query(
                            table,
                            arrayOf(BaseColumns._ID, Telephony.Sms.THREAD_ID),
                            "${Telephony.Sms.READ}=0 AND $messages$scope",
                            batch?.map { it.toString() }?.toTypedArray(),
                            null
                        )
                    ) { "Unread messages unavailable" }.use { cursor ->
                        mutableListOf<Pair<Long, Long>>().apply {
                            while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getLong(1))
                        }
                    }
                }
            }

        // Throws IllegalArgumentException when the app does not hold the SMS role.
        require(smsRole(context))
        if (threads != null && threads.isEmpty()) return emptySet()
        val before = snapshot()
        before.forEach { (table, rows) ->
            rows.chunked(200).forEach { batch ->
                resolver.update(
                    table,
                    ContentValues().apply {
                        put(Telephony.Sms.READ, 1)
                        put(Telephony.Sms.SEEN, 1)
                    },
                    "${Telephony.Sms.READ}=0 AND ${BaseColumns._ID} IN (${batch.joinToString(",") { "?" }})",
                    batch.map { it.first.toString() }.toTypedArray()
                )
            }
        }
        val after = snapshot()
        if (after.isNotEmpty()) {
            after.forEach { (table, rows) ->
                val accepted = before.getValue(table).mapTo(mutableSetOf()) { it.first }
                // Compares ids still unread after the write with the ids that were unread before.
                check(rows.none { it.first in accepted }) { "Some read-state writes were not accepted" }
            }
        }
        // A thread counts as read only if none of its rows remain unread in either table.
        return (before.values.flatten().map { it.second }.toSet() -
            after.values.flatten().map { it.second }.toSet())
    }

    /**
     * type goes to the MMS message box or the SMS type column; status is written only for SMS
     * rows. An invalid uri throws from messageUri, and the number of updated rows is not checked.
     */
    fun state(uri: String, type: Int, status: Int? = null) {
        val u = messageUri(uri)
        val mms = u.authority == "mms"
        resolver.update(
            u,
            ContentValues().apply {
                put(if (mms) Telephony.Mms.MESSAGE_BOX else Telephony.Sms.TYPE, type)
                if (status != null && !mms) put(Telephony.Sms.STATUS, status)
            },
            null,
            null
        )
    }

    /**
     * Needs the SMS role and deletes the whole thread through its threads URI.
     */
    open fun delete(thread: Long) {
        require(smsRole(context))
        resolver.delete(
            ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread),
            null,
            null
        )
    }

    /**
     * Reads the cache only and never queries contacts; when permission is gone it returns null, so
     * cached names are hidden.
     */
    private fun cachedName(address: String): String? =
        address.takeIf { granted(context, Manifest.permission.READ_CONTACTS) }?.let { synchronized(nameCache) { nameCache[it] } }

    private fun contactName(address: String, signal: CancellationSignal): String {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return address
        // Takes the generation together with the cached value so a later invalidation can be
        // detected.
        val cache = synchronized(nameCache) { nameCache[address] to namesGeneration }
        cache.first?.let { return it }
        // The lookup runs outside the lock so other threads can still use the cache.
        val name = try {
            name(address, signal)
        } catch (e: Exception) {
            // A cancellation is rethrown; any other failure returns the address uncached, so it is
            // tried again next time.
            signal.throwIfCanceled()
            return address
        }
        signal.throwIfCanceled()
        synchronized(nameCache) {
            // Skip caching when the cache was invalidated while the lookup ran
            if (cache.second == namesGeneration && granted(context, Manifest.permission.READ_CONTACTS)) {
                nameCache[address] = name
            }
        }
        return name
    }

    /**
     * Replaces each chat's name with looked-up contact names, with the same joining and "Unknown
     * sender" fallback as the cache-only private chat().
     */
    open fun resolveNames(rows: List<Chat>, signal: CancellationSignal) =
        rows.map { chat ->
            signal.throwIfCanceled()
            chat.copy(
                name = chat.addresses.joinToString(", ") { contactName(it, signal) }
                    .ifBlank { "Unknown sender" }
            )
        }

    /**
     * Clears the cache and raises the generation under the same lock, so lookups already running
     * will not store their results.
     */
    fun invalidateContactNames() {
        synchronized(nameCache) {
            namesGeneration++
            nameCache.clear()
        }
    }

    companion object {
        /**
         * Hashes a JSON array of the uri and fields with SHA-256 into 64 lowercase hex characters.
         * The JSON encoding keeps field boundaries, so ["a","bc"] and ["ab","c"] give different
         * hashes.
         */
        fun identity(uri: String, fields: List<String>) =
            MessageDigest.getInstance("SHA-256")
                .digest(JSONArray(listOf(uri) + fields).toString().toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * ANY_CHARSET and UTF-8 values pass through unchanged. For other charsets each char is
         * taken as one ISO-8859-1 byte and decoded with the named charset, and any failure, such
         * as an unknown charset, returns the input unchanged.
         */
        fun decode(value: String, charset: Int) =
            if (charset == CharacterSets.ANY_CHARSET || charset == CharacterSets.UTF_8) value
            else runCatching {
                String(value.toByteArray(Charsets.ISO_8859_1), Charset.forName(CharacterSets.getMimeName(charset)))
            }.getOrDefault(value)
    }
}

/**
 * Runtime permission check for this app's own process.
 */
fun granted(context: Context, permission: String) =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Uses RoleManager, which needs API 29 or later.
 */
fun smsRole(context: Context) =
    context.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)

// Splits a comma- or semicolon-separated list into distinct normalized phone numbers.
fun recipients(input: String) = input.takeIf {
    // Input over 1000 characters or with control characters becomes null and ends in the final
    // "Enter valid phone numbers." exception.
    it.length <= 1_000 && it.none(Char::isISOControl)
}?.split(',', ';')?.map(String::trim)
    ?.filter(String::isNotEmpty)
    ?.also { require(it.size in 1..20) { "Enter up to 20 phone numbers." } }
    ?.map {
        require(it.length <= 80 && it.all { character -> character.isDigit() || character in "+ -()." }) {
            "Enter a phone number, including its country code when needed."
        }
        // normalizeNumber strips formatting, so "12-34, 1234" gives "1234" twice and distinct
        // keeps one.
        val normalized = PhoneNumberUtils.normalizeNumber(it)
        // The result must be 2 to 30 characters with at most one '+', and only at the start.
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
