package org.ixledor.core

import org.json.JSONObject

/**
 * One control-channel message: type [t], body [b] and an optional correlation [id]. A reply carries
 * the request's id, which the requester reads back as [re].
 */
class Message(val t: String, val b: JSONObject = JSONObject(), val id: Int? = null) {
    /** The correlation id under the name a requester reads it by. */
    val re: Int? get() = id

    fun toJson(): ByteArray = JSONObject().put("t", t).put("b", b)
        .also { if (id != null) it.put("id", id) }
        .toString().toByteArray(Charsets.UTF_8)

    companion object {
        /** Throws [org.json.JSONException] when the bytes are not a message. */
        fun parse(bytes: ByteArray): Message {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            return Message(o.getString("t"), o.optJSONObject("b") ?: JSONObject(),
                if (o.has("id")) o.getInt("id") else null)
        }
    }
}
