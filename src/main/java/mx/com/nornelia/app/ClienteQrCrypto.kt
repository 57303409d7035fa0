/*
 * Decodes a customer QR code into a positive numeric ID. After the prefix, the code carries
 * base64url text holding a 12-byte nonce followed by AES-GCM ciphertext with a 128-bit tag, and it
 * is checked against fixed associated data. Every failure becomes one IllegalArgumentException
 * with a user-facing message.
 */
package mx.com.nornelia.app

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object ClienteQrCrypto {
    fun leer(codigo: String, clave: String): Long {
        return try {
            if (!codigo.startsWith("EC-CLIENTE-1:") || codigo.length > 256 || !clave.matches(Regex("[a-fA-F0-9]{64}"))) {
                throw IllegalArgumentException()
            }
            val bytes = Base64.getUrlDecoder().decode(codigo.substringAfter(':'))
            // 29 is 12 nonce bytes, 16 tag bytes and at least one plaintext byte.
            require(bytes.size in 29..64)
            val key = ByteArray(32) { index -> clave.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            cipher.updateAAD("EasyCajaClienteQR1".toByteArray(Charsets.UTF_8))
            val plain = String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8)
            // 1 to 18 digits with no leading zero always fit in a Long.
            require(plain.matches(Regex("[1-9][0-9]{0,17}")))
            plain.toLong()
        } catch (e: Exception) {
            throw IllegalArgumentException("No se pudo leer este QR. Usa el QR de cliente impreso por esta tienda.")
        }
    }
}
