/*
 * Shows a coupon-redemption dialog that moves through a set of screens, each one a CouponMode,
 * chosen by switchMode. The user either redeems the one-day coupon whose id sits in the coupon
 * button's tag or types a code. Both paths switch to the pending screen, record couponType and ask
 * SyncDataLogic to redeem. The result comes back as a broadcast registered through
 * CommunicationsManager, and the receiver uses couponType to pick the success or failure screen
 * and its text. A success sets isSuccess, so closing the dialog afterward calls the
 * CouponListener.
 */
package com.cyvoria.eReader.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;

public class ExchangeDialogFragment extends SheDialogFragment implements View.OnClickListener {

	final String TAG = ExchangeDialogFragment.class.getName();
	/**
	 * Set only by the SUCCEED broadcast and never reset; when true, Cancel or Close calls
	 * couponListener before dismissing.
	 */
	boolean isSuccess = false;

	private Button btnCoupon, btnRetry, btnCancel, btnSend, btnClose, btnInput;

	private TextView tvFailMsg, tvFailTitle, tvFailCode, tvSucTitle, tvExchangeMore;

	private EditText edInput;

	private LinearLayout layoutIndex, layoutExchanging, layoutFreeExchange, layoutExchangeFail, layoutInput,
			layoutExchange;

	private View loading;

	/**
	 * Called by onClick when a redemption has succeeded; set through setCouponListener.
	 */
	CouponListener couponListener;

	/**
	 * switchMode takes a constant's name and converts it back with valueOf, so a string that
	 * matches no constant throws IllegalArgumentException.
	 */
	enum CouponMode {
		MODE_ONEDAY_EXCHANGE, MODE_INPUT_EXCHANGE, MODE_EXCHANGING, MODE_EXCHANGE_FINISH, MODE_EXCHANGE_RETRY, MODE_EXCHANGE_FAIL, MODE_EXCHANGE_NET_ERROR
	}

	public interface CouponListener {
		public void onSuccess();
	}

	public static ExchangeDialogFragment newInstance() {
		ExchangeDialogFragment fragment = new ExchangeDialogFragment();
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the default dialog frame and applies the ExchangeDialog style; setStyle must run
		// before the dialog is created, which is why it sits in onCreate.
		setStyle(STYLE_NO_FRAME, R.style.ExchangeDialog);
	}

	/**
	 * Resets the dialog to the one-day screen and registers the result receiver; called from both
	 * onCreateView and onResume.
	 */
	private void init() {
		switchMode(CouponMode.MODE_ONEDAY_EXCHANGE.toString());
		registerReceiver();
	}

	private void setListener() {
		btnCoupon.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnInput.setOnClickListener(this);
		tvExchangeMore.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exchange_dialogfragment, container, false);

		layoutIndex = (LinearLayout) view.findViewById(R.id.layoutIndex);
		layoutExchanging = (LinearLayout) view.findViewById(R.id.layoutExchanging);
		layoutFreeExchange = (LinearLayout) view.findViewById(R.id.layoutFreeExchange);
		layoutExchangeFail = (LinearLayout) view.findViewById(R.id.layoutExchangeFail);
		layoutInput = (LinearLayout) view.findViewById(R.id.layoutInput);
		layoutExchange = (LinearLayout) view.findViewById(R.id.layoutExchange);
		btnCoupon = (Button) view.findViewById(R.id.btnCoupon);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnSend = (Button) view.findViewById(R.id.btnSend);
		btnClose = (Button) view.findViewById(R.id.btnClose);
		btnRetry = (Button) view.findViewById(R.id.btnRetry);
		edInput = (EditText) view.findViewById(R.id.edInput);
		btnInput = (Button) view.findViewById(R.id.btnInput);
		loading = view.findViewById(R.id.loading);
		tvFailMsg = (TextView) view.findViewById(R.id.tvFailMsg);
		tvFailTitle = (TextView) view.findViewById(R.id.tvFailTitle);
		tvFailCode = (TextView) view.findViewById(R.id.tvFailErrorCode);
		tvSucTitle = (TextView) view.findViewById(R.id.tvSucTitle);
		tvExchangeMore = (TextView) view.findViewById(R.id.tvExchangeMore);
		// Send starts disabled; the watcher below enables it once the field holds any character
		// other than a space.
		btnSend.setEnabled(false);
		edInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Spaces are stripped before the length check, so input of only spaces such as "
				// " keeps Send disabled, while " A1 " enables it.
				String tmp = s.toString().replace(" ", "");
				if (tmp != null && tmp.length() > 0) {
					btnSend.setEnabled(true);
				} else {
					btnSend.setEnabled(false);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Listeners and init run last because both use the views looked up above.
		setListener();
		init();
		return view;
	}

