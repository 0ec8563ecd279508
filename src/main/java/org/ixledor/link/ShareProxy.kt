/*
 * Runs a combined HTTP and SOCKS5 proxy on one fixed port, bound separately to IPv4 addresses of
 * up tethering interfaces. refresh() reconciles the listener map with the current interfaces and
 * starts an accept loop for each new socket on a shared daemon pool. Each accepted client takes a
 * semaphore slot and is dispatched by its first byte to SOCKS5 or HTTP handling. Both paths dial
 * through connect(), which refuses local destinations, and then relay bytes with pipe(). The
 * sharing flag gates proxying, while the PAC endpoint is always answered.
 */
package org.ixledor.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONObject

class ShareProxy(private val ctx: Context) {

    /**
     * Read by handler threads on every request; when false, HTTP proxying on non-loopback
     * listeners and SOCKS on non-loopback local addresses end without a reply, and the PAC sends
     * everything DIRECT.
     */
    @Volatile var sharing = false
    // Test-only: adds an extra listener in refresh().
    @Volatile var loopbackForTests = false

    // interface address -> its listening socket; iface name for logs.
    private val listeners = ConcurrentHashMap<String, ServerSocket>()
    /**
     * Keyed by the same address strings as listeners; refresh() adds and removes entries in both
     * maps together.
     */
    private val ifaceOf   = ConcurrentHashMap<String, String>()
    /**
     * Holds one thread per accept loop plus one per served client; pipe() starts its
     * reverse-direction thread outside this pool.
     */
    private val pool      = Executors.newCachedThreadPool { r -> Thread(r, "share-proxy").apply { isDaemon = true } }
    /**
     * Caps concurrently served clients; a connection accepted with no free slot is closed at once.
     */
    private val slots     = Semaphore(MAX_CONNECTIONS)

