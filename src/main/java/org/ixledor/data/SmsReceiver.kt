package org.ixledor.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.ixledor.TetherApp

// pull new SMS when the device receives one
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TetherApp
        // goAsync keeps the broadcast alive past onReceive until finish is called.
        val pending = goAsync()
        Thread {
            // finally ends the broadcast even if the sleep is interrupted or polling fails.
            try {
                // let the provider settle before polling
                Thread.sleep(1500)
                try { app.hub.pollSms() } catch (_: Throwable) {}
            } finally { pending.finish() }
        }.start()
    }
}
