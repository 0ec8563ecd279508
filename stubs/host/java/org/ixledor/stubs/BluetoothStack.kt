// Stand-in for the Bluetooth stack parts Robolectric's shadows lack: LE L2CAP listener PSMs, a close() that ends accept(), and GATT notifications.
package org.ixledor.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothServerSocket

/** An LE L2CAP listener: the stack gives each one a dynamic PSM (0x80-0xFF), and closing it ends a waiting accept(). */
@Implements(BluetoothServerSocket::class)
class L2capListenerShadow : ShadowBluetoothServerSocket() {
    private val psm = 0x80 + next.getAndIncrement() % 0x80
    @Volatile private var closed = false

    init { open[psm] = this }

    @Implementation
    protected fun getPsm(): Int = psm

    @Implementation
    override fun accept(timeout: Int): BluetoothSocket {
        val end = if (timeout < 0) Long.MAX_VALUE else System.currentTimeMillis() + timeout
        while (true) {
            if (closed) throw IOException("Socket closed")
            try { return super.accept(50) } catch (e: IOException) { if (System.currentTimeMillis() >= end) throw e }
        }
    }

    @Implementation
    override fun close() { closed = true; open.remove(psm, this); super.close() }

    companion object {
        private val next = AtomicInteger()
        /** Listeners not closed yet, by PSM. */
        val open = ConcurrentHashMap<Int, L2capListenerShadow>()

        /** A central opens a channel to [psm]: returns the socket the listener there accepts. */
        fun connect(psm: Int, central: BluetoothDevice): BluetoothSocket = open.getValue(psm).deviceConnected(central)
    }
}

/** A GATT server whose notifications are kept, in order, as the stack would send them to the central. */
@Implements(BluetoothGattServer::class)
class GattServerShadow : ShadowBluetoothGattServer() {
    class Note(val address: String, val uuid: UUID, val value: ByteArray)

    @RealObject lateinit var server: BluetoothGattServer
    val notified = LinkedBlockingQueue<Note>()

    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray,
    ): Int {
        notified.put(Note(device.address, characteristic.uuid, value.copyOf()))
        return BluetoothStatusCodes.SUCCESS
    }

    override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
        super.setGattServerCallback(callback)
        last = this
    }

    companion object {
        /** The server opened last. */
        @Volatile var last: GattServerShadow? = null
    }
}
