/*
 * Shows a dialog without a title bar, with its own title view and a size given by the caller. When
 * the dialog is dismissed, it resumes a fragment it looked up when shown. Only
 * show(FragmentManager) does that lookup, so a plain show() leaves nothing to resume.
 */
package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class NotifyDialogView extends Dialog {
	private LinearLayout rootView;
	private TextView titleView;

	Fragment frahgment;

	/**
	 * The no-title feature has to be requested before setContentView. The width and height go into
	 * the window attributes after the content is set.
	 */
	public NotifyDialogView(Context context, Fragment frahgment, int width,
			int height) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		rootView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_notify_dialog, null);

		setContentView(rootView);

		findView();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = width;
		params.height = height;
		getWindow().setAttributes(params);
	}

	public void findView() {
		titleView = (TextView) rootView.findViewById(R.id.notify_dialog_title);

	}

	/**
	 * Both setTitle overloads write to the layout's own title view rather than the system title.
	 * They depend on findView having run, which the constructor does.
	 */
	public void setTitle(String title) {
		titleView.setText(title);

	}

	@Override
	public void setTitle(int id) {
		titleView.setText(id);
	}
	
	public void setBackgroundResource(int resid){
		rootView.setBackgroundResource(resid);
	}

	/**
	 * The fragment is looked up by the notifyMsgFragment id after the dialog is shown; if none is
	 * found, dismiss only closes the dialog.
	 */
	public void show(FragmentManager manager) {
		super.show();
		frahgment = manager.findFragmentById(R.id.notifyMsgFragment);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (frahgment != null)
			frahgment.onResume();
	}

}
