/*
 * Serializes an SMS row to JSON, leaving out the sub key when it is null.
 */
package org.ixledor.core

import org.json.JSONObject

// Wire view of an sms row.
data class Sms(val id: Long, val thread: Long, val addr: String, val body: String, val date: Long, val box: Int, val read: Boolean, val sub: Int?) {
    /**
     * An absent sub means no key at all, not a JSON null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("thread", thread).put("addr", addr).put("body", body)
        .put("date", date).put("box", box).put("read", read)
        .also { if (sub != null) it.put("sub", sub) }
}
