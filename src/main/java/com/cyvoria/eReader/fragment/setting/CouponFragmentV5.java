/*
 * Lets a logged-in user type a coupon code and redeem it: confirm calls
 * SyncDataLogic.couponTicket, and the outcome comes back as a GET_COUPON_TICKET broadcast through
 * CommunicationsManager. The receiver maps that outcome to a RETURN_CODE and a CouponMode.
 * switchMode then fills errorCode and errorMessage through formatErrorMessage and restyles the
 * result labels. The receiver and view listeners are attached in onCreateView and detached in
 * onDestroyView. After a success the confirm button turns into a leave button, and onDestroy posts
 * CouponExchangeFinishEvent with the success and update flags.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.fragment.CouponMode;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.BusProvider;

public class CouponFragmentV5 extends BaseDialogFragment implements View.OnClickListener {
	private static final String TAG = "CouponFragmentV5";

	private TextView txLabel;
	private TextView txCode;
	private TextView txMessage;
	private EditText edInput;

	private LinearLayout rootLayout;
	private LinearLayout btnBack;
	private Button btnConfirm;

	private TextView mHeaderTitle;
	private ProgressBar pgWaiting;

	private MyTextWatcher myTextWatcher;
	private MyFocusChangeListener myFocusChangeListener;

	/**
	 * Starts as SEND_API and is switched to LEAVE_PAGE only in the SUCCEED branch of the receiver,
	 * after which confirm closes the screen instead of sending.
	 */
	private CONFIRM_BUTTON_MODE button_mode = CONFIRM_BUTTON_MODE.SEND_API;

	private final int TYPE_INPUT = 0 ;
	private final int TYPE_EXCHANGE = 1 ;
	/**
	 * clickInputCoupon always sets TYPE_INPUT. On ERROR this picks a retry display for TYPE_INPUT,
	 * or a fail display plus a package resync for TYPE_EXCHANGE.
	 */
	private int couponType = TYPE_INPUT ;

	/**
	 * True from submit until ERROR, TIMEOUT or SUCCEED arrives; while set, the back button does
	 * nothing.
	 */
	boolean isExchanging = false ;
	/**
	 * Both this flag and isUpdateNeeded are set to true only in the SUCCEED branch and are
	 * reported by onDestroy.
	 */
	boolean isSuccess = false;
	boolean isUpdateNeeded = false;

	/**
	 * Filled by formatErrorMessage immediately before switchMode reads them, so they always
	 * describe the latest RETURN_CODE.
	 */
	private String errorCode = "";
	private String errorMessage = "";

	enum CONFIRM_BUTTON_MODE{
		SEND_API,
		LEAVE_PAGE,
	}

	/**
	 * Server codes 201 to 210 and 404 are turned into constants by name ("CODE_" plus the digits),
	 * so these names must match that pattern. CODE_100 marks an exchange in progress, CODE_200
	 * success, and CODE_500 is the fallback for errors and timeouts.
	 */
	enum RETURN_CODE {
		CODE_201,
		CODE_202,
		CODE_203,
		CODE_204,
		CODE_205,
		CODE_206,
		CODE_207,
		CODE_208,
		CODE_209,
		CODE_210,
		CODE_100,
		CODE_200,
		CODE_500,
		CODE_404 ,
	}

	public CouponFragmentV5() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_coupon_v5, null);
		myTextWatcher = new MyTextWatcher();
		myFocusChangeListener = new MyFocusChangeListener();

		LinearLayout layout = rootLayout.findViewById(R.id.layout);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// getViews must run before setListener, whose null checks would otherwise skip every view.
		// The receiver is registered only once the views it updates exist.
		getViews();
		setListener(true);
		registerReceiver();

		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return rootLayout;
	}

	private void getViews(){
		mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
		btnBack = rootLayout.findViewById(R.id.btGoBack);
		edInput = rootLayout.findViewById(R.id.edInput);
		btnConfirm = rootLayout.findViewById(R.id.btn_confirm);
		txLabel = rootLayout.findViewById(R.id.tx_input_hint);
		txCode = rootLayout.findViewById(R.id.tx_exchange_code);
		txMessage = rootLayout.findViewById(R.id.tx_exchange_msg);
		pgWaiting = rootLayout.findViewById(R.id.pg_coupon_sending);

		mHeaderTitle.setText("序號兌換");
		// Stays disabled until the text watcher sees input with at least one non-space character.
		btnConfirm.setEnabled(false);

		// On pads the back button is hidden unless the SystemManager device-model check returns
		// true.
		if(SystemManager.getInstance().isPad()) {
			if(!SystemManager.getInstance().isASUS_CZ1000()) {
				btnBack.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * true attaches and false detaches every listener. The text watcher is added and removed
	 * explicitly, because TextView keeps a list of watchers and a second add would run it twice.
	 */
	private void setListener(boolean status){
		if(btnConfirm != null){
			btnConfirm.setOnClickListener(status ? CouponFragmentV5.this : null);
		}
		if(btnBack != null){
			btnBack.setOnClickListener(status ? CouponFragmentV5.this : null);
		}
		if(edInput != null){
			edInput.setOnFocusChangeListener(status ? myFocusChangeListener : null);
			if(status){
				edInput.addTextChangedListener(myTextWatcher);
			}else{
				edInput.removeTextChangedListener(myTextWatcher);
			}

		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		FragmentActivity activity = getActivity();
		// A back tap is ignored while an exchange is pending, so the screen cannot close before
		// the result arrives.
		if (v.getId() == R.id.btGoBack) {
			if(!isExchanging) {
				requireActivity().getSupportFragmentManager().popBackStack();
			}
		} else if (v.getId() == R.id.btn_confirm) {
			// After a success, pads finish the hosting activity and phones pop this fragment off
			// the back stack.
			if(button_mode == CONFIRM_BUTTON_MODE.LEAVE_PAGE) {
				if(SystemManager.getInstance().isPad()) {
					getActivity().finish();
				} else {
					requireActivity().getSupportFragmentManager().popBackStack();
				}
			} else {
				// When checkNetWorkState returns false, this click does nothing further here.
				if(SystemManager.checkNetWorkState(getActivity())){
					if(PersonalLogic.getInstance().isLogin()) {
						// Only space characters are stripped; for example "AB 12 CD" becomes
						// "AB12CD". Input that is empty after stripping shows a toast, and only on
						// MainActivityV5 or DialogActivity hosts.
						String input = edInput.getText().toString().replaceAll(" ", "");
						if(input != null && !input.equals("")){
							hideKeyboard() ;
							clickInputCoupon(input) ;
						}else{
							if (activity instanceof MainActivityV5){
								((MainActivityV5) activity).showToast("未輸入序號");
							}else if(activity instanceof DialogActivity){
								((DialogActivity) activity).showToast("未輸入序號");
							}
						}
					} else {
						// A user who is not logged in is sent to WebLoginActivity, and this screen
						// is closed the same way as in LEAVE_PAGE mode.
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebLoginActivity.class);
						startActivity(intent);
						if(SystemManager.getInstance().isPad()) {
							getActivity().finish();
						} else {
							requireActivity().getSupportFragmentManager().popBackStack();
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * The exchanging state is shown first, which also sets isExchanging, so the back button is
	 * already locked when the request goes out.
	 */
	private void clickInputCoupon(String couponCode){
		switchMode(CouponMode.MODE_EXCHANGING.toString(), RETURN_CODE.CODE_100);
		couponType = TYPE_INPUT ;
		pgWaiting.setVisibility(View.VISIBLE);
		SyncDataLogic.getInstance().couponTicket(2,couponCode);
	}


	/**
	 * mode must be the exact name of a CouponMode constant, because valueOf rejects anything else.
	 * formatErrorMessage runs first so that every branch shows text for error_code.
	 */
	private void switchMode(String mode,RETURN_CODE error_code){
		FragmentActivity activity = getActivity();
		CouponMode mCouponMode = CouponMode.valueOf(mode) ;
		formatErrorMessage(error_code);

		switch(mCouponMode){
			// Shows the in-progress code in dark text, hides the message, and keeps the input
			// dark.
			case MODE_EXCHANGING:
				isExchanging = true;
				if(SystemManager.getInstance().isPad()) {
					// Pads cannot dismiss the dialog mid-exchange; each ERROR, TIMEOUT or SUCCEED
					// branch restores cancelable.
					setCancelable(false);
				}
				txMessage.setVisibility(View.INVISIBLE);
				txMessage.setText("");
				txCode.setVisibility(View.VISIBLE);
				txCode.setText(errorCode) ;
				txCode.setTextColor(Color.parseColor("#333333"));

				if (activity instanceof MainActivityV5){
					((MainActivityV5) activity).showToast(errorMessage);
				}else if(activity instanceof DialogActivity){
					((DialogActivity) activity).showToast(errorMessage);
				}
				edInput.setTextColor(Color.parseColor("#333333"));
				break;
			// On success the code label is red and the message is dark, the reverse of the failure
			// colours below.
			case MODE_EXCHANGE_FINISH:
				txCode.setVisibility(View.VISIBLE);
				txCode.setText(errorCode) ;
				txCode.setTextColor(Color.parseColor("#CC0000"));
				txMessage.setVisibility(View.VISIBLE);
				txMessage.setText(errorMessage);
				txMessage.setTextColor(Color.parseColor("#333333"));

				if (activity instanceof MainActivityV5){
					((MainActivityV5) activity).showToast(errorMessage);
				}else if(activity instanceof DialogActivity){
					((DialogActivity) activity).showToast(errorMessage);
				}
				edInput.setTextColor(Color.parseColor("#333333"));
				break ;
			// Each failure mode shares one look: the message and the input text are red, and the
			// code is dark.
			case MODE_EXCHANGE_RETRY:
			case MODE_EXCHANGE_NET_ERROR:
			case MODE_EXCHANGE_FAIL:
				txMessage.setVisibility(View.VISIBLE);
				txMessage.setText(errorMessage) ;
				txMessage.setTextColor(Color.parseColor("#CC0000"));
				txCode.setVisibility(View.VISIBLE);
				txCode.setText(errorCode) ;
				txCode.setTextColor(Color.parseColor("#333333"));

				if (activity instanceof MainActivityV5){
					((MainActivityV5) activity).showToast(errorMessage);
				}else if(activity instanceof DialogActivity){
					((DialogActivity) activity).showToast(errorMessage);
				}
				edInput.setTextColor(Color.parseColor("#CC0000"));
				break ;
		}
	}

	/**
	 * Both this method and couponFail only pass their arguments on to switchMode, in swapped
	 * order.
	 */
	private void couponSuccess(RETURN_CODE return_code,String mode){
		switchMode(mode,return_code) ;
	}

	private void couponFail(RETURN_CODE return_code,String mode){
		switchMode(mode,return_code) ;
	}

	/**
	 * When the input gains focus while a result is showing, this clears the old code so a new one
	 * can be typed. The setText("") also fires MyTextWatcher, which disables confirm again.
	 */
	class MyFocusChangeListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				if(txCode.getVisibility() == View.VISIBLE || txMessage.getVisibility() == View.VISIBLE){
					edInput.setText("");
					edInput.setTextColor(Color.parseColor("#333333"));
					txCode.setVisibility(View.INVISIBLE);
					txCode.setTextColor(Color.parseColor("#B01D00"));
					txMessage.setVisibility(View.INVISIBLE);
					txMessage.setTextColor(Color.parseColor("#333333"));
				}
			}
		}
	}

	class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit hides the progress bar and the result labels and resets colours. A new code
			// therefore never shows the previous outcome.
			pgWaiting.setVisibility(View.INVISIBLE);
			txCode.setVisibility(View.INVISIBLE);
			txCode.setTextColor(Color.parseColor("#B01D00"));
			txMessage.setVisibility(View.INVISIBLE);
			txMessage.setTextColor(Color.parseColor("#333333"));
			edInput.setTextColor(Color.parseColor("#333333"));

			// Example: "   " becomes empty and disables confirm, while " A" becomes "A" and
			// enables it.
			String input = s.toString().replace(" ", "");
			if(input != null && input.length() > 0){
				btnConfirm.setEnabled(true);
			}else{
				btnConfirm.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	@Override
	public void onDestroyView() {
		// Listeners and the receiver are removed before super, so a late broadcast cannot update
		// views that are being destroyed.
		setListener(false);
		unRegisterReceiver();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Posted on every destroy, whether or not an exchange happened. The toast appears only
		// when both flags are set, which happens only after SUCCEED.
		BusProvider.getInstance().post(new CouponExchangeFinishEvent(isSuccess, isUpdateNeeded));
		if(isSuccess && isUpdateNeeded) {
			Toast.makeText(getActivity(), getString(R.string.counpon_new_pkg_wait_message), Toast.LENGTH_LONG).show();
		}
		super.onDestroy();
	}

	/**
	 * 訊號接收器註冊與註銷
	 */
	private void registerReceiver() {
		IntentFilter iFilter = new IntentFilter();
		// The action string is the name of RequestType.GET_COUPON_TICKET, so only coupon results
		// reach rGetCouponTicket.
		iFilter.addAction(RequestType.GET_COUPON_TICKET.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetCouponTicket, iFilter);
	}

	private void unRegisterReceiver() {
		CommunicationsManager.getInstance().unRegisterReceiver(rGetCouponTicket);
	}

	/**
	 * Reads the RequestEvent from the "event" extra. On every event, including START and END, it
	 * hides the progress bar and moves focus from the input to the label. A later tap on the input
	 * then fires MyFocusChangeListener, which clears the shown result.
	 */
	private BroadcastReceiver rGetCouponTicket = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read when the broadcast arrives, so a returned package is saved under whichever user
			// is current at that moment.
			String account = SystemManager.getInstance().getCurrentUser();
			RequestEvent.GetCouponTicket event = (RequestEvent.GetCouponTicket) intent.getExtras().getSerializable("event");

			pgWaiting.setVisibility(View.INVISIBLE);

			edInput.clearFocus() ;
			txLabel.setFocusable(true);
			txLabel.requestFocusFromTouch();

			switch (event) {
				case START:
					LogUtil.v(TAG, "GET_COUPON_TICKET START");
					break;
				case END:
					LogUtil.v(TAG, "GET_COUPON_TICKET END");
					break;
				case ERROR:
					String msg = intent.getExtras().getString("message");
					isSuccess = false;
					isExchanging = false;

					if(SystemManager.getInstance().isPad()) {
						setCancelable(true);
						getActivity().setResult(Activity.RESULT_CANCELED);
					}

					// Server message format: "<code>,<message>"
					String code = "0";
					String errorMsg;
					RETURN_CODE return_code = RETURN_CODE.CODE_500 ;
					if(msg.indexOf(",")!=-1) {
						code = msg.split(",")[0];
						errorMsg = msg.split(",")[1];
					}
					if(code.length() > 0 && !code.equalsIgnoreCase("0")) {
						if(Integer.parseInt(code) == 404 ){
							return_code = RETURN_CODE.valueOf("CODE_"+code) ;
						}else if(Integer.parseInt(code) >= 201 && Integer.parseInt(code) <= 210){
							return_code = RETURN_CODE.valueOf("CODE_"+code) ;
						}
					}

					LogUtil.v(TAG, "GET_COUPON_TICKET ERROR message:" + msg);

					// Input-typed exchanges show a retry state. Exchange-typed ones show a fail
					// state and also resync the current user's package info.
					switch (couponType){
						case TYPE_INPUT:
							couponFail(return_code,CouponMode.MODE_EXCHANGE_RETRY.toString()) ;
							break;
						case TYPE_EXCHANGE:
							couponFail(return_code,CouponMode.MODE_EXCHANGE_FAIL.toString()) ;
							SyncDataLogic.getInstance().syncUserPackageInfo(SystemManager.getInstance().getCurrentUser());
							break;
						default:
							break;
					}
					break;
				case TIMEOUT:
					LogUtil.v(TAG, "GET_COUPON_TICKET TIMEOUT");
					isSuccess = false;
					isExchanging = false;

					if(SystemManager.getInstance().isPad()) {
						setCancelable(true);
						getActivity().setResult(Activity.RESULT_CANCELED);
					}

					// Timeouts always show the CODE_500 text in the network-error mode.
					RETURN_CODE codeError = RETURN_CODE.CODE_500 ;
					couponFail(codeError,CouponMode.MODE_EXCHANGE_NET_ERROR.toString()) ;
					break;
				case SUCCEED:
					LogUtil.v(TAG, "GET_COUPON_TICKET SUCCEED");

					CouponTicket data = intent.getExtras().getParcelable("data");
					data.getResultMessage() ;
					String pkg_id = data.getPkg_id();
					// Only a non-empty package id is stored for the account.
					if(pkg_id != null && pkg_id.length() > 0) {
						UserPreferencesManager.getInstance().setCouponNewPackage(account, pkg_id);
					}

					isSuccess = true;
					isExchanging = false;
					isUpdateNeeded = true;

					if(SystemManager.getInstance().isPad()) {
						setCancelable(true);
						getActivity().setResult(Activity.RESULT_OK);
					}

					RETURN_CODE codeSuccess = RETURN_CODE.CODE_200 ;
					switch (couponType){
						case TYPE_INPUT:
						case TYPE_EXCHANGE:
							couponSuccess(codeSuccess,CouponMode.MODE_EXCHANGE_FINISH.toString()) ;
							break ;
					}

					// Flipping the mode here makes the next confirm tap close the screen instead
					// of resending.
					button_mode = CONFIRM_BUTTON_MODE.LEAVE_PAGE ;
					btnConfirm.setText(getString(R.string.coupon_exchange_success_btn));
					break ;
				default:
					LogUtil.v(TAG, "GET_COUPON_TICKET default");
					break;
			}
		}
	};

	public interface CouponExchangeListener{
		void onExChangeSuccess() ;
	}

	public void hideKeyboard(){
		// peekDecorView can return null when the window has no decor view yet; in that case the
		// keyboard is left as is.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Maps each code to a pair of string resources for the code label and the message. CODE_100
	 * uses one resource for both.
	 */
	private void formatErrorMessage(RETURN_CODE return_code){
		switch (return_code){
			case CODE_201 :
				errorCode = getString(R.string.coupon_error_code_201) ;
				errorMessage = getString(R.string.coupon_error_message_201) ;
				break ;
			case CODE_202 :
				errorCode = getString(R.string.coupon_error_code_202) ;
				errorMessage =  getString(R.string.coupon_error_message_202) ;
				break ;
			case CODE_203 :
				errorCode = getString(R.string.coupon_error_code_203) ;
				errorMessage =  getString(R.string.coupon_error_message_203) ;
				break ;
			case CODE_204 :
				errorCode = getString(R.string.coupon_error_code_204) ;
				errorMessage =  getString(R.string.coupon_error_message_204) ;
				break ;
			case CODE_205 :
				errorCode = getString(R.string.coupon_error_code_205) ;
				errorMessage =  getString(R.string.coupon_error_message_205) ;
				break ;
			case CODE_206 :
				errorCode = getString(R.string.coupon_error_code_206) ;
				errorMessage = getString(R.string.coupon_error_message_206) ;
				break ;
			case CODE_207 :
				errorCode = getString(R.string.coupon_error_code_207) ;
				errorMessage =  getString(R.string.coupon_error_message_207) ;
				break ;
			case CODE_208 :
				errorCode = getString(R.string.coupon_error_code_208) ;
				errorMessage =  getString(R.string.coupon_error_message_208) ;
				break ;
			case CODE_209 :
				errorCode = getString(R.string.coupon_error_code_209) ;
				errorMessage =  getString(R.string.coupon_error_message_209) ;
				break ;
			case CODE_210 :
				errorCode = getString(R.string.coupon_error_code_210) ;
				errorMessage =  getString(R.string.coupon_error_message_210) ;
				break ;
			case CODE_100:
				errorCode = getString(R.string.coupon_is_exchanging) ;
				errorMessage =  getString(R.string.coupon_is_exchanging) ;
				break ;
			case CODE_200 :
				errorCode = getString(R.string.coupon_success_code_200) ;
				errorMessage =  getString(R.string.coupon_success_message_200) ;
				break ;
			case CODE_500 :
				errorCode = getString(R.string.coupon_error_code_500) ;
				errorMessage =  getString(R.string.coupon_error_message_500) ;
				break ;
			case CODE_404 :
				errorCode = getString(R.string.coupon_error_code_404) ;
				errorMessage =  getString(R.string.coupon_error_message_404) ;
				break ;
		}
	}
}
