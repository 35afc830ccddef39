/*
 * Runs the user-facing jobs through MainActivity with a Compose test rule: opening a thread from
 * its notification, composing to contacts, drafts, opening attachments and settings. Each test
 * calls Phone.install() before it seeds provider data or launches. launch() keeps the
 * ActivityScenario so that close() can end it. Loads and saves are debounced and run off the main
 * thread, so checks go through until(), which advances the main looper and waits for Compose to go
 * idle between polls. Messages are seeded straight into the provider or through CarrierTransport
 * and MmsCodec, and answerSms() answers radio sends.
 */
package io.github.quatetix.messages

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.quatetix.messages.stubs.Phone
import io.github.quatetix.messages.stubs.screenshot
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 5, 6, 7, 13 and 14 through MainActivity and MessagesApp on the phone's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Nullable because some tests seed data before launching, and close() must cope with a test
     * that never launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val ada = "+15551234"

    @After
    fun close() { scenario?.close() }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setClass keeps the intent's action, data and extras but targets MainActivity, so
        // notification and SENDTO intents open it directly.
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /** Runs the main looper past the app's 200 ms debounce until [get] answers (background loads finish meanwhile). */
    private fun <T : Any> until(get: () -> T?): T {
        // Up to 300 rounds of 300 ms of looper time cap the wait at 90 simulated seconds; the
        // first non-null answer is returned.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            compose.waitForIdle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Matches on substring and takes the first node, so part of a label, such as the start of a
     * status line, is enough.
     */
    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull() }
    /**
     * Only editable fields match, so a plain label with the same text is never picked.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))
    /**
     * The top edge in root coordinates, used to compare where messages sit on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Any throw from Phone.answerSms counts as not yet, and until polls again.
     */
    private fun answerSms(code: Int = Activity.RESULT_OK) = until { runCatching { Phone.answerSms(code) }.getOrNull() }
    private fun unread() = app.contentResolver.query(Uri.parse("content://sms"), null, "read=0", null, null)!!.use { it.count }

    /** An MMS to [to] with [text] and a photo, sent a minute ago, persisted the app's way; returns its thread. */
    private fun sentMms(to: String, text: String): Long {
        // The photo file must exist in the carrier directory before compose reads it by name.
        MmsCodec.file(app, "photo.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // compose returns a pair whose second value is the request; its date is one minute back,
        // in seconds, since PDU dates are seconds.
        val request = MmsCodec.compose(app, listOf(to), text, "photo.jpg").second.apply { date = System.currentTimeMillis() / 1000 - 60 }
        val uri = MmsCodec.persist(app, request, Telephony.Mms.MESSAGE_BOX_SENT, Phone.SIM)
        // Reads the thread id back from the stored row.
        return app.contentResolver.query(uri, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
    }

    // A phone's size for the screenshot (a text field in a dialog never idles at this size under Robolectric)
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun job5NotificationTapOpensThreadInDateOrderWithStatusesDraftReadOlderPagesAndSendAgain() {
        Phone.install()
        val yesterday = System.currentTimeMillis() - 86_400_000
        // Seeds 100 read inbox messages from a day ago, one second apart, so older pages exist
        // behind the first one and Load older messages appears.
        repeat(100) {
            app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
                put("address", ada); put("body", "Old $it"); put("date", yesterday + it * 1000L); put("read", 1)
            })
        }
        sentMms(ada, "Look at this")
        Phone.receiveSms(ada, "Are you coming?")
        CarrierTransport(app).queue(ada, "On my way", "", Phone.SIM)
        answerSms()
        CarrierTransport(app).queue(ada, "Call me", "", Phone.SIM)
        // Any code other than RESULT_OK fails the send, so Call me ends up not sent.
        answerSms(code = 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one posted notification carries an OPEN_THREAD intent, and that saved intent is
        // what a tap would launch.
        val tap = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent }.single { it.action == "OPEN_THREAD" }
        val thread = tap.data!!.lastPathSegment!!.toLong()
        assertEquals("aurora-messages://thread/$thread", tap.dataString)
        // The draft is saved before launch, so the thread must restore it into the text field.
        Messages.store(app).saveDraft(Draft("thread:$thread", thread, ada, "Half-written"))
        launch(tap)
        shows("Delivered")
        // Messages are ordered by ascending date: the MMS from a minute ago, then the received
        // SMS, then the sent one.
        assertTrue(top("Look at this") < top("Are you coming?") && top("Are you coming?") < top("On my way"))
        // The attachment is listed as image.jpg, not as photo.jpg, the file name given to compose.
        compose.onNodeWithText("image.jpg").assertExists()
        field("Half-written").assertExists()
        // Opening the thread must mark its SMS read and cancel its notification; takeIf turns
        // false into null, so until keeps waiting.
        until { (unread() == 0 && notifications.getNotification("thread:$thread", 1) == null).takeIf { it } }
        screenshot()
        // The carrier rejected "Call me": tapped, "Send again" hands it to the radio once more
        compose.onNodeWithText("Call me").assertExists()
        shows("Not sent · review before retry")
        compose.onNodeWithText("Call me").performClick()
        compose.onNodeWithText("Send again?").assertExists()
        compose.onNodeWithText("Send again").performClick()
        assertEquals(ada to listOf("Call me"), answerSms())
        // Scrolls to the load button, taps it, waits for it to disappear, then scrolls to Old 0,
        // the oldest seeded message.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Load older messages"))
        compose.onNodeWithText("Load older messages").performClick()
        until { compose.onAllNodesWithText("Load older messages").fetchSemanticsNodes().isEmpty().takeIf { it } }
        list.performScrollToNode(hasText("Old 0"))
    }

    /** Writes target/screenshots/conversation.png and checks it is not blank. */
    private fun screenshot() = scenario!!.onActivity { activity ->
        val bitmap = screenshot(activity, File("target/screenshots/conversation.png"))
        val colors = HashSet<Int>()
        // Samples every fourth pixel in each direction; more than 20 distinct colours shows
        // something was actually drawn.
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) colors += bitmap.getPixel(x, y)
        assertTrue(colors.size > 20)
    }

    @Test
    fun job6ComposeParsesRecipientsSuggestsAndPicksContactsAndSends() {
        Phone.install()
        Phone.contact("Ada Lovelace", ada)
        Phone.contact("Grace Hopper", "+15559876")
        launch()
        shows("Messages")
        compose.onNodeWithContentDescription("New message").performClick()
        compose.onNodeWithContentDescription("Choose from contacts").performClick()
        compose.onNodeWithText("Search contacts").performTextInput("Grace")
        shows("Grace Hopper")
        // Limits the click to the entry inside the contact dialog, not the recipient chip with the
        // same text.
        compose.onNode(hasText("Grace Hopper") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Contacts").assertDoesNotExist()
        compose.onNodeWithContentDescription("Remove Grace Hopper").assertExists()
        compose.onNodeWithText("To").performTextInput("Ada")
        shows("Ada Lovelace")
        compose.onNodeWithText("Ada Lovelace").performClick()
        // A recipient that is no phone number makes Send show an error dialog instead of sending.
        compose.onNodeWithText("To").performTextInput("Bob")
        compose.onNodeWithText("Text message").performTextInput("Hi")
        compose.onNodeWithContentDescription("Send").performClick()
        shows("Enter a phone number, including its country code when needed.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Enter a phone number", substring = true).assertDoesNotExist()
        // Clearing that text and removing the first chip leaves only the contact picked from the
        // dialog.
        field("Bob").performTextClearance()
        compose.onNodeWithContentDescription("Remove Ada Lovelace").performClick()
        compose.onNodeWithContentDescription("Remove Ada Lovelace").assertDoesNotExist()
        compose.onNodeWithContentDescription("Send").performClick()
        // One recipient and no photo: an SMS to the radio, and the new thread opens
        assertEquals("+15559876" to listOf("Hi"), answerSms())
        shows("Grace Hopper")
        compose.onNodeWithText("Hi").assertExists()
    }

    @Test
    fun job6SendToIntentPrefillsRecipientAndBody() {
        Phone.install()
        // An smsto uri with a body query; %20 decodes to the space in Hi there.
        launch(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$ada?body=Hi%20there")))
        shows(ada)
        field(ada).assertExists()
        field("Hi there").assertExists()
    }

    @Test
    fun job7DraftsAreSavedOnEachEditRestoredAndDeletedAfterTheDialog() {
        Phone.install()
        Phone.receiveSms(ada, "Lunch?")
        launch()
        shows("Lunch?")
        compose.onNodeWithText("Lunch?").performClick()
        compose.onNodeWithText("Text message").performTextInput("See you")
        // Typing alone saves the draft, and single() asserts that exactly one draft exists.
        val thread = Messages.store(app).drafts().single().thread
        assertEquals("See you", Messages.store(app).draft(thread)!!.body)
        compose.onNodeWithContentDescription("Back").performClick()
        shows("Lunch?")
        compose.onNodeWithText("Lunch?").performClick()
        field("See you").assertExists()
        compose.onNodeWithContentDescription("Discard draft").performClick()
        compose.onNodeWithText("Delete this draft?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling the dialog must leave the stored draft untouched.
        assertEquals("See you", Messages.store(app).draft(thread)!!.body)
        compose.onNodeWithContentDescription("Discard draft").performClick()
        compose.onNodeWithText("Delete draft").performClick()
        assertNull(Messages.store(app).draft(thread))
        // Deleting the draft returns the screen to the thread list.
        shows("Messages")
    }

    @Test
    fun job13AttachmentOpensInAViewerOrReportsThatNoAppCan() {
        Phone.install()
        val thread = sentMms(ada, "Look at this")
        launch(Intent("OPEN_THREAD", Uri.parse("aurora-messages://thread/$thread")))
        shows("image.jpg")
        compose.onNodeWithText("image.jpg").performClick()
        scenario!!.onActivity { activity ->
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The viewer receives the MMS part uri with the JPEG type.
            assertTrue(view.data.toString().startsWith("content://mms/part/"))
            assertEquals("image/jpeg", view.type)
        }
        // checkActivities(true) makes starting an activity that nothing resolves throw, which the
        // app reports with the message checked below.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("image.jpg").performClick()
        shows("No installed app can open this attachment.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("No installed app", substring = true).assertDoesNotExist()
    }

    @Test
    fun job14SettingsKeepSimNotificationsAndPreviewAndShowTheNotes() {
        Phone.install()
        launch()
        val settings = app.getSharedPreferences("messages-settings", Context.MODE_PRIVATE)
        fun open() {
            compose.onNodeWithContentDescription("More actions").performClick()
            compose.onNodeWithText("Settings").performClick()
        }
        shows("Messages")
        open()
        compose.onNodeWithText("Carrier").performClick()
        // Choosing the carrier stores Phone.SIM under the sim key.
        assertEquals(Phone.SIM, settings.getInt("sim", -1))
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // The first toggle turned notifications off and the second turned previews on, both
        // persisted at once.
        assertEquals(false, settings.getBoolean("notifications", true))
        assertEquals(true, settings.getBoolean("notification-preview", false))
        compose.onNodeWithText("RCS requires", substring = true).assertExists()
        compose.onNodeWithText("MMS codec · Apache 2.0").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("MMS codec · Apache 2.0").assertDoesNotExist()
        open()
        // Reopening Settings shows the stored values.
        compose.onAllNodes(isToggleable())[0].assertIsOff()
        compose.onAllNodes(isToggleable())[1].assertIsOn()
    }
}
