/*
 * Error thrown for session exhaustion, counter mismatches and failed authentication.
 */
package org.ixledor.core

class SessionException(msg: String) : Exception(msg)
