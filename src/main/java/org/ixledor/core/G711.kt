package org.ixledor.core

/** ITU-T G.711 mu-law: one byte per 16-bit sample. */
object G711 {
    private const val BIAS = 0x84
    private const val CLIP = 32635

    fun encode(pcm: ShortArray): ByteArray = ByteArray(pcm.size) { encode(pcm[it].toInt()).toByte() }

    fun decode(ulaw: ByteArray): ShortArray = ShortArray(ulaw.size) { decode(ulaw[it].toInt()).toShort() }

    private fun encode(sample: Int): Int {
        val sign = if (sample < 0) 0x80 else 0
        val s = minOf(if (sample < 0) -sample else sample, CLIP) + BIAS
        // The segment is the position of the highest set bit among bits 7..14.
        var exp = 7
        var mask = 0x4000
        while (exp > 0 && s and mask == 0) { exp--; mask = mask shr 1 }
        val mantissa = (s shr (exp + 3)) and 0x0F
        return (sign or (exp shl 4) or mantissa).inv() and 0xFF
    }

    private fun decode(code: Int): Int {
        val u = code.inv() and 0xFF
        val t = (((u and 0x0F) shl 3) + BIAS) shl ((u and 0x70) shr 4)
        return if (u and 0x80 != 0) BIAS - t else t - BIAS
    }
}
