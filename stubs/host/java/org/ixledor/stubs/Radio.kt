// Stand-in for the device's radio and its SMS path: a sent text lands in the sent box and its sentIntent fires with RESULT_OK; a received one lands in the inbox and goes out as SMS_RECEIVED.
package org.ixledor.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

/**
 * SmsManager as the radio answers it (still recording the last send like Robolectric's shadow).
 * Listed in robolectric.properties `shadows=`.
 */
@Implements(SmsManager::class)
class Radio : ShadowSmsManager() {
    @RealObject private lateinit var real: SmsManager

    @Implementation
    override fun sendTextMessage(destinationAddress: String, scAddress: String?, text: String,
                                 sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        transmit(destinationAddress, text, sentIntent)
    }

    @Implementation
    override fun sendMultipartTextMessage(destinationAddress: String, scAddress: String?, parts: ArrayList<String>,
                                          sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        // Every part that asked for a result gets one.
        transmit(destinationAddress, parts.joinToString(""), *(sentIntents ?: arrayListOf()).toTypedArray())
    }

    // Without a subscription of its own the manager asks telephony for the preferred SMS one.
    @Implementation
    protected fun getSubscriptionId(): Int = ReflectionHelpers.getField<Int>(real, "mSubId")
        .let { if (it == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) SubscriptionManager.getDefaultSmsSubscriptionId() else it }

    // The telephony stack keeps the text of an app that is not the default SMS app in the sent box.
    private fun transmit(to: String, text: String, vararg sent: PendingIntent?) {
        val ctx = RuntimeEnvironment.getApplication()
        val sub = real.subscriptionId
        ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", to); put("body", text); put("type", 2); put("read", 1); put("seen", 1); put("sub_id", sub)
        })
        sent.forEach { it?.send(ctx, Activity.RESULT_OK, null) }
    }

    companion object {
        /** A text from [from] arrives: written to the inbox, then broadcast as SMS_RECEIVED with its PDU. */
        fun receive(ctx: Context, from: String, body: String, sub: Int = 1): Long {
            val id = ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put("address", from); put("body", body); put("type", 1); put("read", 0); put("seen", 0); put("sub_id", sub)
            })?.lastPathSegment?.toLong() ?: -1
            ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu(from, body)))
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub))
            return id
        }

        // 3GPP TS 23.040 SMS-DELIVER without SMSC, body in UCS-2 (up to 70 characters).
        private fun deliverPdu(from: String, body: String): ByteArray {
            val digits = from.filter { it.isDigit() }
            val bcd = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
                .map { (Character.digit(it[1], 16) shl 4 or Character.digit(it[0], 16)).toByte() }
            val ud = body.toByteArray(Charsets.UTF_16BE)
            // Service-centre time stamp: 2024-01-01 00:00:00 UTC in swapped semi-octets.
            val scts = byteArrayOf(0x42, 0x10, 0x10, 0, 0, 0, 0)
            return byteArrayOf(0, 0x04, digits.length.toByte(), if (from.startsWith("+")) 0x91.toByte() else 0x81.toByte()) +
                bcd.toByteArray() + byteArrayOf(0, 0x08) + scts + byteArrayOf(ud.size.toByte()) + ud
        }
    }
}
