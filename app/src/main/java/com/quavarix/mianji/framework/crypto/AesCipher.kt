/*
 * Encrypts strings with AES under a fixed key held in the companion object; each call builds and
 * initialises its own Cipher, so calls share no cipher state.
 */
package com.quavarix.mianji.framework.crypto

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AesCipher {

    companion object Encryptor {

        val key = "AES_KEY_16_BYTES"

        val secretKey = SecretKeySpec(key.toByteArray(), "AES")

        fun encrypt(data: String): ByteArray? {
            // PKCS5 padding rounds output up to whole 16-byte blocks, so a 5-byte string encrypts
            // to 16 bytes.
            val aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey)
            synchronized(aesCipher) {
                val data = data.toByteArray()
                return aesCipher.doFinal(data)
            }
        }
    }
}
