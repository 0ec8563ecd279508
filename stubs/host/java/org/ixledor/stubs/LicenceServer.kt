// Stand-in for the licence server: an HTTPS server on this machine that refuses every request.
package org.ixledor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens on 127.0.0.1:443 for the host that `stubs/hosts` points at this machine, with
 * [StandInTls]'s certificate. Every request is answered
 * with 401 and an error body that ApiException.parse reads; [requests] keeps "METHOD path".
 */
object LicenceServer {
    const val HOST = "a.licence.example"
    val requests = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val ssl = StandInTls.context
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val path = ex.requestURI.path
                requests += "${ex.requestMethod} $path"
                ex.requestBody.readBytes()
                val code = if (path == "/auth/login") "auth.invalid_credentials" else "auth.session_invalid"
                val body = """{"code":"$code","message":"refused by the licence server stand-in"}""".toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(401, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
