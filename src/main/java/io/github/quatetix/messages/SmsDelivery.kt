/*
 * Receives SMS deliver broadcasts and, when smsRole allows it, runs staging, scheduling and
 * journal draining inside an async block. persist turns one delivery into a single inbox row: it
 * joins the decoded parts from one sender and builds a fingerprint from the raw PDU bytes and the
 * subscription. It then asks the message store to reserve that fingerprint. If the fingerprint was
 * already reserved, it reuses a recorded receipt or a matching inbox row. Otherwise it inserts the
 * row, records the receipt and posts a notification.
 */
package io.github.quatetix.messages

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.BaseColumns
import android.provider.Telephony
import java.io.IOException
import java.security.NoSuchAlgorithmException

class SmsDelivery : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only deliver broadcasts reach the work below.
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        if (!smsRole(context)) return
        // The application context, not the receiver's own context, is what the async block
        // captures.
        val app = context.applicationContext
        async(this) {
            // Staging comes first so the intent is already in the journal before scheduling and
            // draining run.
            IncomingJournal.stage(app, intent, "SMS")
            Messages.schedule(app)
            IncomingJournal.drain(app)
        }
    }

    companion object {
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun persist(app: Context, intent: Intent) {
            // A null result becomes an empty array, so a failed decode surfaces through the
            // require below as an IllegalArgumentException.
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
            require(messages.isNotEmpty()) { "Incoming SMS could not be decoded." }
            // Parts are joined in array order, and a part with a null body adds nothing; for
            // example, parts "Hel" and "lo" give "Hello".
            val body = messages.joinToString("") { it.messageBody ?: "" }
            val sender = messages.first().originatingAddress.orEmpty()
            // Every part must carry the first part's sender, with null treated as empty, or
            // persist throws before anything is stored.
            require(messages.all { it.originatingAddress.orEmpty() == sender }) {
                "Mixed SMS senders require review."
            }
            val subscription = subscription(intent)
            // Without a pdus extra, persist returns quietly with nothing reserved or saved.
            val pdus = intent.extras?.get("pdus") as? Array<*> ?: return
            // All PDU byte arrays are concatenated in order, and entries that are not ByteArray
            // are skipped; PDUs of 3 and 2 bytes give 5 bytes.
            val bytes = pdus.flatMap { (it as? ByteArray)?.toList().orEmpty() }.toByteArray()
            val fingerprint = MmsCodec.fingerprint(bytes, subscription)
            val store = Messages.store(app)
            // Already reserved: reuse an earlier receipt or inbox row instead of inserting a duplicate.
            if (!store.reserve(fingerprint)) {
                if (!store.receipt(fingerprint).isNullOrEmpty()) return
                // The first part's timestamp is the value written as DATE_SENT on insert, so a row
                // saved earlier matches here.
                val sentAt = messages.first().timestampMillis
                // Rows are sorted by _ID DESC, so the newest match is picked; the URI is built on
                // Telephony.Sms.CONTENT_URI, not the inbox URI.
                val uri = app.contentResolver.query(
                    Telephony.Sms.Inbox.CONTENT_URI,
                    arrayOf(BaseColumns._ID),
                    "${Telephony.TextBasedSmsColumns.ADDRESS}=? AND " +
                        "${Telephony.TextBasedSmsColumns.BODY}=? AND " +
                        "${Telephony.TextBasedSmsColumns.DATE_SENT}=? AND " +
                        "${Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID}=?",
                    arrayOf(sender, body, sentAt.toString(), subscription.toString()),
                    "${BaseColumns._ID} DESC",
                )?.use { cursor ->
                    if (cursor.moveToFirst()) ContentUris.withAppendedId(
                        Telephony.Sms.CONTENT_URI,
                        cursor.getLong(0),
                    ) else null
                }
                // When no matching row exists, control falls through to a fresh insert even though
                // the fingerprint is already reserved.
                if (uri != null) {
                    store.received(fingerprint, uri.toString())
                    return
                }
            }
            // The thread is keyed on the single sender checked above.
            val thread = Telephony.Threads.getOrCreateThreadId(app, setOf(sender))
            val uri = app.contentResolver.insert(
                Telephony.Sms.Inbox.CONTENT_URI,
                ContentValues().apply {
                    put(Telephony.TextBasedSmsColumns.THREAD_ID, thread)
                    put(Telephony.TextBasedSmsColumns.ADDRESS, sender)
                    put(Telephony.TextBasedSmsColumns.BODY, body)
                    // DATE is the local receive time, while DATE_SENT keeps the sender's
                    // timestamp.
                    put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis())
                    put(Telephony.TextBasedSmsColumns.DATE_SENT, messages.first().timestampMillis)
                    // New rows start unread and unseen.
                    put(Telephony.TextBasedSmsColumns.READ, 0)
                    put(Telephony.TextBasedSmsColumns.SEEN, 0)
                    put(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, subscription)
                    put(Telephony.TextBasedSmsColumns.PROTOCOL, messages.first().protocolIdentifier)
                    put(
                        Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT,
                        if (messages.first().isReplyPathPresent) 1 else 0,
                    )
                    // The service center column is written only when the first part reports one.
                    messages.first().serviceCenterAddress?.let {
                        put(Telephony.TextBasedSmsColumns.SERVICE_CENTER, it)
                    }
                },
            ) ?: error("Could not save received SMS.")
            // Recording the receipt lets a later delivery with the same fingerprint stop at the
            // receipt check above.
            store.received(fingerprint, uri.toString())
            // A notification is posted only for a newly inserted row, never for a reused one.
            MessageNotifications.incoming(app, thread, sender, body)
        }
    }
}
