package org.ixledor.core

import org.json.JSONObject

/**
 * A call log entry. [name] and [sub] are optional and left out of the JSON when null.
 */
data class CallEntry(val id: Long, val num: String, val name: String?, val date: Long, val dur: Int, val type: Int, val sub: Int?) {
    /**
     * The id, num, date, dur and type keys are always written, while name and sub are added only
     * when non-null.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("num", num).put("date", date).put("dur", dur).put("type", type).also {
        if (name != null) it.put("name", name)
        if (sub != null) it.put("sub", sub)
    }
}
