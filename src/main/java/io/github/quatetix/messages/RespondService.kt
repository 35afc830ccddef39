/*
 * Handles respond-via-message requests by queuing the text on the default SMS subscription in the
 * background, and posts a failure notification if that throws.
 */
package io.github.quatetix.messages

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

class RespondService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (
            intent?.action != TelephonyManager.ACTION_RESPOND_VIA_MESSAGE || !smsRole(this)
        ) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A number is taken only from an sms, smsto, mms or mmsto URI, with any query dropped; for
        // example, smsto:5551234?body=x gives 5551234.
        val numbers = intent.data?.takeIf { it.scheme in listOf("sms", "smsto", "mms", "mmsto") }
            ?.schemeSpecificPart?.substringBefore('?')
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        incomingExecutor.execute {
            try {
                CarrierTransport(applicationContext)
                    .queue(numbers.orEmpty(), text.orEmpty(), "", SubscriptionManager.getDefaultSmsSubscriptionId())
            } catch (e: Exception) {
                MessageNotifications.failure(applicationContext)
            } finally {
                // The service stops for this start id whether the queue call succeeded or failed.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
