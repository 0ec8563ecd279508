package org.ixledor.licence

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The Licence HTTP client. Every call goes to `{baseUrl}{path}`.
 *
 * Every request carries `Accept: application/json` plus the bearer token once
 * the user holds one. A response body is read as one JSON object; a body that
 * is missing or not valid JSON yields an empty object. Error bodies are parsed
 * by [ApiException.parse]. An I/O failure while talking to the server is
 * retagged as `network.offline`.
 */
class Api(
    private val baseUrl: String,
    private val token: () -> String?
) {
    fun get(path: String): JSONObject = call("GET", path, null)
    fun post(path: String, body: JSONObject = JSONObject()): JSONObject = call("POST", path, body)
    fun put(path: String, body: JSONObject): JSONObject = call("PUT", path, body)

    fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val conn = try {
            (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection)
        } catch (e: IOException) {
            throw ApiException(ApiException.OFFLINE, 0, e.message)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            // The token is read on every call, so one obtained after construction is sent. A null
            // token sends no Authorization header.
            token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
            if (status >= 400) {
                // ApiException extends IOException, so its catch must stay ahead of the
                // IOException one, or server errors would turn into offline.
                throw ApiException.parse(status, text)
            }
            // An empty body, such as a 204, yields an empty object.
            return runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
        } catch (e: ApiException) {
            // Errors the server answered with keep their own code.
            throw e
        } catch (e: IOException) {
            // Any other I/O failure: offline.
            throw ApiException(ApiException.OFFLINE, 0, e.message)
        } finally {
            conn.disconnect()
        }
    }
}
