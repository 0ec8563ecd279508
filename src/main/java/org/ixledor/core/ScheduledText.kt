package org.ixledor.core

import org.json.JSONObject

// A text the user scheduled ("id" app-local, "to" raw, "body", "at" millis
// of the desired send, "state" pending → sent/missed/failed).
data class ScheduledText(
    val id: Int, val to: String, val body: String, val at: Long,
    val sub: Int? = null, val state: String = TextPlan.PENDING,
) {
    /**
     * "sub" is written only when set, so from() reads its absence back as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("to", to).put("body", body).put("at", at).put("state", state)
        .also { if (sub != null) it.put("sub", sub) }

    companion object {
        /**
         * id, to, body and at must be present or this throws; a missing state reads back as
         * pending.
         */
        fun from(o: JSONObject) = ScheduledText(
            o.getInt("id"), o.getString("to"), o.getString("body"), o.getLong("at"),
            if (o.has("sub")) o.getInt("sub") else null, o.optString("state", TextPlan.PENDING),
        )
    }
}
