/*
 * Runs a settings page for a stored protection password, with a three-page ViewFlipper. One page
 * sets a password when none is stored, one clears it or opens the change page, and one checks the
 * old password before saving a new one. onCreateView finds the views, attaches the click listener
 * and text watchers, and picks the page by whether get18ProtectMiMa is non-empty. onClick does all
 * checks, with new passwords limited to 4 to 8 characters. Phones get a toast and leave at once,
 * while pads get an inline message plus a toast. Typing in any field resets the error colors and
 * messages.
 */
package com.cyvoria.eReader.fragment.setting;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class SetPasswordFragmentV5 extends BaseDialogFragment implements View.OnClickListener{
	private static final String TAG = "SetPasswordFragmentV5";
	private LinearLayout btnBack;
	private TextView mHeaderTitle;
	private LinearLayout rootLayout;
	//未设置密码状态
	private EditText edInitPass;
	private Button btnInitConfirm;
	//管理密码状态
	private TextView txManageMessage;
	private EditText edCurPass;
	private Button btnReset;
	private Button btnClear;
	//修改密码状态
	private TextView txResetMessage;
	private EditText edOriginPass;
	private EditText edNewPass;
	private Button btnConfirmReset;
	private Button btnCancelReset;
	/**
	 * Child order in the layout matters: switchPasswordPage shows child 0 for setup, 1 for manage
	 * and 2 for change.
	 */
	ViewFlipper pageFlipper;
	enum PASSWORD_STATE{INIT, MANAGE, RESET};
	/**
	 * One watcher per field, kept in fields so setListener(false) can remove the same instances it
	 * added; the type decides which button, if any, the watcher enables.
	 */
	MyTextWatcher initTextWatcher=new MyTextWatcher(EDITTEXT_TYPE.INIT);
	MyTextWatcher clearTextWatcher=new MyTextWatcher(EDITTEXT_TYPE.CLEAR);
	MyTextWatcher originTextWatcher=new MyTextWatcher(EDITTEXT_TYPE.ORIGIN);
	MyTextWatcher resetTextWatcher=new MyTextWatcher(EDITTEXT_TYPE.RESET);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with no parent, so the layout's own params are not applied; the inner layout
		// gets explicit match-parent params instead.
		rootLayout=(LinearLayout) inflater.inflate(R.layout.fragment_setpassword_v5, null);
		LinearLayout contentLayout=(LinearLayout)rootLayout.findViewById(R.id.layout);
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Order matters: views must be found before listeners attach, and the watchers must be
		// attached before switchPasswordPage clears the fields, so that clearing runs them and
		// disables the clear and confirm buttons.
		getViews();
		setListener(true);
		switchPasswordPage(UserPreferencesManager.getInstance().get18ProtectMiMa().length()>0?PASSWORD_STATE.MANAGE:PASSWORD_STATE.INIT);
		// Returning true consumes every touch that reaches the root, so it does not pass on to
		// views underneath.
		rootLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Handle back press
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				exitFragment();
			}
		});
	}

	/**
	 * Finishes the host when it is a DialogActivity; any other host only pops this entry off its
	 * fragment back stack.
	 */
	private void exitFragment() {
		if (requireActivity() instanceof DialogActivity) {
			requireActivity().finish();
		} else {
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}
	private void getViews(){
		mHeaderTitle=(TextView) rootLayout.findViewById(R.id.fragment_header_title);
		btnBack= (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		pageFlipper=(ViewFlipper) rootLayout.findViewById(R.id.setpassword_flipper);
		edInitPass=(EditText) rootLayout.findViewById(R.id.ed_init_pass);
		btnInitConfirm=(Button) rootLayout.findViewById(R.id.btn_init_confirm);
		edCurPass=(EditText) rootLayout.findViewById(R.id.ed_manage_pass);
		txManageMessage=(TextView) rootLayout.findViewById(R.id.tx_manage_message);
		btnReset=(Button) rootLayout.findViewById(R.id.btn_manage_reset);
		btnClear=(Button) rootLayout.findViewById(R.id.btn_manage_clear);
		edOriginPass=(EditText) rootLayout.findViewById(R.id.ed_origin_pass);
		edNewPass=(EditText) rootLayout.findViewById(R.id.ed_reset_pass);
		txResetMessage=(TextView) rootLayout.findViewById(R.id.tx_reset_message);
		btnCancelReset=(Button) rootLayout.findViewById(R.id.btn_cancel_reset);
		btnConfirmReset=(Button) rootLayout.findViewById(R.id.btn_confirm_reset);

		mHeaderTitle.setText("設定密碼");
		// On pads the back button is hidden unless the second SystemManager check also holds.
		if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()){
			btnBack.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * True attaches this fragment as click listener and adds the watchers; false sets null
	 * listeners and removes the same watcher instances. Null checks let it run before or after the
	 * views exist.
	 */
	private void setListener(boolean _regist){
		if(btnBack !=null){
			btnBack.setOnClickListener(_regist?this:null);
		}
		if(btnReset!=null){
			btnReset.setOnClickListener(_regist?this:null);
		}
		if(btnClear!=null){
			btnClear.setOnClickListener(_regist?this:null);
		}
		if(btnInitConfirm!=null){
			btnInitConfirm.setOnClickListener(_regist?this:null);
		}
		if(btnCancelReset!=null){
			btnCancelReset.setOnClickListener(_regist?this:null);
		}
		if(btnConfirmReset!=null){
			btnConfirmReset.setOnClickListener(_regist?this:null);
		}
		if(edInitPass!=null){
			if(_regist){
				edInitPass.addTextChangedListener(initTextWatcher);
			}else{
				edInitPass.removeTextChangedListener(initTextWatcher);
			}
		}
		if(edCurPass!=null){
			if(_regist){
				edCurPass.addTextChangedListener(clearTextWatcher);
			}else{
				edCurPass.removeTextChangedListener(clearTextWatcher);
			}
		}
		if(edOriginPass!=null){
			if(_regist){
				edOriginPass.addTextChangedListener(originTextWatcher);
			}else{
				edOriginPass.removeTextChangedListener(originTextWatcher);
			}
		}
		if(edNewPass!=null){
			if(_regist){
				edNewPass.addTextChangedListener(resetTextWatcher);
			}else{
				edNewPass.removeTextChangedListener(resetTextWatcher);
			}
		}
	}
	@Override public void onDestroy() {

		super.onDestroy();
	}
	
	@Override public void onDestroyView() {
		// Detaches listeners before the views go, pairing with setListener(true) in onCreateView.
		setListener(false);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// The host may be MainActivityV5 or DialogActivity; each toast below is shown only when
		// the host has the expected type.
		FragmentActivity host=getActivity();
		if(v.getId()==R.id.btGoBack) {
			hideKeyboard();
			exitFragment();
		}else if(v.getId()==R.id.btn_init_confirm){//确认,设置密码
			String newPass=edInitPass.getText().toString();
			// Length check, e.g. "abc" (3) is rejected, "abcd" (4) and an 8-character entry are
			// saved, 9 characters are rejected. Spaces count here.
			if(newPass.length()>=4 && newPass.length()<=8){
				//set 18pass
				UserPreferencesManager.getInstance().set18ProtectMiMa(newPass);
				hideKeyboard();
				// Phones leave at once; pads leave only from the toast's dismiss callback, so a
				// pad host that is not a DialogActivity keeps the page open.
				if(!SystemManager.getInstance().isPad()) {
					if(host instanceof MainActivityV5) {
						((MainActivityV5)host).showToast(getString(R.string.set_18x_password_set_success));
					}
					exitFragment();
				}else{
					if(host instanceof DialogActivity) {
						((DialogActivity)host).showToast(getString(R.string.set_18x_password_set_success), new TipsDialogFragmentV5.OnDissmissCallback() {
							@Override
							public void onDissmiss() {
								exitFragment();
							}
						});
					}
				}
			}else{//密码格式不对
				hideKeyboard();
				if(host instanceof MainActivityV5) {
					((MainActivityV5)host).showToast(getString(R.string.set_18x_password_wrong_char_size));
				}else if(host instanceof DialogActivity){
					((DialogActivity)host).showToast(getString(R.string.set_18x_password_wrong_char_size));
				}
			}

		}else if(v.getId()==R.id.btn_manage_reset){//-- 修改密码
			hideKeyboard();
			switchPasswordPage(PASSWORD_STATE.RESET);
		}else if(v.getId()==R.id.btn_manage_clear){//-- 清除密码
			// The universal value unlocks clearing only when non-empty; otherwise only an exact
			// match with the stored password does.
			String universalMiMa = PersonalLogic.getInstance().getUniversalMiMa();
			String current=edCurPass.getText().toString();
			boolean bClearPass= false;
			if(universalMiMa.length()>0) {
				bClearPass = current.equals(universalMiMa);
			}
			if(bClearPass || current.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())){
				// Storing an empty string makes onCreateView open the setup page next time.
				UserPreferencesManager.getInstance().set18ProtectMiMa("");
				edCurPass.setTextColor(Color.parseColor("#333333"));
				if(!SystemManager.getInstance().isPad()) {
					if(host instanceof MainActivityV5) {
						((MainActivityV5)host).showToast(getString(R.string.set_18x_password_clear_success));
					}
					exitFragment();
				}else{
					txManageMessage.setVisibility(View.VISIBLE);
					txManageMessage.setTextColor(Color.parseColor("#333333"));
					txManageMessage.setText(getString(R.string.set_18x_password_clear_success));
					if(host instanceof DialogActivity) {
						((DialogActivity)host).showToast(getString(R.string.set_18x_password_clear_success), new TipsDialogFragmentV5.OnDissmissCallback() {
							@Override
							public void onDissmiss() {
								exitFragment();
							}
						});
					}
				}
			}else{
				// The error color stays until the next keystroke, when the watcher resets it.
				edCurPass.setTextColor(Color.parseColor("#B01D00"));
				if(!SystemManager.getInstance().isPad()) {
					if(host instanceof MainActivityV5) {
						((MainActivityV5)host).showToast(getString(R.string.set_18x_password_wrong_pass));
					}
				}else{
					txManageMessage.setVisibility(View.VISIBLE);
					txManageMessage.setTextColor(Color.parseColor("#B01D00"));
					txManageMessage.setText(getString(R.string.set_18x_password_wrong_pass));
					if(host instanceof DialogActivity) {
						((DialogActivity)host).showToast(getString(R.string.set_18x_password_wrong_pass));
					}
				}
			}
		}else if(v.getId()==R.id.btn_cancel_reset){//取消修改密码
			hideKeyboard();
			exitFragment();
		}else if(v.getId()==R.id.btn_confirm_reset){//-- 密码结果判断
			String newPass=edNewPass.getText().toString();
			String originPass=edOriginPass.getText().toString();
			// Exact comparison, spaces included, against the stored password.
			if(originPass.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())){//密码一致

				if(newPass.length()>=4 && newPass.length()<=8){
					//set 18pass
					UserPreferencesManager.getInstance().set18ProtectMiMa(newPass);
					// Clearing the fields runs the watchers, which disables the confirm button
					// again.
					edOriginPass.setText("");
					edNewPass.setText("");
					hideKeyboard();
					edOriginPass.setTextColor(Color.parseColor("#333333"));
					edNewPass.setTextColor(Color.parseColor("#333333"));
					if(!SystemManager.getInstance().isPad()) {
						if(host instanceof MainActivityV5) {
							((MainActivityV5)host).showToast(getString(R.string.set_18x_password_set_success));
						}
						exitFragment();
					}else{
						txResetMessage.setVisibility(View.VISIBLE);
						txResetMessage.setTextColor(Color.parseColor("#333333"));
						txResetMessage.setText(getString(R.string.set_18x_password_set_success));
						if(host instanceof DialogActivity) {
							((DialogActivity)host).showToast(getString(R.string.set_18x_password_set_success), new TipsDialogFragmentV5.OnDissmissCallback() {
								@Override
								public void onDissmiss() {
									exitFragment();
								}
							});
						}
					}
				}else{
					edOriginPass.setTextColor(Color.parseColor("#B01D00"));
					edNewPass.setTextColor(Color.parseColor("#B01D00"));
					// On pads the host is cast to DialogActivity only when it is one.
					if(SystemManager.getInstance().isPad()){
						txResetMessage.setVisibility(View.VISIBLE);
						txResetMessage.setTextColor(Color.parseColor("#B01D00"));
						txResetMessage.setText(getString(R.string.set_18x_password_wrong_char_size));
						if(host instanceof DialogActivity) {
							((DialogActivity)host).showToast(getString(R.string.set_18x_password_wrong_char_size));
						}
					}else{
						if(host instanceof MainActivityV5) {
							((MainActivityV5)host).showToast(getString(R.string.set_18x_password_wrong_char_size));
						}
					}
				}
			}else{//密码不一致
				String hint;
				// The hint depends on the old entry's length: "ab" gets the size message, while
				// "wxyz" that does not match gets the wrong-password message.
				if(originPass.length()>=4 && originPass.length()<=8){
					hint=getString(R.string.set_18x_password_wrong_pass);
				}else{
					hint=getString(R.string.set_18x_password_wrong_char_size);
				}
				edOriginPass.setTextColor(Color.parseColor("#B01D00"));
				edNewPass.setTextColor(Color.parseColor("#B01D00"));
				if(!SystemManager.getInstance().isPad()){
					if(host instanceof MainActivityV5) {
						((MainActivityV5)host).showToast(hint);
					}
				}else{
					txResetMessage.setVisibility(View.VISIBLE);
					txResetMessage.setTextColor(Color.parseColor("#B01D00"));
					txResetMessage.setText(getString(R.string.set_18x_password_wrong_pass));
					if(host instanceof DialogActivity) {
						((DialogActivity)host).showToast(hint);
					}
				}
			}
		}
	}

	/**
	 * Shows the page for the given state, then empties all four fields so no typed text carries
	 * over between pages.
	 */
	private void switchPasswordPage(PASSWORD_STATE state){
		switch (state) {
		case INIT:
			pageFlipper.setDisplayedChild(0);
			break;
		case MANAGE:
			pageFlipper.setDisplayedChild(1);
			break;
		case RESET:
			pageFlipper.setDisplayedChild(2);
			break;
		default:
			break;
		}
		//clear content
		edInitPass.setText("");
		edCurPass.setText("");
		edOriginPass.setText("");
		edNewPass.setText("");
	}

	/**
	 * Shared watcher. Only CLEAR and ORIGIN toggle a button; INIT and RESET only reset colors and
	 * messages.
	 */
	class MyTextWatcher implements TextWatcher{
		EDITTEXT_TYPE type;
		public MyTextWatcher(EDITTEXT_TYPE _type){
			type=_type;
		}
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Spaces are removed before counting, so "  " counts as empty and keeps the button
			// disabled, while " 1" enables it.
			String content=s.toString().replace(" ", "");
			switch (type) {
			case CLEAR:
				btnClear.setEnabled(content.length()!=0);
				break;
			case ORIGIN:
				btnConfirmReset.setEnabled(content.length()!=0);
				break;
			default:
				break;
			}
			// Any non-empty change resets all three fields and hides both messages, whichever
			// field was edited.
			if(content.length()>0){
				edOriginPass.setTextColor(Color.parseColor("#333333"));
				edCurPass.setTextColor(Color.parseColor("#333333"));
				edNewPass.setTextColor(Color.parseColor("#333333"));
				txManageMessage.setVisibility(View.INVISIBLE);
				txManageMessage.setText("");
				txResetMessage.setVisibility(View.INVISIBLE);
				txResetMessage.setText("");
			}
		}

	}


	/**
	 * Hides the soft keyboard through the decor view's window token; does nothing if the decor
	 * view does not exist yet.
	 */
	public void hideKeyboard() {
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Selects what MyTextWatcher does for the field it is attached to.
	 */
	enum EDITTEXT_TYPE{INIT, CLEAR, ORIGIN, RESET};
}
