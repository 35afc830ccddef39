/*
 * Turns MMS messages to and from the binary PDU form, prepares images for sending, and saves
 * messages into the system MMS provider. Outgoing images go through image(), which writes a scaled
 * JPEG into the private carrier directory and returns its file name. compose() reads that file
 * back by name, and transfer() exposes carrier files through the FileProvider. persist() stores a
 * message, its addresses and its parts under one provider row. Any failure removes that row again.
 * fingerprint() hashes a PDU together with a subscription id.
 */
package io.github.quatetix.messages

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.Telephony

import androidx.core.content.FileProvider

import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.GenericPdu
import com.google.android.mms.pdu_alt.MultimediaMessagePdu
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.RetrieveConf
import com.google.android.mms.pdu_alt.SendReq

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

import kotlin.math.max

internal object MmsCodec {
    /**
     * Upper bound in bytes for a whole PDU in parse() and for each single part's data in
     * persist().
     */
    const val MAX_PDU = 5 * 1024 * 1024

    fun parse(bytes: ByteArray): GenericPdu {
        // The range starts at 1, so an empty array is rejected as well as an oversized one.
        require(bytes.size in 1..MAX_PDU) { "MMS exceeds this preview's 5 MiB limit." }
        return try {
            // A null parse result throws an IllegalStateException, which the catch below also
            // rewraps. Callers therefore see IllegalArgumentException both for unreadable bytes
            // and for a null result.
            PduParser(bytes, true).parse() ?: throw IllegalStateException("MMS format could not be read.")
        } catch (e: RuntimeException) {
            throw IllegalArgumentException("MMS format could not be read.", e)
        }
    }

    /**
     * Creates the directory on each call. The result of mkdirs() is ignored, so a directory that
     * already exists is fine.
     */
    fun directory(context: Context): File =
        File(context.filesDir, "carrier").apply { mkdirs() }

    fun file(context: Context, name: String): File {
        // The regex must match the whole name, so only letters, digits and hyphens followed by
        // .pdu or .jpg pass. "0f3a-9c.jpg" is accepted, while "../x.jpg" or "a/b.pdu" fail.
        // UUID-based names always pass.
        require(Regex("[a-zA-Z0-9-]+\\.(pdu|jpg)").matches(name)); return File(directory(context), name)
    }

    /**
     * FileProvider only returns a URI if a provider with this authority is declared and its paths
     * cover the carrier directory.
     */
    fun transfer(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "io.github.quatetix.messages.carrier", file)

