// Stand-in for the bot HTTP API (sendMessage): an HTTPS server on the address stubs/hosts gives its host.
package org.ixledor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Listens on port 443 of the address that `stubs/hosts` gives [HOST], with [StandInTls]'s
 * certificate. Knows the bots it is told about ([bot]) and their chats, answers
 * `POST /bot<token>/sendMessage` as the real API does (unknown bot 404, wrong secret 401,
 * unknown chat 400) and keeps what it received in [messages]. Closed, the host is unreachable.
 */
class BotApiServer : Closeable {
    /** Received messages as chat id to text, in order. */
    val messages = CopyOnWriteArrayList<Pair<String, String>>()
    private val bots = HashMap<String, Pair<String, Set<String>>>() // bot id -> secret, chats

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(StandInTls.context)
        createContext("/") { ex ->
            val (code, body) = answer(ex.requestURI.path, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val out = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    /** Tell it of a bot ("id:secret") and the chats that bot may write to. */
    fun bot(token: String, vararg chats: String) {
        bots[token.substringBefore(':')] = token.substringAfter(':') to chats.toSet()
    }

    private fun answer(path: String, body: String): Pair<Int, JSONObject> {
        val token = path.removePrefix("/bot").substringBefore('/')
        val bot = bots[token.substringBefore(':')]
        fun refuse(code: Int, why: String) =
            code to JSONObject().put("ok", false).put("error_code", code).put("description", why)
        if (!path.startsWith("/bot") || bot == null) return refuse(404, "Not Found")
        if (bot.first != token.substringAfter(':')) return refuse(401, "Unauthorized")
        if (path.substringAfterLast('/') != "sendMessage") return refuse(404, "Not Found")
        val req = JSONObject(body)
        val chat = req.optString("chat_id")
        if (chat !in bot.second) return refuse(400, "Bad Request: chat not found")
        messages.add(chat to req.optString("text"))
        return 200 to JSONObject().put("ok", true).put("result", JSONObject()
            .put("message_id", messages.size).put("chat", JSONObject().put("id", chat.toLong()))
            .put("text", req.optString("text")))
    }

    override fun close() = server.stop(0)

    companion object {
        const val HOST = "api.telegram.org"
    }
}
