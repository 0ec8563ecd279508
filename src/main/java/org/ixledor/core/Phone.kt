package org.ixledor.core

import org.json.JSONObject

/** A phone entry with its [type] and an optional [label]; [json] serializes it. */
data class Phone(val n: String, val type: String, val label: String? = null) {
    /**
     * A null label is omitted from the JSON instead of being written as null.
     */
    fun json(): JSONObject = JSONObject().put("n", n).put("type", type).also {
        if (label != null) it.put("label", label)
    }
}
