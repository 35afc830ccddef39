/*
 * Drives the conversation list end to end under Robolectric. Each test first prepares the phone
 * with Phone.install and writes SMS, MMS, contacts or drafts into the providers. launch() then
 * starts MainActivity through ActivityScenario, and the empty Compose rule attaches to whatever
 * activity is running. The app loads on background threads, so checks go through until and await:
 * these pump the main looper and poll the semantics tree instead of asserting at once. The
 * scenario lives in a field so close() can end it after every test, including tests that never
 * launched.
 */
package io.github.quatetix.messages

import android.Manifest.permission
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.contentValuesOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.messages.stubs.Phone
import io.github.quatetix.messages.stubs.screenshot
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1-4 and 18 (the conversation list) through MainActivity and MessagesApp on the phone's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ListJobsTest {
    /**
     * The empty rule starts no activity of its own; it finds the one ActivityScenario launches, so
     * all provider and phone setup must happen before launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never call launch(), which is why close() uses a safe call.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() { scenario?.close() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun text(value: String) = compose.onNodeWithText(value)
    /**
     * Advances the main looper's clock by 300 ms, running tasks posted with delays up to that,
     * which a plain idle() leaves waiting.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Runs the main looper until [done], while the app works on its background threads. */
    private fun until(done: () -> Boolean) {
        // Each round idles the main looper so results posted from background threads are applied,
        // then sleeps 10 ms so those threads can progress: 1000 rounds give at least 10 s of wall
        // time before the test fails.
        repeat(1000) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * Passes as soon as any node in the merged tree has exactly this text, even if it is off
     * screen.
     */
    private fun await(value: String) = until { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** An SMS written to the Telephony provider as the system writes one. */
    private fun sms(from: String, body: String, date: Long = System.currentTimeMillis(), read: Int = 0) =
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), contentValuesOf("address" to from, "body" to body, "date" to date, "read" to read))

    /** Read flag of every SMS, by sender. */
    private fun reads() = app.contentResolver.query(Uri.parse("content://sms"), arrayOf("address", "read"), null, null, null)!!
        .use { buildMap { while (it.moveToNext()) put(it.getString(0), it.getInt(1)) } }

    /**
     * Reads the font weight the text was actually laid out with: it calls the node's
     * GetTextLayoutResult action on the unmerged tree, so it gets this Text's own layout rather
     * than a merged parent's, and takes the style of the first result.
     */
    private fun weight(value: String) = mutableListOf<TextLayoutResult>()
        .also { compose.onNodeWithText(value, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.fontWeight

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job1LaunchShowsTheListAndAsksForTheRoleAndAccess() {
        // No role and no permissions, so the list must show both the role and access prompts.
        Phone.install(role = false, granted = false)
        sms("+15551234", "Hello there")
        launch()
        text("Messages").assertIsDisplayed()
        text("Choose default SMS app").assertIsDisplayed()
        // A screenshot of the list in the app's theme: target/screenshots/list.png
        scenario!!.onActivity { activity ->
            val bitmap = screenshot(activity, File("target/screenshots/list.png"))
            // Samples every fourth pixel on both axes, a sixteenth of the image; more than five
            // distinct colours shows the theme was really drawn, which needs the NATIVE graphics
            // mode set on this test.
            val colors = (0 until bitmap.height step 4).flatMap { y -> (0 until bitmap.width step 4).map { bitmap.getPixel(it, y) } }.toSet()
            assertTrue("only ${colors.size} colours", colors.size > 5)
        }
        text("Choose default SMS app").performClick()
        // The click above must come first so there is a started role request for answerRole to
        // find.
        scenario!!.onActivity { Phone.answerRole(it) }
        text("Choose default SMS app").assertDoesNotExist()
        text("Allow message access").performClick()
        scenario!!.onActivity {
            // The request order is checked exactly; RECEIVE_SMS is not part of this request.
            assertEquals(listOf(permission.READ_SMS, permission.SEND_SMS, permission.READ_CONTACTS, permission.READ_PHONE_STATE,
                permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            Phone.answerPermissions(it)
        }
        // The SMS only shows once access is granted, and the access prompt disappears with it.
        await("Hello there")
        text("Allow message access").assertDoesNotExist()
    }

    @Test
    fun job2ListShowsThreadsWithMarksAndContactNamesAndLoadsOlder() {
        Phone.install()
        // A fixed day at local noon, so the list's date label reads 1/2/24 whatever the system
        // zone is.
        val noon = LocalDate.of(2024, 1, 2).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Gives distinct numbers, e.g. i = 1 gives "+15552000001" and i = 101 gives
        // "+15552000101".
        fun number(i: Int) = "+1555${2000000 + i}"
        for (i in 1..101) {
            Phone.contact("Person $i", number(i))
            // Sender i's message is i minutes before noon, so Person 1 is newest and Person 101
            // oldest; only Person 2's thread is read.
            sms(number(i), "Hi $i", noon - i * 60_000L, read = if (i == 2) 1 else 0)
        }
        // The newest message: an MMS photo in Person 1's thread
        val mms = app.contentResolver.insert(Uri.parse("content://mms/inbox"), contentValuesOf("m_type" to 132, "date" to noon / 1000,
            "thread_id" to Telephony.Threads.getOrCreateThreadId(app, number(1)), "sub" to "Photo"))!!
        // The MMS date above is in seconds, as the MMS table stores it, while SMS dates are in
        // milliseconds; this image part gives the MMS an attachment.
        app.contentResolver.insert(Uri.parse("content://mms/${mms.lastPathSegment}/part"), contentValuesOf("ct" to "image/jpeg"))
        launch()
        await("Person 1")
        text("Photo").assertIsDisplayed()
        // Only the MMS thread has an attachment, so exactly one "Attachment" label may appear
        // among the 101 threads.
        compose.onAllNodesWithText("Attachment").fetchSemanticsNodes().let { assertEquals(1, it.size) }
        assertTrue(compose.onAllNodesWithText("1/2/24").fetchSemanticsNodes().isNotEmpty())
        // Person 1 is unread and bold; Person 2's read thread must not be bold.
        assertEquals(FontWeight.Bold, weight("Person 1"))
        assertNotEquals(FontWeight.Bold, weight("Person 2"))
        // The footer sits below 100 rows of a lazy list and is only composed once scrolled to.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Load older conversations"))
        // The first page reaches Person 100 but not Person 101, the oldest; clicking the footer
        // loads it, and with nothing older left the footer goes away.
        await("Person 100")
        text("Person 101").assertDoesNotExist()
        text("Load older conversations").performClick()
        await("Person 101")
        text("Load older conversations").assertDoesNotExist()
    }

    /** Ada's thread (unread) and a read group thread with two numbers. */
    private fun twoThreads() {
        Phone.install()
        Phone.contact("Ada Lovelace", "+15551234")
        sms("+15551234", "Lunch at noon?")
        // A read group thread: its id comes from the set of two numbers, so +15550000 belongs to
        // it without having sent anything.
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), contentValuesOf("address" to "+15559876", "body" to "See you", "read" to 1,
            "thread_id" to Telephony.Threads.getOrCreateThreadId(app, setOf("+15559876", "+15550000"))))
    }

    @Test
    fun job3SearchUnreadAndDraftsFilterTheList() {
        twoThreads()
        // The draft is addressed to the group's second number, so the Drafts filter has something
        // to show.
        Messages.store(app).saveDraft(Draft("d1", address = "+15550000", body = "Unsent idea"))
        launch()
        await("Ada Lovelace")
        // Both tokens must match Ada's thread: "ada" in the contact name and "noon" in the
        // preview.
        compose.onNode(hasSetTextAction()).performTextInput("ada noon")
        text("Lunch at noon?").assertIsDisplayed()
        text("See you").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        text("See you").assertIsDisplayed()
        compose.onNodeWithContentDescription("Filter messages").performClick()
        // Unread hides the group thread, which was written with read = 1.
        text("Unread").performClick()
        text("See you").assertDoesNotExist()
        compose.onNodeWithContentDescription("Filter messages").performClick()
        text("Drafts").performClick()
        await("Unsent idea")
        compose.onNodeWithContentDescription("Filter messages").performClick()
        // Back to all messages: the read thread returns and the draft body is no longer listed.
        text("All messages").performClick()
        text("See you").assertIsDisplayed()
        text("Unsent idea").assertDoesNotExist()
    }

    @Test
    fun visibleNeedsEveryQueryTokenInNamePreviewOrAddressesIgnoringCase() {
        twoThreads()
        launch()
        await("Ada Lovelace")
        lateinit var model: MessagesModel
        scenario!!.onActivity { model = ViewModelProvider(it)[MessagesModel::class.java] }
        // Searches through the model and reads the previews of the visible chats straight after,
        // without waiting on the looper.
        fun shown(query: String) = model.search(query).let { model.visible.map(Chat::preview).toSet() }
        assertEquals(setOf("Lunch at noon?", "See you"), shown(""))
        // Case is ignored and the double space splits into just two tokens: "LOVELACE" matches the
        // name and "Noon" the preview.
        assertEquals(setOf("Lunch at noon?"), shown("LOVELACE  Noon"))
        // Surrounding spaces are dropped; "see" matches the preview and "0000" the group's second
        // address.
        assertEquals(setOf("See you"), shown(" see 0000 "))
        // Every token must match the same thread: "ada" fits only Ada's and "see" only the
        // group's, so nothing is shown.
        assertEquals(emptySet<String>(), shown("ada see"))
        assertEquals(emptySet<String>(), shown("ada xyz"))
    }

    @Test
    fun job4SelectMarkReadAndDeleteThreads() {
        Phone.install()
        val from = listOf("+15551111", "+15552222", "+15553333")
        // Each SMS goes through SmsDelivery and posts one notification, tagged "thread:<id>" for
        // its sender's thread.
        from.forEach { Phone.receiveSms(it, "Hi") }
        val notifications = app.getSystemService(NotificationManager::class.java)
        fun tags() = notifications.activeNotifications.map { it.tag }.toSet()
        fun tag(number: String) = "thread:${Telephony.Threads.getOrCreateThreadId(app, number)}"
        assertEquals(from.map(::tag).toSet(), tags())
        launch()
        await(from[2])
        // A long click starts selection with the first thread; plain clicks then toggle, so
        // clicking the third thread again drops the count from 3 to 2.
        text(from[0]).performTouchInput { longClick() }
        text(from[1]).performClick()
        text(from[2]).performClick()
        text("3 selected").assertExists()
        text(from[2]).performClick()
        text("2 selected").assertExists()
        text("Mark read").performClick()
        // Marking read works off the main thread: it must set read = 1 for the two selected
        // senders only and cancel just their notifications.
        until { reads() == mapOf(from[0] to 1, from[1] to 1, from[2] to 0) && tags() == setOf(tag(from[2])) }
        compose.onNodeWithContentDescription("More actions").performClick()
        text("Mark all as read").performClick()
        // Mark all as read covers the remaining thread and clears every notification.
        until { reads().values.all { it == 1 } && tags().isEmpty() }
        text("Select").performClick()
        text("Select all").performClick()
        text("3 selected").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        text("This permanently deletes the selected SMS/MMS conversations from Android's message store.").assertIsDisplayed()
        // This matches only the dialog's button: onNodeWithText checks text, not the toolbar
        // icon's content description "Delete".
        text("Delete").performClick()
        // An empty map means every SMS row is gone from the provider, not just hidden from the
        // list.
        until { reads().isEmpty() }
        await("No conversations")
    }

    @Test
    fun job18ProviderAndContactChangesReloadTheList() {
        Phone.install()
        sms("+15551234", "Hello")
        launch()
        await("+15551234")
        // Written after launch: the open list must notice the provider change by itself and
        // reload.
        sms("+15559876", "Fresh news")
        tick()
        await("Fresh news")
        // Adding a contact notifies the contacts URI, and the list must reload and replace the
        // bare number with the name.
        Phone.contact("Ada Lovelace", "+15551234")
        tick()
        await("Ada Lovelace")
    }
}
