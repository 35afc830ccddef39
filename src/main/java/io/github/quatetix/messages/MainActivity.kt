/*
 * Hosts the Compose messaging screen and feeds it from outside events. Launch intents are turned
 * into model calls: an SMS or MMS SENDTO link opens a composer, and an OPEN_THREAD link opens a
 * thread. Buttons in the UI call back here to request the SMS role, ask for permissions, pick an
 * image or view an attachment. Between onResume and onStop, changes to the SMS, MMS and contact
 * providers are batched on the main looper into one model reload.
 */
package io.github.quatetix.messages

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val model: MessagesModel by viewModels()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written by the observer and read by the runnable, both on the main looper. Any contacts
     * change within one batch turns that reload into contactsChanged() in place of refresh().
     */
    private var contactChange = false
    private val changed = Runnable {
        if (contactChange) {
            contactChange = false
            model.contactsChanged()
        } else {
            model.refresh()
        }
    }
    /**
     * Callbacks are delivered through the main-looper handler, so contactChange is only touched on
     * one thread.
     */
    private val observer: ContentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Bursts of change notifications are coalesced into a single reload.
            handler.removeCallbacks(changed)
            handler.postDelayed(changed, 200)
        }

        // This overload receives the changed URI, so it can flag a contacts change before handing
        // off to the batching overload.
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri?.authority == ContactsContract.AUTHORITY) {
                contactChange = true
            }
            onChange(selfChange)
        }
    }
    /**
     * The model refreshes whether the role request was granted or declined.
     */
    private val role = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { model.refresh() }
    /**
     * Contacts are reloaded whatever the user granted.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        model.contactsChanged()
    }
    /**
     * A cancelled pick returns null and attaches nothing.
     */
    private val image =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let(model::attach)
        }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        enableEdgeToEdge()
        // Only a fresh start handles the launch intent, so recreating the activity (for example
        // after rotation) does not open the composer again.
        if (saved == null) {
            incoming(intent)
        }
        setContent {
            AuroraTheme {
                MessagesApp(model, ::requestRole, ::access, {
                    image.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, ::viewAttachment)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this newer intent.
        setIntent(intent)
        incoming(intent)
    }

    private fun incoming(source: Intent) {
        when {
            source.action == Intent.ACTION_SENDTO && source.data?.scheme in
                listOf("sms", "smsto", "mms", "mmsto") -> {
                // Drops any query, so "smsto:5551234?body=hi" gives the recipient "5551234"; its body
                // is the text when no extra gives one.
                val recipient = source.data!!.schemeSpecificPart.substringBefore('?')
                val text = source.getStringExtra("sms_body")
                    ?: source.getStringExtra(Intent.EXTRA_TEXT)
                    ?: Uri.parse("?" + source.data!!.encodedSchemeSpecificPart.substringAfter('?', "")).getQueryParameter("body").orEmpty()
                model.compose(address = recipient, body = text)
            }

            // For data such as "…://thread/42", thread 42 opens. A last segment that is missing or
            // not a number is ignored.
            source.action == "OPEN_THREAD" && source.data?.host == "thread" ->
                source.data?.lastPathSegment?.toLongOrNull()?.let(model::openThread)
        }
    }

    private fun requestRole() {
        val roles = getSystemService(RoleManager::class.java)
        // Nothing is launched when the role is unavailable or already held.
        if (roles.isRoleAvailable(RoleManager.ROLE_SMS) && !roles.isRoleHeld(RoleManager.ROLE_SMS)) {
            role.launch(roles.createRequestRoleIntent(RoleManager.ROLE_SMS))
        }
    }

    private fun access() {
        val required = buildList {
            add(Manifest.permission.READ_SMS)
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.READ_PHONE_STATE)
            // This permission exists only from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissions.launch(required.toTypedArray())
    }

    override fun onResume() {
        super.onResume()
        // Contacts are reloaded on every resume, since permissions may have changed while the
        // activity was away.
        model.contactsChanged()
        contentResolver.registerContentObserver(Uri.parse("content://mms-sms"), true, observer)
        contentResolver.registerContentObserver(Uri.parse("content://sms"), true, observer)
        contentResolver.registerContentObserver(Uri.parse("content://mms"), true, observer)
        // The contacts provider is watched only when READ_CONTACTS passes granted().
        if (granted(this, Manifest.permission.READ_CONTACTS)) {
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
        }
        // Messages.schedule runs only while smsRole() is true.
        if (smsRole(this)) {
            Messages.schedule(this)
        }
    }

    override fun onStop() {
        model.saveDraft()
        contentResolver.unregisterContentObserver(observer)
        // Drops a pending batched reload so that it does not run after the observers are gone.
        handler.removeCallbacks(changed)
        super.onStop()
    }

    private fun viewAttachment(part: Attachment) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, part.uri)
                    .setDataAndType(part.uri, part.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: Exception) {
            model.report("No installed app can open this attachment.")
        }
    }
}
