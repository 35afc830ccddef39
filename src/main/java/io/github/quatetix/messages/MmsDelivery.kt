/*
 * Turns WAP push MMS notification indications into inbox rows in the Telephony MMS provider.
 * onReceive only filters the intent and hands it off for background staging, while persist does
 * the provider work. persist fingerprints the PDU bytes and subscription, reserves that
 * fingerprint in the Messages store and later marks it with a receipt, so repeated deliveries of
 * the same PDU are not written twice.
 */
package io.github.quatetix.messages

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduHeaders
import java.io.IOException
import java.security.NoSuchAlgorithmException

class MmsDelivery : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION || !smsRole(context)) return
        intent.getByteArrayExtra("data") ?: return
        val app = context.applicationContext
        async(this) {
            IncomingJournal.stage(app, intent, "MMS"); Messages.schedule(app); IncomingJournal.drain(app)
        }
    }
    companion object {
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun persist(app: Context, intent: Intent) {
            val data = intent.getByteArrayExtra("data") ?: return
            val sub = subscription(intent)
            val digest = MmsCodec.fingerprint(data, sub)
            val store = Messages.store(app)
            // Returns only when the digest could not be reserved and already has a non-empty
            // receipt; a digest with no receipt yet is processed again.
            if (!store.reserve(digest) && !store.receipt(digest).isNullOrEmpty()) return
            try {
            // A PDU that is not a notification indication gets the receipt ignored, so a later
            // copy of the same bytes stops at the check above.
            val pdu = MmsCodec.parse(data) as? NotificationInd ?: run { store.received(digest, "ignored"); return }
            // For example, +15551234567/TYPE=PLMN becomes +15551234567, and a missing or blank
            // sender becomes Unknown sender.
            val sender = (pdu.from?.string ?: "").substringBefore("/TYPE=").ifBlank { "Unknown sender" }
            // ISO-8859-1 maps each byte to one char. require throws unless the location is http or
            // https with a host and no user info, and that throw reaches the catch below.
            val location = String(pdu.contentLocation, Charsets.ISO_8859_1).also { location ->
                val value = Uri.parse(location)
                require(value.scheme in listOf("http", "https") && value.host != null && value.userInfo == null)
            }
            // Finds an existing row with the same transaction id, location and subscription,
            // newest first. A match is recorded as the receipt, and nothing is inserted or
            // notified.
            val existing = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf(Telephony.Mms._ID),
                "tr_id=? AND ct_l=? AND sub_id=?",
                arrayOf(String(pdu.transactionId, Charsets.ISO_8859_1), location, sub.toString()), "${Telephony.Mms._ID} DESC")
                ?.use { if (it.moveToFirst()) ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, it.getLong(0)) else null }
            if (existing != null) {
                store.received(digest, existing.toString())
                return
            }
            val thread = Telephony.Threads.getOrCreateThreadId(app, setOf(sender))
            val uri = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Mms.THREAD_ID, thread)
                put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
                put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)
                put(Telephony.Mms.MMS_VERSION, pdu.mmsVersion)
                put(Telephony.Mms.DATE, System.currentTimeMillis() / 1_000)
                put(Telephony.Mms.READ, 0)
                put(Telephony.Mms.SEEN, 0)
                put(Telephony.Mms.SUBSCRIPTION_ID, sub)
                put(Telephony.Mms.CONTENT_LOCATION, location)
                put(Telephony.Mms.TRANSACTION_ID, String(pdu.transactionId, Charsets.ISO_8859_1))
                put(Telephony.Mms.MESSAGE_SIZE, pdu.messageSize)
                put(Telephony.Mms.EXPIRY, pdu.expiry)
                pdu.subject?.let {
                    put(Telephony.Mms.SUBJECT, it.string)
                    put(Telephony.Mms.SUBJECT_CHARSET, CharacterSets.UTF_8)
                }
            }) ?: error("Could not save MMS notification.")
            app.contentResolver.insert(Uri.withAppendedPath(uri, "addr"), ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, sender)
                put(Telephony.Mms.Addr.TYPE, PduHeaders.FROM)
                put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8)
            })
                // The receipt is written only after both inserts, so a failure before this point
                // leaves the digest without a receipt and open to a retry.
                store.received(digest, uri.toString())
            MessageNotifications.incoming(app, thread, sender, "MMS waiting to download")
            } catch (error: Exception) {
                MessageNotifications.failure(app)
                throw error
            }
        }
    }
}
