package org.ixledor.licence

import java.io.IOException
import org.json.JSONObject

/**
 * A failed call against the Licence API, carrying the machine code the body
 * named (from the `code`, falling back to `message`) and the HTTP status. A
 * [status] of 0 with the [OFFLINE] code means the network is down, which is the
 * offline trigger.
 */
class ApiException(val code: String, val status: Int, message: String? = null) :
    IOException(message ?: code) {

    /**
     * This checks status alone; the shown client pairs 0 only with OFFLINE.
     */
    val offline: Boolean get() = status == 0

    companion object {
        const val OFFLINE = "network.offline"

        /** Parse an error body; code falls back to `http.<status>`. */
        fun parse(status: Int, body: String?): ApiException {
            val json = runCatching { JSONObject(body ?: "") }.getOrNull()
            // optString returns "" for a missing key, and "" fails DOTTED. So {"message":"Not
            // found"} at 404 gives http.404, while {"code":"licence.expired"} keeps its code.
            val code = json?.optString("code")?.takeIf { DOTTED.matches(it) }
                ?: json?.optString("message")?.takeIf { DOTTED.matches(it) }
                ?: "http.$status"
            val message = json?.optString("message")?.takeIf { it.isNotEmpty() }
            return ApiException(code, status, message)
        }

        // machine codes read back to the client are lowercase dotted tokens
        private val DOTTED = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+\$")
    }
}