    /** Interfaces to listen on: every up hotspot/USB-tether interface with IPv4. */
    fun tetherAddresses(): List<Pair<String, String>> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Interfaces carrying internet, VPN or cellular networks, or whose capabilities are
        // unknown, are excluded so the proxy does not listen on the uplink; if the query throws,
        // only wlan0 is excluded.
        val upstream = runCatching {
            cm.allNetworks.filter { n ->
                val c = cm.getNetworkCapabilities(n)
                c == null || c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }.mapNotNull { cm.getLinkProperties(it)?.interfaceName }.toSet()
        }.getOrDefault(setOf("wlan0"))
        val out = mutableListOf<Pair<String, String>>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback || ni.name in upstream) continue
                // matches() needs the whole name to fit TETHER_IF, so "rndis0" passes, while
                // "wlan0" passes the regex and is skipped only when it is upstream.
                if (!TETHER_IF.matches(ni.name)) continue
                for (a in Collections.list(ni.inetAddresses).filterIsInstance<Inet4Address>())
                    out += ni.name to a.hostAddress
            }
        } catch (t: Throwable) { Log.w(TAG, "share: interfaces unreadable: ${t.message}") }
        return out
    }

    /**
     * Serializes refreshes so two callers cannot both see an address missing and bind it twice.
     */
    @Synchronized
    fun refresh() {
        val want = tetherAddresses().toMap().entries.associate { (iface, addr) -> addr to iface }.toMutableMap()
        // This listener is hidden from json() and bypasses the sharing gates.
        if (loopbackForTests) want["127.0.0.1"] = "lo"
        // Drop listeners for addresses that vanished.
        for ((addr, sock) in listeners) if (addr !in want) {
            Log.i(TAG, "share: stopped on ${ifaceOf[addr] ?: addr}")
            // Closing the socket makes its blocked accept() throw, which ends that accept loop.
            runCatching { sock.close() }; listeners.remove(addr); ifaceOf.remove(addr)
        }
        // Start listeners for new addresses.
        for ((addr, iface) in want) if (!listeners.containsKey(addr)) {
            // Bind the concrete address (not the wildcard).
            val s = ServerSocket()
            try {
                // Must be set before bind so a recently closed listener's lingering connections do
                // not block rebinding the port.
                s.reuseAddress = true
                s.bind(InetSocketAddress(InetAddress.getByName(addr), PORT), 64)
                listeners[addr] = s; ifaceOf[addr] = iface
                pool.execute { accept(s) }
                Log.i(TAG, "share: listening on $iface:$PORT")
            } catch (t: Throwable) {
                // The failed address stays out of listeners, so the next refresh() tries it again.
                runCatching { s.close() }
                Log.w(TAG, "share: cannot listen on $iface: ${t.message}")
            }
        }
    }

    fun json(): JSONObject {
        // A missing interface name yields "" and kind "hotspot"; the pac URL points at that
        // listener's own address.
        val addrs = listeners.keys.filter { it != "127.0.0.1" }.map { a ->
            JSONObject().put("iface", ifaceOf[a] ?: "").put("addr", a)
                .put("kind", kindOf(ifaceOf[a] ?: "")).put("pac", "http://$a:$PORT/proxy.pac")
        }
        return JSONObject().put("port", PORT).put("addrs", JSONArray(addrs))
    }

    /** Kind of tether shown next to the address, judged by the interface name. */
    private fun kindOf(iface: String) =
        if (iface.startsWith("bt-pan")) "bt"
        else if (iface.startsWith("rndis") || iface.startsWith("usb") || iface.startsWith("ncm")) "usb"
        else "hotspot"

    /**
     * Runs on the pool until the socket is closed; the slot is released in finally, so a serve()
     * that throws still frees it.
     */
    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (_: Throwable) { return }
            if (!slots.tryAcquire()) { runCatching { c.close() }; continue }
            pool.execute {
                // The listener's bound address decides the loopback exception and is written into
                // the PAC body.
                try { serve(c, s.inetAddress.hostAddress ?: "") } finally { slots.release() }
            }
        }
    }

    // ---------- protocol dispatch ----------

    private fun serve(client: Socket, localIp: String) {
        // This timeout bounds the handshake and header reads; pipe() later raises it to IDLE_MS.
        client.soTimeout = 30000
        client.tcpNoDelay = true
        try {
            val inp = client.getInputStream()
            val b0 = inp.read()
            if (b0 < 0) return
            // A SOCKS5 greeting starts with version byte 5; any other byte is the start of an HTTP
            // request line and is handed on so it is not lost.
            if (b0 == 0x05) socks(client, inp)   // SOCKS5
            else http(client, inp, b0, localIp)  // HTTP/intercept
        } catch (_: Throwable) {
        } finally {
            // Errors anywhere in handling are swallowed, and the client socket is closed whatever
            // the outcome.
            runCatching { client.close() }
        }
    }

    /**
     * Bytes become chars one-to-one (Latin-1), CR is dropped, LF or EOF ends the line, and an
     * empty string at EOF ends the header loop; a line longer than 8192 chars is cut and its
     * remainder read as the next line.
     */
    private fun readLine(inp: InputStream, firstByte: Int = -1): String {
        val sb = StringBuilder()
        if (firstByte >= 0) sb.append(firstByte.toChar())
        while (sb.length < 8192) {
            val c = inp.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    private fun http(client: Socket, inp: InputStream, firstByte: Int, localIp: String) {
        val req = readLine(inp, firstByte)
        val headers = mutableListOf<String>()
        while (true) {
            val h = readLine(inp)
            if (h.isEmpty()) break
            headers += h
            // More than 100 header lines drop the connection without a reply.
            if (headers.size > 100) return
        }
        val parts = req.split(" "); if (parts.size < 3) return
        val method = parts[0]; val target = parts[1]
        val out = client.getOutputStream()

        // Auto-config endpoint.
        if (method == "GET" && (target == "/proxy.pac" || target == "")) {
            pac(out, localIp); return
        }
        // Unless sharing, requests are not proxied and get no answer.
        if (!sharing && localIp != "127.0.0.1") return

        if (method == "CONNECT") {
            // Splitting at the last colon handles IPv6: "[::1]:443" gives "[::1]", trimmed to
            // "::1". With no colon both sides are the whole target, so "example.com" gives host
            // "example.com" and port 443.
            val host = target.substringBeforeLast(':')
            val port = target.substringAfterLast(':').toIntOrNull() ?: 443
            val up = connect(host.trim('[', ']'), port) ?: run {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            pipe(client, up)
            return
        }

        // Absolute-URI HTTP request (proxy form). We serve these by proxying
        // the request ourselves: skip hop-by-hop headers, rebuild origin-form
        // with Connection: close so one pipe forwards the upstream response
        // verbatim (any framing: length, chunked, or close).
        val uri = runCatching { URI(target) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        // Origin-form targets like "/x" have no host and https URIs fail the scheme check; both
        // get the hint text.
        if (uri == null || uri.host == null || scheme != "http") {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: ${HINT.length}\r\nConnection: close\r\n\r\n$HINT".toByteArray())
            return
        }
        // URI.port is -1 when absent, hence the default of 80.
        val up = connect(uri.host, if (uri.port > 0) uri.port else 80) ?: run {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return
        }
        val path = (uri.rawPath?.ifEmpty { null } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        // Keeps the client's protocol version; Host and other end-to-end headers pass through
        // unchanged.
        val fwd = StringBuilder("$method $path ${parts[2]}\r\n")
        for (h in headers) {
            val name = h.substringBefore(':').trim().lowercase()
            if (name.startsWith("proxy-") || name == "connection" || name == "keep-alive") continue
            fwd.append(h).append("\r\n")
        }
        // Forcing close makes the upstream end its response by closing, so one pipe() carries
        // exactly one exchange.
        fwd.append("Connection: close\r\n\r\n")
        // ISO_8859_1 reverses readLine's byte-to-char mapping, so header bytes go out unchanged.
        up.getOutputStream().write(fwd.toString().toByteArray(Charsets.ISO_8859_1))
        pipe(client, up)
    }

    private fun pac(out: OutputStream, localIp: String) {
        // When sharing, local and private hosts go direct and the rest through
        // this proxy; otherwise everything goes direct.
        val body = (if (sharing) """
            function FindProxyForURL(url, host) {
              if (isPlainHostName(host) || isInNet(host, "10.0.0.0", "255.0.0.0") || isInNet(host, "172.16.0.0", "255.240.0.0") ||
                  isInNet(host, "192.168.0.0", "255.255.0.0") || isInNet(host, "127.0.0.0", "255.0.0.0") || shExpMatch(host, "*.local"))
                return "DIRECT";
              return "PROXY $localIp:$PORT; SOCKS5 $localIp:$PORT; DIRECT";
            }
        """.trimIndent() else "function FindProxyForURL(url, host) { return \"DIRECT\"; }").toByteArray()
        // Content-Length counts body bytes; no-cache makes clients refetch after sharing changes.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\nCache-Control: no-cache, max-age=0\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body); out.flush()
    }

    private fun socks(client: Socket, inp: InputStream) {
        // Unless sharing, only connections to a loopback address are served.
        if (!sharing && client.localAddress?.isLoopbackAddress != true) return
        val out = client.getOutputStream()
        // Offered methods are read and ignored, and "no authentication" is always chosen; a count
        // of zero or EOF drops the client.
        val nm = inp.read(); if (nm <= 0) return
        repeat(nm) { inp.read() }
        out.write(byteArrayOf(5, 0)); out.flush()
        if (inp.read() != 0x05) return
        val cmd = inp.read(); inp.read()                       // cmd, rsv
        val atyp = inp.read()
        val host = when (atyp) {
            // Type 1 is four IPv4 bytes, 3 a length-prefixed name, 4 sixteen IPv6 bytes; an EOF
            // length gives ByteArray(-1), which throws into serve().
            0x01 -> InetAddress.getByAddress(ByteArray(4).also { readFully(inp, it) }).hostAddress
            0x03 -> String(ByteArray(inp.read()).also { readFully(inp, it) }, Charsets.US_ASCII)
            0x04 -> InetAddress.getByAddress(ByteArray(16).also { readFully(inp, it) }).hostAddress
            else -> return
        }
        // Big-endian: bytes 0x01 and 0xBB give 443.
        val port = (inp.read() shl 8) or inp.read()
        // Only CONNECT is served; other commands get reply code 7, and replies carry a zeroed IPv4
        // bound address.
        if (cmd != 0x01) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        val up = connect(host ?: return, port) ?: run {
            out.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0)); return
        }
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
        pipe(client, up)
    }

    /**
     * A single read may return fewer bytes than asked, so it loops; EOF throws and ends serve().
     */
    private fun readFully(inp: InputStream, b: ByteArray) {
        var o = 0; while (o < b.size) { val n = inp.read(b, o, b.size - o); if (n < 0) throw EOFException(); o += n }
    }

    // ---------- dialing + relaying ----------

    private fun connect(host: String, port: Int): Socket? {
        // Loopback, link-local, wildcard, multicast and this device's own
        // interface addresses are refused.
        return try {
            // Resolution happens before the checks, so names resolving to local addresses are
            // refused too; own addresses are listed on every call, and an empty set on failure
            // leaves only the flag checks.
            val addr = InetAddress.getByName(host)
            val own = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { Collections.list(it.inetAddresses) }.toSet() }.getOrDefault(emptySet())
            if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress ||
                addr.isMulticastAddress || addr in own) return null
            // 15 s to connect, then the idle timeout on reads; any failure yields null, which
            // callers turn into 502 or a SOCKS failure.
            Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(addr, port), 15000); soTimeout = IDLE_MS }
        } catch (_: Throwable) { null }
    }

    /**
     * Copies b to a on a new thread and a to b here; each direction half-closes its destination on
     * EOF so the peer sees the end while the other side drains. After waiting up to 120 s for the
     * reverse thread, only b is closed here; serve() closes a.
     */
    private fun pipe(a: Socket, b: Socket) {
        a.soTimeout = IDLE_MS
        val t = Thread({
            copy(b.getInputStream(), a.getOutputStream())
            runCatching { a.shutdownOutput() }
        }, "share-pipe"); t.isDaemon = true; t.start()
        copy(a.getInputStream(), b.getOutputStream())
        runCatching { b.shutdownOutput() }
        t.join(120000L)
        runCatching { b.close() }
    }

    private fun copy(i: InputStream, o: OutputStream) {
        val buf = ByteArray(16 * 1024)
        // Flushing each chunk keeps interactive traffic moving; any error, including an idle
        // timeout, just ends this direction.
        try { while (true) { val n = i.read(buf); if (n < 0) break; o.write(buf, 0, n); o.flush() } }
        catch (_: Throwable) {}
    }

    companion object {
        /**
         * Shared by every listener and published in the PAC body and json().
         */
        const val PORT = 8118
        private const val MAX_CONNECTIONS = 128
        /**
         * 300000 ms: reads idle this long end a relay direction.
         */
        private const val IDLE_MS = 5 * 60_000
        const val TAG = "Tether"
        private const val HINT = "Tether VPN sharing proxy. Set this address as the HTTP / HTTPS / SOCKS proxy, or use /proxy.pac.\n"
        private val TETHER_IF = Regex("(swlan|softap|ap_br|wlan|rndis|usb|ncm|bt-pan).*")
    }
}
