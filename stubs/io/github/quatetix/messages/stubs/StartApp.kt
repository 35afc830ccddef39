// Stands in for the user's phone starting the app: installs the stand-ins, adds the contacts, delivers the incoming
// SMS, launches MainActivity (with the given intent), prints the screen's texts and writes target/start-app.png.
//   mvn -q test -Dtest=StartApp -Dsms="+15551234:Hello there|+15559876:See you" \
//     -Dcontacts="Ada Lovelace:+15551234" -Dintent="smsto:+15551234?body=Hi"
package io.github.quatetix.messages.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.messages.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun pairs(name: String) = System.getProperty(name).orEmpty().split('|').filter(String::isNotBlank)
        .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }

    /** A node's texts, editable text and [content descriptions], with its children's. */
    private fun texts(node: SemanticsNode): List<Pair<SemanticsNode, String>> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" })
            .filter(String::isNotBlank).map { node to it } + node.children.flatMap(::texts)

    /** The texts of each window (the activity's, then dialogs), top to bottom and left to right. */
    private fun screen() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().flatMap { root ->
        texts(root).sortedWith(compareBy({ it.first.boundsInRoot.top }, { it.first.boundsInRoot.left })).map { it.second }
    }

    @Test
    fun start() {
        Phone.install()
        pairs("contacts").forEach { (name, number) -> Phone.contact(name, number) }
        pairs("sms").forEach { (from, text) -> Phone.receiveSms(from, text) }
        val app = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("intent").orEmpty().ifBlank { null }
            ?.let { Intent(Intent.ACTION_SENDTO, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use { scenario ->
            // The app loads on background threads: settle until the screen stays the same for a second
            var last = emptyList<String>()
            var same = 0
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.waitForIdle()
                val now = screen()
                same = if (now == last) same + 1 else 0
                last = now
                if (same == 10) break
                Thread.sleep(100)
            }
            println("--- screen ---")
            last.forEach(::println)
            scenario.onActivity { activity ->
                val bitmap = screenshot(activity, File("target/start-app.png"))
                println("--- screenshot: target/start-app.png (${bitmap.width}x${bitmap.height})")
            }
        }
    }
}

/** Draws [activity]'s window as the screen shows it into [file] as a PNG; returns the picture. */
fun screenshot(activity: Activity, file: File): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
