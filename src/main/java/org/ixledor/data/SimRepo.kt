/*
 * Keeps track of the device's active SIM subscriptions and reports them, together with device
 * status, as JSON. Once watch() is called, one telephony callback is registered per active
 * subscription on a single background thread. Each callback writes signal level, network label,
 * service state and roaming into a Radio object held in the live map. sims() and status() read
 * that map and fall back to polled values when no callback data exists. The other methods map
 * between subscription ids, account id strings and phone accounts, and send USSD requests whose
 * results come back through a callback.
 */
package org.ixledor.data

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.ixledor.TetherApp
import org.json.JSONArray
import org.json.JSONObject

class SimRepo(private val ctx: Context) {
    private val sm = ctx.getSystemService(SubscriptionManager::class.java)
    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    private val telecom = ctx.getSystemService(TelecomManager::class.java)

    // Live signal per subscription via event callbacks.
    class Radio(@Volatile var level: Int = 0, @Volatile var net: String? = null, @Volatile var service: String = "in", @Volatile var roaming: Boolean = false)
    /**
     * Radio objects stored by subscription id; callbacks write to them on the watch thread while
     * sims() reads them on any thread, which is why the fields are volatile.
     */
    private val live = ConcurrentHashMap<Int, Radio>()
    /**
     * Keeps the per-subscription TelephonyManager alongside its callback, because unregistering
     * has to go through the same manager that registered it.
     */
    private val callbacks = ConcurrentHashMap<Int, Pair<TelephonyManager, TelephonyCallback>>()
    /**
     * Callback deliveries and the subscription-change rewatch both run on this one thread, so
     * those calls never overlap each other.
     */
    private val watchExec = Executors.newSingleThreadExecutor { r -> Thread(r, "sim-watch") }
    /**
     * Called on the watch thread after any Radio field changes, with no argument, so listeners
     * re-read sims() to see what changed.
     */
    var onRadioChange: (() -> Unit)? = null

