package org.ixledor.core

/** A byte stream that cannot be split into records. */
class FramingException(msg: String) : Exception(msg)
