/*
 * Builds one OperationStore per process on first use and queues the outbox worker. Each change the
 * store reports sends a signal through updates, so collectors know to reload.
 */
package io.github.quatetix.messages

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow

object Messages {
    @Volatile private var database: OperationStore? = null
    /**
     * tryEmit never suspends here. If the single buffer slot is already full, it returns false and
     * drops the new signal.
     */
    val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * The volatile field lets later callers skip the lock. The second null check inside the lock
     * stops two threads from each building a store.
     */
    fun store(context: Context) = database ?: synchronized(this) {
        database ?: OperationStore(context.applicationContext) { updates.tryEmit(Unit) }.also { database = it }
    }

    fun schedule(context: Context) {
        // APPEND_OR_REPLACE queues this run after any pending "carrier-outbox" work, or starts a
        // new chain if that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "carrier-outbox",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(CarrierWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }
}
