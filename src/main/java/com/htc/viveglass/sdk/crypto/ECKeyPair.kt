package com.htc.viveglass.sdk.crypto

/**
 * EC 密鑰對（ECDH secp256r1）
 *
 * @property publicKeyBytes raw public key (65 bytes uncompressed: 0x04 || X || Y)
 * @property privateKeyBytes PKCS#8 encoded private key
 */
class ECKeyPair(
    val publicKeyBytes: ByteArray,
    val privateKeyBytes: ByteArray,
)
