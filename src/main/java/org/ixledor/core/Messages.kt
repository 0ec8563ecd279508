package org.ixledor.core

import org.json.JSONArray

/** Breaks [items] into pages whose total weight stays within [maxWeight]; an item heavier than that gets a page of its own. */
fun <T> paginate(items: List<T>, maxWeight: Int, weight: (T) -> Int): List<List<T>> {
    val pages = mutableListOf<List<T>>()
    var page = mutableListOf<T>()
    var w = 0
    for (item in items) {
        val iw = weight(item)
        // The emptiness check lets an item heavier than maxWeight start its own page instead of
        // leaving an empty page behind. With maxWeight 10 and weights 4, 5, 3, 12, the pages are
        // [4,5], [3], [12].
        if (page.isNotEmpty() && w + iw > maxWeight) {
            pages.add(page)
            page = mutableListOf(); w = 0
        }
        page.add(item); w += iw
    }
    // Empty input still yields one empty page, so callers always get at least one page.
    if (page.isNotEmpty() || pages.isEmpty()) pages.add(page)
    return pages
}

/**
 * Canonical dedup key for a phone number. Normalizes Persian (U+06F0..06F9) and
 * Arabic-Indic (U+0660..0669) digits to ASCII, drops every non-digit, then
 * matches on the TRAILING 9 digits, so the same number written with or without
 * a country or trunk prefix collides to one key.
 */
fun numberKey(s: String): String {
    val norm = s.map { c ->
        when (c.code) {
            in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
            in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
            else -> c
        }
    }
    val digits = norm.filter { it in '0'..'9' }
    // With fewer than 9 digits the whole digit string is the key, and input without digits gives
    // an empty key.
    return digits.takeLast(9).joinToString("")
}

/** Compact id set as inclusive ranges: contiguous runs collapse to [first,last] pairs. */
fun idRanges(ids: List<Long>): JSONArray {
    val arr = JSONArray()
    var s = -1L
    var e = -1L
    fun flush() { if (s >= 0) arr.put(JSONArray().put(s).put(e)) }
    for (id in ids.sorted()) {
        when {
            s < 0 -> { s = id; e = id }
            // Duplicates are dropped, so [5,3,4,9,9] gives [[3,5],[9,9]].
            id == e -> {}
            id == e + 1 -> e = id
            else -> { flush(); s = id; e = id }
        }
    }
    flush()
    return arr
}
