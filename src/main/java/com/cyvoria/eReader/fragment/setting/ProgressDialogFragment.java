/*
 * Shows an indeterminate progress spinner in a translucent, titleless dialog and forwards
 * cancellation to an optional listener.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * 處理中的轉圈對話框。cancelable 為 true 時可按返回鍵取消，並通知 listener。
 */
public class ProgressDialogFragment extends DialogFragment {

	public interface ProgressDialogListener {
		void onCancel();
	}

	private ProgressDialogListener mListener;

	public ProgressDialogFragment() {
		this(false);
	}

	/**
	 * The flag is applied at construction, before onCreateDialog runs, so it governs the dialog
	 * from the start. The no-argument constructor makes the spinner non-cancelable.
	 */
	public ProgressDialogFragment(boolean cancelable) {
		setCancelable(cancelable);
	}

	public void setListener(ProgressDialogListener listener) {
		mListener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(new ProgressBar(requireContext()));
		return dialog;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		// The listener is optional; the superclass still handles the cancel when it is null.
		if (mListener != null) mListener.onCancel();
	}
}
