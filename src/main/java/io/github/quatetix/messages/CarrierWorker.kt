package io.github.quatetix.messages

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Stores staged incoming messages, then hands each due operation to the carrier. */
class CarrierWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val drained = IncomingJournal.drain(applicationContext)
        val store = Messages.store(applicationContext)
        for (op in store.pending()) {
            // Another run may have claimed it, or its retry time has not come yet.
            if (!store.claim(op.token)) continue
            try {
                send(op)
            } catch (e: Exception) {
                store.state(op.token, "FAILED", e.message ?: "Could not send message.")
            }
        }
        // Operations still queued (not yet due, or beyond this batch) need another run.
        return if (drained && store.pending().isEmpty()) Result.success() else Result.retry()
    }

    private fun send(op: Operation) {
        val carrier = applicationContext.getSystemService(SmsManager::class.java).createForSubscriptionId(op.subscription)
        when (op.kind) {
            "SMS" -> {
                val (address, body) = applicationContext.contentResolver.query(messageUri(op.uri), arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() to it.getString(1).orEmpty() else null } ?: error("The message was removed.")
                val parts = carrier.divideMessage(body)
                // CarrierResult expects exactly the parts counted when the message was queued.
                check(parts.size == op.parts) { "The message changed after it was queued." }
                carrier.sendMultipartTextMessage(address, null, parts,
                    ArrayList(parts.indices.map { result(op.token, it, "SENT") }),
                    ArrayList(parts.indices.map { result(op.token, it, "DELIVERED") }))
            }
            "DOWNLOAD" -> carrier.downloadMultimediaMessage(applicationContext, op.location, transfer(op), null, result(op.token, 0, "SENT"))
            // MMS and ACK both send their PDU file.
            else -> carrier.sendMultimediaMessage(applicationContext, transfer(op), null, null, result(op.token, 0, "SENT"))
        }
    }

    private fun transfer(op: Operation) = MmsCodec.transfer(applicationContext, MmsCodec.file(applicationContext, op.file))

    // Mutable so the carrier can add its result and the delivery report's "pdu" and "format" extras.
    private fun result(token: String, part: Int, action: String) = PendingIntent.getBroadcast(
        applicationContext, 0,
        Intent(action, Uri.parse("aurora-message://carrier/$token/$part"), applicationContext, CarrierResult::class.java),
        PendingIntent.FLAG_MUTABLE,
    )
}