    fun image(context: Context, uri: Uri): String {
        require(uri.scheme == "content")
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            val factor = (1_280f / max(info.size.width, info.size.height)).coerceAtMost(1f)
            decoder.setTargetSize((info.size.width * factor).toInt().coerceAtLeast(1), (info.size.height * factor).toInt().coerceAtLeast(1))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        try {
            val output = file(context, "${UUID.randomUUID()}.jpg")
            var quality = 85
            // Each pass truncates and rewrites the same file. Quality runs 85, 70, 55, 40, 25, so
            // there are at most five attempts. After the pass at 25, quality drops to 10 and the
            // loop stops.
            do {
                FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }; quality -= 15
            } while (output.length() > 280_000 && quality >= 25)
            require(output.length() <= 280_000) { "This image is too large for MMS." }
            return output.name
        } finally { bitmap.recycle() }
    }

    /**
     * Returns the encoded bytes for sending plus the SendReq itself, which can be passed to
     * persist(). The image argument is a carrier file name as returned by image(), or empty for
     * none.
     */
    fun compose(context: Context, to: List<String>, body: String, image: String): Pair<ByteArray, SendReq> {
        val request = SendReq().apply {
            this.to = to.map { EncodedStringValue(it) }.toTypedArray()
            // The PDU date is in seconds, not milliseconds.
            date = System.currentTimeMillis() / 1_000
            contentType = "application/vnd.wap.multipart.mixed".toByteArray(Charsets.US_ASCII)
            transactionId = UUID.randomUUID().toString().toByteArray(Charsets.US_ASCII)
        }
        val parts = PduBody()
        // A blank body adds no text part and an empty image name adds no image part. The require
        // below then rejects the case where both are missing.
        if (body.isNotBlank()) parts.addPart(PduPart().apply {
            contentType = "text/plain".toByteArray()
            charset = CharacterSets.UTF_8
            name = "text.txt".toByteArray()
            contentLocation = "text.txt".toByteArray()
            data = body.toByteArray()
        })
        if (image.isNotEmpty()) parts.addPart(PduPart().apply {
            contentType = "image/jpeg".toByteArray()
            name = "image.jpg".toByteArray()
            contentLocation = "image.jpg".toByteArray()
            data = file(context, image).readBytes()
        })
        require(parts.partsNum > 0)
        request.body = parts
        val encoded = PduComposer(context, request).make() ?: throw IllegalStateException("Could not prepare MMS.")
        // Caps the whole encoded PDU. Images are already held to 280,000 bytes by image(), which
        // leaves room for headers and text.
        require(encoded.size <= 300_000) { "MMS exceeds the preview's 300 KB sending limit." }
        return encoded to request
    }

    fun persist(
        context: Context,
        pdu: MultimediaMessagePdu,
        box: Int,
        sub: Int,
        replacing: Uri? = null,
    ): Uri {
        val resolver = context.contentResolver
        // Strips any "/TYPE=" suffix, so "+15550100/TYPE=PLMN" becomes "+15550100".
        val sender = pdu.from?.string.orEmpty().substringBefore("/TYPE=")
        val threadAddresses = buildList {
            pdu.to.orEmpty().forEach { add(it.string.substringBefore("/TYPE=")) }
            when (pdu) {
                is SendReq -> pdu.cc.orEmpty()
                is RetrieveConf -> pdu.cc.orEmpty()
                else -> emptyArray()
            }.forEach { add(it.string.substringBefore("/TYPE=")) }
            // The sender joins the thread only for inbox messages, and not when it is the
            // placeholder token.
            if (box == Telephony.Mms.MESSAGE_BOX_INBOX &&
                sender.isNotBlank() && sender != "insert-address-token") add(sender)
        }
        // Converting to a set drops duplicate addresses before the thread lookup.
        val thread = Telephony.Threads.getOrCreateThreadId(context, threadAddresses.toSet())
        // Stored as a draft first; moved to the requested box once all parts are saved
        val values = ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, thread)
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_DRAFTS)
            put(Telephony.Mms.MESSAGE_TYPE, pdu.messageType)
            put(Telephony.Mms.MMS_VERSION, pdu.mmsVersion)
            // Falls back to the current time in seconds when the PDU date is zero or negative.
            put(Telephony.Mms.DATE, pdu.date.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1_000))
            // Only received messages start unread and unseen.
            put(Telephony.Mms.READ, if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 0 else 1)
            put(Telephony.Mms.SEEN, if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 0 else 1)
            put(Telephony.Mms.SUBSCRIPTION_ID, sub)
            put(Telephony.Mms.CONTENT_TYPE, String(when (pdu) {
                is SendReq -> pdu.contentType
                is RetrieveConf -> pdu.contentType
                else -> null
            } ?: "application/vnd.wap.multipart.mixed".toByteArray(), Charsets.UTF_8))
            pdu.subject?.let { put(Telephony.Mms.SUBJECT, it.string); put(Telephony.Mms.SUBJECT_CHARSET, CharacterSets.UTF_8) }
            if (pdu is RetrieveConf) pdu.messageId?.let { put(Telephony.Mms.MESSAGE_ID, String(it, Charsets.ISO_8859_1)) }
            // ISO-8859-1 maps each byte to one character, so the raw id bytes survive the
            // conversion unchanged.
            if (pdu is SendReq) put(Telephony.Mms.TRANSACTION_ID, String(pdu.transactionId, Charsets.ISO_8859_1))
        }
        val uri = resolver.insert(Telephony.Mms.CONTENT_URI, values) ?: throw IllegalStateException("Could not save MMS.")
        try {
            if (sender.isNotBlank()) persistAddress(resolver, uri, sender, PduHeaders.FROM)
            pdu.to.orEmpty().forEach { persistAddress(resolver, uri, it.string, PduHeaders.TO) }
            when (pdu) {
                is SendReq -> pdu.cc.orEmpty()
                is RetrieveConf -> pdu.cc.orEmpty()
                else -> emptyArray()
            }.forEach { persistAddress(resolver, uri, it.string, PduHeaders.CC) }

            val body = pdu.body ?: throw IllegalStateException("MMS has no body.")
            // Allows at most 64 parts.
            require(body.partsNum <= 64)
            for (index in 0 until body.partsNum) {
                val part = body.getPart(index)
                // Lowercasing lets the text check below match "Text/Plain" as well.
                val contentType = String(part.contentType, Charsets.US_ASCII).lowercase(Locale.ROOT)
                val data = part.data ?: ByteArray(0)
                require(data.size <= MAX_PDU)
                // Text and SMIL parts are stored inline in the TEXT column. Every other part is
                // written as a stream to its part URI.
                val text = contentType in listOf("text/plain", "application/smil")
                val partValues = ContentValues().apply {
                    put(Telephony.Mms.Part.SEQ, index)
                    put(Telephony.Mms.Part.CONTENT_TYPE, contentType.take(120))
                    put(Telephony.Mms.Part.CHARSET, part.charset)
                    put(Telephony.Mms.Part.NAME, part.name?.let { String(it, Charsets.UTF_8).take(200) } ?: "Attachment")
                    put(Telephony.Mms.Part.CONTENT_LOCATION, part.contentLocation?.let { String(it, Charsets.UTF_8).take(200) } ?: "part-$index")
                    part.contentId?.let { put(Telephony.Mms.Part.CONTENT_ID, String(it, Charsets.UTF_8).take(200)) }
                    if (text) {
                        // A charset of zero or below means UTF-8. An unknown or unsupported
                        // charset also falls back to UTF-8 instead of failing.
                        val charset = runCatching { Charset.forName(CharacterSets.getMimeName(part.charset.takeIf { it > 0 } ?: CharacterSets.UTF_8)) }
                            .getOrDefault(Charsets.UTF_8)
                        put(Telephony.Mms.Part.TEXT, data.toString(charset))
                    }
                }
                val partUri = resolver.insert(Uri.withAppendedPath(uri, "part"), partValues)
                    ?: throw IllegalStateException("Could not save MMS attachment.")
                if (!text) resolver.openOutputStream(partUri).use { it!!.write(data) }
            }
            // Moves the message from drafts into the requested box only after all parts are saved,
            // and requires exactly one updated row. The replaced message is deleted only after
            // this succeeds.
            check(resolver.update(uri, ContentValues().apply { put(Telephony.Mms.MESSAGE_BOX, box) }, null, null) == 1)
            replacing?.let { resolver.delete(it, null, null) }
            return uri
        } catch (error: Exception) {
            // Any exception in the block, including a failed check or a failed delete of the
            // replaced message, removes the new row and rethrows.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    private fun persistAddress(
        resolver: ContentResolver,
        message: Uri,
        value: String,
        type: Int,
    ) {
        // Blank addresses are skipped silently, while a failed insert throws and triggers the
        // cleanup in persist().
        if (value.isBlank()) return
        resolver.insert(Uri.withAppendedPath(message, "addr"), ContentValues().apply {
            put(Telephony.Mms.Addr.ADDRESS, value.substringBefore("/TYPE="))
            put(Telephony.Mms.Addr.TYPE, type)
            put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8)
        }) ?: throw IllegalStateException("Could not save MMS recipient.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fingerprint(bytes: ByteArray, sub: Int): String {
        // Hashes the PDU bytes followed by the decimal subscription id, so the same PDU on
        // subscription 1 and on subscription 2 gives different digests.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes + sub.toString().toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
