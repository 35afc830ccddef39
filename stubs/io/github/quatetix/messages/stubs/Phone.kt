// Stands in for the phone around the app: the system (message, contacts and picker providers, the app's own
// manifest providers, the SMS role, granted permissions, one SIM), the radio and the carrier's MMSC (what
// SmsManager was handed, incoming SMS and MMS), and the photo picker.
package io.github.quatetix.messages.stubs

import android.Manifest.permission
import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony.Sms.Intents
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.android.mms.pdu_alt.GenericPdu
import com.google.android.mms.pdu_alt.PduParser
import io.github.quatetix.messages.Messages
import io.github.quatetix.messages.MmsDelivery
import io.github.quatetix.messages.SmsDelivery
import io.github.quatetix.messages.incomingExecutor
import java.io.Serializable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

object Phone {
    /** This phone's number (line 1 of its one SIM). */
    const val NUMBER = "+15550100"
    /** The subscription id of its one SIM. */
    const val SIM = 1

    private class Waiting(val from: String, val text: String, val jpeg: ByteArray?)
    /** The MMSC: messages waiting for download, by content location. */
    private val mmsc = mutableMapOf<String, Waiting>()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Sets the phone up for the app as at boot: providers, SIM, WorkManager through startup; the SMS role and the permissions when asked. */
    fun install(role: Boolean = true, granted: Boolean = true) {
        // Robolectric keeps static fields between tests: forget the last app's WorkManager, startup and message store
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance", Messages::class.java to "database")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        mmsc.clear()
        managers().clear()
        Robolectric.setupContentProvider(TelephonyProvider::class.java, "sms;mms;mms-sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(PhotoProvider::class.java, "media")
        // The app's own manifest providers (FileProvider, androidx.startup's, which initialises WorkManager)
        @Suppress("UNCHECKED_CAST")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        roles().addAvailableRole(RoleManager.ROLE_SMS)
        if (role) roles().addHeldRole(RoleManager.ROLE_SMS)
        if (granted) shadowOf(app).grantPermissions(permission.READ_SMS, permission.SEND_SMS, permission.RECEIVE_SMS,
            permission.READ_CONTACTS, permission.READ_PHONE_STATE, permission.POST_NOTIFICATIONS)
        Shadow.extract<ShadowSubscriptionManager>(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(SIM).setSimSlotIndex(0).setDisplayName("Carrier").buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(NUMBER)
    }

    private fun roles() = Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java))

