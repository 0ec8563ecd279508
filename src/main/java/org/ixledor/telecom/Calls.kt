package org.ixledor.telecom

/**
 * Which call a call-addressed action (end/reject) targets. `cid` names
 * the call when it is still live; otherwise the ONLY live call is the target.
 * An id that has ended is rejected — never reinterpreted as "the one call"
 * (wrong-target hazard).
 *
 * Generic over the stored call value.
 */
fun <C> chooseCall(cid: String, calls: Map<String, C>, ended: Set<String>): C? =
    calls[cid] ?: if (cid in ended) null else calls.values.singleOrNull()