	/**
	 * Switches the visible UI parts for the given mode.
	 * 
	 * @param mode
	 */
	private void switchMode(String mode) {

		// Every screen is hidden first, and each case then shows only its own parts; layoutInput
		// and layoutExchange are not reset here, so only the two index modes set them.
		layoutIndex.setVisibility(View.GONE);
		layoutExchanging.setVisibility(View.GONE);
		layoutFreeExchange.setVisibility(View.GONE);
		layoutExchangeFail.setVisibility(View.GONE);
		btnClose.setVisibility(View.GONE);
		btnRetry.setVisibility(View.GONE);
		// The loading animation is stopped on every switch and restarted only for MODE_EXCHANGING.
		startAnimation(false);
		CouponMode couponMode = CouponMode.valueOf(mode);
		switch (couponMode) {
		case MODE_ONEDAY_EXCHANGE:
			layoutIndex.setVisibility(View.VISIBLE);
			layoutExchange.setVisibility(View.VISIBLE);
			layoutInput.setVisibility(View.GONE);
			break;
		case MODE_INPUT_EXCHANGE:
			layoutIndex.setVisibility(View.VISIBLE);
			layoutExchange.setVisibility(View.GONE);
			layoutInput.setVisibility(View.VISIBLE);
			break;
		case MODE_EXCHANGING:
			layoutExchanging.setVisibility(View.VISIBLE);
			startAnimation(true);
			// The dialog can't be dismissed while a request is pending; the SUCCEED, ERROR and
			// TIMEOUT handlers turn cancelling back on.
			this.setCancelable(false);
			break;
		case MODE_EXCHANGE_FINISH:
			layoutFreeExchange.setVisibility(View.VISIBLE);
			// Relabels the shared close button for the success screen.
			btnClose.setText(R.string.coupon_exchange_success_btn);
			btnClose.setVisibility(View.VISIBLE);
			break;
		case MODE_EXCHANGE_RETRY:
			layoutExchangeFail.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.VISIBLE);
			break;
		case MODE_EXCHANGE_FAIL:
			layoutExchangeFail.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			break;
		case MODE_EXCHANGE_NET_ERROR:
			// The network-error screen reuses the failure layout with fixed title and message
			// instead of text set by couponFail.
			tvFailTitle.setText(R.string.coupon_exchange_fail_title);
			tvFailMsg.setText(R.string.coupon_exchange_net_error);
			layoutExchangeFail.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * Acts only when the loading view's background is an AnimationDrawable; the start or stop is
	 * posted through loading.post, so it runs on the view's UI thread rather than immediately.
	 */
	private void startAnimation(final boolean flag) {
		Drawable background = loading.getBackground();
		if (background instanceof AnimationDrawable) {
			final AnimationDrawable animation = (AnimationDrawable) background;
			loading.post(new Runnable() {
				public void run() {
					if (flag)
						animation.start();
					else
						animation.stop();
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Cancel and Close both dismiss; after a success they first tell the listener so the
		// caller can react.
		if (id == R.id.btnCancel || id == R.id.btnClose) {
			if (isSuccess)
				couponListener.onSuccess();
			this.dismiss();
		} else if (id == R.id.btnCoupon) {
			// 單日券換領
			if (SystemManager.checkNetWorkState(getActivity())) {
				// Without a login no request is sent and the web login screen opens instead;
				// returning triggers onResume, which resets the dialog to its first screen.
				if (PersonalLogic.getInstance().isLogin()) {
					clickOneDayCoupon();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebLoginActivity.class);
					startActivity(intent);
				}
			}
		} else if (id == R.id.btnSend) {
			// 輸入券序
			if (SystemManager.checkNetWorkState(getActivity())) {
				if (PersonalLogic.getInstance().isLogin()) {
					// Spaces are removed before sending, so " AB 12 " is sent as "AB12".
					String inputCode = edInput.getText().toString().replaceAll(" ", "");
					if (inputCode != null && !inputCode.equals("")) {
						// Hides the keyboard before the pending screen appears.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edInput.getWindowToken(), 0);
						clickInputCoupon(inputCode);
					} else {
						Toast.makeText(getActivity(), "未輸入序號", Toast.LENGTH_SHORT).show();
					}

				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebLoginActivity.class);
					startActivity(intent);
				}
			}
		} else if (id == R.id.btnRetry || id == R.id.btnInput) {
			// Retry and the input button both lead to the code-entry screen.
			switchMode(CouponMode.MODE_INPUT_EXCHANGE.toString());
		} else if (id == R.id.tvExchangeMore) {
			// 至SHE+兌換商店
			if (SystemManager.checkNetWorkState(getActivity())) {
				SystemManager.getInstance().gotoExchangeStore(getActivity());
			}
		}
	}

	/**
	 * Redeems a coupon code typed in by the user.
	 * 
	 * @param couponCode
	 */
	private void clickInputCoupon(String couponCode) {

		// Connectivity is checked again through HBApplication; without it the net-error screen
		// shows and no request is made.
		if (!HBApplication.getInstance().isNetworkConnectivity()) {
			switchMode(CouponMode.MODE_EXCHANGE_NET_ERROR.toString());

		} else {
			switchMode(CouponMode.MODE_EXCHANGING.toString());
			// couponType must be set before the request, because the receiver reads it to choose
			// the messages for the result.
			couponType = TYPE_INPUT;
			SyncDataLogic.getInstance().couponTicket(2, couponCode);
		}

	}

	/**
	 * Redeems the one-day coupon whose id is stored in the coupon button's tag.
	 */
	private void clickOneDayCoupon() {
		switchMode(CouponMode.MODE_EXCHANGING.toString());
		couponType = TYPE_EXCHANGE;
		// The tag is cast to String, so it must hold a String or null.
		String expId = (String) btnCoupon.getTag();
		SyncDataLogic.getInstance().couponTicket(1, expId);
	}

	private void couponSuccess(String title) {
		tvSucTitle.setText(title);
		switchMode(CouponMode.MODE_EXCHANGE_FINISH.toString());
	}

	/**
	 * Shows the failure view; the error code is shown only when it is numeric.
	 * 
	 * @param title
	 * @param msg
	 * @param errorCode
	 * @param type
	 */
	private void couponFail(String title, String msg, String errorCode, String type) {
		tvFailTitle.setText(title);
		// Clears any code left from an earlier failure before the new one is shown.
		tvFailCode.setText("");

		if (errorCode != null) {

			try {
				// Only a numeric code is shown: "007" is displayed as "(7)" because Integer drops
				// leading zeros, while "A1" throws NumberFormatException, which is swallowed and
				// leaves the code blank.
				if (!"".equals(errorCode)) {
					tvFailCode.setText("(" + Integer.valueOf(errorCode) + ")");
				}
			} catch (Exception e) {
			}

		}
		tvFailMsg.setText(msg);
		// type is a CouponMode name and decides whether the failure screen offers Retry or Close.
		switchMode(type);
	}

	public void setCouponListener(CouponListener couponListener) {
		this.couponListener = couponListener;
	}

	// //////////////////////////////broadcast/////////////////////////////////////////////////////////

	private final int TYPE_INPUT = 0, TYPE_EXCHANGE = 1;
	/**
	 * Records which request is pending, TYPE_INPUT or TYPE_EXCHANGE; the receiver branches on it.
	 */
	private int couponType = 0;
	/**
	 * Receives GET_COUPON_TICKET broadcasts; each carries a RequestEvent in the "event" extra and
	 * a text in "message" whose meaning depends on the event.
	 */
	private BroadcastReceiver rGetCouponTicket = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 事件名稱
			RequestEvent.GetCouponTicket event = (RequestEvent.GetCouponTicket) intent.getExtras()
					.getSerializable("event");
			// 要傳的資料
			String message = intent.getExtras().getString("message");
			// START and END only log; SUCCEED, ERROR and TIMEOUT turn cancelling back on and pick
			// a screen by couponType.
			switch (event) {
			case START:
				Log.v(TAG, "GET_COUPON_TICKET START");
				break;
			case END:
				Log.v(TAG, "GET_COUPON_TICKET END");
				break;
			case SUCCEED:
				Log.v(TAG, "GET_COUPON_TICKET SUCCEED");
				// sync data
				SyncDataLogic.getInstance().syncBookList(getActivity(), false);
				ExchangeDialogFragment.this.setCancelable(true);
				// isSuccess makes the later Close or Cancel notify the listener; in both paths the
				// message becomes the success title.
				isSuccess = true;
				switch (couponType) {
				case TYPE_INPUT:
					couponSuccess(message);

					break;
				case TYPE_EXCHANGE:
					couponSuccess(message);
					break;
				}
				break;

			case ERROR:
				Log.v(TAG, "GET_COUPON_TICKET ERROR: " + message);
				ExchangeDialogFragment.this.setCancelable(true);
				switch (couponType) {
				case TYPE_INPUT:
					String code = "", msg = "";
					// For typed codes the message is split at commas: "1234,Invalid code" gives
					// code "1234" and msg "Invalid code"; without a comma both stay empty and the
					// failure screen shows no message or code.
					if (message.indexOf(",") != -1) {
						code = message.split(",")[0];
						msg = message.split(",")[1];
					}
					couponFail(getString(R.string.coupon_wrong_code_title), msg, code, CouponMode.MODE_EXCHANGE_RETRY
							.toString());
					break;
				case TYPE_EXCHANGE:
					// The one-day path reports the coupon as already exchanged, then resyncs the
					// current user's package info.
					couponFail(getString(R.string.coupon_exchange_fail_title),
							getString(R.string.coupon_already_exchanged), null, CouponMode.MODE_EXCHANGE_FAIL
									.toString());
					SyncDataLogic.getInstance().syncUserPackageInfo(SystemManager.getInstance().getCurrentUser());
					break;
				}
				break;
			case TIMEOUT:
				Log.v(TAG, "GET_COUPON_TICKET TIMEOUT");
				ExchangeDialogFragment.this.setCancelable(true);
				// A timeout reuses the failure texts of the matching path, with no code.
				switch (couponType) {
				case TYPE_INPUT:
					couponFail(getString(R.string.coupon_wrong_code_title),
							getString(R.string.coupon_wrong_code_msg), null,
							CouponMode.MODE_EXCHANGE_RETRY.toString());
					break;
				case TYPE_EXCHANGE:
					couponFail(getString(R.string.coupon_exchange_fail_title),
							getString(R.string.coupon_already_exchanged), null,
							CouponMode.MODE_EXCHANGE_FAIL.toString());
					break;
				}
				break;
			default:
				Log.v(TAG, "GET_COUPON_TICKET default");
				break;
			}

		}

	};

	/**
	 * 註冊Receiver
	 */
	private void registerReceiver() {
		// Listens for the action named after RequestType.GET_COUPON_TICKET, registered through
		// CommunicationsManager.
		IntentFilter iGetMRPackageList = new IntentFilter(RequestType.GET_COUPON_TICKET.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetCouponTicket, iGetMRPackageList);
	}

	/**
	 * 取消註冊Receiver
	 */
	private void unRegisterReceiver() {
		CommunicationsManager.getInstance().unRegisterReceiver(rGetCouponTicket);
	}

	@Override
	public void onResume() {
		super.onResume();
		// init registers the receiver again, so it is unregistered first to keep one registration;
		// init also returns the dialog to the one-day screen on every resume.
		unRegisterReceiver();
		init();
	}

}
