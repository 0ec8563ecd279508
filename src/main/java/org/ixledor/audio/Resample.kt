/*
 * Converts samples between rates by linear interpolation, returning the input itself when the
 * rates match or it is empty.
 */
package org.ixledor.audio

/** Linear-interpolation resampler. */
object Resample {
    fun linear(
        input: ShortArray,
        from: Int,
        to: Int,
    ): ShortArray {
        if (from == to) return input
        if (input.isEmpty()) return input
        val outLen = (input.size.toLong() * to / from).toInt()
        val out = ShortArray(outLen)
        val step = from.toDouble() / to.toDouble()
        for (i in 0 until outLen) {
            val src = i * step
            val s0 = src.toInt()
            val a = input[minOf(s0, input.size - 1)]
            val s1 = if (s0 + 1 < input.size) s0 + 1 else input.size - 1
            val frac = src - s0
            // For 960 samples from 48000 to 16000, outLen is 320 and step 3.0, so out[i] is
            // input[3i]; the upper neighbour is clamped to the last sample.
            out[i] = (a + (input[s1] - a) * frac).toInt().toShort()
        }
        return out
    }
}
