package org.ixledor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.telecom.TelecomManager
import org.ixledor.adb.Adb
import org.ixledor.data.CallLogRepo
import org.ixledor.data.ContactsRepo
import org.ixledor.data.Lists
import org.ixledor.data.SimRepo
import org.ixledor.data.SmsRepo
import org.ixledor.licence.Licence
import org.ixledor.link.Hub
import org.ixledor.link.Keys
import org.ixledor.plus.Forwarder
import org.ixledor.plus.PlusTexts
import org.ixledor.telecom.CallRegistry

/** The application: owns the one instance of each part that receivers, services and screens share. */
class TetherApp : Application() {
    lateinit var prefs: SharedPreferences
    lateinit var keys: Keys
    lateinit var licence: Licence
    lateinit var sims: SimRepo
    lateinit var sms: SmsRepo
    lateinit var callLog: CallLogRepo
    lateinit var contacts: ContactsRepo
    lateinit var lists: Lists
    lateinit var plus: PlusTexts
    lateinit var forward: Forwarder
    lateinit var hub: Hub

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("app", Context.MODE_PRIVATE)
        keys = Keys(this)
        sims = SimRepo(this)
        sms = SmsRepo(this)
        callLog = CallLogRepo(this, sims)
        contacts = ContactsRepo(this)
        lists = Lists(this)
        licence = Licence(this)
        plus = PlusTexts(this)
        forward = Forwarder(this)
        hub = Hub(this)
        CallRegistry.app = this
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("link", getString(R.string.channel_link), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("setup", getString(R.string.channel_setup), NotificationManager.IMPORTANCE_HIGH))
        licence.start()
    }

    /** True when no call is ringing, active or held anywhere on the phone. */
    fun telecomIdle(): Boolean = CallRegistry.list().isEmpty() &&
        runCatching { !getSystemService(TelecomManager::class.java).isInCall }.getOrDefault(true)

    /** Pairs adb with the code the wireless-debugging screen shows, then grants and starts the helper. */
    fun adbPairAndBootstrap(code: String): String {
        Adb.get(this).pairWithCode(code)
        prefs.edit().putBoolean("adb_paired", true).apply()
        Adb.bootstrap(this)
        hub.helper.ensureRunning()
        return "paired"
    }

    fun adbShell(sh: String): String = Adb.get(this).shell(sh)
}
