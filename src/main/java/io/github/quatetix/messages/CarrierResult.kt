package io.github.quatetix.messages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import com.google.android.mms.pdu_alt.RetrieveConf

class CarrierResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.data
        if (data == null || data.scheme != "aurora-message" || data.host != "carrier" || data.pathSegments.size != 2) return
        val token = data.pathSegments[0]
        val part = data.pathSegments[1].toIntOrNull() ?: return
        val record = Messages.store(context).get(token) ?: return
        // The part must index one of the record's parts, so a record with 3 parts accepts 0 to 2.
        if (part !in 0 until record.parts || intent.action !in listOf("SENT", "DELIVERED")) return
        // The result code is read here, in onReceive, and the background block uses this copy.
        val code = resultCode
        val appContext = context.applicationContext
        async(this) {
            val store = Messages.store(appContext)
            // A missing identity, or a key that no longer matches the row, marks the record
            // ORPHANED and skips every other step.
            if (record.uri.isNotBlank() && (record.identity.isBlank() || MessageData(appContext).key(record.uri) != record.identity)) {
                store.state(token, "ORPHANED", "The original message was removed or replaced.")
                return@async
            }
            if (record.kind == "DOWNLOAD") {
                // Any code other than RESULT_OK fails the download without reading the file.
                if (code != Activity.RESULT_OK) {
                    store.state(token, "FAILED", "MMS download failed. Check mobile data, SIM and carrier settings.")
                    return@async
                }
                try {
                    val result = MmsCodec.file(appContext, record.file)
                    // Accepts 1 byte up to MAX_PDU; the catch handles anything else.
                    require(result.length() in 1..MmsCodec.MAX_PDU.toLong())
                    val parsed = MmsCodec.parse(result.readBytes()) as? RetrieveConf ?: error("Carrier returned an unsupported MMS.")
                    // The PDU bytes and the subscription feed the fingerprint, so the same MMS on
                    // the same subscription maps to one receipt.
                    val fingerprint = MmsCodec.fingerprint(result.readBytes(), record.subscription)
                    // A known fingerprint means this MMS was already stored.
                    if (store.receipt(fingerprint) == null) {
                        var acknowledgement: String? = null
                        // The transaction id is read before persisting. If no id is found, no
                        // acknowledgement is sent.
                        appContext.contentResolver.query(messageUri(record.uri), arrayOf(Telephony.Mms.TRANSACTION_ID), null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) acknowledgement = cursor.getString(0)
                        }
                        val inbox = MmsCodec.persist(appContext, parsed, Telephony.Mms.MESSAGE_BOX_INBOX, record.subscription, messageUri(record.uri))
                        // The receipt records the fingerprint and the inbox Uri, so a repeated
                        // result skips straight to SENT.
                        store.reserve(fingerprint)
                        store.received(fingerprint, inbox.toString())
                        acknowledgement?.let { CarrierTransport(appContext).acknowledge(it, record.subscription) }
                    }
                    // Duplicate and fresh downloads both end here. If an exception occurs, the
                    // file is not deleted and stays available for a retry.
                    store.state(token, "SENT")
                    result.delete()
                } catch (e: Exception) {
                    store.state(token, "FAILED", "MMS could not be saved. Its pending notification is retained for retry.")
                }
                return@async
            }
            var partResult = code
            // A completed delivery counts as Activity.RESULT_OK; any other delivery outcome becomes 0.
            if (intent.action == "DELIVERED") {
                val status = intent.getByteArrayExtra("pdu")?.let { pdu ->
                    SmsMessage.createFromPdu(pdu, intent.getStringExtra("format") ?: "3gpp")?.status
                }
                // Status values below 32 mean the delivery completed.
                partResult = if (code == Activity.RESULT_OK && status != null && status in 0..31) Activity.RESULT_OK else 0
            }
            // Returns the combined state after this part is counted. Values other than SENT or
            // FAILED cause no row change.
            val overall = store.results(token, part, partResult, intent.action == "DELIVERED")
            // ACK records only delete their file once sent. They never update a provider row or
            // post a failure notice.
            if (record.kind == "ACK") {
                if (overall == "SENT" && record.file.isNotBlank()) MmsCodec.file(appContext, record.file).delete()
                return@async
            }
            if (overall == "SENT") {
                // The status is STATUS_COMPLETE only when the store reports the record delivered.
                // Otherwise it is STATUS_NONE.
                MessageData(appContext).state(record.uri, Telephony.Sms.MESSAGE_TYPE_SENT, if (store.delivered(token)) Telephony.Sms.STATUS_COMPLETE else Telephony.Sms.STATUS_NONE)
                if (record.file.isNotBlank()) MmsCodec.file(appContext, record.file).delete()
            } else if (overall == "FAILED") {
                // SMS rows become the failed type, and other kinds go back to the MMS outbox
                // value.
                MessageData(appContext).state(record.uri, if (record.kind == "SMS") Telephony.Sms.MESSAGE_TYPE_FAILED else Telephony.Mms.MESSAGE_BOX_OUTBOX)
                MessageNotifications.failure(appContext)
            }
        }
    }
}
