/*
 * Handles the inline-reply broadcast that carries a pairing code by keeping only its digits,
 * showing a pairing notification, and then pairing on a background thread. On success it saves the
 * paired flag, bootstraps, reports success and refreshes the hub. Any failure instead posts an
 * error notification.
 */
package org.ixledor.adb

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.ixledor.R
import org.ixledor.TetherApp

/**
 * Runs the ADB pairing handshake when the user submits the pairing code via the
 * notification's inline reply.
 */
class AdbPairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("code")
            ?.toString()
            ?.filter { it.isDigit() }
        // A missing reply, or one with no digits, returns without touching the notification.
        if (code.isNullOrEmpty()) return
        val app = context.applicationContext as TetherApp
        Adb.updateNotification(context, context.getString(R.string.adb_pairing), false)
        // goAsync keeps the broadcast alive past onReceive, and finish in the finally block
        // releases it on every path.
        val pending = goAsync()
        Thread {
            try {
                Adb.get(context).pairWithCode(code)
                // The flag is saved before bootstrap, so it stays set even if bootstrap throws.
                app.prefs.edit().putBoolean("adb_paired", true).apply()
                Adb.bootstrap(context)
                Adb.updateNotification(
                    context,
                    context.getString(R.string.adb_paired),
                    true,
                )
                app.hub.helper.ensureRunning()
                app.hub.refresh()
            } catch (t: Throwable) {
                Log.w("Tether", "pairing failed", t)
                // The notification shows the exception's class name when its message is null.
                Adb.updateNotification(
                    context,
                    context.getString(R.string.adb_failed, t.message ?: t.javaClass.simpleName),
                    false,
                )
            } finally {
                pending.finish()
            }
        }.start()
    }
}
