package org.ixledor.core

import org.json.JSONObject

/** One live call. [name], [sub], [since] and [cause] are optional and left out of the JSON when null. */
data class CallInfo(val cid: String, val num: String, val name: String?, val state: String, val dir: String,
                    val sub: Int?, val since: Long?, val cause: String?, val hold: Boolean) {
    fun json(): JSONObject {
        // Hold is always written, even when false, but the optional fields are left out entirely
        // rather than set to null.
        val o = JSONObject().put("cid", cid).put("num", num).put("state", state).put("dir", dir).put("hold", hold)
        if (name != null) o.put("name", name)
        if (sub != null) o.put("sub", sub)
        if (since != null) o.put("since", since)
        if (cause != null) o.put("cause", cause)
        return o
    }
}
