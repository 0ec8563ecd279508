/*
 * Stateless helpers that convert byte arrays to hex and unpadded URL-safe Base64 and back, join
 * arrays, and pack a Long as eight big-endian bytes.
 */
package org.ixledor.core

import java.io.ByteArrayOutputStream
import java.util.Base64

object Bytes {
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        // Reads two hex digits per byte; an odd final character is dropped.
        for (i in out.indices) out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return out
    }

    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (p in parts) out.write(p)
        return out.toByteArray()
    }

    fun be64(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * (7 - it))).toByte() }

    fun readBe64(b: ByteArray, off: Int): Long {
        var v = 0L
        // Masking stops negative bytes from sign-extending; be64(258) ends 01 02 and reads back as
        // 258.
        for (i in 0 until 8) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        return v
    }

    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
