package org.ixledor.adb

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyPairGenerator
import org.ixledor.R
import org.ixledor.stubs.AdbDaemon

/**
 * The app's own adb client on the phone's wireless-debugging daemon: pairs once with the code
 * the device shows, then runs shell commands as the shell user, which can give the app the
 * grants it cannot ask for itself.
 */
class Adb private constructor(private val key: String) {
    /** Pairs this client's key; throws when the device refuses the code. */
    fun pairWithCode(code: String) = AdbDaemon.pair(code, key)

    /** Runs [cmd] in the device's shell and returns its output. */
    fun shell(cmd: String): String = AdbDaemon.shell(key, cmd)

    companion object {
        private const val NOTIF_ADB = 30
        @Volatile private var session: Adb? = null

        fun get(ctx: Context): Adb = session ?: synchronized(this) {
            session ?: Adb(publicKey(ctx.applicationContext)).also { session = it }
        }

        /** Drops the session; the next [get] opens a new one. */
        fun reset() { session = null }

        /** The client's key pair, made on first use and kept in the app's files as adb keeps it. */
        private fun publicKey(ctx: Context): String {
            val pub = File(ctx.filesDir, "adbkey.pub")
            if (!pub.exists()) {
                val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                File(ctx.filesDir, "adbkey").writeText(Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
                pub.writeText(Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP) + " " + ctx.packageName)
            }
            return pub.readText()
        }

        /** The grants the app needs, given through the shell: the secure settings (wireless
         *  debugging switch), writing texts and exact alarms. */
        fun bootstrap(ctx: Context) {
            val pkg = ctx.packageName
            val out = get(ctx).shell(
                "pm grant $pkg ${Manifest.permission.WRITE_SECURE_SETTINGS}; " +
                    "appops set $pkg WRITE_SMS allow; appops set $pkg SCHEDULE_EXACT_ALARM allow"
            )
            Log.i("Tether", "adb bootstrap: ${out.trim()}")
        }

        /** Lets the app write to the SMS provider; returns the mode the device now reports. */
        fun allowSmsWrite(ctx: Context): String =
            get(ctx).shell("appops set ${ctx.packageName} WRITE_SMS allow; appops get ${ctx.packageName} WRITE_SMS")

        fun hasSecureSettings(ctx: Context): Boolean =
            ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

        fun enableWirelessDebugging(ctx: Context) {
            Settings.Global.putInt(ctx.contentResolver, "adb_wifi_enabled", 1)
        }

        /** The setup notification; until [done] it carries the inline reply that takes the code. */
        fun updateNotification(ctx: Context, text: String, done: Boolean) {
            val b = Notification.Builder(ctx, "setup")
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(ctx.getString(R.string.adb_notif_title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true)
            if (done) b.setAutoCancel(true) else {
                // Mutable: the system puts the typed code into the intent.
                val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AdbPairingReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                val input = RemoteInput.Builder("code").setLabel(ctx.getString(R.string.adb_notif_hint)).build()
                b.addAction(Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_tether),
                    ctx.getString(R.string.adb_notif_action), pi).addRemoteInput(input).build())
            }
            ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_ADB, b.build())
        }
    }
}
