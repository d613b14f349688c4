package com.htc.viveglass.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.htc.viveglasses.sdk.R;

/**
 * Grant/reject confirmation shown on the activity's UI thread.
 */
class DialogUtils {

    interface DialogResultListener {
        void onResult(boolean result);
    }

    /**
     * The listener hears true for grant and false for reject; dismissing the dialog otherwise
     * reports nothing.
     */
    static void showConfirmationDialog(final Activity activity, final int titleResId, final String message,
            final DialogResultListener listener) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.btn_grant, (dialog, which) -> listener.onResult(true))
                .setNegativeButton(R.string.btn_reject, (dialog, which) -> listener.onResult(false))
                .show());
    }
}
