/*
 * Shows a frameless tip dialog that dismisses itself one second after its view is created, then
 * runs an optional callback once. The theme travels in the arguments Bundle, while the message and
 * callback are kept only in fields, so setMsg must be called before the view is built.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.KollectDialogFragment;

public class TipsDialogFragmentV5 extends KollectDialogFragment{
	private int theme;
	private String msg;
	private OnDissmissCallback callback;

	/**
	 * Called after the dialog has been dismissed by its timer.
	 */
	public interface OnDissmissCallback{
		public void onDissmiss();
	}
	public static TipsDialogFragmentV5 newInstance(int _theme){
		TipsDialogFragmentV5 f = new TipsDialogFragmentV5();
		Bundle args = new Bundle();
		args.putInt("theme", _theme);
		f.setArguments(args);
		return f;
	}
	public static TipsDialogFragmentV5 newInstance(int _theme, OnDissmissCallback _callback){
		TipsDialogFragmentV5 f=new TipsDialogFragmentV5();
		f.callback=_callback;
		Bundle args = new Bundle();
		args.putInt("theme", _theme);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle mArgs = getArguments();
		// Read from arguments, so the theme set in newInstance is applied before the dialog is
		// created.
		theme = mArgs.getInt("theme");
		setStyle(STYLE_NO_FRAME, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tips_dialog, container, false);
		TextView tips_message=(TextView) v.findViewById(R.id.tv_tips_dialog_msg_v5);
		tips_message.setText(msg);
		// 1000 ms delay on the main thread's Handler; dismissAllowingStateLoss lets this run even
		// after state is saved.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				dismissAllowingStateLoss();
				if(callback!=null){
					callback.onDissmiss();
					// Cleared after the call so the callback runs at most once.
					callback=null;
				}
			}
			
		}, 1000);
		return v;
	}

	public void setMsg(String _msg){
		msg=_msg;
	}
	
}
