package org.ixledor.data

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import org.ixledor.TetherApp

// the platform's outcome of a text sent by SmsRepo.send
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TetherApp
        val req = intent.getIntExtra(EXTRA_REQ, -1)
        val delivered = intent.action == ACTION_DELIVERED
        val ok = resultCode == Activity.RESULT_OK
        val state = if (delivered) "delivered" else if (ok) "sent" else "failed"
        val err = if (ok || delivered) null else when (resultCode) {
            SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "radio off"
            SmsManager.RESULT_ERROR_NULL_PDU -> "no PDU"
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic failure"
            else -> "error $resultCode"
        }
        val pending = goAsync()
        Thread {
            try {
                // Hub's local ids and PlusTexts' request codes share one number space; each side
                // ignores a request it does not know.
                runCatching { app.hub.smsResult(req, ok, state, err) }
                runCatching { app.plus.result(req, ok, state) }
            } finally { pending.finish() }
        }.start()
    }

    companion object {
        const val ACTION_SENT = "org.ixledor.SMS_SENT"
        const val ACTION_DELIVERED = "org.ixledor.SMS_DELIVERED"
        const val EXTRA_REQ = "req"
    }
}
