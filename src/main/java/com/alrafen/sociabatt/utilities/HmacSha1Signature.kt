/*
 * Signs a string with HMAC-SHA1 using a Base64-encoded key and returns the signature as Base64
 * text.
 */
package com.alrafen.sociabatt.utilities

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.util.Formatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSha1Signature {

    private const val HMAC_SHA1_ALGORITHM = "HmacSHA1"
    @Throws(SignatureException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, UnsupportedEncodingException::class)
    fun calculateRFC2104HMAC(data: String, key: String?): String {

        var result = ""
        // The key argument is Base64 text; its decoded bytes, not its characters, form the HMAC
        // key.
        val signingkeyBytes = Base64.decode(key, Base64.DEFAULT);
        val signingKey = SecretKeySpec(signingkeyBytes, HMAC_SHA1_ALGORITHM)
        val mac = Mac.getInstance(HMAC_SHA1_ALGORITHM)
        mac.init(signingKey)
        val rawHmac = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        // Base64.DEFAULT adds a line terminator, so the 20-byte SHA-1 MAC becomes 28 characters
        // followed by a newline.
        result = Base64.encodeToString(rawHmac, Base64.DEFAULT);

        return result
    }
    private fun toHexString(bytes: ByteArray): String {
        val formatter = Formatter()
        for (b in bytes) {
            formatter.format("%02x", b)
        }
        return formatter.toString()
    }
}
