package org.ixledor.core

/** The link decisions the service, the peripheral, the hub and the link line share. */
object LinkPolicy {
    enum class Shown { LINKED, LINKING, OFFLINE }

    /**
     * In the notification's order: the licence gate, Bluetooth off or nothing paired show
     * OFFLINE; a link up shows LINKED; a paired gateway waiting for its central shows LINKING.
     */
    fun shown(up: Boolean, offline: Boolean, gated: Boolean, paired: Boolean): Shown = when {
        gated || offline || !paired -> Shown.OFFLINE
        up -> Shown.LINKED
        else -> Shown.LINKING
    }

    /** Pulse the LE link when [wanted], unless the central is already [connected] (or held) or an LE link is [linked]. */
    fun pulseLeLink(wanted: Boolean, connected: Boolean, linked: Boolean): Boolean = wanted && !connected && !linked

    /** A GATT pipe ends when the ACL link it opened on (LE or classic) goes down. */
    fun gattPipeEnds(wasOnLe: Boolean, le: Boolean, up: Boolean): Boolean = !up && le == wasOnLe
}
