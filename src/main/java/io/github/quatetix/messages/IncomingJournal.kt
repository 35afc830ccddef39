/*
 * Saves incoming SMS or MMS packets as JSON records under filesDir/incoming, then replays them
 * through SmsDelivery or MmsDelivery. stage writes a temp file, syncs it and renames it. drain
 * runs only when smsRole passes, reads only .json records and deletes each one after persisting
 * it.
 */
package io.github.quatetix.messages

import android.content.Context
import android.content.Intent
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

object IncomingJournal {
    fun stage(context: Context, intent: Intent, kind: String) {
        val subscription = subscription(intent)
        // SMS reads the pdus array and drops any non-byte entries; every other kind reads one data
        // byte array.
        val packets = when (kind) {
            "SMS" -> (intent.extras?.get("pdus") as? Array<*>)?.filterIsInstance<ByteArray>().orEmpty()
            else -> listOfNotNull(intent.getByteArrayExtra("data"))
        }
        // Empty input, more than 256 packets, or total bytes above MmsCodec.MAX_PDU throw
        // IllegalArgumentException.
        require(packets.isNotEmpty() && packets.size <= 256 && packets.sumOf(ByteArray::size) <= MmsCodec.MAX_PDU)
        val id = MmsCodec.fingerprint(packets.fold(ByteArray(0)) { value, part -> value + part }, subscription)
        val directory = File(context.filesDir, "incoming").apply { mkdirs() }
        val target = File(directory, "$id.json")
        // An existing record for this id is left untouched.
        if (target.exists()) return
        val record = JSONObject()
            .put("kind", kind)
            .put("subscription", subscription)
            .put("format", intent.getStringExtra("format") ?: "3gpp")
            .put("packets", JSONArray(packets.map { Base64.encodeToString(it, Base64.NO_WRAP) }))
        val temporary = File(directory, "$id.tmp")
        // Syncing before the rename keeps the .json name from ever pointing at partly written
        // bytes.
        FileOutputStream(temporary).use { it.write(record.toString().toByteArray()); it.fd.sync() }
        if (!temporary.renameTo(target)) error("Could not save incoming delivery.")
    }

    @Synchronized
    fun drain(context: Context): Boolean {
        if (!smsRole(context)) return false
        var ok = true
        val files = File(context.filesDir, "incoming").listFiles().orEmpty().filter { it.extension == "json" }
        for (file in files.take(100)) {
            try {
                require(file.length() <= 10 * 1024 * 1024)
                val record = JSONObject(file.readText())
                val packets = record.getJSONArray("packets")
                val pdus = (0 until packets.length()).map { Base64.decode(packets.getString(it), Base64.NO_WRAP) }
                val delivery = Intent()
                    .putExtra("subscription", record.getInt("subscription"))
                    .putExtra("format", record.getString("format"))
                if (record.getString("kind") == "SMS") {
                    delivery.putExtra("pdus", pdus.toTypedArray() as Serializable)
                    SmsDelivery.persist(context, delivery)
                } else {
                    // single() throws unless the record holds exactly one packet, which sends it
                    // to the failure path.
                    delivery.putExtra("data", pdus.single())
                    MmsDelivery.persist(context, delivery)
                }
                // Deleting only after persist succeeds means a crash replays the record rather
                // than losing it.
                check(file.delete())
            } catch (_: Exception) {
                MessageNotifications.failure(context)
                ok = false
            }
        }
        // Failed records stay for the next drain; false means a record failed or more than 100
        // were waiting.
        return ok && files.size <= 100
    }
}
