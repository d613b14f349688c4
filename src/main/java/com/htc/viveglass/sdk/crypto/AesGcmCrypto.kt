/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a key made by hashing the shared secret
 * with SHA-256. Two layouts are supported: IV followed by ciphertext and tag, or IV, a 4-byte
 * big-endian length, then ciphertext and tag. Each encrypt call draws a fresh random 12-byte IV,
 * and each decrypt call splits the input back into its parts and lets GCM check the tag. The only
 * shared state is the key; every call builds its own Cipher.
 */
package com.htc.viveglass.sdk.crypto

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM/NoPadding 加解密封裝
 * 金鑰為 sharedSecret 的 SHA-256 雜湊
 */
class AesGcmCrypto(sharedSecret: ByteArray) {

    /**
     * SHA-256 always yields 32 bytes, so the key is AES-256 whatever the secret's length.
     */
    private val secretKey: SecretKeySpec = run {
        val digest = MessageDigest.getInstance("SHA-256")
        val keyBytes = digest.digest(sharedSecret)
        SecretKeySpec(keyBytes, "AES")
    }

    /**
     * AES/GCM decrypt 機制，輸入需要前置 12 bytes IV，其餘部分為 encrypted data 後接 GCM tag
     * （java AES/GCM 的做法會在實際 encrypted data 後接上 tag 資料）
     */
    fun decrypt(encrypted: ByteArray): ByteArray {
        // The bound is strict, so input must exceed 12 + 16 = 28 bytes; an empty plaintext from
        // encrypt (exactly 28 bytes) fails this check.
        require(encrypted.size > IV_SIZE + GCM_TAG_SIZE) { "Encrypted data too short" }

        val iv = encrypted.copyOfRange(0, IV_SIZE)
        val cipherText = encrypted.copyOfRange(IV_SIZE, encrypted.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length is given in bits: 16 × 8 = 128.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_SIZE * 8, iv))
        // doFinal checks the tag and throws AEADBadTagException if the key, IV or data don't
        // match.
        return cipher.doFinal(cipherText)
    }

    /**
     * AES/GCM encrypt 機制，輸出為 12 bytes IV + 4 bytes ciphertext 長度（big-endian）+ ciphertext（含 tag）
     */
    fun encryptWithLength(plaintext: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_SIZE * 8, iv))
        val ciphertext = cipher.doFinal(plaintext)
        // ByteBuffer writes big-endian by default, and the length includes the tag: a 10-byte
        // plaintext gives 26.
        val lengthBytes = ByteBuffer.allocate(4).putInt(ciphertext.size).array()

        val result = ByteArray(iv.size + lengthBytes.size + ciphertext.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(lengthBytes, 0, result, iv.size, lengthBytes.size)
        System.arraycopy(ciphertext, 0, result, iv.size + lengthBytes.size, ciphertext.size)
        return result
    }

    /**
     * AES/GCM encrypt 機制，輸出為 12 bytes IV + ciphertext（含 tag）
     */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_SIZE * 8, iv))
        val ciphertext = cipher.doFinal(plaintext)

        val result = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(ciphertext, 0, result, iv.size, ciphertext.size)
        return result
    }

    /**
     * 解密 12 bytes IV + 4 bytes ciphertext 長度 + ciphertext（含 tag）格式的資料
     */
    fun decryptWithLength(encrypted: ByteArray): ByteArray {
        require(encrypted.size > IV_SIZE + 4 + GCM_TAG_SIZE) { "Encrypted data too short" }

        val iv = encrypted.copyOfRange(0, IV_SIZE)
        // Reads bytes 12 to 15 as a big-endian int, matching what encryptWithLength writes.
        val length = ByteBuffer.wrap(encrypted, IV_SIZE, 4).int
        val cipherText = encrypted.copyOfRange(IV_SIZE + 4, encrypted.size)

        // Fails before decrypting if the input was cut short or has extra bytes.
        if (cipherText.size != length) {
            throw IllegalArgumentException("Length mismatch: expected $length, got ${cipherText.size}")
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_SIZE * 8, iv))
        return cipher.doFinal(cipherText)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * iv size of AES/GCM
         */
        const val IV_SIZE = 12

        /**
         * tag size of AES/GCM
         */
        const val GCM_TAG_SIZE = 16
    }
}
