package org.ixledor.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The link transport over a BLE GATT server: the peer's writes arrive through [received], and
 * our bytes go out as notifications on [tx].
 *
 * Outgoing bytes are chunked to the negotiated ATT MTU and notified one at a time; the next
 * chunk waits for [notificationSent] of the previous one.
 */
class GattTransport(
    private val server: BluetoothGattServer,
    private val device: BluetoothDevice,
    private val tx: BluetoothGattCharacteristic,
) : Transport {

    override val label = "gatt"
    override val address: String = device.address
    @Volatile var mtu = 23

    private val chunks = LinkedBlockingQueue<ByteArray>()
    private val sent = Semaphore(1)          // one notification in flight at a time
    private val queued = AtomicInteger(0)    // bytes waiting to be written
    private var onBytes: ((ByteArray, Int) -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    @Volatile private var closed = false

    val isClosed: Boolean get() = closed

    /** True while a notification is waiting on its ack; cleared when onNotificationSent arrives. */
    @Volatile private var awaitingAck = false

    /** Called when the peer starts a new session over this connection, with its first record. */
    var onPeerRestart: ((firstRecord: ByteArray) -> Unit)? = null

    fun peerRestarted(firstRecord: ByteArray) { onPeerRestart?.invoke(firstRecord) }

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        this.onBytes = onBytes
        this.onClosed = onClosed
        Thread({
      // pending keeps a chunk across failed notifies. queued has already been reduced when the
      // chunk was taken.
      var pending: ByteArray? = null
      while (!closed) try {
            val chunk = pending ?: (chunks.poll(1, TimeUnit.SECONDS)
                        ?.also { queued.addAndGet(-it.size) } ?: continue)
            pending = chunk
            // one notification at a time: wait for onNotificationSent of the previous one
            val gotAck = sent.tryAcquire(2, TimeUnit.SECONDS)
            if (!gotAck) Log.w(TAG, "gatt notify ack timeout")
            // Set before notifying, so an ack that arrives immediately still releases the permit.
            awaitingAck = true
            if (server.notifyCharacteristicChanged(device, tx, false, chunk)
                == BluetoothStatusCodes.SUCCESS) {
                pending = null
            } else {
                awaitingAck = false
                // The permit is released only if this pass acquired it, so there is never more
                // than one permit.
                if (gotAck) sent.release()
                Thread.sleep(10)   // busy; keep the chunk and try again
            }
        } catch (_: InterruptedException) {
            return@Thread
      }
        }, "gatt-tx").start()
    }

    /** A write from the peer landed: a chunk of its record. */
    fun received(value: ByteArray) { onBytes?.invoke(value, value.size) }

    /** onNotificationSent: the ack, so the next chunk may go. Wakes the drain thread. */
    fun notificationSent() { if (awaitingAck) { awaitingAck = false; sent.release() } }

    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // bound what is queued: notifications cannot be written faster than they are acked
        while (queued.get() > MAX_QUEUED) {
            if (closed) throw IOException("closed"); Thread.sleep(5)
        }
        // each notification carries at most MTU minus the 3-byte ATT header
        val chunkSize = (mtu - 3).coerceAtLeast(20)
        var offset = 0
        while (offset < bytes.size) {
            val end = (offset + chunkSize).coerceAtMost(bytes.size)
            queued.addAndGet(end - offset)
            chunks.put(bytes.copyOfRange(offset, end))
            offset = end
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // The drain thread notices closed within its 1 s poll and exits.
        chunks.clear()
        // This reaches Connection.close with "transport closed", so no wake is requested.
        onClosed?.invoke()
    }

    companion object { const val TAG = "Tether"; const val MAX_QUEUED = 32_768 }
}