    @Suppress("MissingPermission")
    fun watch(onChange: () -> Unit) {
        // Set before rewatch() so that callbacks registered there already have a listener to
        // notify.
        onRadioChange = onChange
        rewatch()
        // re-bind listeners on SIM add/remove/swap so added subscriptions get live signal/net too
        try {
            // If this registration throws, the failure is ignored and only the subscriptions found
            // by the first rewatch() stay watched.
            sm.addOnSubscriptionsChangedListener(watchExec, object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() { rewatch() }
            })
        } catch (_: Throwable) {}
    }

    /**
     * Compares the registered callbacks with the currently active subscriptions, unregisters the
     * ones that are gone and registers the new ones. An unreadable subscription list counts as
     * empty, which drops every callback.
     */
    private fun rewatch() {
        @Suppress("MissingPermission")
        val active = try { sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList() }
                     catch (_: Throwable) { emptyList<Int>() }
        // drop callbacks/level for SIMs that disappeared
        for ((sub, pair) in callbacks) if (sub !in active) {
            try { pair.first.unregisterTelephonyCallback(pair.second) } catch (_: Throwable) {}
            // The Radio is removed along with the callback so sims() does not report stale net or
            // service values for a removed SIM.
            callbacks.remove(sub); live.remove(sub)
        }
        for (sub in active) {
            // Skips subscriptions that are already watched, so repeated rewatch calls do not stack
            // duplicate callbacks.
            if (callbacks.containsKey(sub)) continue
            val stm = tm.createForSubscriptionId(sub)
            val radio = live.getOrPut(sub) { Radio() }
            val cb = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener,
                TelephonyCallback.DisplayInfoListener, TelephonyCallback.ServiceStateListener {
                override fun onSignalStrengthsChanged(ss: SignalStrength) {
                    // Notifies only when the level changes, so repeated reports of the same
                    // strength cause no UI churn.
                    if (radio.level != ss.level) { radio.level = ss.level; onRadioChange?.invoke() }
                }
                override fun onDisplayInfoChanged(d: TelephonyDisplayInfo) {
                    val n = netLabel(d.networkType, d.overrideNetworkType)
                    if (radio.net != n) { radio.net = n; onRadioChange?.invoke() }
                }
                override fun onServiceStateChanged(st: ServiceState) {
                    // For any other state, the SIM still counts as "in" when some registration is
                    // for the packet-switched domain. For example, a voice out-of-service state
                    // that has data registered gives "in".
                    val s = when (st.state) {
                        ServiceState.STATE_IN_SERVICE -> "in"
                        ServiceState.STATE_EMERGENCY_ONLY -> "emergency"
                        ServiceState.STATE_POWER_OFF -> "off"
                        else -> if (st.networkRegistrationInfoList.any { it.isRegistered && (it.domain and android.telephony.NetworkRegistrationInfo.DOMAIN_PS) != 0 }) "in" else "none"
                    }
                    // Service and roaming are updated together and trigger one notification.
                    if (radio.service != s || radio.roaming != st.roaming) { radio.service = s; radio.roaming = st.roaming; onRadioChange?.invoke() }
                }
            }
            try {
                stm.registerTelephonyCallback(watchExec, cb)
                // Stored only after registration succeeds, so a failed subscription is retried on
                // the next rewatch.
                callbacks[sub] = stm to cb
            } catch (e: Throwable) { Log.w("Tether", "SIM $sub: cannot watch signal: ${e.message}") }
        }
    }

    // network type -> compact label (LTE/5G/3G/H+/H/E/2G); LTE_CA -> "LTE+", NR_NSA -> 5G
    fun netLabel(type: Int, override: Int): String? {
        // The override type is checked before the raw type. For example, type LTE with override
        // NR_NSA gives "5G", and type LTE with no override gives "LTE". Unlisted types return
        // null, so sims() then omits "net".
        if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
            override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) return "5G"
        if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO ||
            override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA) return "LTE+"
        return when (type) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "LTE"
            TelephonyManager.NETWORK_TYPE_HSPAP -> "H+"
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA -> "H"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_EDGE -> "E"
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            else -> null
        }
    }

    @Suppress("MissingPermission")
    fun sims(): List<JSONObject> = try {
        // Signal comes from the live level first, then from a polled signal strength, else 0. The
        // name falls back to a one-based slot, so slot 0 gives "SIM 1". net, service and roaming
        // appear only when a live Radio exists. A SecurityException yields an empty list.
        sm.activeSubscriptionInfoList.orEmpty().map { si ->
            val stm = tm.createForSubscriptionId(si.subscriptionId)
            JSONObject()
                .put("slot", si.simSlotIndex)
                .put("sub", si.subscriptionId)
                .put("name", si.displayName?.toString() ?: "SIM ${si.simSlotIndex + 1}")
                .put("carrier", stm.networkOperatorName?.takeIf { it.isNotBlank() } ?: si.carrierName?.toString() ?: "")
                .put("signal", live[si.subscriptionId]?.level ?: stm.signalStrength?.level ?: 0)
                .also { j ->
                    val r = live[si.subscriptionId]
                    if (r != null) {
                        r.net?.let { j.put("net", it) }
                        j.put("service", r.service)
                        j.put("roaming", r.roaming)
                    }
                    try { val num = sm.getPhoneNumber(si.subscriptionId); if (num.isNotBlank()) j.put("number", num) } catch (_: Throwable) {}
                }
        }
    } catch (_: SecurityException) { emptyList() }

    fun subForAccountId(id: String?): Int? {
        if (id == null) return null
        // A number in 1..99999 is returned as a subscription id without checking that it is
        // active. For example, "3" gives 3. Any other string, including numbers too long for Int,
        // is matched against SIM ICCIDs.
        id.toIntOrNull()?.let { if (it in 1..99999) return it }
        return try { @Suppress("MissingPermission") sm.activeSubscriptionInfoList?.firstOrNull { it.iccId == id }?.subscriptionId }
               catch (_: Throwable) { null }
    }

    @Suppress("MissingPermission")
    fun resolveSub(sub: Int?, forSms: Boolean): Int? {
        // Resolution order is: the requested sub if active, then the SMS or voice default if
        // active, then the first active sub. With no active subs, the requested value is returned
        // unchanged. For example, sub=5 inactive with default 2 active gives 2.
        val active = try { sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList() }
                     catch (_: Throwable) { emptyList<Int>() }
        sub?.let { if (it in active) return it }
        val def = if (forSms) SubscriptionManager.getDefaultSmsSubscriptionId() else SubscriptionManager.getDefaultVoiceSubscriptionId()
        // The invalid subscription id means no default is set.
        if (def != SubscriptionManager.INVALID_SUBSCRIPTION_ID && def in active) return def
        return active.firstOrNull() ?: sub
    }

    fun accountFor(sub: Int?): PhoneAccountHandle? {
        // Always resolves with voice defaults, then picks the first call-capable account mapped to
        // that subscription. Returns null when there is no match or the lookup throws.
        val s = resolveSub(sub, false) ?: return null
        return try {
            @Suppress("MissingPermission")
            telecom.callCapablePhoneAccounts.firstOrNull { tm.getSubscriptionId(it) == s }
        } catch (_: Throwable) { null }
    }

    // sub id for a known PhoneAccountHandle (inverse of accountFor); null if unresolvable.
    fun subFor(handle: PhoneAccountHandle?): Int? {
        if (handle == null) return null
        return try {
            @Suppress("MissingPermission")
            val s = tm.getSubscriptionId(handle)
            // The invalid subscription id means the handle belongs to no subscription.
            if (s != SubscriptionManager.INVALID_SUBSCRIPTION_ID) s else null
        } catch (_: Throwable) { null }
    }

    // async carrier dial service (USSD). Calls back (result,err): err ∈
    // "permission"|"failed"|"unavailable"|null. Service unavailable (-2) → "unavailable".
    fun ussd(code: String, sub: Int?, done: (String?, String?) -> Unit) {
        try {
            @Suppress("MissingPermission")
            val t = if (sub != null) tm.createForSubscriptionId(sub) else tm
            // Responses arrive on the main looper. The catch branches below, however, call done
            // synchronously on the caller's thread.
            t.sendUssdRequest(code, object : TelephonyManager.UssdResponseCallback() {
                override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String, response: CharSequence) { done(response.toString(), null) }
                override fun onReceiveUssdResponseFailed(telephonyManager: TelephonyManager, request: String, failureCode: Int) {
                    done(null, if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) "unavailable" else "failed") }
            }, Handler(Looper.getMainLooper()))
        } catch (_: SecurityException) { done(null, "permission") }
        catch (e: Throwable) { Log.w("Tether", "ussd failed: ${e.message}"); done(null, "failed") }
    }

    fun status(helper: JSONObject): JSONObject {
        // Registering a null receiver returns the last sticky battery intent without keeping a
        // receiver registered.
        val bi = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = bi?.let {
            val l = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val s = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Percent is level*100/scale with integer division. For example, 3 of 5 gives 60.
            // maxOf keeps a zero scale from dividing by zero, and a missing intent gives 0.
            l * 100 / maxOf(1, s)
        } ?: 0
        // Any non-zero plug type counts as charging.
        val charging = (bi?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // True only when the active network has a Wi-Fi transport; with no active network the
        // capabilities are null and this gives false.
        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val defaultSub = SubscriptionManager.getDefaultVoiceSubscriptionId().takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        val o = JSONObject()
            .put("device", (ctx.applicationContext as TetherApp).keys.deviceName())
            .put("battery", level)
            .put("charging", charging)
            .put("sims", JSONArray(sims()))
        defaultSub?.let { o.put("defaultSub", it) }   // omit when unknown
        o.put("dialer", isDialer())
        // "adbWifi" = wireless debugging enabled
        val adbWifi = Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1
        return o.put("helper", helper).put("wifi", wifi).put("adbWifi", adbWifi)
    }

    // whether this app holds the dialer role
    fun isDialer(): Boolean = ctx.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
}
