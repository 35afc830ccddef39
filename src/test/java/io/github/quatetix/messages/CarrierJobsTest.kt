/*
 * Runs the carrier-facing send, retry, receive, download, quick-reply and outbox paths end to end
 * under Robolectric. Phone answers each radio request, and the tests check the provider rows,
 * operation store, notifications and WorkManager state that remain. Each test calls phone() first,
 * because it installs the Phone setup and the test WorkManager that model() and every
 * CarrierTransport call then use. The model() helper builds MessagesModel through a ViewModelStore
 * that clear() empties after each test. Sending and storing finish asynchronously, so checks go
 * through until(), which calls Phone.settle() between polls.
 */
package io.github.quatetix.messages

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.mms.pdu_alt.AcknowledgeInd
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.SendReq
import io.github.quatetix.messages.stubs.Pdus
import io.github.quatetix.messages.stubs.Phone
import java.io.File
import java.io.Serializable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSmsManager

/** Jobs 8-12, 15 and 16 (send, retry, receive, quick reply, outbox worker) and the carrier rules under them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarrierJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store get() = Messages.store(app)
    /**
     * A getter, so each use re-reads the shadow of the SmsManager bound to Phone.SIM; tests read
     * the last sent and downloaded request parameters from it.
     */
    private val radio get() = Shadow.extract<ShadowSmsManager>(app.getSystemService(SmsManager::class.java).createForSubscriptionId(Phone.SIM))
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The phone, with the app's WorkManager running work at once on the scheduling thread. */
    private fun phone(role: Boolean = true) {
        Phone.install(role)
        // Job 16 depends on the synchronous executor: the staged SMS and the T9 acknowledgement
        // are already handled when acknowledge() returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun until(done: () -> Boolean) {
        // Polls up to 500 times about 10 ms apart and returns as soon as done() holds; the last
        // assertTrue turns a timeout into a failure instead of a silent pass.
        repeat(500) { if (done()) return; Phone.settle(); Thread.sleep(10) }
        assertTrue(done())
    }

    /**
     * Loads at most 20 messages of the thread, with a fresh signal that is never cancelled.
     */
    private fun messages(thread: Long) = MessageData(app).messages(thread, 20, CancellationSignal())
    /**
     * Returns the existing thread id for the address, or creates one, so it finds the thread a
     * received message was filed under.
     */
    private fun thread(address: String) = Telephony.Threads.getOrCreateThreadId(app, address)
    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    /** The screen's model after its first refresh (default SIM chosen), cleared after the test as the activity would. */
    private val models = ViewModelStore()
    /**
     * While models is not cleared, each call returns the same cached MessagesModel and runs
     * refresh() on it again.
     */
    private fun model() = ViewModelProvider(models, viewModelFactory { initializer { MessagesModel(app, SavedStateHandle()) } })[MessagesModel::class.java]
        .apply { refresh() }

    @After
    fun clear() = models.clear()

    /**
     * A send counts as done once the draft id starts with thread:, that is, once the model has
     * moved to a thread.
     */
    private fun MessagesModel.sent() = until { draft?.id?.startsWith("thread:") == true }
    /**
     * Waits only for the model to move on; the radio is not answered, so the new message still
     * reads Sending when this returns.
     */
    private fun MessagesModel.send(address: String, body: String) { compose(address = address, body = body); send(); sent() }

    @Test
    fun job8SendSmsEndsDeliveredSentOrNotSent() {
        phone()
        val model = model()
        // Fifteen copies of a 13-character phrase make 195 characters, too long for one part, so
        // the radio receives exactly two parts.
        val long = "Long message ".repeat(15)
        model.send("+15551234", long)
        assertEquals("Sending", messages(model.selected!!).single().state)
        // Answers the pending multipart send with defaults and returns its destination and parts;
        // joining the parts must rebuild the whole body.
        val (to, parts) = Phone.answerSms()
        assertEquals(listOf("+15551234", 2, long), listOf(to, parts.size, parts.joinToString("")))
        // Three more outcomes, checked below in this order: a default answer ends Delivered,
        // status 0x40 ends Sent, and a generic failure ends Not sent.
        model.send("+15551234", "Sent, no report")
        Phone.answerSms(status = 0x40)
        model.send("+15551234", "Rejected")
        Phone.answerSms(code = SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals(listOf("Delivered", "Sent", "Not sent"), messages(model.selected!!).map { it.state })
        // The delivery notice is posted under tag delivery with id 2.
        assertNotNull(notices.getNotification("delivery", 2))
    }

    @Test
    fun job9PhotoOrGroupGoesAsOneMmsAndEndsSent() {
        phone()
        val model = model()
        model.compose(address = "+15551234", body = "Look")
        model.attach(Uri.parse("content://media/picker/1600"))
        // The picked image is processed in the background, so this waits until the draft names an
        // image file.
        until { model.draft!!.image.isNotEmpty() }
        val jpeg = MmsCodec.file(app, model.draft!!.image)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(jpeg.path, it) }
        // The attachment is re-encoded as a JPEG 1280 pixels wide and no larger than 280,000
        // bytes.
        assertEquals(listOf(true, 1280, "image/jpeg"), listOf(jpeg.length() <= 280_000, bounds.outWidth, bounds.outMimeType))
        model.send()
        model.sent()
        val pdu = Phone.answerMms() as SendReq
        // In the SendReq body the text part comes before the image part.
        assertEquals(listOf("text/plain", "image/jpeg"), (0 until pdu.body.partsNum).map { String(pdu.body.getPart(it).contentType) })
        val mms = messages(model.selected!!).single()
        assertEquals(listOf("Sent", "Look", "image/jpeg"), listOf(mms.state, mms.body, mms.attachments.single().mime))
        // statuses() maps each message's uri string to its state label.
        assertEquals(mapOf(mms.uri.toString() to "Sent"), Messages.store(app).statuses(listOf(mms)))
        // Two comma-separated recipients become one MMS carrying both in To, not two separate
        // messages.
        CarrierTransport(app).queue("+15551234, +15559876", "Hi all", "", Phone.SIM)
        assertEquals(2, (Phone.answerMms() as SendReq).to.size)
    }

    @Test
    fun job10FailedSmsIsSentAgain() {
        phone()
        val model = model()
        model.send("+15551234", "Try me")
        // A no-service error leaves the message Not sent; it is not resent until retry() asks for
        // it.
        Phone.answerSms(code = SmsManager.RESULT_ERROR_NO_SERVICE)
        val failed = messages(model.selected!!).single()
        assertEquals("Not sent", failed.state)
        model.retry(failed)
        until { radio.lastSentMultipartTextMessageParams != null }
        Phone.answerSms()
        assertEquals("Delivered", messages(model.selected!!).single().state)
    }

    @Test
    fun job11IncomingSmsIsStoredOnceAndNotified() {
        phone()
        // The same broadcast arrives twice with the same sender, body and sent time, yet exactly
        // one message and one notification must result.
        repeat(2) { Phone.receiveSms("+15557777", "Lunch at noon?", sent = 1_700_000_000_000) }
        assertEquals(listOf("Lunch at noon?"), messages(thread("+15557777")).map { it.body })
        assertEquals(listOf("New message"), notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // Both copies are handled, so the incoming journal directory is empty afterwards.
        assertEquals(0, File(app.filesDir, "incoming").list()!!.size)
    }

    @Test
    fun job12IncomingMmsIsDownloadedInPlaceAndAcknowledged() {
        phone()
        Phone.receiveMms("+15557777", "Photo for you", byteArrayOf(-1, -40, -1, -39))
        val thread = thread("+15557777")
        val waiting = messages(thread).single()
        // Before download the MMS is a single placeholder row flagged downloadable.
        assertEquals("MMS waiting to download" to true, waiting.state to waiting.downloadable)
        // The arrival is announced under tag thread:<id> with id 1.
        assertNotNull(notices.getNotification("thread:$thread", 1))
        model().download(waiting)
        until { radio.lastDownloadedMultimediaMessageParams != null }
        Phone.answerDownload()
        // Answering the download makes the app send an acknowledgement carrying transaction id T1
        // back through the radio.
        assertEquals("T1", String((Phone.answerMms() as AcknowledgeInd).transactionId))
        // The lookup goes through the only chat, so a second row for the downloaded MMS would fail
        // single().
        val mms = messages(MessageData(app).chats(10, CancellationSignal()).single().id).single()
        assertEquals(listOf("+15557777", "Photo for you", listOf("image/jpeg"), false),
            listOf(mms.address, mms.body, mms.attachments.map { it.mime }, mms.downloadable))
    }

    @Test
    fun job15QuickReplyQueuesSmsOnlyWithTheRole() {
        fun reply() {
            // Starts RespondService with a respond-via-message intent for the number plus the
            // reply text, then lets its background work settle.
            Robolectric.buildService(RespondService::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15551234"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now")).create().startCommand(0, 1)
            Phone.settle()
        }
        phone(role = false)
        reply()
        // Without the role no SMS row is written at all.
        assertEquals(0, count(Telephony.Sms.CONTENT_URI))
        phone()
        reply()
        assertEquals("+15551234" to listOf("Can't talk now"), Phone.answerSms())
    }

    @Test
    fun job16WorkerDrainsJournalSendsDueOperationsAndRetriesTheRest() {
        phone()
        // Stages a received SMS in the journal for the worker to drain.
        IncomingJournal.stage(app, Intent().putExtra("subscription", Phone.SIM)
            .putExtra("pdus", Pdus.smsDeliver("+15557777", "Staged").toTypedArray() as Serializable), "SMS")
        val later = store.create("", "ACK", Phone.SIM, file = "later.pdu")
        // Pushing retryAt a minute ahead makes this ACK operation not yet due, so the first worker
        // run must leave it alone.
        store.state(later.token, "QUEUED", retryAt = System.currentTimeMillis() + 60_000)
        // A due operation; queuing it schedules the worker
        CarrierTransport(app).acknowledge("T9", Phone.SIM)
        assertEquals("Staged", messages(thread("+15557777")).single().body)
        assertEquals("T9", String((Phone.answerMms() as AcknowledgeInd).transactionId))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("carrier-outbox").get().single()
        // The unique work has run once and is enqueued again, because the later operation is still
        // pending.
        assertEquals(WorkInfo.State.ENQUEUED to 1, work.state to work.runAttemptCount)
        // Re-queuing without retryAt makes the operation due on the next run.
        store.state(later.token, "QUEUED")
        // Marking the initial delay met runs the pending work at once on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        assertEquals("SENDING", store.get(later.token)!!.state)
    }

    @Test
    fun halfWrittenMmsIsRemovedOrphanedResultsAndFailedDownloadsAreKept() {
        phone()
        assertThrows(IllegalStateException::class.java) {
            // A SendReq with a recipient and no body must throw IllegalStateException.
            MmsCodec.persist(app, SendReq().apply { addTo(EncodedStringValue("+15551234")) }, Telephony.Mms.MESSAGE_BOX_OUTBOX, Phone.SIM)
        }
        // The failed persist leaves no MMS row behind.
        assertEquals(0, count(Telephony.Mms.CONTENT_URI))
        // A result for a message deleted meanwhile
        val sms = CarrierTransport(app).queue("+15551234", "Gone", "", Phone.SIM)
        // The SMS row is deleted before the radio answers, so the result has no message to update
        // and the operation becomes ORPHANED.
        app.contentResolver.delete(sms, null, null)
        Phone.answerSms()
        assertEquals("ORPHANED", store.byUri(sms.toString())!!.state)
        // A download answered with an error, then one whose file is no m-retrieve-conf
        val location = Phone.receiveMms("+15557777", "Later")
        val waiting = messages(thread("+15557777")).single().uri
        CarrierTransport(app).download(waiting)
        Phone.answerDownload(code = SmsManager.MMS_ERROR_UNSPECIFIED)
        CarrierTransport(app).download(waiting)
        val get = radio.lastDownloadedMultimediaMessageParams
        // Writes an indication PDU to the content uri the app gave the radio, then reports success
        // through the download's pending intent, so the result cannot be parsed as a message.
        app.contentResolver.openOutputStream(get.contentUri)!!.use { it.write(Pdus.notificationInd("+15557777", location, "T1", 100)) }
        get.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        Phone.settle()
        // Reads the DOWNLOAD operations straight from the operations table, in insertion order.
        val errors = store.readableDatabase.rawQuery("SELECT state, error FROM operations WHERE kind='DOWNLOAD' ORDER BY rowid", null)
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
        assertEquals(listOf("FAILED" to "MMS download failed. Check mobile data, SIM and carrier settings.",
            "FAILED" to "MMS could not be saved. Its pending notification is retained for retry."), errors)
        // After both failures the placeholder is still there and still downloadable.
        assertTrue(messages(thread("+15557777")).single().downloadable)
    }
}
