package com.htc.viveglass.sdk.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.htc.viveglass.sdk.Log

/**
 * Activity that launches the host app's auth activity
 * and waits for its result.
 *
 * If the host Activity returns no result,
 * onResume detects the return to foreground and calls handleResult(0, null).
 */
class AuthProxyActivity : Activity() {

    /** True once startActivityForResult(host intent) has been called. */
    private var hostActivityStarted = false

    /** True once onActivityResult has been delivered for the auth request. */
    private var resultReceived = false

    /** True once onPause has fired at least once (this activity left the foreground). */
    private var hasBeenPaused = false

    /**
     * Each instance proxies exactly one auth request; every exit path reports to
     * AuthManager.handleResult once and then finishes.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This Activity is ephemeral — it only exists to proxy one
        // startActivityForResult call. If the system recreates it after
        // process death / config change (savedInstanceState != null),
        // the proxy is not replayed; the host's result is still delivered
        // to this instance, and onResume reports a cancel if none arrives.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate: recreated from saved state, awaiting host result")
            hostActivityStarted = true
            hasBeenPaused = true
            return
        }

        val intent = AuthManager.buildPendingIntent()
        if (intent == null) {
            Log.e(TAG, "onCreate: buildPendingIntent returned null — no host found or no pending request")
            // Report a cancel so the waiting caller is not left without a result.
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
            return
        }

        try {
            startActivityForResult(intent, REQUEST_CODE_AUTH)
            // Set only after a successful launch, so onResume never reports a cancel for a request
            // that was never sent.
            hostActivityStarted = true
        } catch (e: Exception) {
            Log.e(TAG, "onCreate: startActivityForResult failed", e)
            // A launch failure is reported as a cancel with no data.
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult: requestCode=$requestCode resultCode=$resultCode hasData=${data != null}")

        if (requestCode == REQUEST_CODE_AUTH) {
            // Set before handleResult so that the onResume following this callback does not report
            // a second, cancelled result.
            resultReceived = true
            try {
                // A throwing handler is only logged; finish() below still runs.
                AuthManager.handleResult(resultCode, data)
            } catch (e: Exception) {
                Log.e(TAG, "onActivityResult: handleResult failed", e)
            }
        }

        // Finishes even for an unknown request code, since this activity serves no other request.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The Host Activity can return without calling onActivityResult. Recover here.
        // hasBeenPaused guards against AuthProxy's own first-onResume cancelling the request before
        // the Host Activity ever takes the foreground. On onResume after a delivered result,
        // hasBeenPaused is also true, but resultReceived=true blocks the spurious cancel.
        if (hostActivityStarted && !resultReceived && hasBeenPaused) {
            Log.w(TAG, "onResume: returned to foreground without result")
            AuthManager.handleResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Marks that the host activity, or anything else, has covered this one, arming the
        // no-result recovery in onResume.
        hasBeenPaused = true
    }

    companion object {
        private const val TAG = "AuthProxyActivity"
        /**
         * Any value works as long as onActivityResult compares against the same constant.
         */
        private const val REQUEST_CODE_AUTH = 1001
    }
}
