package org.ixledor.link

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.ixledor.core.LinkPolicy
import org.ixledor.core.LinkSecurity

/**
 * The advertiser. Owns the L2CAP listener (fast path) and the GATT server (compat path).
 */
class BlePeripheral(
    private val ctx: Context,
    private val onTransport: (Transport) -> Unit,
) {
    companion object {
        const val TAG = "Tether"
        val SERVICE: UUID = UUID.fromString("610DD9C6-423B-42CE-A306-39DE234BEE91")
        val PSM_CHAR: UUID = UUID.fromString("CF3E6CDD-1225-4C97-B0B0-29FBA5D54CE8")
        val RX_CHAR: UUID = UUID.fromString("20A3D0EE-DF35-493C-A93D-8D90F513DC00")
        val TX_CHAR: UUID = UUID.fromString("4580481E-CB05-439F-A038-840FDB949F05")
        // Client Characteristic Configuration descriptor
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val WAKE_CHAR: UUID = UUID.fromString("5CBCA5F4-36FE-4780-AA70-F86969E21F9F")
    }

    private val manager: BluetoothManager =
        ctx.getSystemService(BluetoothManager::class.java)

    private val adapter: BluetoothAdapter?
        get() = manager.adapter

    val enabled: Boolean get() = adapter?.isEnabled == true

    // Read from several threads.
    @Volatile
    var psm: Int = 0
        private set

    @Volatile
    var running: Boolean = false
        private set

    private var server: BluetoothGattServer? = null
    private var l2cap: BluetoothServerSocket? = null

    // Per-central state, touched from Binder threads and the accept thread.
    private val gattPipes = ConcurrentHashMap<String, GattTransport>()
    private val wakeSubscribers = ConcurrentHashMap.newKeySet<String>()
    // Centrals seen connected, so wake() can notify them.
    private val devices = ConcurrentHashMap<String, BluetoothDevice>()
    // Negotiated MTU per central.
    private val mtus = ConcurrentHashMap<String, Int>()
    private var txChar: BluetoothGattCharacteristic? = null
    private var wakeChar: BluetoothGattCharacteristic? = null

    // Connection parameters per central, as the stack reports them.
    val linkParams = ConcurrentHashMap<String, String>()
    // Result of the GATT permission check made in startGatt().
    @Volatile
    var securityCheck: String = "not started"
        private set

    // Centrals subscribed to TX notifications.
    private val txSubscribers = ConcurrentHashMap.newKeySet<String>()

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.i(TAG, "gatt ${device.address} state=$newState status=$status bond=${device.bondState}")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                devices[device.address] = device
                // Prefer the 2M PHY; a refusal is ignored.
                runCatching {
                    server?.setPreferredPhy(
                        device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                        BluetoothDevice.PHY_OPTION_NO_PREFERRED,
                    )
                }
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattPipes.remove(device.address)?.close()
                txSubscribers.remove(device.address)
                mtus.remove(device.address)
                wakeSubscribers.remove(device.address)
                devices.remove(device.address)
            }
        }

        override fun onConnectionUpdated(
            device: BluetoothDevice, interval: Int, latency: Int, timeout: Int, status: Int,
        ) {
            // interval in units of 1.25 ms; timeout in units of 10 ms.
            linkParams[device.address] = "interval %.2f ms, latency %d, timeout %d ms"
                .format(interval * 1.25, latency, timeout * 10)
            Log.i(TAG, "link ${device.address}: ${linkParams[device.address]}")
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            Log.i(TAG, "mtu ${device.address} = $mtu")
            mtus[device.address] = mtu
            gattPipes[device.address]?.mtu = mtu
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val s = server ?: return
            if (characteristic.uuid == PSM_CHAR) {
                // The watch reads the PSM (little-endian) to open the L2CAP channel.
                val full = byteArrayOf((psm and 0xff).toByte(), (psm shr 8).toByte())
                val value = full.copyOfRange(minOf(offset, full.size), full.size)
                s.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
            } else {
                s.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null)
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Notification subscriptions for WAKE and TX.
            val s = server ?: return
            if (descriptor.uuid == CCCD &&
                descriptor.characteristic.uuid == WAKE_CHAR
            ) {
                val wantsNotify = value?.firstOrNull()?.toInt()?.and(0x01) == 0x01
                if (wantsNotify) wakeSubscribers.add(device.address) else wakeSubscribers.remove(device.address)
                // Remembered so wake() can reach this central.
                devices[device.address] = device
                Log.i(TAG, "wake notifications ${if (wantsNotify) "on" else "off"} for ${device.address}")
            } else if (descriptor.uuid == CCCD &&
                descriptor.characteristic.uuid == TX_CHAR
            ) {
                val wantsNotify = value?.firstOrNull()?.toInt()?.and(0x01) == 0x01
                if (wantsNotify) {
                    txSubscribers.add(device.address)
                    // The pipe opens as soon as the central subscribes.
                    openPipe(s, device)
                } else {
                    txSubscribers.remove(device.address)
                    gattPipes.remove(device.address)?.close()
                }
            }
            if (responseNeeded) {
                s.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (characteristic.uuid == RX_CHAR && value != null) {
                // Use the open pipe, or open one if the central is already subscribed to TX.
                val pipe = gattPipes[device.address]?.takeIf { !it.isClosed }
                    ?: server?.takeIf { device.address in txSubscribers }?.let { openPipe(it, device) }
                pipe?.received(value)
            }
            if (responseNeeded) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            gattPipes[device.address]?.notificationSent()
        }
    }

    // start() and stop() share the adapter, socket and advertiser state.
    @Synchronized
    fun start() {
        if (running || !enabled) return
        running = true
        runCatching {
            startL2cap()
            startGatt()
            startAdvertising()
            Log.i(TAG, "peripheral up, psm=$psm")
        }.onFailure {
            Log.e(TAG, "peripheral start failed", it)
            stop()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        advertising = false
        if (advSet != null) stopSet = true
        runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(advCallback) }
        startPending = false
        advSet = null
        runCatching { l2cap?.close() }
        l2cap = null
        gattPipes.values.forEach { it.close() }
        gattPipes.clear()
        // The closed server reports no disconnects, so its centrals' state goes with it.
        txSubscribers.clear(); mtus.clear(); wakeSubscribers.clear(); devices.clear()
        runCatching { server?.close() }
        server = null
        dropKeepers()
    }

    private fun startL2cap() {
        val a = adapter!!
        val sock = a.listenUsingInsecureL2capChannel()
        l2cap = sock
        psm = sock.psm

        Thread({
            while (running) {
                try {
                    val client = sock.accept() // blocks
                    Log.i(TAG, "l2cap accepted from ${client.remoteDevice.address}")
                    onTransport(L2capTransport(client))
                } catch (e: IOException) {
                    // One accept failure must not end the fast path: close this listener, wait, then
                    // open a fresh one, unless a stop or a new start has replaced it meanwhile.
                    if (running && l2cap === sock) {
                        Log.w(TAG, "l2cap accept failed: ${e.message}; reopening the listener")
                        LinkLog.add("L2CAP listener failed; reopening")
                        runCatching { sock.close() }
                        Thread.sleep(1000)
                        synchronized(this@BlePeripheral) {
                            if (running && l2cap === sock) {
                                runCatching { startL2cap() }
                                    .onFailure { r -> LinkLog.add("L2CAP reopen failed: ${r.message}") }
                            }
                        }
                    }
                    break
                }
            }
        }, "l2cap-accept").start()
    }

    private fun startGatt() {
        val s = manager.openGattServer(ctx, gattCallback)
            ?: throw IOException("no GATT server")
        server = s

        val svc = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)

        // PSM characteristic — Read
        svc.addCharacteristic(
            BluetoothGattCharacteristic(
                PSM_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
        )
        // RX characteristic — Write, with or without response; the watch sends here
        svc.addCharacteristic(
            BluetoothGattCharacteristic(
                RX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
        // TX characteristic — Notify, we send here; needs a CCCD
        svc.addCharacteristic(
            BluetoothGattCharacteristic(
                TX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ).also { tx ->
                tx.addDescriptor(
                    BluetoothGattDescriptor(
                        CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ or
                            BluetoothGattDescriptor.PERMISSION_WRITE,
                    )
                )
            }.also { txChar = it }
        )
        // WAKE — Notify, used to rouse the watch
        svc.addCharacteristic(
            BluetoothGattCharacteristic(
                WAKE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ).also { wake ->
                wake.addDescriptor(
                    BluetoothGattDescriptor(
                        CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ or
                            BluetoothGattDescriptor.PERMISSION_WRITE,
                    )
                )
            }.also { wakeChar = it }
        )

        s.addService(svc)

        // Check the permissions the service actually carries.
        val observed = svc.characteristics.map { c ->
            c.uuid.toString() to (
                listOf(c.permissions) +
                c.descriptors.map { it.permissions }
            )
        }
        securityCheck = LinkSecurity.check(observed)
        if (securityCheck != "ok") {
            Log.e(TAG, "GATT security check: $securityCheck")
            LinkLog.add("GATT security check failed: $securityCheck")
        }
    }

    private val advCallback = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            startPending = false
            advSet = set
            advertising = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            // The linked state may have changed while this was starting.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS && set != null &&
                linked != startedLinked) {
                applyInterval(set)
            }
            Log.i(TAG, "advertising started status=$status txPower=$txPower")
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                LinkLog.add("advertising failed to start: status=$status")
            }
        }

        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            advertising = false
            if (set === advSet) advSet = null
            if (!stopSet) {
                LinkLog.add("advertising stopped by the system")
            }
            stopSet = false
        }
    }

    // Set while we stop the advertising set ourselves, so its callback is not read as the system's doing.
    @Volatile
    private var stopSet = false
    private var advSet: AdvertisingSet? = null
    // The linked state the current advertising parameters were set for.
    @Volatile
    private var startedLinked = false
    @Volatile
    private var linked = false

    @Volatile var advertising: Boolean = false
        private set

    // Set before the advertiser is asked, cleared by the start callback.
    @Volatile private var startPending = false

    private fun advParams(): AdvertisingSetParameters =
        AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(true)
            .setScannable(true)
            // Faster while not linked, slower once the peer is linked.
            .setInterval(if (linked) AdvertisingSetParameters.INTERVAL_MEDIUM else AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            .build()

    @Throws(IOException::class)
    private fun startAdvertising() {
        // A set already held or a start in flight: nothing to do.
        if (advSet != null || startPending) return
        val a = adapter!!
        val adv = a.bluetoothLeAdvertiser ?: throw IOException("no advertiser")

        startedLinked = linked
        val params = advParams()
        // Service UUID only, no device name.
        val advData = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE))
            .setIncludeDeviceName(false)
            .build()
        val scanResp = AdvertiseData.Builder().build()
        startPending = true
        try {
            adv.startAdvertisingSet(params, advData, scanResp, null, null, advCallback)
        } catch (e: Throwable) {
            startPending = false
            throw e
        }
    }

    // The set is disabled, given the new parameters and enabled again.
    private fun applyInterval(set: AdvertisingSet) {
        startedLinked = linked
        // A failure here is only logged; advertising carries on.
        runCatching {
            set.enableAdvertising(false, 0, 0)
            set.setAdvertisingParameters(advParams())
            set.enableAdvertising(true, 0, 0)
        }.onFailure {
            LinkLog.add("advertising interval not changed: ${it.message}")
        }
    }

    // The advertising interval follows whether the peer is linked; it changes only when the state does.
    @Synchronized
    fun setLinked(on: Boolean) {
        if (linked == on) return
        linked = on
        if (running) {
            advSet?.let { applyInterval(it) }
        }
    }

    // Restores advertising that was turned off without stop() being called.
    @Synchronized
    fun ensureAdvertising() {
        if (!running || !enabled || advertising || startPending) return
        // A set still held is enabled again rather than starting a second one.
        val set = advSet
        if (set != null) {
            LinkLog.add("advertising was off: enabling it again")
            runCatching { set.enableAdvertising(true, 0, 0) }
            return
        }
        LinkLog.add("advertising was off: starting it")
        runCatching { startAdvertising() }
            .onFailure { LinkLog.add("advertising start failed: ${it.message}") }
    }

    // Notifies a subscribed watch on the WAKE characteristic.
    fun wake(address: String) {
        val s = server ?: return
        val wake = wakeChar ?: return
        if (address !in wakeSubscribers) return
        val device = devices[address] ?: return
        runCatching {
            s.notifyCharacteristicChanged(device, wake, false, byteArrayOf(0x01))
        }
    }

    // LE links this side opens to a central, held on request (holdLe) or briefly (pulseLe).
    private val keepers = ConcurrentHashMap<String, BluetoothGatt>()
    // Addresses whose keeper link is connected.
    private val keeperUp = ConcurrentHashMap.newKeySet<String>()
    // Addresses asked to be held.
    private val held = ConcurrentHashMap.newKeySet<String>()
    // Connection priority to request per address.
    private val wantedPriority = ConcurrentHashMap<String, Int>()
    private val pulseTimer = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "le-pulse").apply { isDaemon = true }
    }

    private fun openLe(address: String, onUp: (BluetoothGatt) -> Unit) {
        if (!running || !BluetoothAdapter.checkBluetoothAddress(address)) return
        if (keepers.containsKey(address)) return
        val device = try { adapter?.getRemoteDevice(address) } catch (_: Throwable) { null } ?: return
        runCatching {
            device.connectGatt(ctx, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> { keeperUp += address; onUp(g) }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            keeperUp -= address
                            keepers.remove(address, g)
                            runCatching { g.close() }
                        }
                    }
                }
            }, BluetoothDevice.TRANSPORT_LE)
                .also { keepers[address] = it }
        }.onFailure { Log.w(TAG, "LE link not opened: ${it.message}") }
    }

    // Keeps an LE link to the address up, at the wanted priority.
    fun holdLe(address: String) {
        held += address
        if (keeperUp.contains(address)) {
            keepers[address]?.runCatching {
                requestConnectionPriority(wantedPriority[address] ?: BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            }
            return
        }
        openLe(address) { g ->
            g.requestConnectionPriority(wantedPriority[address] ?: BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            LinkLog.add("LE link held to ${LinkLog.short(address)}")
        }
    }

    fun releaseLe(address: String) {
        held -= address
        wantedPriority -= address
        val g = keepers.remove(address) ?: return
        keeperUp -= address
        runCatching { g.disconnect(); g.close() }
    }

    // Opens a short-lived LE link: released 3 s after it comes up, or after 10 s if it never does.
    fun pulseLe(address: String) {
        if (!LinkPolicy.pulseLeLink(true,
                address in held,
                keepers.containsKey(address) || address in leLinks)) return
        openLe(address) {
            LinkLog.add("LE pulse to ${LinkLog.short(address)}")
            pulseTimer.schedule(Runnable {
                if (address !in held) releaseLe(address)
            }, 3, TimeUnit.SECONDS)
        }
        pulseTimer.schedule(Runnable {
            if (address !in held && !keeperUp.contains(address)) releaseLe(address)
        }, 10, TimeUnit.SECONDS)
    }

    // Ends the central's LE connection to this server; classic links are left alone.
    fun closeLeConnection(address: String) {
        val s = server ?: return
        val device = devices[address] ?: return
        // Only a central known to be linked over LE.
        if (address !in leLinks) return
        runCatching { s.cancelConnection(device) }
        LinkLog.add("closed the idle LE connection to ${LinkLog.short(address)}")
    }

    // Releases every held and pulsed LE link.
    fun dropKeepers() {
        held.clear()
        keepers.keys.toList().forEach(::releaseLe)
    }

    // Records the wanted priority and requests it on a held, connected link.
    fun tune(address: String, high: Boolean) {
        wantedPriority[address] = if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH
        else BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        val g = keepers[address] ?: return
        if (!keeperUp.contains(address) || !held.contains(address)) return
        runCatching { g.requestConnectionPriority(if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH else BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
        Log.i(TAG, "link priority ${if (high) "high" else "balanced"} requested")
    }

    fun untune(address: String) = tune(address, false)

    // Addresses with an LE ACL link up, as reported through onAcl.
    private val leLinks = ConcurrentHashMap.newKeySet<String>()
    // Per GATT pipe: whether the central had an LE link when the pipe opened.
    private val pipeOnLe = ConcurrentHashMap<String, Boolean>()

    // ACL link events; may end a GATT pipe, as LinkPolicy decides.
    fun onAcl(address: String?, le: Boolean, up: Boolean) {
        address ?: return
        if (le) if (up) leLinks += address else leLinks -= address
        val wasOnLe = pipeOnLe[address] ?: return
        if (LinkPolicy.gattPipeEnds(wasOnLe, le, up)) {
            Log.i(TAG, "gatt pipe for $address ends: ${if (le) "LE" else "classic"} link ${if (up) "up" else "down"}")
            pipeOnLe.remove(address)
            gattPipes.remove(address)?.close()
        }
    }

    // Opens a GATT pipe to the central, replacing any earlier one.
    private fun openPipe(s: BluetoothGattServer, device: BluetoothDevice): GattTransport {
        gattPipes.remove(device.address)?.close()
        val pipe = GattTransport(s, device, txChar!!)
        pipe.mtu = mtus[device.address] ?: 23
        pipeOnLe[device.address] = leLinks.contains(device.address)
        // A restarted peer gets a fresh pipe, starting with the data that announced the restart.
        pipe.onPeerRestart = { first -> openPipe(s, device).received(first) }
        gattPipes[device.address] = pipe
        Log.i(TAG, "gatt fallback pipe opened for ${device.address}")
        onTransport(pipe)
        return pipe
    }
}
