/*
 * Derives a decimal code by running HKDF over both key directions and both ends' bytes, salted
 * with the transcript hash.
 */
package org.ixledor.core

/** The six-digit SAS both ends display. */
object Sas {
    private val INFO = "jofti/1 sas".toByteArray(Charsets.US_ASCII)

    fun code(keys: SessionKeys, central: ByteArray, peripheral: ByteArray): String {
        val salt = keys.th
        val ikm = Bytes.concat(keys.c2p, keys.p2c, central, peripheral)
        val four = P256.hkdf(salt, ikm, INFO, 4)
        // Packs the four bytes big-endian into an unsigned 32-bit value; Long keeps it
        // non-negative.
        val num = four.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        // For example, 4294967295 % 1000000 gives 967295, and 42 pads to "000042".
        return String.format("%06d", num % 1_000_000)
    }
}
