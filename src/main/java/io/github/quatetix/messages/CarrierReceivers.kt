/*
 * Provides helpers shared by the carrier broadcast receivers. async hands a receiver's work to one
 * background thread. subscription reads the SIM subscription that an intent refers to.
 */
package io.github.quatetix.messages

import android.content.BroadcastReceiver
import android.content.Intent
import android.telephony.SubscriptionManager
import java.util.concurrent.Executors

/**
 * There is only one thread, so the work from receivers runs one job at a time, in the order it was
 * submitted.
 */
internal val incomingExecutor = Executors.newSingleThreadExecutor()

// Runs the block off the main thread while keeping the broadcast alive until it finishes.
fun async(receiver: BroadcastReceiver, block: () -> Unit) {
    val pending = receiver.goAsync()
    incomingExecutor.execute {
        try {
            block()
        } catch (e: Exception) {
            // Any exception from the block sets the broadcast result code to 2 instead of
            // escaping. The finally clause then ends the broadcast in every case.
            pending.resultCode = 2
        } finally {
            pending.finish()
        }
    }
}

fun subscription(intent: Intent): Int {
    val extras = intent.extras
    // The SUBSCRIPTION_INDEX extra is checked first, then the "subscription" extra. A missing or
    // non-numeric value falls back to the default SMS subscription.
    val index = extras?.get("android.telephony.extra.SUBSCRIPTION_INDEX") ?: extras?.get("subscription")
    return (index as? Number)?.toInt() ?: SubscriptionManager.getDefaultSmsSubscriptionId()
}
