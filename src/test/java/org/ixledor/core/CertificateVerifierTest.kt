/*
 * Signs compact tokens of the form base64url header, claims and signature with a key pair made
 * here, using fixed claims nbf 1000, grace 1500 and exp 2000, and checks the verdict verify gives
 * at chosen times and for damaged input. Going through 999, 1200, 1500 and 2000 shows the
 * boundaries: before nbf the token is NotYet, at 1200 it is valid until 1500, reaching grace gives
 * GracePassed and reaching exp gives Expired.
 */
package org.ixledor.core

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.ixledor.licence.CertificateVerifier
import org.ixledor.licence.CertificateVerifier.Result
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each verdict of the licence certificate check, against a key pair made here for a verifier of the test's own. */
class CertificateVerifierTest {
    private fun keyPair(): Pair<ByteArray, ByteArray> {
        val sk = ByteArray(32).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
        return sk to ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }
    }
    private val signer = keyPair()
    private val device = "device spki".toByteArray()
    private fun b64(b: ByteArray) = Bytes.b64url(b)

    private fun jws(sk: ByteArray = signer.first, v: Int = 1, key: ByteArray = device): String {
        val claims = JSONObject().put("v", v).put("sub", "dev1").put("lic", "L1")
            .put("key", CertificateVerifier.keyHash(key).uppercase()).put("nbf", 1000).put("exp", 2000).put("grace", 1500)
        val input = b64("""{"alg":"EdDSA"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        val sig = ByteArray(64)
        // The signature covers the ASCII bytes of "header.claims", which is exactly what is put
        // before the last dot.
        val m = input.toByteArray(Charsets.US_ASCII)
        Ed25519.sign(sk, 0, m, 0, m.size, sig, 0)
        return input + "." + b64(sig)
    }

    @Test fun everyVerdict() {
        val v = CertificateVerifier(signer.second)
        val cert = jws()
        val valid = v.verify(cert, device, 1200)
        assertTrue(valid.ok)
        // until is taken from grace (1500), not from exp.
        assertEquals(1500L, (valid as Result.Valid).claims.until)
        assertTrue(v.verify(cert, device, 999) is Result.NotYet)
        assertTrue(v.verify(cert, device, 1500) is Result.GracePassed)
        assertTrue(v.verify(cert, device, 2000) is Result.Expired)
        // The same token presented for another device key gives WrongKey.
        assertEquals(Result.WrongKey, v.verify(cert, "other spki".toByteArray(), 1200))
        // A token signed by a fresh key the verifier doesn't hold gives BadSignature.
        assertEquals(Result.BadSignature, v.verify(jws(sk = keyPair().first), device, 1200))
        // Dropping the signature part leaves two parts, which gives Malformed.
        assertEquals(Result.Malformed, v.verify(cert.substringBeforeLast('.'), device, 1200))
        // A claims version of 2 is reported as Malformed.
        assertEquals(Result.Malformed, v.verify(jws(v = 2), device, 1200))
        // A verifier built from an unparseable key answers NoKey even for a good token.
        assertEquals(Result.NoKey, CertificateVerifier(CertificateVerifier.parseKey("not a key")).verify(cert, device, 1200))
        // the same key given as an X.509 SPKI is accepted as well
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + signer.second
        // The prefixed form is given in standard Base64, not base64url.
        assertTrue(CertificateVerifier(CertificateVerifier.parseKey(java.util.Base64.getEncoder().encodeToString(spki))).verify(cert, device, 1200).ok)
    }
}
