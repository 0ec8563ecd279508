/*
 * Plain holder for three byte arrays, th, c2p and p2c, exposed as given.
 */
package org.ixledor.core

class SessionKeys(val th: ByteArray, val c2p: ByteArray, val p2c: ByteArray)