    /** Adds a contact with one number to the contacts provider. */
    fun contact(name: String, number: String) =
        (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) as ContactsProvider).add(name, number)

    /** Runs the main looper and waits until the app's receivers have finished their background work. */
    fun settle() = repeat(2) {
        ShadowLooper.idleMainLooper()
        incomingExecutor.submit {}.get()
    }

    private fun deliver(intent: Intent) {
        // Only the "subscription" extra is added; the system's SMS and WAP push broadcasts also
        // carry SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX.
        app.sendBroadcast(intent.putExtra("subscription", SIM))
        settle()
    }

    /** The radio receives an SMS from [from] sent at [sent]: SMS_DELIVER with its PDUs to SmsDelivery; waits for the app. */
    fun receiveSms(from: String, text: String, sent: Long = System.currentTimeMillis()) = deliver(Intent(Intents.SMS_DELIVER_ACTION)
        .setComponent(ComponentName(app, SmsDelivery::class.java))
        .putExtra("pdus", Pdus.smsDeliver(from, text, sent).toTypedArray() as Serializable)
        .putExtra("format", "3gpp"))

    /** The MMSC takes an MMS from [from] and pushes its notification to MmsDelivery; returns its location. */
    fun receiveMms(from: String, text: String, jpeg: ByteArray? = null): String {
        val location = "http://mmsc.carrier.test/m/${mmsc.size + 1}"
        mmsc[location] = Waiting(from, text, jpeg)
        deliver(Intent(Intents.WAP_PUSH_DELIVER_ACTION)
            .setComponent(ComponentName(app, MmsDelivery::class.java))
            .setType("application/vnd.wap.mms-message")
            .putExtra("data", Pdus.notificationInd(from, location, "T${mmsc.size}", text.length + (jpeg?.size ?: 0) + 200L)))
        return location
    }

    /** The SmsManagers made so far, one per context and subscription, each with its own record. */
    private fun managers() = SmsManager::class.java.getDeclaredField("sSubInstances").apply { isAccessible = true }.get(null) as MutableMap<*, *>

    /** What the app last handed to one of the SmsManagers, taken from its record. */
    private fun <T> last(get: (ShadowSmsManager) -> T?, clear: (ShadowSmsManager) -> Unit): T {
        val shadow = (managers().values + SmsManager.getDefault()).map { Shadow.extract<ShadowSmsManager>(it) }.first { get(it) != null }
        return get(shadow)!!.also { clear(shadow) }
    }

    /**
     * The radio answers the app's last multipart SMS: each part's sent intent with [code]; when sent and the app
     * asked for reports, each delivery intent with a status report of TP-Status [status]. Returns address and parts.
     */
    fun answerSms(code: Int = Activity.RESULT_OK, status: Int = 0): Pair<String, List<String>> {
        val sms = last({ it.lastSentMultipartTextMessageParams }, { it.clearLastSentMultipartTextMessageParams() })
        // Every part gets the same code at once, while a real radio answers each part on its own
        // and may fail some but not others; delivery reports likewise all carry one TP-Status.
        sms.sentIntents.orEmpty().forEach { it?.send(app, code, null) }
        if (code == Activity.RESULT_OK) sms.deliveryIntents.orEmpty().forEach {
            it?.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", Pdus.statusReport(sms.destinationAddress, status)).putExtra("format", "3gpp"))
        }
        settle()
        return sms.destinationAddress to sms.parts
    }

    /** The MMSC answers the app's last sent MMS with [code]; returns the PDU it read from the app's URI. */
    fun answerMms(code: Int = Activity.RESULT_OK): GenericPdu {
        val mms = last({ it.lastSentMultimediaMessageParams }, { it.clearLastSentMultimediaMessageParams() })
        val pdu = PduParser(app.contentResolver.openInputStream(mms.contentUri)!!.use { it.readBytes() }, true).parse()
        // The sent intent gets no extras, while the platform adds the carrier's m-send-conf
        // response as SmsManager.EXTRA_MMS_DATA.
        mms.sentIntent?.send(app, code, null)
        settle()
        return pdu
    }

    /** The MMSC answers the app's last download: the m-retrieve-conf of the MMS at its location to the app's URI, and [code]. */
    fun answerDownload(code: Int = Activity.RESULT_OK) {
        val get = last({ it.lastDownloadedMultimediaMessageParams }, { it.clearLastDownloadedMultimediaMessageParams() })
        val mms = mmsc.getValue(get.locationUrl)
        if (code == Activity.RESULT_OK) app.contentResolver.openOutputStream(get.contentUri)!!
            .use { it.write(Pdus.retrieveConf(app, mms.from, listOf(NUMBER), mms.text, mms.jpeg)) }
        get.downloadedIntent?.send(app, code, null)
        settle()
    }

    /** The photo picker answers the app's PickVisualMedia request from [activity] with a [side]-pixel photo. */
    fun pickPhoto(activity: Activity, side: Int = 640) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == MediaStore.ACTION_PICK_IMAGES) { "No photo picker request: ${request.intent}" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picker/$side")))
        ShadowLooper.idleMainLooper()
    }

    /** The role dialog answers the app's request for the SMS role from [activity]: the app holds it when [grant]. */
    fun answerRole(activity: Activity, grant: Boolean = true) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == "android.app.role.action.REQUEST_ROLE") { "No role request: ${request.intent}" }
        if (grant) roles().addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(activity).receiveResult(request.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
    }

    /** The permission dialog answers the last request from [activity]: every permission granted when [grant]. */
    fun answerPermissions(activity: Activity, grant: Boolean = true) {
        val request = shadowOf(activity).lastRequestedPermission
        // All requested permissions are granted or denied together, while the system dialog lets
        // the user answer each one separately.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        ShadowLooper.idleMainLooper()
    }
}
