package org.ixledor.link

import android.bluetooth.BluetoothSocket
import android.os.Process
import android.util.Log
import java.io.IOException
import java.io.OutputStream

/**
 * L2CAP [Transport]: adapts a connected [BluetoothSocket]. Bytes read from the socket
 * stream on a dedicated thread are delivered to [start]'s callback; when the stream ends
 * or an IO error occurs the transport closes and signals closure.
 */
class L2capTransport(private val socket: BluetoothSocket) : Transport {
    companion object {
        const val TAG = "Tether"
    }

    override val label = "l2cap"
    override val address: String = socket.remoteDevice?.address ?: "?"

    private val out: OutputStream = socket.outputStream
    @Volatile private var closed = false

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        Thread({
            // The receive thread runs at audio priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val buf = ByteArray(4096)
            try {
                val inp = socket.inputStream
                while (!closed) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // buf is reused on every read, so onBytes must consume its first n bytes
                    // before returning.
                    if (n > 0) onBytes(buf, n)
                }
            } catch (e: IOException) {
                // When closed is already set, close() ended the read, so nothing is logged.
                if (!closed) Log.i(TAG, "l2cap read ended: ${e.message}")
            } finally {
                // Runs on end of stream, error or any throw, so onClosed fires once for this
                // thread.
                close()
                onClosed()
            }
        }, "l2cap-rx").start()
    }

    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // Locking on the stream keeps concurrent writes from interleaving.
        synchronized(out) { out.write(bytes); out.flush() }
    }

    override fun close() {
        if (closed) return
        closed = true
        runCatching { socket.close() }
    }
}
