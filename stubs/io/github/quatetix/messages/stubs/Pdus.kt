// Stands in for the radio's and the MMSC's encoders: 3GPP TS 23.040 SMS-DELIVER and SMS-STATUS-REPORT PDUs,
// and the MMS m-notification-ind and m-retrieve-conf PDUs (OMA MMS encapsulation) the carrier sends.
package io.github.quatetix.messages.stubs

import android.content.Context
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.SendReq
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

object Pdus {
    /** The GSM 7-bit default alphabet, in code order. */
    private const val GSM = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
        "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

    private fun semiOctets(digits: String) = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
        .map { ((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)).toByte() }.toByteArray()

    /** Address field: digit count, type of number (international or unknown), semi-octets. */
    private fun address(number: String) = number.filter(Char::isDigit).let {
        byteArrayOf(it.length.toByte(), if (number.startsWith("+")) 0x91.toByte() else 0x81.toByte()) + semiOctets(it)
    }

    /** Service centre time stamp in UTC: year, month, day, hour, minute, second, zone, each as swapped digits. */
    private fun timestamp(millis: Long) = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = millis }.let { c ->
        listOf(c[Calendar.YEAR] % 100, c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND], 0)
            .map { (((it % 10) shl 4) or (it / 10)).toByte() }.toByteArray()
    }

    private const val SMSC = "+15550000000"

    /** Septets packed into octets, the first one [skip] septets in (room for a user data header). */
    private fun pack(septets: List<Int>, skip: Int) = ByteArray(((skip + septets.size) * 7 + 7) / 8).also { out ->
        septets.forEachIndexed { i, septet ->
            val bit = (skip + i) * 7
            out[bit / 8] = (out[bit / 8].toInt() or (septet shl (bit % 8))).toByte()
            if (bit % 8 > 1) out[bit / 8 + 1] = (out[bit / 8 + 1].toInt() or (septet shr (8 - bit % 8))).toByte()
        }
    }

    /**
     * The SMS-DELIVER PDUs of [text] from [from], sent at [sent]: GSM 7-bit when the alphabet holds the text,
     * UCS-2 otherwise; a long text goes in concatenated parts (user data header with reference, count, number).
     */
    fun smsDeliver(from: String, text: String, sent: Long = System.currentTimeMillis()): List<ByteArray> {
        // Text with characters of the GSM extension table, such as brackets, braces or the euro
        // sign, counts as not GSM here and goes out as UCS-2, while a real encoder could send it
        // 7-bit through the escape.
        val gsm = text.all { it in GSM && it != '\u001B' }
        val single = if (gsm) 160 else 70
        val chunks = if (text.length <= single) listOf(text) else text.chunked(single - if (gsm) 7 else 3)
        val smsc = semiOctets(SMSC.drop(1))
        return chunks.mapIndexed { i, chunk ->
            val udh = if (chunks.size == 1) ByteArray(0)
                else byteArrayOf(5, 0, 3, (text.hashCode() xor sent.toInt()).toByte(), chunks.size.toByte(), (i + 1).toByte())
            val skip = (udh.size * 8 + 6) / 7
            val data = if (gsm) pack(chunk.map(GSM::indexOf), skip).also { udh.copyInto(it) } else udh + chunk.toByteArray(Charsets.UTF_16BE)
            byteArrayOf((smsc.size + 1).toByte(), 0x91.toByte()) + smsc +
                byteArrayOf(if (udh.isEmpty()) 0x04 else 0x44) + address(from) + byteArrayOf(0x00, if (gsm) 0x00 else 0x08) +
                timestamp(sent) + byteArrayOf((if (gsm) skip + chunk.length else data.size).toByte()) + data
        }
    }

    /** An SMS-STATUS-REPORT for a message to [to] with TP-Status [status] (0: received by the recipient). */
    fun statusReport(to: String, status: Int): ByteArray {
        // The message reference is always 0, while a real status report carries the reference of
        // the message it reports on.
        val now = timestamp(System.currentTimeMillis())
        // no SMSC, first octet, message reference, recipient, service centre and discharge times, status
        return byteArrayOf(0x00, 0x06, 0x00) + address(to) + now + now + byteArrayOf(status.toByte())
    }

    private fun ByteArrayOutputStream.text(value: String) = write(value.toByteArray() + 0)
    private fun ByteArrayOutputStream.long(value: Long) =
        generateSequence(value) { it shr 8 }.takeWhile { it > 0 }.map { it.toByte() }.toList().reversed().ifEmpty { listOf(0.toByte()) }
            .let { write(it.size); write(it.toByteArray()) }

    /** An m-notification-ind: an MMS from [from] of [size] bytes waits at [location]. */
    fun notificationInd(from: String, location: String, transaction: String, size: Long): ByteArray = ByteArrayOutputStream().apply {
        write(0x8C); write(0x82) // message type
        write(0x98); text(transaction)
        write(0x8D); write(0x92) // MMS version 1.2
        val sender = byteArrayOf(0x80.toByte()) + "$from/TYPE=PLMN".toByteArray() + 0 // address-present-token
        write(0x89); write(sender.size); write(sender)
        write(0x8A); write(0x80) // message class personal
        write(0x8E); long(size)
        val expiry = ByteArrayOutputStream().apply { write(0x81); long(7 * 24 * 3600) }.toByteArray() // relative
        write(0x88); write(expiry.size); write(expiry)
        write(0x83); text(location)
    }.toByteArray()

    /**
     * An m-retrieve-conf from [from] to [to] with [text] and an optional JPEG. PduComposer composes only
     * requests, so the message is composed as an m-send-req with the same headers and body, then typed.
     */
    fun retrieveConf(context: Context, from: String, to: List<String>, text: String, jpeg: ByteArray?): ByteArray {
        val conf = SendReq().apply {
            this.from = EncodedStringValue("$from/TYPE=PLMN")
            this.to = to.map { EncodedStringValue("$it/TYPE=PLMN") }.toTypedArray()
            date = System.currentTimeMillis() / 1000
            contentType = "application/vnd.wap.multipart.mixed".toByteArray()
            body = PduBody().apply {
                if (text.isNotEmpty()) addPart(PduPart().apply {
                    contentType = "text/plain".toByteArray(); charset = CharacterSets.UTF_8
                    contentLocation = "text.txt".toByteArray(); data = text.toByteArray()
                })
                if (jpeg != null) addPart(PduPart().apply {
                    contentType = "image/jpeg".toByteArray(); name = "photo.jpg".toByteArray()
                    contentLocation = "photo.jpg".toByteArray(); data = jpeg
                })
            }
        }
        return PduComposer(context, conf).make()!!.also { check(it[0] == 0x8C.toByte()); it[1] = 0x84.toByte() }
    }
}
