/*
 * Runs BlePeripheral with the app's hub as its transport sink, under GattServerShadow and
 * L2capListenerShadow. The inner Central plays the other side: out carries its bytes in, take
 * pulls the phone's bytes out, a RecordReader reassembles records, and pair() runs
 * CentralHandshake with a fresh pairing code before messages are sealed and opened with the
 * resulting SecureSession. l2capCentral wires Central to a socket's streams, and gattCentral wires
 * it to RX writes and TX notifications. setUp enables the adapter, starts the peripheral and
 * captures its GATT server; tearDown stops it. Tests cover start and stop, the notification's
 * states, GATT framing, wake and ACL events.
 */
package org.ixledor.link

import android.app.NotificationManager
import android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.CentralHandshake
import org.ixledor.core.Message
import org.ixledor.core.P256
import org.ixledor.core.Record
import org.ixledor.core.RecordReader
import org.ixledor.core.SecureSession
import org.ixledor.link.BlePeripheral.Companion.CCCD
import org.ixledor.link.BlePeripheral.Companion.PSM_CHAR
import org.ixledor.link.BlePeripheral.Companion.RX_CHAR
import org.ixledor.link.BlePeripheral.Companion.SERVICE
import org.ixledor.link.BlePeripheral.Companion.TX_CHAR
import org.ixledor.link.BlePeripheral.Companion.WAKE_CHAR
import org.ixledor.stubs.GattServerShadow
import org.ixledor.stubs.L2capListenerShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** BlePeripheral with the app's Hub as its onTransport, as LinkService joins them, started from behind the licence gate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [L2capListenerShadow::class, GattServerShadow::class])
class BleTransportTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Transports the peripheral accepts go straight to app.hub.onTransport, so pairing and pings
     * are answered by the real hub.
     */
    private val ble = BlePeripheral(app) { t -> app.hub.onTransport(t) }
    private val iphone = adapter.getRemoteDevice("4C:57:CA:10:20:30")
    private lateinit var gatt: GattServerShadow
    private val cb get() = gatt.gattServerCallback

    /**
     * The adapter must be enabled before start, and GattServerShadow.last is the GATT server that
     * start opened.
     */
    @Before fun setUp() { shadowOf(adapter).setEnabled(true); ble.start(); gatt = GattServerShadow.last!! }
    @After fun tearDown() = ble.stop()

    /** A central: [out] carries its bytes to the phone, [take] brings the phone's bytes (null while none came). */
    private inner class Central(val out: (ByteArray) -> Unit, val take: () -> ByteArray?) {
        val reader = RecordReader()
        private val key = P256.generate()
        private lateinit var session: SecureSession

        // Returns the next complete record. Otherwise it idles the main looper and appends any new
        // bytes, or sleeps 5 ms, and fails after 10 s of silence.
        fun record(): Record {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                reader.next()?.let { return it }
                assertTrue("nothing from the phone", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                take()?.let { reader.append(it) } ?: Thread.sleep(5)
            }
        }

        /** HELLO with a fresh pairing code, through both FINISH records. */
        fun pair(): Central {
            // Each pairing opens a new code, whose peripheral key and token feed the handshake.
            val code = app.keys.openPairing()
            val hs = CentralHandshake(key, code.peripheralKey, code.token)
            out(hs.hello().encoded())
            // The phone's reply yields the session and this central's FINISH, and the phone's own
            // FINISH record is then verified.
            val (s, fin) = hs.receive(record())
            out(fin.encoded())
            hs.verifyFinish(s, record())
            session = s
            return this
        }

        // Seals on channel 0 a message of type t whose id and "ts" field both carry id.
        fun send(t: String, id: Int) = out(session.seal(0, Message(t, JSONObject().put("ts", id), id).toJson()).encoded())

        // Skips records on other channels and messages answering other ids until one has re equal
        // to id.
        fun reply(id: Int): Message {
            while (true) {
                val (ch, p) = session.open(record())
                if (ch == 0) Message.parse(p).takeIf { it.re == id }?.let { return it }
            }
        }
    }

    private fun l2capCentral(sock: BluetoothSocket): Central {
        val s = shadowOf(sock)
        val buf = ByteArray(4096)
        // Writes feed the socket's input stream. Reads take whatever the output sink holds, up to
        // 4096 bytes per read, or null when it is empty.
        return Central({ s.inputStreamFeeder.write(it) },
            { s.outputStreamSink.takeIf { it.available() > 0 }?.let { buf.copyOf(it.read(buf)) } })
    }

    /** Subscribes to TX at [mtu]; writes RX in parts of mtu - 3 and acks every notification, checking its size. */
    private fun gattCentral(mtu: Int = 23): Central {
        cb.onMtuChanged(iphone, mtu)
        subscribe(TX_CHAR)
        // Each RX write carries at most mtu - 3 bytes, the ATT payload size, so the default mtu of
        // 23 gives 20-byte parts.
        return Central({ b -> b.asList().chunked(mtu - 3).forEach {
            cb.onCharacteristicWriteRequest(iphone, 0, char(RX_CHAR), false, false, 0, it.toByteArray()) } },
            { gatt.notified.poll()?.takeIf { it.uuid == TX_CHAR }?.value?.also {
                assertTrue(it.size <= mtu - 3); cb.onNotificationSent(iphone, 0) } })
    }

    private fun char(u: UUID) = gatt.server.getService(SERVICE).getCharacteristic(u)
    private fun subscribe(u: UUID) =
        cb.onDescriptorWriteRequest(iphone, 0, char(u).getDescriptor(CCCD), false, true, 0, ENABLE_NOTIFICATION_VALUE)

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    @Test fun startsListenerGattServiceAndAdvertisingAndStopClosesAll() {
        // The listener's PSM lies in the range 0x80..0xff, and the security check reports "ok".
        assertTrue(ble.psm in 0x80..0xff)
        assertEquals("ok", ble.securityCheck)
        val adv = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertEquals(listOf(ParcelUuid(SERVICE)), adv.serviceUuids)
        // Advertising carries only the service UUID, without the device name.
        assertFalse(adv.includeDeviceName)
        // The advertising start is confirmed on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ble.advertising)

        gattCentral().pair()
        val psm = ble.psm
        // Stop closes the GATT server, stops advertising, drops the hub's connections and closes
        // the L2CAP listener.
        ble.stop()
        assertTrue(gatt.isClosed)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ble.advertising)
        assertTrue(app.hub.conns.isEmpty())
        assertFalse(L2capListenerShadow.open.containsKey(psm))

        // A start right after a stop keeps its own listener: the old accept thread opens none.
        ble.start(); ble.stop(); ble.start()
        val again = ble.psm
        Thread.sleep(1500)
        assertEquals(again, ble.psm)
        assertTrue(L2capListenerShadow.open.containsKey(again))
    }

    /** Pairs through the hub over L2CAP and pings; LinkService's notification follows: unpaired, connected,
     *  Bluetooth off, waiting, and the licence once the service's own start applies the gate. */
    @Test fun l2capCentralPairsAndTheNotificationFollowsTheLink() {
        val svc = Robolectric.buildService(LinkService::class.java)
        // The service gets this test's app and peripheral without create, so the notification
        // reflects this peripheral before the gate applies.
        ReflectionHelpers.setField(svc.get(), "app", app)
        ReflectionHelpers.setField(svc.get(), "ble", ble)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown(text: Int, icon: Int) {
            svc.get().updateNotification()
            val n = nm.getNotification(LinkService.NOTIF_LINK)
            assertEquals(app.getString(text), shadowOf(n).contentText)
            assertEquals(icon, n.smallIcon.resId)
        }
        // With nothing paired, the notification shows the unpaired text and the offline icon.
        shown(R.string.notif_link_unpaired, R.drawable.ic_link_offline)

        val sock = L2capListenerShadow.connect(ble.psm, iphone)
        val c = l2capCentral(sock).pair()
        c.send("pair.confirm", 1)
        assertTrue(c.reply(1).b.getBoolean("ok"))
        assertTrue(app.keys.isPaired())
        c.send("ping", 2)
        assertEquals("pong", c.reply(2).t)
        shown(R.string.notif_link_connected, R.drawable.ic_link_linked)

        // With Bluetooth off, the notification shows the Bluetooth-off text even though the link
        // is still up.
        shadowOf(adapter).setEnabled(false)
        shown(R.string.notif_bt_off, R.drawable.ic_link_offline)
        shadowOf(adapter).setEnabled(true)
        // Closing the socket's input ends the L2CAP stream, and the hub drops the connection.
        shadowOf(sock).inputStreamFeeder.close()
        waitFor { app.hub.conns.isEmpty() }
        shown(R.string.notif_link_waiting, R.drawable.ic_link_linking)

        // create applies the licence gate, which then decides the notification over the link
        // state.
        svc.create()
        assertTrue(svc.get().gated)
        shown(R.string.notif_licence, R.drawable.ic_link_offline)
        svc.destroy()
    }

    /** PSM read little-endian; RX writes reassembled; replies cut to the MTU, one notification per ack; a HELLO
     *  on the live pipe starts a new session. */
    @Test fun gattPipeCarriesASessionAndRestartsOnHello() {
        cb.onCharacteristicReadRequest(iphone, 1, 0, char(PSM_CHAR))
        // The PSM is read as two little-endian bytes, and the high byte is 0 because the PSM is at
        // most 0xff.
        assertArrayEquals(byteArrayOf(ble.psm.toByte(), 0), gatt.responses.last())

        // At mtu 40 each notification carries up to 37 bytes.
        val c = gattCentral(mtu = 40).pair()
        val first = app.hub.conns.single()
        c.send("ping", 3)
        val part = gatt.notified.poll(5_000, MILLISECONDS)
        assertEquals(37, part.value.size)
        // A second part is held back until the first is acknowledged.
        assertNull(gatt.notified.poll(1_000, MILLISECONDS))
        cb.onNotificationSent(iphone, 0)
        // The part was taken straight from the queue, so it is appended to the reader by hand
        // before reading the reply.
        c.reader.append(part.value)
        assertEquals("pong", c.reply(3).t)

        // A new HELLO on the same GATT pipe starts a new session, and the hub replaces its
        // connection.
        c.pair()
        assertNotSame(first, app.hub.conns.single())
        c.send("ping", 4)
        assertEquals("pong", c.reply(4).t)
    }

    /** wake reaches only a central subscribed to WAKE; an ACL event ends the pipe as LinkPolicy decides. */
    @Test fun wakeAndAclEventsFollowTheCentral() {
        cb.onConnectionStateChange(iphone, 0, BluetoothProfile.STATE_CONNECTED)
        // Before subscribing to WAKE, a wake notifies nothing. After subscribing, exactly one
        // notification with the value 1 arrives.
        ble.wake(iphone.address)
        subscribe(WAKE_CHAR)
        ble.wake(iphone.address)
        val n = gatt.notified.poll(1_000, MILLISECONDS)
        assertEquals(iphone.address to WAKE_CHAR, n.address to n.uuid)
        assertArrayEquals(byteArrayOf(1), n.value)
        assertNull(gatt.notified.poll())

        // Only LE events count for the pipe: a classic-link down leaves the connection, and an LE
        // down removes it.
        ble.onAcl(iphone.address, le = true, up = true)
        gattCentral().pair()
        ble.onAcl(iphone.address, le = false, up = false)
        assertEquals(1, app.hub.conns.size)
        ble.onAcl(iphone.address, le = true, up = false)
        assertTrue(app.hub.conns.isEmpty())
    }
}
