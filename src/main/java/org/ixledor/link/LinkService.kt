package org.ixledor.link

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.adb.Adb
import org.ixledor.telecom.TestConnectionService
import org.ixledor.ui.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Foreground service holding the BLE link, the licence gate and the
 * notification that shows the link state.
 */
class LinkService : Service() {

    private lateinit var app: TetherApp
    private var ble: BlePeripheral? = null

    /** True while the licence is not valid and the bridge is kept off. */
    @Volatile var gated = false
        private set

    override fun onCreate() {
        super.onCreate()
        app = application as TetherApp
        // startForeground comes first because a service launched with startForegroundService must
        // call it promptly or the system stops the app.
        startForeground(NOTIF_LINK, notification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        running = this
        app.hub.startBackground()
        app.hub.addListener(uiListener)
        app.licence.addListener(licenceListener)
        // The peripheral must exist before startBle, which otherwise calls start and stop on null
        // and does nothing.
        ble = BlePeripheral(this) { t -> app.hub.onTransport(t) }
        startBle()

        // Follow the Bluetooth adapter state.
        registerReceiver(btReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        LinkLog.init(this)
        LinkLog.add("service started")
        // ACL, bond, PAN and tethering events, logged for diagnostics.
        registerReceiver(aclReceiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.net.conn.TETHER_STATE_CHANGED")
        })

        // Battery level, pushed to the gateway.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        watchWifi()

        // Best effort: a failure here leaves the service running.
        runCatching { TestConnectionService.register(this) }
    }

    /** The address of the one bonded iPhone or iPad, or null when there is
     *  none or more than one. */
    private fun guessPairedIphone(): String? = runCatching {
        // Phones and computers only, so a paired watch or audio device is excluded.
        val phones = getSystemService(BluetoothManager::class.java).adapter.bondedDevices.filter {
            // Devices that are not classic-only pass, including LE, dual-mode and unknown types.
            it.type != BluetoothDevice.DEVICE_TYPE_CLASSIC &&
                    it.bluetoothClass?.majorDeviceClass in setOf(
                        android.bluetooth.BluetoothClass.Device.Major.PHONE,
                        android.bluetooth.BluetoothClass.Device.Major.COMPUTER)
        }.filter { d ->
            val name = d.name ?: ""
            "iPhone" in name || "iPad" in name
        }
        // Null for zero matches and for several, so an ambiguous pairing stores no guess.
        val match = phones.singleOrNull()
        // The address itself is not logged.
        Log.i(TAG, "LE keeper guess: ${if (match != null) "one bonded iPhone" else "none"}")
        match?.address
    }.getOrNull()

    /** Turns the bridge off while the licence is not valid, and back on once
     *  it is. */
    private fun applyGate() {
        val allowed = app.licence.allowed()
        // Each branch acts only on a change of state, so repeated calls with the same licence
        // result do nothing.
        if (allowed && gated) {
            gated = false
            LinkLog.add("licence valid: bridge on")
            startBle()
            return
        }
        // The bridge is only turned off while telephony is idle.
        if (!allowed && !gated) {
            // If telephony is not idle nothing changes here; the bridge stays on until applyGate
            // runs again with telephony idle.
            if (app.telecomIdle()) {
                gated = true
                LinkLog.add("licence not valid (${app.licence.state().javaClass.simpleName}): bridge off")
                ble?.stop()
                // Close every connection the hub holds.
                for (c in app.hub.conns) c.close("licence")
                updateNotification()
            }
        }
    }

    /** Starts the BLE peripheral unless the licence gate is closed. */
    private fun startBle() {
        if (!app.licence.allowed()) {
            applyGate()
            // When the licence is not valid but telephony is busy, applyGate leaves the gate open,
            // so BLE starts anyway and the gate is tried again on the next licence change or
            // start.
            if (gated) return
        }
        try {
            ble?.start()
            // Once paired, store a guess at the central's Bluetooth address
            // if none is stored yet.
            if (app.keys.isPaired() && app.prefs.getString("central_bt_address", null) == null) {
                // Any failure inside the guess yields null, so nothing is stored and the guess
                // runs again on a later start.
                guessPairedIphone()?.let { app.prefs.edit().putString("central_bt_address", it).apply() }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "missing Bluetooth permission")
        }
        updateNotification()
    }

    /** Starts BLE again if it is not running. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null peripheral also counts as not running. START_STICKY has the system restart the
        // service after it is killed, with a null intent.
        if (ble?.running != true) startBle()
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so no caller reaches a service that is shutting down.
        running = null
        app.hub.removeListener(uiListener)
        app.licence.removeListener(licenceListener)
        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws, and one failure must not skip the rest.
        runCatching { unregisterReceiver(btReceiver) }
        runCatching { unregisterReceiver(batteryReceiver) }
        runCatching { unregisterReceiver(aclReceiver) }
        wifiCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        LinkLog.add("service stopped")
        ble?.stop()
        super.onDestroy()
    }

    val peripheral: BlePeripheral?
        get() = ble

    // Registered by watchWifi, unregistered at destroy.
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /** On joining a Wi-Fi network, turns on wireless debugging, makes sure the
     *  helper runs when adb is paired, and pushes the status. */
    private fun watchWifi() {
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Without the secure settings permission, wireless debugging cannot be
                    // switched, so nothing else runs either.
                    if (!Adb.hasSecureSettings(this@LinkService)) return
                    Thread {
                        // The earlier state decides whether to wait; only a daemon that was off
                        // needs time to start.
                        val was = Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0) == 1
                        Adb.enableWirelessDebugging(this@LinkService)
                        // Give the daemon time to come up if it was off.
                        if (!was) Thread.sleep(6000)
                        if (app.prefs.getBoolean("adb_paired", false))
                            app.hub.helper.ensureRunning()
                        app.hub.pushStatus()
                    }.start()
                }
            }.also { wifiCallback = it })
    }

    /** Pushes the battery level to the gateway whenever it changes. */
    private var lastBattery = -1
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // lastBattery starts at -1, so the first broadcast pushes. ACTION_BATTERY_CHANGED is
            // sticky and is delivered at once on registration.
            if (level == lastBattery) return
            lastBattery = level
            // The push runs off the main thread where the receiver is called.
            Thread { app.hub.pushStatus() }.start()
        }
    }

    private var lastTethered = ""

    private val aclReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            // A missing transport extra reads as -1, shown as "?" and not passed to the
            // peripheral.
            val kind = when (i.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, -1)) {
                BluetoothDevice.TRANSPORT_BREDR -> "classic"
                BluetoothDevice.TRANSPORT_LE -> "LE"
                else -> "?"
            }
            val who = LinkLog.short(d?.address)
            when (i.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    LinkLog.add("ACL up $who $kind")
                    val transport = i.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, -1)
                    if (transport == BluetoothDevice.TRANSPORT_BREDR || transport == BluetoothDevice.TRANSPORT_LE)
                        ble?.onAcl(d?.address, le = transport == BluetoothDevice.TRANSPORT_LE, up = true)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    LinkLog.add("ACL down $who $kind reason=${i.getIntExtra(BluetoothDevice.EXTRA_REASON, -1)}")
                    val transport = i.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, -1)
                    if (transport == BluetoothDevice.TRANSPORT_BREDR || transport == BluetoothDevice.TRANSPORT_LE)
                        ble?.onAcl(d?.address, le = transport == BluetoothDevice.TRANSPORT_LE, up = false)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> LinkLog.add(
                    "bond $who ${i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)}→${i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)}")
                "android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED" -> {
                    LinkLog.add("PAN $who state=${i.getIntExtra("android.bluetooth.profile.extra.STATE", -1)} role=${i.getIntExtra("android.bluetooth.pan.extra.LOCAL_ROLE", -1)}")
                }
                "android.net.conn.TETHER_STATE_CHANGED" -> {
                    // Tethered interfaces, sorted and comma-joined; logged only on change.
                    val tethered = i.getStringArrayListExtra("tetherArray")
                        ?.sorted()?.joinToString(",") ?: ""
                    // lastTethered starts empty, so an empty first list is not logged.
                    if (tethered == lastTethered) return
                    lastTethered = tethered
                    LinkLog.add("tethered: [$tethered]")
                }
            }
        }
    }

    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent) {
            when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> startBle()
                // Stopping already on TURNING_OFF releases the peripheral before the adapter is
                // gone.
                BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    ble?.stop()
                    updateNotification()
                }
            }
            // The hub is refreshed on every adapter state broadcast, including intermediate states
            // not handled above.
            app.hub.refresh()
        }
    }

    /** Refreshes the notification when the hub changes. */
    private val uiListener = { updateNotification() }

    /** Re-checks the licence gate on the main thread when the licence changes. */
    private val licenceListener: () -> Unit = { Handler(mainLooper).post { applyGate() } }

    /** Snapshot of the link state for diagnostics. */
    @Throws(JSONException::class)
    fun debugState(): JSONObject {
        // org.json drops a key whose value is null, so fields of a missing peripheral or
        // connection are left out rather than written as null.
        return JSONObject()
            .put("ble_running", ble?.running)
            .put("advertising", ble?.advertising)
            .put("psm", ble?.psm)
            .put("gattSecurity", ble?.securityCheck)
            .put("isPaired", app.keys.isPaired())
            .put("link_up", app.hub.conn?.isUp() == true)
            .put("transport", app.hub.conn?.transport?.label)
            .put("helper", app.hub.helper.state())
            .put("clients", JSONArray(app.hub.targets().map { t ->
                JSONObject().put("name", t.name).put("kind", t.kind)
                    .put("transport", t.transport.label)
                    .put("audio", t === app.hub.audio.target)
                    .put("link", ble?.linkParams?.get(t.transport.address))
            }))
            .put("paired", JSONArray(app.keys.centrals().map { it.name }))
    }

    private fun notification(): Notification {
        val c = app.hub.conn
        // A local copy keeps the field from changing between the reads below.
        val ble = ble

        val text = when {
            gated -> getString(R.string.notif_licence)
            ble?.enabled == false -> getString(R.string.notif_bt_off)
            !app.keys.isPaired() -> getString(R.string.notif_link_unpaired)
            c?.isUp() == true -> getString(R.string.notif_link_connected)
            else -> getString(R.string.notif_link_waiting)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on current Android versions; the intent
        // has no extras to change.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)

        // The icon follows the shown link state.
        val up = c?.isUp() == true
        val offline = ble?.enabled == false
        val shown = org.ixledor.core.LinkPolicy.shown(up, offline, gated, app.keys.isPaired())
        val icon = when (shown) {
            org.ixledor.core.LinkPolicy.Shown.LINKED -> R.drawable.ic_link_linked
            org.ixledor.core.LinkPolicy.Shown.LINKING -> R.drawable.ic_link_linking
            org.ixledor.core.LinkPolicy.Shown.OFFLINE -> R.drawable.ic_link_offline
        }

        val b = Notification.Builder(this, "link")
            .setSmallIcon(icon)
            .setColor(getColor(R.color.link))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
        // Name of the paired gateway, if known.
        app.keys.gatewayName()?.let { b.setSubText(it) }
        return b
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    fun updateNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // Reusing NOTIF_LINK replaces the foreground notification instead of adding a second one.
        nm.notify(NOTIF_LINK, notification())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TAG = "Tether"
        const val NOTIF_LINK = 10

        /** The running service instance, if any. */
        @Volatile var running: LinkService? = null

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, LinkService::class.java))
        }
    }
}
