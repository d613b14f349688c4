/*
 * Runs the client side of a connect and permission exchange with a host app reached through an
 * auth intent action, and blocks a background caller until the host answers. The caller prepares
 * shared pending state under the object's lock, posts a start of AuthProxyActivity to the main
 * thread, and waits on a CountDownLatch. buildPendingIntent supplies the intent for that activity
 * to launch, and handleResult takes the host's answer. For a connect, handleResult records the
 * camera and microphone flags and derives an AES-GCM key by ECDH from the locally generated
 * private key and the host's returned public key. Failures reach the waiter through pendingError,
 * which it rethrows after checking that its latch is still the current one.
 */
package com.htc.viveglass.sdk.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.google.gson.Gson
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.Permission
import com.htc.viveglass.sdk.ViveGlassError
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import com.htc.viveglass.sdk.crypto.ECDHUtil
import com.htc.viveglass.sdk.crypto.ECKeyPair

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AuthManager {

    private const val TAG = "AuthManager"
    /**
     * Upper bound on how long performHandshakeSync waits for the host; performGrantPermissionSync
     * waits with no limit.
     */
    private const val HANDSHAKE_TIMEOUT_SECONDS = 30L

    /**
     * Both intent builders query this action, and the first activity the package manager resolves
     * for it is treated as the host.
     */
    const val ACTION_AUTH = "com.htc.viveglass.action.AUTH"

    // Request extras
    const val EXTRA_REQUEST_TYPE = "extra_request_type"
    /**
     * Also the default request type: pendingRequestType returns to this value whenever pending
     * state is cleared, so buildPendingIntent then takes the connect path.
     */
    const val EXTRA_REQUEST_TYPE_APP_CONNECT = "app_connect"
    const val EXTRA_REQUEST_TYPE_GRANT_PERMISSION = "grant_permission"
    /**
     * Carries the client's EC public key, Base64-encoded without line wraps, as produced by
     * getClientKey.
     */
    const val EXTRA_CLIENT_PUBLIC_KEY = "extra_client_public_key"
    const val EXTRA_APP_NAME = "extra_app_name"
    /**
     * Carries the app icon as Base64 PNG bytes; the extra is left out when the icon cannot be read
     * or encoded.
     */
    const val EXTRA_APP_ICON = "extra_app_icon"
    const val EXTRA_PERMISSION = "extra_permission"

    // Permission values
    const val PERMISSION_CAMERA = "camera"
    /**
     * prepareGrantPermissionLocked maps Permission.CAMERA to the camera value and every other
     * Permission value to this one.
     */
    const val PERMISSION_MICROPHONE = "microphone"

    // Result extras
    const val RESULT_STATUS = "result_status"
    const val RESULT_SUCCESS = "success"
    const val RESULT_FAILED = "failed"
    /**
     * Status codes are compared as strings. handleResult needs RESULT_SUCCESS and code 0 together,
     * maps codes -2 and -3 to typed errors, and treats any other pair as a general failure.
     */
    const val RESULT_STATUS_CODE = "result_status_code"
    const val RESULT_CODE_SUCCESS = "0"
    const val RESULT_CODE_ERROR = "-1"
    const val RESULT_CODE_ERROR_UNREGISTER_APP = "-2"
    const val RESULT_CODE_ERROR_UNSUPPORTED_ROM_VERSION = "-3"
    /**
     * Holds the host's EC public key in Base64; besides feeding ECDH, it is stored as eaeKey and,
     * once decoded, as sessionToken.
     */
    const val RESULT_EAE_KEY = "result_eae_key"
    /**
     * A JSON object parsed into PermissionsResult to read the camera and microphone flags.
     */
    const val RESULT_PERMISSIONS = "result_permissions"
    const val RESULT_BLE_ADDRESS = "result_ble_address"

    private val SHARED_SECRET_SALT = "vive-glass-auth".toByteArray(StandardCharsets.UTF_8)

    /**
     * Key pair of the current connect attempt. Each prepareHandshakeLocked call regenerates it,
     * and neither clearSession nor clearPendingRequestLocked clears it.
     */
    private var ecKeyPair: ECKeyPair? = null
    /**
     * Latch of the request in flight. A waiting thread compares its own latch against this
     * reference to tell whether a newer request has replaced it.
     */
    private var pendingLatch: CountDownLatch? = null
    /**
     * Carries an error from the result side to the waiting thread, which reads it and resets it to
     * null before rethrowing.
     */
    private var pendingError: ViveGlassError? = null
    /**
     * The application context, not the caller's, kept between preparation and intent building; it
     * becomes null after handleResult or a timeout.
     */
    private var pendingContext: Context? = null
    private var pendingRequestType: String = EXTRA_REQUEST_TYPE_APP_CONNECT
    private var pendingPermission: String? = null
    private var aesGcmCrypto: AesGcmCrypto? = null
    /**
     * Set only when a connect succeeds; it is empty before any success and after clearSession.
     */
    private var eaeKey: String = ""
    private var bleAddress: String = ""
    /**
     * A non-null value marks the client as connected, so performHandshakeSync returns at once. It
     * holds the decoded host key, and clearSession zero-fills it.
     */
    private var sessionToken: ByteArray? = null

    /**
     * Get the client public key as a Base64-encoded string.
     * Returns empty string if no handshake has been started.
     */
    @Synchronized
    fun getClientKey(): String {
        // Stays empty until the first prepareHandshakeLocked; after that it always encodes the
        // most recently generated pair, even once the session has been cleared.
        return ecKeyPair?.publicKeyBytes
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            ?: ""
    }

    /**
     * Get the EAE key (Base64) returned by the host app.
     */
    @Synchronized
    fun getEaeKey(): String = eaeKey

    /**
     * Get the BLE address returned by the host app.
     */
    @Synchronized
    fun getBleAddress(): String = bleAddress

    /**
     * Get the AesGcmCrypto instance for BLE message encryption/decryption.
     * Null if handshake has not been completed yet.
     */
    @Synchronized
    fun getAesGcmCrypto(): AesGcmCrypto? = aesGcmCrypto

    /**
     * handleResult updates this on every OK result of either request type. It is false until then,
     * and also whenever the permissions JSON is missing or fails to parse.
     */
    private var hasCameraPermission: Boolean = false

    private var hasMicPermission: Boolean = false

    fun hasCameraPermission(): Boolean = hasCameraPermission

    fun hasMicPermission(): Boolean = hasMicPermission;

    /**
     * Synchronous handshake: generates keypair, launches AuthProxyActivity, blocks until
     * the host app returns the EAE key, then performs ECDH and derives the shared AES key.
     * Must be called from a background thread (blocks up to [HANDSHAKE_TIMEOUT_SECONDS]s).
     *
     * @throws IllegalStateException if called on the main thread
     * @throws ViveGlassError if the handshake fails or times out
     */
    fun performHandshakeSync(context: Context) {
        // This check comes first because the method waits on a latch while the activity start is
        // posted to the main looper. Waiting on the main thread would hold that post back until
        // the timeout expires.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "connect() must not be called on the main thread — use a background thread."
        }

        // The authenticated check and the preparation share one hold of the lock. A sessionToken
        // left by an earlier success makes the call return without contacting the host.
        synchronized(this) {
            if (sessionToken != null) {
                Log.i(TAG, "performHandshakeSync: already authenticated, skipping")
                return
            }
            prepareHandshakeLocked(context)
            Log.i(TAG, "performHandshakeSync: handshake prepared")
        }

        // The latch is captured once under the lock; later checks compare it by reference with
        // pendingLatch to detect replacement by a newer request.
        val latch = synchronized(this) { pendingLatch!! }

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as the application context.
        val intent = Intent(context, AuthProxyActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        Log.i(TAG, "performHandshakeSync: posting AuthProxyActivity start to main thread")
        try {
            // The start runs on the main thread, where a failure cannot throw to this caller, so
            // it is reported through pendingError and an early release of the latch.
            Handler(Looper.getMainLooper()).post {
                try {
                    context.startActivity(intent)
                    Log.i(TAG, "performHandshakeSync: AuthProxyActivity started")
                } catch (e: Exception) {
                    Log.e(TAG, "performHandshakeSync: failed to start AuthProxyActivity", e)
                    setFailureAndRelease(latch, "failed to start auth activity: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Only the posting itself can fail here; failures inside the posted block arrive
            // through the latch instead.
            Log.e(TAG, "performHandshakeSync: failed to post to main thread", e)
            throw ViveGlassError.GlassesPermissionDeniedException(
                "failed to start auth activity: ${e.message}", e
            )
        }

        val completed = try {
            // Returns false when the timeout expires. A countDown from handleResult, from
            // setFailureAndRelease or from a cancelling newer request makes it return true.
            latch.await(HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "performHandshakeSync: latch interrupted", e)
            // Restores the interrupt flag, which throwing InterruptedException clears, before
            // converting to the SDK's error type.
            Thread.currentThread().interrupt()
            throw ViveGlassError.GlassesPermissionDeniedException(
                "handshake interrupted", e
            )
        }

        synchronized(this) {
            if (!completed) {
                Log.e(TAG, "performHandshakeSync: timed out after ${HANDSHAKE_TIMEOUT_SECONDS}s")
                // On timeout the pending context and request type are reset, so a late
                // buildPendingIntent finds no context and returns null.
                clearPendingRequestLocked()
                throw ViveGlassError.GlassesPermissionDeniedException("authentication timed out")
            }
            // A different latch means a newer request was prepared in the meantime. Example: a
            // grant request counts down this latch and swaps in its own, so this waiter sees
            // completed true and then throws the cancelled error.
            if (pendingLatch !== latch) {
                throw ViveGlassError.GeneralErrorException("cancelled by new request")
            }
            // The error is read and reset in a single hold of the lock, so it is not seen again by
            // the next request.
            val error = pendingError
            pendingError = null
            if (error != null) {
                throw error
            }
        }
    }

    /**
     * Synchronous grant-permission flow: launches AuthProxyActivity with grant_permission request,
     * blocks until the host app returns a result.
     * Must be called from a background thread.
     *
     * @throws IllegalStateException if called on the main thread
     * @throws ViveGlassError if the grant permission flow fails
     */
    fun performGrantPermissionSync(context: Context, permission: Permission) {
        // Same main-thread rule as performHandshakeSync, but here the wait has no timeout, so a
        // call on the main thread would block for good.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "performGrantPermissionSync() must not be called on the main thread."
        }

        // There is no sessionToken check: a grant request runs whether or not a connect has
        // succeeded, and it releases any request still waiting.
        synchronized(this) {
            prepareGrantPermissionLocked(context, permission)
            Log.i(TAG, "performGrantPermissionSync: prepared for permission=$permission")
        }

        val latch = synchronized(this) { pendingLatch!! }

        val intent = Intent(context, AuthProxyActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            Handler(Looper.getMainLooper()).post {
                try {
                    context.startActivity(intent)
                    Log.i(TAG, "performGrantPermissionSync: AuthProxyActivity started")
                } catch (e: Exception) {
                    Log.e(TAG, "performGrantPermissionSync: failed to start AuthProxyActivity", e)
                    setFailureAndRelease(latch, "failed to start auth activity: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "performGrantPermissionSync: failed to post to main thread", e)
            throw ViveGlassError.GlassesPermissionDeniedException(
                "failed to start auth activity: ${e.message}", e
            )
        }

        try {
            // An unbounded wait. Only handleResult, a failed activity start, a newer request or an
            // interrupt ends it.
            latch.await()
        } catch (e: InterruptedException) {
            Log.e(TAG, "performGrantPermissionSync: latch interrupted", e)
            Thread.currentThread().interrupt()
            throw ViveGlassError.GlassesPermissionDeniedException(
                "grant permission interrupted", e
            )
        }

        synchronized(this) {
            // Unlike the connect flow, there is no timeout branch; replacement by a newer request
            // is the only check made before the stored error.
            if (pendingLatch !== latch) {
                throw ViveGlassError.GeneralErrorException("cancelled by new request")
            }
            val error = pendingError
            pendingError = null
            if (error != null) {
                throw error
            }
        }
    }

    /**
     * Build the deferred handshake/grant-permission intent for AuthProxyActivity to launch.
     * Selects the correct intent builder based on the current pending request type.
     */
    @Synchronized
    fun buildPendingIntent(): Intent? {
        // When no grant request is pending, including after clearPendingRequestLocked, this falls
        // through to buildAuthIntent, which returns null if no context is pending.
        return if (pendingRequestType == EXTRA_REQUEST_TYPE_GRANT_PERMISSION) {
            buildGrantPermissionIntent(pendingPermission ?: "")
        } else {
            buildAuthIntent()
        }
    }

    /**
     * Build the intent to launch the host's AuthActivity.
     * Must be called after [prepareHandshakeLocked].
     * Returns null if no pending handshake state.
     */
    @Synchronized
    fun buildAuthIntent(): Intent? {
        // Needs both a key pair and a pending context. After handleResult or a timeout the context
        // is null, so a repeated call returns null.
        ecKeyPair ?: run {
            Log.e(TAG, "buildAuthIntent: no pending handshake state ecKeyPair=${ecKeyPair != null} context=${pendingContext != null}")
            return null
        }
        val ctx = pendingContext ?: run {
            Log.e(TAG, "buildAuthIntent: no pending handshake state ecKeyPair=${ecKeyPair != null} context=${pendingContext != null}")
            return null
        }

        val pm = ctx.packageManager
        val queryIntent = Intent(ACTION_AUTH)
        // Flags of 0 apply no extra filter, so every visible activity that declares the action is
        // listed. Package visibility rules can hide the host, which gives an empty list.
        val allResolved = pm.queryIntentActivities(queryIntent, 0)
        Log.i(TAG, "buildAuthIntent: queryIntentActivities($ACTION_AUTH) returned ${allResolved.size} result(s)")
        if (allResolved.isEmpty()) {
            Log.e(TAG, "buildAuthIntent: no activity found for action $ACTION_AUTH. " +
                "Check <queries> in consumer's AndroidManifest.xml and <intent-filter> in host app.")
            return null
        }
        // When several apps answer the action, the first entry in the package manager's order is
        // used.
        val resolveInfo = allResolved[0]
        val targetPackage = resolveInfo.activityInfo.packageName
        val targetActivity = resolveInfo.activityInfo.name
        Log.i(TAG, "buildAuthIntent: resolved to $targetPackage/$targetActivity")

        return Intent(ACTION_AUTH).apply {
            // setClassName pins the intent to the resolved component, so it is launched explicitly
            // rather than by action alone.
            setClassName(targetPackage, targetActivity)
            putExtra(EXTRA_REQUEST_TYPE, EXTRA_REQUEST_TYPE_APP_CONNECT)
            // getClientKey takes this object's lock again, which works because JVM monitors are
            // reentrant.
            putExtra(EXTRA_CLIENT_PUBLIC_KEY, getClientKey())

            // Get app name and icon from our own package
            val appInfo: ApplicationInfo = ctx.applicationInfo
            // The label and icon come from this process's own applicationInfo and describe the
            // requesting app to the host.
            putExtra(EXTRA_APP_NAME, pm.getApplicationLabel(appInfo).toString())
            // Any failure with the icon is swallowed, so the connect intent is still built, just
            // without the icon extra.
            try {
                val appIcon = pm.getApplicationIcon(appInfo)
                val encoded = drawableToBase64(appIcon)
                if (encoded != null) {
                    putExtra(EXTRA_APP_ICON, encoded)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Build the intent to launch the host's AuthActivity for a permission grant request.
     * Must be called after [prepareGrantPermissionLocked].
     * Returns null if no pending state.
     */
    @Synchronized
    fun buildGrantPermissionIntent(permission: String): Intent? {
        // Needs no key pair, only the pending context set by prepareGrantPermissionLocked.
        val ctx = pendingContext ?: run {
            Log.e(TAG, "buildGrantPermissionIntent: no pending context")
            return null
        }

        val pm = ctx.packageManager
        val queryIntent = Intent(ACTION_AUTH)
        val resolved = pm.queryIntentActivities(queryIntent, 0)
        if (resolved.isEmpty()) {
            Log.e(TAG, "buildGrantPermissionIntent: no activity found for action $ACTION_AUTH")
            return null
        }
        // Same first-match choice as in buildAuthIntent.
        val resolveInfo = resolved[0]

        return Intent(ACTION_AUTH).apply {
            setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
            putExtra(EXTRA_REQUEST_TYPE, EXTRA_REQUEST_TYPE_GRANT_PERMISSION)
            putExtra(EXTRA_PERMISSION, permission)
        }
    }

    /**
     * Handle the result returned by the host app's AuthActivity.
     * Distinguishes grant_permission responses from connect responses.
     */
    fun handleResult(resultCode: Int, data: Intent?) {
        // The snapshot and the clear happen under the lock and the rest happens outside it.
        // pendingLatch itself is left in place, so the waiter's reference check still passes.
        val latch: CountDownLatch?
        val requestType: String
        synchronized(this) {
            latch = pendingLatch
            requestType = pendingRequestType
            clearPendingRequestLocked()
        }
        // A null latch means no request was ever prepared, and the result is then ignored.
        if (latch != null) {
            // A non-OK result code or missing data fails both request types with a general error.
            if (resultCode != Activity.RESULT_OK || data == null) {
                setFailureAndRelease(latch, "host app returned non-OK result")
                return
            }

            val permissionsJson = data.getStringExtra(RESULT_PERMISSIONS)
            try {
                // Gson returns null for a null JSON string, so a missing extra gives null perms
                // and both flags fall back to false through the null checks.
                val perms = Gson().fromJson(
                    permissionsJson, PermissionsResult::class.java
                )
                hasCameraPermission = perms?.camera ?: false
                hasMicPermission = perms?.microphone ?: false
            } catch (e: Exception) {
                Log.w(TAG, "handleResult: failed to parse permissions, defaulting to false")
                hasCameraPermission = false
                hasMicPermission = false
            }

            // --- Branch based on request type ---
            if (requestType == EXTRA_REQUEST_TYPE_GRANT_PERMISSION) {
                // Grant permission: permissions already updated above, just release the latch
                latch.countDown()
                return
            }

            // --- app_connect flow ---
            val status = data.getStringExtra(RESULT_STATUS)
            // Example: status success with code -2 fails the check and maps to
            // UnRegisteredAppException, while status failed with code 0 also fails and gives a
            // general error.
            val statusCode = data.getStringExtra(RESULT_STATUS_CODE)
            if (status != RESULT_SUCCESS || statusCode != RESULT_CODE_SUCCESS) {
                if (statusCode == RESULT_CODE_ERROR_UNREGISTER_APP) {
                    setFailureAndRelease(latch, ViveGlassError.UnRegisteredAppException())
                    return
                } else if (statusCode == RESULT_CODE_ERROR_UNSUPPORTED_ROM_VERSION) {
                    setFailureAndRelease(latch, ViveGlassError.UnsupportedROMVersionException())
                    return
                } else {
                    setFailureAndRelease(
                        latch,
                        "host app returned failure: status=$status code=$statusCode"
                    )
                    return
                }
            }

            val receivedEaeKeyB64 = data.getStringExtra(RESULT_EAE_KEY)
            val receivedBleAddress = data.getStringExtra(RESULT_BLE_ADDRESS)

            // Both extras are required; if either is missing, the connect fails before any key
            // material is touched.
            if (receivedEaeKeyB64 == null || receivedBleAddress == null) {
                setFailureAndRelease(latch, "missing required extras in host response")
                return
            }

            // Generate shared key locally — private key never leaves this process
            val newAesGcmCrypto = try {
                // The host key is decoded with the same NO_WRAP flag used to encode the client
                // key. A malformed value throws and lands in the catch as a general failure.
                val serverPublicKeyBytes = Base64.decode(receivedEaeKeyB64, Base64.NO_WRAP)
                // ECDH combines the private key from the latest prepareHandshakeLocked with the
                // host's public key; any exception here is reported as a shared-key failure.
                val sharedSecret = ECDHUtil.generateSharedSecret(
                    ecKeyPair!!.privateKeyBytes,
                    serverPublicKeyBytes
                )
                AesGcmCrypto(sharedSecret)
            } catch (e: Exception) {
                setFailureAndRelease(latch, "generate shared key failed: ${e.message}")
                return
            }

            // All session fields change together under the lock, so the synchronized getters never
            // pair a new key with an old crypto instance.
            synchronized(this) {
                eaeKey = receivedEaeKeyB64
                bleAddress = receivedBleAddress
                aesGcmCrypto = newAesGcmCrypto
                // Base64.decode returns a fresh array, so the token is a separate copy of the host
                // key. Its presence is what makes later performHandshakeSync calls skip the host.
                sessionToken = Base64.decode(receivedEaeKeyB64, Base64.NO_WRAP)
            }

            // The latch is released only after the session is stored, so the waiter returns with
            // the getters already filled in.
            latch.countDown()
        }
    }

    /**
     * Clear cached session data including the session token.
     */
    @Synchronized
    fun clearSession() {
        // After this, the next performHandshakeSync runs a full exchange again because
        // sessionToken becomes null; the key pair and the permission flags are kept. The token
        // bytes are zero-filled before the reference is dropped.
        eaeKey = ""
        bleAddress = ""
        aesGcmCrypto = null
        sessionToken?.let { token ->
            Arrays.fill(token, 0.toByte())
        }
        sessionToken = null
    }


    /**
     * Generate keypair and prepare pending handshake state (app_connect flow).
     * Must be called before [buildAuthIntent]. Synchronized on this object.
     */
    private fun prepareHandshakeLocked(context: Context) {
        // Only an outstanding grant request is released here, and count > 0 skips a latch that was
        // already released. The grant waiter then finds pendingLatch replaced and throws its own
        // cancelled error.
        if (pendingRequestType == EXTRA_REQUEST_TYPE_GRANT_PERMISSION) {
            pendingLatch?.let {
                if (it.count > 0) {
                    Log.w(TAG, "prepareHandshakeLocked: cancelling in-progress grant permission request")
                    pendingError = ViveGlassError.GeneralErrorException(
                        "cancelled by new app connect request")
                    it.countDown()
                }
            }
        }
        pendingContext = context.applicationContext
        pendingRequestType = EXTRA_REQUEST_TYPE_APP_CONNECT
        pendingPermission = null
        // A new key pair is made for every attempt, so an earlier client public key is not reused
        // for a new connect.
        ecKeyPair = ECDHUtil.generateKeyPair()
        Log.i(TAG, "prepareHandshakeLocked: EC keypair generated")
        // The new latch and the cleared error are set last, after the old latch was released, so
        // the old waiter's reference check fails.
        pendingLatch = CountDownLatch(1)
        pendingError = null
    }

    /**
     * Seed pending state for a grant-permission request (no keypair needed).
     * Synchronized on this object.
     */
    private fun prepareGrantPermissionLocked(context: Context, permission: Permission) {
        // Releases any request still waiting, connect or grant, without setting an error; that
        // waiter relies on the latch swap below to throw its cancelled error.
        pendingLatch?.let {
            if (it.count > 0) {
                Log.w(TAG, "prepareGrantPermissionLocked: cancelling in-progress request")
                it.countDown()
            }
        }
        pendingContext = context.applicationContext
        pendingRequestType = EXTRA_REQUEST_TYPE_GRANT_PERMISSION
        pendingPermission = if (permission == Permission.CAMERA) PERMISSION_CAMERA else PERMISSION_MICROPHONE
        pendingLatch = CountDownLatch(1)
        pendingError = null
    }

    /**
     * Clear pending request state. Synchronized on this object.
     */
    private fun clearPendingRequestLocked() {
        // Resets what selects and feeds the next intent, and leaves pendingLatch and pendingError
        // in place for the waiting thread's checks.
        pendingContext = null
        pendingRequestType = EXTRA_REQUEST_TYPE_APP_CONNECT
        pendingPermission = null
    }

    /**
     * Set a failure error and release the latch.
     */
    private fun setFailureAndRelease(latch: CountDownLatch, reason: String) {
        // The error is stored under the lock before countDown, so the released waiter, which reads
        // it under the same lock, sees it.
        synchronized(this@AuthManager) {
            pendingError = ViveGlassError.GeneralErrorException(reason)
        }
        latch.countDown()
    }

    /**
     * Set a typed ViveGlassError and release the latch.
     */
    private fun setFailureAndRelease(latch: CountDownLatch, error: ViveGlassError) {
        // Same order as the String overload, but keeps the specific error type for the caller.
        synchronized(this@AuthManager) {
            pendingError = error
        }
        latch.countDown()
    }

    /**
     * BitmapDrawables are used directly. Other drawables are drawn into an ARGB_8888 bitmap of
     * their intrinsic size, clamped to at least 1x1 because drawables without a size report -1.
     */
    private fun drawableToBase64(drawable: Drawable): String? {
        val bitmap = if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            val width = Math.max(drawable.intrinsicWidth, 1)
            val height = Math.max(drawable.intrinsicHeight, 1)
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            bmp
        }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 is ignored. The bytes are Base64-encoded without
        // line wraps for the intent extra.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
