package com.htc.viveglass.sdk.auth

/**
 * Represents the result of a runtime permission request.
 *
 * @property camera true if the camera permission is granted; false otherwise.
 * @property microphone true if the microphone permission is granted; false otherwise.
 */
data class PermissionsResult(
    val camera: Boolean = false,
    val microphone: Boolean = false
)
