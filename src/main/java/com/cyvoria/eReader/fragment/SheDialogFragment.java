/*
 * DialogFragment that forwards its own dismiss callback to an optional listener after the
 * framework has handled the dismissal.
 */
package com.cyvoria.eReader.fragment;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class SheDialogFragment extends DialogFragment {
	private DialogInterface.OnDismissListener onDismissListener;

	/** Told after the dialog is dismissed. */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// This is a plain field, not saved state, so a recreated fragment has no listener until
		// one is set again.
		onDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
