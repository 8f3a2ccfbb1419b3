package com.example.turbo

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies a signed license token. The token is two base64url segments,
 * `payloadB64.sigB64`, where the signature covers the payload's raw UTF-8
 * bytes and is checked with SHA256withECDSA against an EC public key given as
 * base64 X.509 SPKI (no PEM headers).
 *
 * Verification always checks the signature and the bound device id; the only
 * thing time changes is which status a valid token has (EXPIRED, RENEW, or
 * VALID) — never whether it is trusted.
 */
class LicenseToken private constructor(
    val license: String,
    val email: String,
    val device: String,
    val product: String,
    val issuedAt: Long,
    val renewAt: Long,
    val expiresAt: Long,
) {
    enum class Status { VALID, RENEW, EXPIRED }

    /** How the license stands at [now]; only meaningful once the token verified. */
    fun status(now: Long): Status = when {
        // Expiry is checked first, so it wins when renewAt is not before expiresAt. A missing exp
        // claim reads 0, so any non-negative now is EXPIRED.
        now >= expiresAt -> Status.EXPIRED
        now >= renewAt -> Status.RENEW
        else -> Status.VALID
    }

    companion object {
        /**
         * Returns the verified claims, or null if the token is malformed, the
         * signature does not verify against [publicKeyB64], it is bound to a
         * different [deviceId], or it carries no license. Verifies the signature
         * and device binding only — it does not lock the player out by time
         * (see [status]).
         */
        fun verify(token: String, publicKeyB64: String, deviceId: String): LicenseToken? {
            // A token with an extra dot splits into more than two parts and is rejected.
            val parts = token.trim().split('.')
            if (parts.size != 2 || publicKeyB64.isBlank()) return null
            return try {
                val payloadBytes = Base64Url.decode(parts[0])
                val signatureBytes = Base64Url.decode(parts[1])

                val publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64Url.decodeStd(publicKeyB64)))
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(publicKey)
                sig.update(payloadBytes)
                if (!sig.verify(signatureBytes)) return null

                // Claims are parsed only after the signature verifies.
                val p = String(payloadBytes, Charsets.UTF_8)
                val token = LicenseToken(
                    license = str(p, "lic"),
                    email = str(p, "email"),
                    device = str(p, "dev"),
                    product = str(p, "prod"),
                    issuedAt = num(p, "iat"),
                    renewAt = num(p, "rev"),
                    expiresAt = num(p, "exp"),
                )
                // Bound to this device; requires a license id. No time lockout.
                if (token.device != deviceId || token.license.isEmpty()) return null
                token
            } catch (_: Exception) {
                null
            }
        }

        // Minimal claim extraction from the flat JSON payload, without a JSON library.
        private fun str(json: String, key: String): String {
            // Matches only "key":"value" with no space after the colon, takes the first occurrence
            // and keeps escapes raw; a missing key gives an empty string.
            val m = Regex("\"$key\":\"((?:[^\"\\\\]|\\\\.)*)\"").find(json) ?: return ""
            return m.groupValues[1]
        }

        /**
         * A missing or non-integer claim gives 0; a number too large for Long throws, which verify
         * turns into null.
         */
        private fun num(json: String, key: String): Long =
            Regex("\"$key\":(-?\\d+)").find(json)?.groupValues?.get(1)?.toLong() ?: 0L
    }
}
