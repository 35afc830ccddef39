package io.github.quatetix.messages

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import com.google.android.mms.pdu_alt.AcknowledgeInd
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import java.util.UUID

/** Puts messages in the outbox with an operation each; CarrierWorker hands them to the carrier. */
class CarrierTransport(private val context: Context) {
    private val store get() = Messages.store(context)

    fun queue(address: String, body: String, image: String, subscription: Int): Uri {
        val to = recipients(address)
        val uri = if (to.size == 1 && image.isEmpty()) {
            require(body.isNotBlank()) { "Enter a message." }
            // The worker divides the row's body the same way, so the part counts agree.
            val parts = parts(body, subscription)
            val row = context.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, to.single()))
                put(Telephony.Sms.ADDRESS, to.single())
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                put(Telephony.Sms.SUBSCRIPTION_ID, subscription)
            }) ?: error("Could not save message.")
            // Stored as content://sms/N whatever form the provider returns, as messageUri() expects.
            ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, ContentUris.parseId(row)).also {
                store.create(it.toString(), "SMS", subscription, parts)
            }
        } else {
            val (pdu, request) = MmsCodec.compose(context, to, body, image)
            val name = "${UUID.randomUUID()}.pdu"
            MmsCodec.file(context, name).writeBytes(pdu)
            MmsCodec.persist(context, request, Telephony.Mms.MESSAGE_BOX_OUTBOX, subscription).also {
                store.create(it.toString(), "MMS", subscription, file = name)
            }
        }
        Messages.schedule(context)
        return uri
    }

    fun retry(uri: Uri) {
        val message = messageUri(uri.toString()).toString()
        if (message.startsWith("content://sms/")) {
            val (body, subscription) = context.contentResolver.query(Uri.parse(message), arrayOf(Telephony.Sms.BODY, Telephony.Sms.SUBSCRIPTION_ID), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() to it.getInt(1) else null } ?: error("The message was removed.")
            // Type is not part of the message key, so the new operation's identity matches the row.
            MessageData(context).state(message, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
            store.create(message, "SMS", subscription, parts(body, subscription))
        } else {
            // CarrierResult deletes an MMS's PDU file only once it was sent, so a failed one still has it.
            val last = store.byUri(message)?.takeIf { it.kind == "MMS" && it.file.isNotBlank() && MmsCodec.file(context, it.file).exists() }
                ?: error("This MMS can no longer be sent again.")
            MessageData(context).state(message, Telephony.Mms.MESSAGE_BOX_OUTBOX)
            store.create(message, "MMS", last.subscription, file = last.file)
        }
        Messages.schedule(context)
    }

    fun download(uri: Uri) {
        val message = messageUri(uri.toString())
        val (location, subscription) = context.contentResolver.query(message, arrayOf(Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.CONTENT_LOCATION, Telephony.Mms.SUBSCRIPTION_ID), null, null, null)
            ?.use { if (it.moveToFirst() && it.getInt(0) == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) it.getString(1).orEmpty() to it.getInt(2) else null }
            ?: error("This MMS is no longer waiting to download.")
        // The carrier writes the retrieved PDU into the new file.
        store.create(message.toString(), "DOWNLOAD", subscription, location = location, file = "${UUID.randomUUID()}.pdu")
        Messages.schedule(context)
    }

    fun acknowledge(transactionId: String, subscription: Int) {
        // The transaction ID was stored as ISO-8859-1, one char per byte.
        val pdu = PduComposer(context, AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, transactionId.toByteArray(Charsets.ISO_8859_1))).make()
            ?: error("Could not prepare MMS acknowledgement.")
        val name = "${UUID.randomUUID()}.pdu"
        MmsCodec.file(context, name).writeBytes(pdu)
        store.create("", "ACK", subscription, file = name)
        Messages.schedule(context)
    }

    private fun parts(body: String, subscription: Int) =
        context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscription).divideMessage(body).size
}
