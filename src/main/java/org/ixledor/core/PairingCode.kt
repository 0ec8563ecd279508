package org.ixledor.core

/**
 * Out-of-band pairing payload carried by the QR code.
 *
 * Wire (single line, dot-separated base64url segments):
 *   tether1:<b64url(peripheral P-256 pub, 65B X9.63)>.<b64url(token, 16B)>.<b64url(name)>
 */
data class PairingCode(
    val peripheralKey: ByteArray,   // 65-byte uncompressed X9.63 ECDH pubkey
    val token: ByteArray,           // 16-byte token
    val deviceName: String,
) {
    fun encode(): String =
        PREFIX + Bytes.b64url(peripheralKey) + "." + Bytes.b64url(token) + "." +
            Bytes.b64url(deviceName.toByteArray(Charsets.UTF_8))

    companion object {
        const val PREFIX = "tether1:"

        /** Parses the QR/clipboard string, or null if it isn't a valid pairing code. */
        fun parse(s: String): PairingCode? {
            val trimmed = s.trim()
            if (!trimmed.startsWith(PREFIX)) return null
            // The base64url alphabet has no '.', so each segment, even a name containing dots,
            // splits cleanly into exactly three parts.
            val parts = trimmed.removePrefix(PREFIX).split(".")
            if (parts.size != 3) return null
            return try {
                val key = Bytes.unb64url(parts[0])
                val tok = Bytes.unb64url(parts[1])
                // This return exits parse itself. The key gets the same length and tag checks as
                // P256.decode, but no curve check.
                if (key.size != 65 || key[0] != 0x04.toByte() || tok.size != 16) return null
                PairingCode(key, tok, String(Bytes.unb64url(parts[2]), Charsets.UTF_8))
            } catch (e: IllegalArgumentException) { null }
        }
    }
}
