package org.ixledor.core

/** A failed handshake; [reject] is the [Reject] reason to answer with, when there is one. */
class HandshakeException(msg: String, val reject: Int? = null) : Exception(msg)
