/*
 * Shows one fragment inside a floating, size-limited dialog window, chosen by the integer "Type"
 * extra of the launching intent. onCreate picks the fragment and a height scale, wraps the
 * inflated layout in a LinearLayout sized to 90% of the screen width, and commits the fragment
 * into R.id.main_layout; addFragment can stack more fragments on top. Two broadcast receivers
 * listen for book-request results and act only while the static MainActivityV5.newSubscribeOpenBy
 * flag equals BY_DIALOGACTIVITY. When they act, they reset that flag, close the loading dialog and
 * open a book through BookLogic, using ids parsed from CombineIdforOpen or from the broadcast
 * message. Receivers are registered in onCreate and released in onDestroy, which also drops
 * pending handler posts and the loading dialog.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.mission.MissionRecordFragment;
import com.cyvoria.eReader.fragment.setting.CouponFragmentV5;
import com.cyvoria.eReader.fragment.setting.GoogleIAPFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DialogActivity extends BaseActivity implements OnFragmentAction {
	/**
	 * Values of the "Type" extra; onCreate builds a fragment only for some of them, and any other
	 * value leaves the dialog frame empty.
	 */
	public static final int DialogActivity_SettingFragment = 0;
	public static final int DialogActivity_BookInfoFragment = 1;
	public static final int DialogActivity_PersonalAreaStorageLimitFragment = 2;
	public static final int DialogActivity_VipDetailFragment = 3;
	public static final int DialogActivity_PushFragment = 4;
	public static final int DialogActivity_Coupon = 5;
	public static final int DialogActivity_SetPassword = 6;
	public static final int DialogActivity_Service = 7;
	public static final int DialogActivity_GoogleIAP = 8;
	public static final int DialogActivity_NotifyManagement = 9;
	public static final int DialogActivity_ExchangeRecord = 10;

	private PersonalLogic.LoginCallback loginCallback;
	/**
	 * Main-thread handler, so the loading-dialog helpers can be called from any thread; onDestroy
	 * clears its queue.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ResultCodeReciver resultCodeReciver;

	public static final String ADD_CONTENT_TAG = "add_content_frame";
	protected Fragment mAddContent;

	// for Dialog
	private float h_scale_by_type = 0.8f;

	/**
	 * Underscore-separated ids that the receivers split to decide which book to open, e.g.
	 * "pushbuy_B1" or "PKG_20002_B9".
	 */
	public String CombineIdforOpen = "";
	private int JsJalnedor_FinishCount = 0;

	/**
	 * Last tips dialog shown by showToast, kept so finish can dismiss it.
	 */
	DialogFragment toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android 13 and later route back gestures through OnBackInvokedDispatcher, while older
		// versions use the AndroidX dispatcher; both end in onBackPress.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			OnBackInvokedCallback onBackInvokedCallback = () -> onBackPress();

			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
		} else {
			OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					onBackPress();
				}
			};

			getOnBackPressedDispatcher().addCallback(DialogActivity.this,
					onBackPressedCallback);
		}

		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		// When the user preference turns screen capture off, FLAG_SECURE blocks screenshots and
		// recording of this window.
		if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}


		registerReceiver();

		Fragment fragment = null;
		// The intent must carry extras with "Type", otherwise getInt is called on null and throws.
		Bundle bundle = getIntent().getExtras();

		switch (bundle.getInt("Type")) {

			// This type creates no fragment, so only the empty frame is shown.
			case DialogActivity.DialogActivity_BookInfoFragment:
				break;

			case DialogActivity.DialogActivity_PersonalAreaStorageLimitFragment:
				fragment = new PersonalAreaStorageLimitFragment();
				fragment.setArguments(bundle);
				break;



			case DialogActivity.DialogActivity_PushFragment:
				fragment = new NotifyMessageFragment();
				fragment.setArguments(bundle);
				break;

			case DialogActivity.DialogActivity_Coupon:
				h_scale_by_type = 0.66f;
				fragment = new CouponFragmentV5();
				fragment.setArguments(bundle);
				break;

			case DialogActivity.DialogActivity_SetPassword:
				h_scale_by_type = 0.6f;
				fragment = new SetPasswordFragmentV5();
				fragment.setArguments(bundle);
				break;

			case DialogActivity.DialogActivity_GoogleIAP:
				h_scale_by_type = 0.7f;
				fragment = new GoogleIAPFragmentV5();
				fragment.setArguments(bundle);
				break;

			case DialogActivity.DialogActivity_NotifyManagement:
				h_scale_by_type = 0.7f;
				fragment = new NotifyManagementFragment();
				fragment.setArguments(bundle);
				break;

			case DialogActivity.DialogActivity_ExchangeRecord:
				h_scale_by_type = 0.7f;
				fragment = new MissionRecordFragment();
				fragment.setArguments(bundle);
				break;

		}

		// Example: on a 1080x2000 screen with the Coupon type, the frame is 972 px wide (0.9 *
		// 1080) and 1320 px high (0.66 * 2000).
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = (int) (metrics.widthPixels * 0.9f);
		int height = (int) (metrics.heightPixels * h_scale_by_type);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setFitsSystemWindows(true);

		rootView = View.inflate(this, R.layout.activity_dialog, null);
		rootView.setFitsSystemWindows(true);

		linearLayout.addView(rootView, params);
		setContentView(linearLayout);

		// The back stack is emptied first, and the initial fragment is not added to it;
		// executePendingTransactions attaches the fragment before onCreate returns.
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			ft.add(R.id.main_layout, fragment, DialogActivity.ADD_CONTENT_TAG);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Each registration here must be matched by unRegisterReceiver, which onDestroy calls.
	 */
	private void registerReceiver() {
		resultCodeReciver = new ResultCodeReciver(this);
		resultCodeReciver.registerReceiver();

		IntentFilter filter = new IntentFilter(RequestType.GET_SINGLE_BOOK_V5.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetSingleBook, filter);

		IntentFilter filterNew = new IntentFilter(RequestType.GET_BOOK_INFO.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetBookInfo, filterNew);

	}

	/**
	 * loginCallback is released only if it was set; the two book receivers are always released.
	 */
	private void unRegisterReceiver() {

		if (loginCallback != null) {
			PersonalLogic.getInstance().unRegisterLoginCallback(this.loginCallback);
		}

		if (resultCodeReciver != null) {
			resultCodeReciver.unregisterReceiver();
		}

		CommunicationsManager.getInstance().unRegisterReceiver(rGetSingleBook);
		CommunicationsManager.getInstance().unRegisterReceiver(rGetBookInfo);

	}

	@Override
	public void addFragment(Fragment f, int... animation) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (animation.length) {
			case 2:
				ft.setCustomAnimations(animation[0], animation[1]);
				break;
			case 4:
				ft.setCustomAnimations(animation[0], animation[1],
						animation[2], animation[3]);
				break;
		}
		// Adds on top of the current fragment rather than replacing it, with the same tag that
		// getFragment and onBackPress look up, and records the change on the back stack.
		ft.add(R.id.main_layout, f, DialogActivity.ADD_CONTENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Back finishes the whole activity, with one exception: a NotifyMessageFragment in
	 * swipe-delete mode only closes the swiped row and consumes the press.
	 */
	private void onBackPress() {
		Fragment backPeeking = getSupportFragmentManager().findFragmentByTag(DialogActivity.ADD_CONTENT_TAG);

		if (backPeeking != null) {
			if (backPeeking instanceof NotifyMessageFragment) {
				NotifyMessageFragment fragment = (NotifyMessageFragment) backPeeking;
				if (fragment.isSwipeDeleteMode()) {
					fragment.closeSwipedListView();
					return;
				}
			} else if (backPeeking instanceof CouponFragmentV5) {
				CouponFragmentV5 fragment = (CouponFragmentV5) backPeeking;
				// The keyboard is hidden before finish so it does not outlive the dialog window.
				fragment.hideKeyboard();

			} else if (backPeeking instanceof SetPasswordFragmentV5) {
				SetPasswordFragmentV5 fragment = (SetPasswordFragmentV5) backPeeking;
				fragment.hideKeyboard();
			}
		}

		finish();
	}

	public Fragment getFragment() {
		return getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
	}

	@Override
	protected void onDestroy() {
		// Removing pending posts stops a delayed reLayout or loading-dialog post from running
		// after destroy.
		unRegisterReceiver();
		mHandler.removeCallbacksAndMessages(null);
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The height comes back to the full scale 500 ms after resume, undoing the 1% shrink made
		// in onPause.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reLayout(h_scale_by_type);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Example: with the default 0.8 scale, a 2000 px tall screen gives 1584 px while paused
		// instead of 1600 px.
		reLayout(h_scale_by_type * 0.99f);
	}

	View rootView;

	/**
	 * Only the height of rootView changes; the width set in onCreate is kept. rootView must
	 * already be inflated, so this may run only after onCreate.
	 */
	private void reLayout(float scale) {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView
				.getLayoutParams();

		params.height = (int) (metrics.heightPixels * scale);
		rootView.setLayoutParams(params);
	}

	@Override
	public void login() {
	}

	public void showToast(String msg) {
		TipsDialogFragmentV5 tipsFragment = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
		tipsFragment.setMsg(msg);

		toast = tipsFragment;
		// An empty tag is used, so this dialog cannot be found by tag later; the toast field is
		// the only handle to it.
		toast.show(getSupportFragmentManager(), "");
	}

	public void showToast(String msg, TipsDialogFragmentV5.OnDissmissCallback callback) {
		TipsDialogFragmentV5 tipsFragment = TipsDialogFragmentV5.newInstance(R.style.KollectDialog, callback);
		tipsFragment.setMsg(msg);

		toast = tipsFragment;
		toast.show(getSupportFragmentManager(), "");
	}

	private ProgressDialog mLoadingDialog;

	/**
	 * The dialog is built once and then reused, so isCancelable takes effect only on the first
	 * call; later calls show it with the setting it was built with.
	 */
	public void showLoadingView(final boolean isCancelable) {
		if (mHandler == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog == null) {
					mLoadingDialog = new ProgressDialog(DialogActivity.this);
					mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
					mLoadingDialog.setCancelable(isCancelable);
				}
				mLoadingDialog.show();
			}
		});
	}

	public void showLoadingView() {
		if (mHandler == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog == null) {
					mLoadingDialog = new ProgressDialog(DialogActivity.this);
					mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
					mLoadingDialog.setCancelable(false);
				}
				mLoadingDialog.show();
			}
		});

	}

	/**
	 * isShowing is read on the calling thread, and the dismiss is posted to the main thread;
	 * nothing happens if no loading dialog was ever created.
	 */
	public void closeLoadingView() {
		if (mHandler == null || mLoadingDialog == null) return;

		if (mLoadingDialog.isShowing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mLoadingDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Handles GET_SINGLE_BOOK_V5 events; START and END are only logged.
	 */
	private BroadcastReceiver rGetSingleBook = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetSingleBookV5 event = (RequestEvent.GetSingleBookV5) intent.getExtras().getSerializable("event");
			SystemManager.getInstance().getCurrentUser();
			String[] split;
			switch (event) {
				case START:
					LogUtil.v(LOGTAG, "rGetSingleBook START");
					break;

				case END:
					LogUtil.v(LOGTAG, "rGetSingleBook END");

					break;

				case SUCCEED:
					LogUtil.v(LOGTAG, "rGetSingleBook SUCCEED");

					// 检查开啟订閱本和租借本，是否已经有获得资料
					String message = intent.getExtras().getString("message");
					boolean FromError = false;
					// A message ending in "_0" marks a result that came from an error path. The
					// last two characters are removed either way, e.g. "X_B7_0" becomes "X_B7".
					if (message.endsWith("_0")) {
						FromError = true; // 来自Error
					}
					// 去订閱后面的0
					message = message.substring(0, message.length() - 2);


					// The shared static flag restricts the reaction to requests this activity
					// started; resetting it to NONE keeps a second broadcast from opening the book
					// again.
					if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {

						if (FromError) {
							MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
							closeLoadingView();

							// In the error path the ids come from CombineIdforOpen, not from the
							// message. Example: "PKG_20002_B9" splits into [PKG, 20002, B9], which
							// rents book B9 under package PKG_20002.
							split = CombineIdforOpen.split("_");
							if (split[0].equalsIgnoreCase("pushbuy")) {
								BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), split[1]);
							} else {
								// For PKG_10001 the book id is at index 2 when the default package
								// is PKG_10001, otherwise at index 3, so the id string needs at
								// least four parts in that case.
								if (message.contains("PKG_10001")) {
									String defPackageFirst = BookShelfLogic.getInstance().getDefaultPackage().first;
									String mall_book_id = "";
									if (defPackageFirst.equalsIgnoreCase("PKG_10001")) {
										mall_book_id = split[2];
									} else {
										mall_book_id = split[3];
									}
									BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), mall_book_id, defPackageFirst);
								} else {
									BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[2], split[0] + "_" + split[1]);
								}
							}

						} else {
							split = message.split("_");

							// The book is opened only when syncBookInfo returns -1; any other
							// result leaves the flag and the loading dialog unchanged.
							if (SyncDataLogic.getInstance().syncBookInfo(split[1], false) == -1) {
								MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
								closeLoadingView();

								// The first part "pushbuy" means a bought book whose id is at
								// index 1; "null" as the first part means no order id, so the book
								// at index 1 is rented with a null package.
								if (!split[0].equalsIgnoreCase("null") && split[0].equalsIgnoreCase("pushbuy")) {
									BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), split[1]);
								} else {
									String orderIdCheck = split[0];
									if (orderIdCheck != null && !orderIdCheck.equalsIgnoreCase("null")) {
										if (message.contains("PKG_10001")) {
											String defPackageFirst = BookShelfLogic.getInstance().getDefaultPackage().first;
											String mall_book_id = "";
											if (defPackageFirst.equalsIgnoreCase("PKG_10001")) {
												mall_book_id = split[2];
											} else {
												mall_book_id = split[3];
											}
											BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), mall_book_id, defPackageFirst);
										} else {
											BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[2], split[0] + "_" + split[1]);
										}
									} else {
										BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[1], null);
									}

								}

							}
						}

					}

					break;

				// Only error code "501" falls back to opening the book from CombineIdforOpen; any
				// other code shows a long error toast.
				case ERROR:

					LogUtil.v(LOGTAG, "rGetSingleBook ERROR");
					String errorcode = intent.getExtras().getString("message");

					if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
						MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
						closeLoadingView();

						if (errorcode.equalsIgnoreCase("501")) {

							split = CombineIdforOpen.split("_");
							if (split[0].equalsIgnoreCase("pushbuy")) {
								BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), split[1]);
							} else {
								String orderIdCheck = split[0];
								if (orderIdCheck != null && !orderIdCheck.equalsIgnoreCase("null")) {
									if (CombineIdforOpen.contains("PKG_10001")) {
										String defPackageFirst = BookShelfLogic.getInstance().getDefaultPackage().first;
										String mall_book_id = "";
										if (defPackageFirst.equalsIgnoreCase("PKG_10001")) {
											mall_book_id = split[2];
										} else {
											mall_book_id = split[3];
										}
										BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), mall_book_id, defPackageFirst);
									} else {
										BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[2], split[0] + "_" + split[1]);
									}
								} else {
									BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[1], null);
								}

							}

						} else {
							Toast myToast1 = Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG);
							myToast1.show();
						}

					}
					break;

			}
		}
	};

	/**
	 * Handles GET_BOOK_INFO events. On success the book is always opened from CombineIdforOpen,
	 * using the same index rules as rGetSingleBook; on error a toast is shown. Both act only while
	 * the shared flag equals BY_DIALOGACTIVITY.
	 */
	private BroadcastReceiver rGetBookInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) intent.getExtras().getSerializable("event");
			SystemManager.getInstance().getCurrentUser();

			String[] split;

			switch (event) {
				case START:
					LogUtil.v(LOGTAG, "rGetBookInfo START");
					break;

				case END:
					LogUtil.v(LOGTAG, "rGetBookInfo END");
					break;

				case SUCCEED:
					LogUtil.v(LOGTAG, "rGetBookInfo SUCCEED");

					if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
						MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;

						closeLoadingView();

						split = CombineIdforOpen.split("_");
						if (split[0].equalsIgnoreCase("pushbuy")) {
							BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), split[1]);
						} else {
							if (CombineIdforOpen.contains("PKG_10001")) {
								String defPackageFirst = BookShelfLogic.getInstance().getDefaultPackage().first;
								String mall_book_id = "";
								if (defPackageFirst.equalsIgnoreCase("PKG_10001")) {
									mall_book_id = split[2];
								} else {
									mall_book_id = split[3];
								}
								BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), mall_book_id, defPackageFirst);
							} else {
								BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), split[2], split[0] + "_" + split[1]);
							}
						}
					}
					break;

				case ERROR:

					LogUtil.v(LOGTAG, "rGetBookInfo ERROR");

					if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
						MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;

						closeLoadingView();

						Toast myToast1 = Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG);
						myToast1.show();
					}
					break;
			}
		}
	};

	@Override
	public Activity getActivity() {
		return DialogActivity.this;
	}

	@Override
	public void finish() {
		// The tips dialog is dismissed before the activity finishes, and the reference is cleared
		// so a second finish call skips it.
		if(toast != null)
		{
			toast.dismiss();
			toast = null;
		}

		super.finish();
	}

	/**
	 * 透过反射将 Activity 的 screenOrientation 重设为未指定 (-1)
	 */
	private boolean fixOrientation() {
		try {
			// Reads the hidden mActivityInfo field of Activity. Any exception, such as the field
			// being absent or access being refused, is printed and returns false without changing
			// anything.
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo o = (ActivityInfo) field.get(this);
			o.screenOrientation = -1;
			field.setAccessible(false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 透过反射呼叫 ActivityInfo.isTranslucentOrFloating 判断目前主题
	 *
	 * @return true 透明或浮动主题 ； false 其他情况或判断失败
	 */
	private boolean isTranslucentOrFloating() {

		boolean result = false;
		try {
			// The internal Window styleable array is read by name, and the static
			// isTranslucentOrFloating method is invoked with a null receiver; any failure leaves
			// the result false.
			int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
					.getField("Window").get(null);
			final TypedArray ta = obtainStyledAttributes(styleableRes);
			Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
					TypedArray.class);
			m.setAccessible(true);
			result = (boolean) m.invoke(null, ta);
			m.setAccessible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
	}

}
