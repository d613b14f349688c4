package com.htc.viveglass.sdk.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * ECDH key generation and shared secret derivation utilities.
 * Uses the NIST secp256r1 curve.
 */
object ECDHUtil {

    private const val PARAMETER_SPEC = "secp256r1"

    /**
     * Generates an ECDH key pair using secp256r1 parameters.
     *
     * @return ECKeyPair containing raw public key bytes and PKCS#8 encoded private key bytes
     */
    fun generateKeyPair(): ECKeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        val ecSpec = ECGenParameterSpec(PARAMETER_SPEC)
        kpg.initialize(ecSpec)
        val keyPair = kpg.generateKeyPair()

        val publicKey = keyPair.public as ECPublicKey
        // The public key is exported as the 65-byte uncompressed point, not the X.509 encoding, so
        // the peer receives only the coordinates.
        val publicKeyBytes = publicKeyToRaw(publicKey)
        // For EC private keys, getEncoded returns PKCS#8, which generateSharedSecret expects back.
        val privateKeyBytes = keyPair.private.encoded

        return ECKeyPair(publicKeyBytes, privateKeyBytes)
    }

    /**
     * Derives a shared secret from local private key and remote public key bytes.
     *
     * @param privateKeyBytes local private key in PKCS#8 format
     * @param remotePublicKeyBytes remote public key (65-byte uncompressed or 64-byte raw X||Y)
     * @return 32-byte shared secret
     */
    fun generateSharedSecret(
        privateKeyBytes: ByteArray,
        remotePublicKeyBytes: ByteArray,
    ): ByteArray {
        val keyFactory = KeyFactory.getInstance("EC")

        val kfPrivate = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes))
        val kfPublic: PublicKey = rawToPublicKey(remotePublicKeyBytes)

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(kfPrivate)
        // The flag true marks the last phase; two-party ECDH has only one.
        ka.doPhase(kfPublic, true)

        // The result is the raw X coordinate of the shared point, 32 bytes on this curve, with no
        // hashing applied here.
        return ka.generateSecret()
    }

    // ---------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------

    /**
     * Converts an EC public key to raw 65-byte uncompressed format (0x04 || X || Y).
     */
    private fun publicKeyToRaw(ecPub: ECPublicKey): ByteArray {
        val keyByteLen = 32
        // BigInteger.toByteArray is signed. A coordinate with its top bit set gains a leading 0x00
        // (33 bytes), and a small one may be shorter than 32, so both are normalized to 32.
        val x = ensureLength(ecPub.w.affineX.toByteArray(), keyByteLen)
        val y = ensureLength(ecPub.w.affineY.toByteArray(), keyByteLen)
        val raw = ByteArray(1 + keyByteLen * 2)
        raw[0] = 0x04
        System.arraycopy(x, 0, raw, 1, keyByteLen)
        System.arraycopy(y, 0, raw, 1 + keyByteLen, keyByteLen)
        return raw
    }

    /**
     * Converts raw EC public key bytes (65-byte uncompressed or 64-byte X||Y) to a [PublicKey].
     */
    private fun rawToPublicKey(raw: ByteArray): PublicKey {
        val keyLen = when (raw.size) {
            65 -> 32 // 0x04 prefix + 2 × 32 bytes
            64 -> 32
            else -> throw IllegalArgumentException("Invalid raw public key length: ${raw.size}")
        }

        // A 64-byte input has no prefix, so X starts at index 0.
        val offset = if (raw.size == 65 && raw[0] == 0x04.toByte()) 1 else 0
        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or higher does not turn
        // the coordinate negative.
        val x = BigInteger(1, raw.copyOfRange(offset, offset + keyLen))
        val y = BigInteger(1, raw.copyOfRange(offset + keyLen, offset + 2 * keyLen))

        val params = AlgorithmParameters.getInstance("EC")
        params.init(ECGenParameterSpec(PARAMETER_SPEC))
        val ecParams = params.getParameterSpec(ECParameterSpec::class.java)

        val point = ECPoint(x, y)
        val pubKeySpec = java.security.spec.ECPublicKeySpec(point, ecParams)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(pubKeySpec)
    }

    /**
     * Ensures a byte array is exactly [length] bytes (zero-padded or trimmed as needed).
     */
    private fun ensureLength(src: ByteArray, length: Int): ByteArray {
        if (src.size == length) return src
        val result = ByteArray(length)
        return if (src.size > length) {
            // Trim leading zero byte from BigInteger sign byte
            System.arraycopy(src, src.size - length, result, 0, length)
            result
        } else {
            // Pad with leading zeros
            System.arraycopy(src, 0, result, length - src.size, src.size)
            result
        }
    }
}
