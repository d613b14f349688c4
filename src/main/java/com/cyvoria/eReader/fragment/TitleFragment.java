/*
 * Drives the title bar at the top of the main screen. It shows the current shelf's icon and title,
 * badges for pending downloads, push messages and read-later items, a spinning sync indicator
 * while the app updates, and a rent-over alert. Counts and list data come from cursor loaders
 * keyed by the Monitor ids: onLoadFinished stores each count in a field and calls the matching
 * refresh method, which sets visibility and badge text. Login and logout events, and an
 * "APP_UPDATE_STATUS" local broadcast, either re-run those loaders or toggle the sync and menu
 * icons. On the web and recommended article shelves the title becomes a picker of article types;
 * the choice is saved in user preferences and posted on the event bus.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.adapter.ArticleTypeListAdapter;
import com.cyvoria.eReader.adapter.ArticleTypeListAdapter.ArticleTypeListListener;
import com.cyvoria.eReader.adapter.DownloadListCursorAdapter;
import com.cyvoria.eReader.adapter.PushListCursorAdapter;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic.LoginCallback;
import com.cyvoria.eReader.business.logic.PersonalLogic.LoginEvent;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragment;
import com.cyvoria.eReader.fragment.notify.NotifyMsgFragment;
import com.cyvoria.eReader.fragment.recommend.RecommendArticleFragment;
import com.cyvoria.eReader.fragment.recommend.WebArticleFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragment;
import com.cyvoria.eReader.fragment.setting.VipDetailFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.SelectArticleTypeEvent;
import com.cyvoria.eReader.view.NotifyDialogView;
import com.cyvoria.eReader.view.NotifyDownloadListView;
import com.cyvoria.eReader.view.QuickPopupView;

public class TitleFragment extends BaseFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = TitleFragment.class.getSimpleName();
	private RelativeLayout rootLayout;
	private Button title_menu_count, notify_download_count_TxV, notifyCount_Btn,
			download_Btn;
	private RelativeLayout notify_progress_Layout;
	private LinearLayout syncLayout;

	private LinearLayout rentOverAlert;
	private ImageView titleHami, syncIcon;
	private ImageView titleIcon;
	private TextView titleTv, editTitleTv;

	private Button btnSelectAll;

	private LinearLayout titleLayout;
	private QuickPopupView articltTypePopup, download_popup;
	private ArticleTypeListAdapter webArticleTypeListAdapter;
	private ArticleTypeListAdapter vipArticleTypeListAdapter;
	private ImageView titleArrowIv;
	private RelativeLayout editModeLayout;

	/**
	 * isPad is cached once per view creation. isViewCreate turns true at the end of init and gates
	 * setTitleState and switchTitleStatus, which may be called before the views exist.
	 */
	private boolean isPad, isViewCreate;
	private LoginCallback loginCallback;
	private Handler mHandler;
	/**
	 * Set by refreshTitleAndClickEventFormArticleType; showArticleTypeList opens the popup only
	 * while this is true.
	 */
	private boolean mIsCanShowArticleTypeDialog = false;

	private NotifyDialogView pushMsg_dialog;

	protected NotifyDownloadListView downloadListView;

	/**
	 * Loader ids, each handled by a case in onCreateLoader and onLoadFinished. MonitorDownload and
	 * MonitorPushMessage are started only on pads.
	 */
	private static final int MonitorDownload = 1, MonitorPushMessage = 2,
			MonitorDownloadCount = 3, MonitorPushMessageCount = 4;
	private static final int MonitorWebArticleTypes = 5;
	private static final int MonitorRecommendArticleTypes = 6;

	/**
	 * The download adapter is created only on pads, so every use in the loader callbacks checks
	 * for null first.
	 */
	private DownloadListCursorAdapter downloadListCursorAdapter;
	private PushListCursorAdapter pushListCursorAdapter;

	/**
	 * type is replaced on every setTitleState call. menuIconResId and menuTitle are kept only when
	 * that call arrives before the view exists, so init can apply them later.
	 */
	private BookSelfType type;
	private int menuIconResId;
	private String menuTitle;

	/**
	 * The select-all tool bar button appears only on the Collect_Article shelf and is removed from
	 * layout (GONE) everywhere else.
	 */
	private void setSelectAllVisible() {

		if (type == BookSelfType.Collect_Article) {
			btnSelectAll.setVisibility(View.VISIBLE);
		} else {
			btnSelectAll.setVisibility(View.GONE);
		}

	}

	/**
	 * olddownloadCount is the last download count shown. refreshDownloadLayout plays the bump
	 * animation only when the count grows: going from 2 to 3 animates, going from 3 to 2 does not.
	 */
	private int olddownloadCount = 0;
	private int downloadCount = 0;
	private int pushMessageCount = 0;
	private int readLaterCount = 0;
	private static final int MonitorReadLaterCount = 7;

	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Reacts to app update status broadcasts. Any status other than APP_UPDATEING hides the sync
	 * spinner and rechecks the rent alert. It then shows the menu icon again, but only if no
	 * downloads are pending. While the app is updating, the menu icon is hidden.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("APP_UPDATE_STATUS")) {
				String status = intent.getStringExtra("appUpdateState");
				if (!SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
					if (syncLayout != null) {
						syncLayout.setVisibility(View.GONE);
						checkRentOver();
					}

					// With downloads pending, refreshDownloadLayout shows the progress area in
					// place of the menu icon, so the icon stays hidden here.
					if (downloadCount <= 0) {
						if (titleHami != null) {
							titleHami.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (titleHami != null) {
						titleHami.setVisibility(View.GONE);
					}
				}
			}
		}
	};



	/**
	 * The listener runs when the select-all button is clicked; if none is set, the click does
	 * nothing.
	 */
	public void setSelectAllListener(final SelectAllListener listener) {
		this.selectAllListener = listener;
	}

	private SelectAllListener selectAllListener;

	public interface SelectAllListener {
		public abstract void selectAll();
	}




	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The read-later count is reloaded on resume only when the saved menu category is one of
		// these two values. The restart is posted through mHandler, which onCreateView creates, so
		// it runs after the current message.
		String lastMenuCateGory = BookShelfLogic.getInstance().getLastMenuPrefCategory();
		if (lastMenuCateGory.equals("-12")
				|| lastMenuCateGory.equals("-2")) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					getLoaderManager().restartLoader(MonitorReadLaterCount, null, TitleFragment.this);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must be inflated before findView and init, since both look up child views in
		// rootLayout.
		super.onCreateView(inflater, container, savedInstanceState);
		rootLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_title_hb4, container, false);
		isPad = SystemManager.getInstance().isPad();
		mHandler = new Handler();

		// The adapters are built first because init starts the article-type loaders whose cursors
		// are swapped into them. findView must run before init, which uses the found views.
		initArticleTypeListAdapter();
		findView();
		init();
		registerReceiver();

		// The callback is kept in a field so onDestroyView can unregister the same instance.
		PersonalLogic.getInstance().registerLoginCallback(
				loginCallback = new LoginCallback() {

					@Override
					public void onReceive(LoginEvent event, int checkType) {
						if (event == LoginEvent.LOGIN_SUCCESS
								|| LoginEvent.LOGOUT == event) {

							// After login or logout, restartLoader re-queries the count loaders so
							// the badges reflect the new user. On pads it also re-queries the list
							// loaders. The work is posted through the handler made on the main
							// thread.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									getLoaderManager().restartLoader(
											MonitorDownloadCount, null,
											TitleFragment.this);
									getLoaderManager().restartLoader(
											MonitorPushMessageCount, null,
											TitleFragment.this);
									getLoaderManager().restartLoader(
											MonitorReadLaterCount, null,
											TitleFragment.this);
									if (isPad) {
										getLoaderManager().restartLoader(
												MonitorDownload, null,
												TitleFragment.this);
										getLoaderManager().restartLoader(
												MonitorPushMessage, null,
												TitleFragment.this);
									}
								}
							});

							// After 500 ms the saved article-type selection is re-read into both
							// adapters. On an article shelf the title is then refreshed and the
							// event is posted, with 0 for web and 1 for recommended, the same
							// codes the item click listeners use.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									resetArticleTypeSelected();
									if (type == BookSelfType.Web_Article) {
										refreshTitleAndClickEventFormArticleType();
										sendSelectArticleTypeEvent(0);
									} else if (type == BookSelfType.Recommend_Article) {
										refreshTitleAndClickEventFormArticleType();
										sendSelectArticleTypeEvent(1);
									}
								}
							}, 500);
						}
					}
				});
		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		// Unregistering both the login callback and the receiver keeps them from touching views
		// after they are destroyed.
		if (loginCallback != null) {
			PersonalLogic.getInstance().unRegisterLoginCallback(loginCallback);
		}
		unregisterReceiver();
		super.onDestroyView();
	}

	/**
	 * Only the APP_UPDATE_STATUS action is listened for, through LocalBroadcastManager, so only
	 * broadcasts sent inside this app through that manager reach mReceiver.
	 */
	public void registerReceiver() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		IntentFilter filter = new IntentFilter();
		filter.addAction("APP_UPDATE_STATUS");

		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}

	public void unregisterReceiver() {
		// The guard covers the case where registerReceiver never ran, leaving the manager null.
		if (mLocalBroadcastManager != null && mReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
	}

	private void findView() {
		btnSelectAll = (Button) rootLayout.findViewById(R.id.tool_bar_select_all);
		btnSelectAll.setOnClickListener(this);

		notifyCount_Btn = (Button) rootLayout
				.findViewById(R.id.notifyCount_Btn);
		title_menu_count = (Button) rootLayout
				.findViewById(R.id.title_menu_count);
		notify_progress_Layout = (RelativeLayout) rootLayout
				.findViewById(R.id.notify_progress_Layout);
		download_Btn = (Button) rootLayout.findViewById(R.id.notify_btn);
		notify_download_count_TxV = (Button) rootLayout
				.findViewById(R.id.notify_download_count_TxV);

		titleIcon = (ImageView) rootLayout.findViewById(R.id.title_icon);
		titleTv = (TextView) rootLayout.findViewById(R.id.title_tv);
		editTitleTv = (TextView) rootLayout.findViewById(R.id.edit_title_tv);
		editModeLayout = (RelativeLayout) rootLayout
				.findViewById(R.id.edit_title_mode);
		// Returning true consumes every touch on the edit-mode overlay, so taps do not fall
		// through to the title controls under it while editing.
		editModeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		syncLayout = (LinearLayout) rootLayout.findViewById(R.id.menu_sync);

		syncIcon = (ImageView) rootLayout.findViewById(R.id.menu_sync_ic);

		// Deferred through the view's message queue so the tip state is applied after the view is
		// laid out.
		rootLayout.post(new Runnable() {

			@Override
			public void run() {
				refreshTip(rootLayout);
			}
		});

		rentOverAlert = (LinearLayout) rootLayout
				.findViewById(R.id.layoutRentOver);
		rentOverAlert.setOnClickListener(this);

		titleLayout = (LinearLayout) rootLayout.findViewById(R.id.title_layout);
		titleLayout.setOnClickListener(this);
		titleArrowIv = (ImageView) rootLayout
				.findViewById(R.id.title_arrow_img);

		titleHami = (ImageView) rootLayout.findViewById(R.id.title_hami);

	}

	/**
	 * Shows or hides the slide tip image and text according to the saved flag. When shown, it
	 * starts the image's background, which must be an AnimationDrawable for the cast to succeed.
	 */
	private void refreshTip(View rootLayout) {
		if (BookShelfLogic.getInstance().loadShowSlideTip()) {
			View iv = rootLayout.findViewById(R.id.title_tip_iv);
			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
			}
			View v = rootLayout.findViewById(R.id.title_tip_text);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
				AnimationDrawable backgroundAnimation = (AnimationDrawable) iv
						.getBackground();
				backgroundAnimation.start();
			}
		} else {
			View iv = rootLayout.findViewById(R.id.title_tip_iv);
			if (iv != null) {
				iv.setVisibility(View.GONE);
			}
			View v = rootLayout.findViewById(R.id.title_tip_text);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	private void init() {

		// Both the menu button and the settings button route to onClick, which tells them apart by
		// view id.
		rootLayout.findViewById(R.id.title_menu).setOnClickListener(this);
		rootLayout.findViewById(R.id.title_book_setting).setOnClickListener(
				this);
		notifyCount_Btn.setOnClickListener(this);

		// initLoader reuses an existing loader and its last result when the view is recreated.
		// restartLoader, used on login and resume, forces a new query instead.
		getLoaderManager().initLoader(MonitorDownloadCount, null, this);
		getLoaderManager().initLoader(MonitorPushMessageCount, null, this);
		getLoaderManager().initLoader(MonitorReadLaterCount, null, this);


		title_menu_count.setOnClickListener(this);
		notifyCount_Btn.setVisibility(View.INVISIBLE);
		notify_progress_Layout.setVisibility(View.GONE);
		notify_download_count_TxV.setOnClickListener(this);
		download_Btn.setOnClickListener(this);

		// Called before any count has loaded, so readLaterCount is still 0 and the badge starts
		// hidden.
		refreshCollectLayout();
		titleHami.setOnClickListener(this);

		/** 平板需要使用的物件 */
		if (isPad) {

			// On pads the notification dialog is sized from the screen: 90% of the width and 80%
			// of the height, so a 1280x800 screen gives 1152x640 pixels.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			int popupWidth = (int) (metrics.widthPixels * 0.75);
			int popupheight = (int) (metrics.heightPixels * 0.5);
			downloadListCursorAdapter = new DownloadListCursorAdapter(
					getActivity(), null, CursorAdapter.FLAG_AUTO_REQUERY, true);
			getLoaderManager().initLoader(MonitorDownload, null, this);

			int dialogWidth = (int) (metrics.widthPixels * 0.9);
			int dialogheight = (int) (metrics.heightPixels * 0.8);

			Fragment pushListView = new NotifyMsgFragment();
			// If the notifyMsgFragment view already sits inside a parent, that parent is reused as
			// the dialog. Otherwise a new dialog is built around a fresh NotifyMsgFragment.
			if (pushMsg_dialog == null) {
				Fragment fragment = getFragmentManager().findFragmentById(R.id.notifyMsgFragment);
				if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != null) {
					pushMsg_dialog = (NotifyDialogView) (fragment.getView().getParent());
				} else {
					pushMsg_dialog = new NotifyDialogView(getActivity(), pushListView, dialogWidth, dialogheight);
					pushMsg_dialog.setCanceledOnTouchOutside(true);
					pushMsg_dialog.setTitle("通知中心");
				}
			}

		}
		// Applies a title that setTitleState cached before the view existed. menuTitle is non-null
		// only in that case.
		isViewCreate = true;
		if (isViewCreate && menuTitle != null) {
			setTitleState(menuIconResId, menuTitle, type);
		}

		// The initial sync state is read for the current user. While updating, the spinning sync
		// icon replaces both the menu icon and the download progress area.
		boolean isUpdating = SyncDataLogic.AppUpdateState.APP_UPDATEING.equals(
				SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser()));

		if (isUpdating) {
			titleHami.setVisibility(View.GONE);
			notify_progress_Layout.setVisibility(View.GONE);
			syncLayout.setVisibility(View.VISIBLE);
			Animation a = AnimationUtils.loadAnimation(getActivity(),
					R.anim.rotate_infinite);
			syncIcon.startAnimation(a);
		} else {
			titleHami.setVisibility(View.VISIBLE);
			notify_progress_Layout.setVisibility(View.GONE);
			syncLayout.setVisibility(View.GONE);
		}

		// The article-type loaders run on all devices, so the title picker has data whenever an
		// article shelf is shown.
		getLoaderManager().initLoader(MonitorWebArticleTypes, null, this);
		getLoaderManager().initLoader(MonitorRecommendArticleTypes, null, this);


		// Runs after setTitleState so the rent alert reflects the shelf type just applied.
		checkRentOver();
	}

	@Override
	public void onClick(View v) {
		// Each branch is chosen by the clicked view's id. title_menu and title_hami take the same
		// action.
		int tag = v.getId();
		if (tag == R.id.title_menu) {
			// Opening the menu also saves the slide tip as seen, so refreshTip hides it from now
			// on.
			Log.v(TAG, "title_menu");
			MainActivityEx main = (MainActivityEx) getActivity();
			main.openMenu();
			BookShelfLogic.getInstance().saveShowSlideTip(false);
			refreshTip(getView());
		} else if (tag == R.id.title_book_setting || tag == R.id.notifyCount_Btn) {

			// The settings press is logged. Pads open DialogActivity with Type 0 and close the
			// menu; phones push a SettingFragment with slide-in and slide-out animations.
			BookLogManager.getInstance().savePressSettingBtnLog();
			/** 平板寫法是要呼叫Dialog 的方式 */
			if (SystemManager.getInstance().isPad()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("Type", 0);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), DialogActivity.class);
				getActivity().startActivity(intent);
				((MainActivityEx) getActivity()).closeMenu();
			} else {
				// 添加設定頁
				SettingFragment f = new SettingFragment();
				// 添加開啟動畫
				MainActivityEx main = (MainActivityEx) getActivity();
				main.addFragment(f, R.anim.right_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.right_out);
			}


		} else if (tag == R.id.notify_download_count_TxV || tag == R.id.notify_btn) {
				/** 平板寫法是要呼叫popup 的方式 */
			if (isPad) {
				// Pads show the download list in a popup anchored to the download button; phones
				// push a full NotifyDownloadFragment that slides up from the bottom.
				showDownloadPopUp();
			}else{
				/** Notify Download */
				Fragment f = new NotifyDownloadFragment();
				MainActivityEx main = (MainActivityEx) getActivity();
				main.addFragment(f, R.anim.bottom_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.bottom_out);
			}

		} else if (tag == R.id.layoutRentOver) {
			// Pads open DialogActivity with Type 3; phones push VipDetailFragment. Either way, the
			// press is then recorded for the current user.
			if (isPad) {
				// 平板使用Dialog
				Intent i = new Intent();
				Bundle bun = new Bundle();
				bun.putInt("Type", 3);
				i.putExtras(bun);
				i.setClass(getActivity(), DialogActivity.class);
				getActivity().startActivity(i);
				((MainActivityEx) getActivity()).closeMenu();
			} else {
				MainActivityEx main = (MainActivityEx) getActivity();
				VipDetailFragment f = new VipDetailFragment();
				main.addFragment(f, R.anim.right_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.right_out);
			}
			String userId = SystemManager.getInstance().getCurrentUser();
			UserPreferencesManager.getInstance().setIsUnRentPress(userId, true);
		} else if (tag == R.id.tool_bar_select_all) {
			// Delegates to the listener set by setSelectAllListener, if any.
			if (selectAllListener != null)
				selectAllListener.selectAll();
		} else if (tag == R.id.title_layout) {
			// The popup opens only when the picker is enabled and the content is an article
			// fragment.
			showArticleTypeList();
		} else if (tag == R.id.title_hami) {
			Log.v(TAG, "title_hami");
			MainActivityEx main = (MainActivityEx) getActivity();
			main.openMenu();
			BookShelfLogic.getInstance().saveShowSlideTip(false);
			refreshTip(getView());
		}
	}

	/**
	 * The popup is 75% of the screen width and 50% of its height, and the list inside is 10 pixels
	 * smaller each way and centered. On 1280x800 that gives a 960x400 popup and a 950x390 list.
	 */
	private void showDownloadPopUp() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int popupWidth = (int) (metrics.widthPixels * 0.75);

		int popupheight = (int) (metrics.heightPixels * 0.5);
		Fragment	fragment = getFragmentManager().findFragmentById(R.id.notifyDownloadPadFragment);
		// When the pad download fragment is already added, the existing list view is detached by
		// clearing its parent, since a view can have only one parent. Otherwise a new list view is
		// made.
		if (fragment != null && fragment.isAdded())
		{
			((LinearLayout) downloadListView.getParent()).removeAllViews();
		}else
		{
			 downloadListView = new NotifyDownloadListView(getActivity());
		}

		// A new popup is built on every call and shown below the download button with an upward
		// arrow.
		download_popup = new QuickPopupView(getActivity(),
				QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, true, popupWidth, popupheight);
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(popupWidth - 10,popupheight - 10);
		 params.gravity = Gravity.CENTER;
		 download_popup.setRootView(downloadListView, params, R.drawable.notify_popup_bg);

		download_popup.setOutsideTouchable(true);
		download_popup.setFocusable(true);

		download_popup.setArrowUpImageResource(R.drawable.arrow_up);
		download_popup.showAt(download_Btn);	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Maps each loader id to its query. The article-type loaders come back typed more loosely
		// and are cast to CursorLoader. An unknown id returns null.
		CursorLoader cursorLoader = null;
		switch (id) {
		case MonitorDownload:

			cursorLoader = DownloadLogic.getInstance()
					.getMonitorDownloadingCursorLoader(getActivity());
			break;
		case MonitorPushMessage:
			cursorLoader = DownloadLogic.getInstance()
					.getMonitorPushMessageCursorLoader(getActivity());
			break;
		case MonitorDownloadCount:
			cursorLoader = DownloadLogic.getInstance()
					.getMonitorDownloadCountCursorLoader(getActivity());
			break;
		case MonitorPushMessageCount:
			cursorLoader = DownloadLogic.getInstance()
					.getMonitorPushMessageCountCursorLoader(getActivity());
			break;
		case MonitorWebArticleTypes:
			cursorLoader = (CursorLoader) BookShelfLogic.getInstance()
					.getWebArticleCategoriesLoader();
			break;
		case MonitorRecommendArticleTypes:
			cursorLoader = (CursorLoader) BookShelfLogic.getInstance()
					.getVIPArticleCategoriesLoader();
			break;
		case MonitorReadLaterCount:
			cursorLoader = BookShelfLogic.getInstance()
					.getMonitorReadLaterListCount(getActivity());
			break;
		default:
			break;
		}

		// Throttling to 100 ms limits how often bursts of data changes are delivered back to
		// onLoadFinished.
		if (cursorLoader != null) {
			cursorLoader.setUpdateThrottle(100);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, so the fields and badges keep their previous values.
		if (cursor == null) {
			return;
		}
		switch (loader.getId()) {
		case MonitorDownload:
			// On pads, an empty download list closes the open download popup before the cursor is
			// swapped in.
			if (cursor.getCount() < 1 && isPad) {

				if (download_popup != null) {
					download_popup.dismiss();
				}
			}
			if (downloadListCursorAdapter != null) {
				downloadListCursorAdapter.swapCursor(cursor);
			}
			break;
		case MonitorPushMessage:
			// pushMsg_dialog exists only on pads, where init creates it, hence the isPad check
			// before dismissing.
			if (cursor.getCount() < 1 && isPad) {

				pushMsg_dialog.dismiss();
			}
			if (pushListCursorAdapter != null) {
				pushListCursorAdapter.swapCursor(cursor);
			}
			break;
		case MonitorDownloadCount:
			// Count cursors carry their value in the first row's "count" column. An empty cursor
			// leaves the old count but still refreshes the layout.
			if (cursor.moveToFirst()) {
				int countIndex = cursor.getColumnIndex("count");
				downloadCount = cursor.getInt(countIndex);
			}
			refreshDownloadLayout();
			break;
		case MonitorPushMessageCount:
			if (cursor.moveToFirst()) {
				int countIndex = cursor.getColumnIndex("count");
				pushMessageCount = cursor.getInt(countIndex);
			}
			refreshPushLayout();
			break;
		case MonitorWebArticleTypes:
			// The cursor is always swapped into the adapter, but the title is redrawn only when a
			// WebArticleFragment is showing, so other shelves keep their own titles.
			if (webArticleTypeListAdapter != null) {
				webArticleTypeListAdapter.swapCursor(cursor);

				Fragment currentFragment = ((MainActivityEx) getActivity())
						.getCurrentContentFragment();
				if (currentFragment instanceof WebArticleFragment) {
					refreshTitleAndClickEventFormArticleType();
				}
			}
			break;

		case MonitorRecommendArticleTypes:
			// Same rule as the web types, for the recommended shelf and its fragment.
			if (vipArticleTypeListAdapter != null) {
				vipArticleTypeListAdapter.swapCursor(cursor);

				Fragment currentFragment = ((MainActivityEx) getActivity())
						.getCurrentContentFragment();
				if (currentFragment instanceof RecommendArticleFragment) {
					refreshTitleAndClickEventFormArticleType();
				}
			}
			break;
		case MonitorReadLaterCount:
			if (cursor.moveToFirst()) {
				int countIndex = cursor.getColumnIndex("count");
				readLaterCount = cursor.getInt(countIndex);
			}
			refreshCollectLayout();
			break;

		default:
			break;
		}
	}

	/**
	 * Public hook that re-evaluates the read-later badge, for example after the trial status
	 * changes.
	 */
	public void refreshUI() {
		refreshCollectLayout();
	}

	/**
	 * The badge shows only when the count is positive, the activity shows the read-later layout
	 * and the user is not on trial. Text is capped, so 42 shows "42" and 150 shows "99+". The raw
	 * count is passed to the activity in every case.
	 */
	private void refreshCollectLayout() {
		boolean isTrial = PersonalLogic.getInstance().isTrialUser();
		if (readLaterCount > 0 && ((MainActivityEx) getActivity()).isShowReadLaterLayout() && !isTrial) {
			title_menu_count.setVisibility(View.VISIBLE);

			title_menu_count.setText(""
					+ ((readLaterCount > 99) ? "99+" : readLaterCount));
		} else {
			title_menu_count.setVisibility(View.INVISIBLE);
		}
		((MainActivityEx) getActivity()).refreshReadLaterCount(readLaterCount);
	}

	private void refreshPushLayout() {


		// INVISIBLE rather than GONE keeps the badge's space, so the title layout does not shift
		// when the count reaches zero. Text is capped at "99+" as for read-later.
		if (pushMessageCount > 0) {
			notifyCount_Btn.setVisibility(View.VISIBLE);

			notifyCount_Btn.setText(""
					+ ((pushMessageCount > 99) ? "99+" : pushMessageCount));
		} else {
			notifyCount_Btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The count text is always updated. The layout then takes one of three states: updating,
	 * downloads pending, or idle.
	 */
	private void refreshDownloadLayout() {
		notify_download_count_TxV.setText("" + downloadCount);

		boolean isUpdating = SyncDataLogic.AppUpdateState.APP_UPDATEING.equals(
				SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser()));

		// The update state takes precedence; even with downloads pending, only the sync spinner is
		// shown.
		if (isUpdating) {
			syncLayout.setVisibility(View.VISIBLE);
			titleHami.setVisibility(View.GONE);
			notify_progress_Layout.setVisibility(View.GONE);
			Animation a = AnimationUtils.loadAnimation(getActivity(),
					R.anim.rotate_infinite);
			syncIcon.startAnimation(a);
		} else {
			if (downloadCount > 0) {
				syncLayout.setVisibility(View.GONE);
				titleHami.setVisibility(View.GONE);
				notify_progress_Layout.setVisibility(View.VISIBLE);
				if (downloadCount > olddownloadCount) {
					Animation a = AnimationUtils.loadAnimation(getActivity(),
							R.anim.count_notify);
					notify_download_count_TxV.startAnimation(a);
				}
				olddownloadCount = downloadCount;
			} else {
				syncLayout.setVisibility(View.GONE);
				titleHami.setVisibility(View.VISIBLE);
				notify_progress_Layout.setVisibility(View.GONE);
				// Resetting to 0 makes the next nonzero count animate, for example 0 to 1.
				olddownloadCount = 0;

			}
		}


	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursors held by the list adapters. Count loaders need nothing here because
		// their values were copied into int fields.
		switch (loader.getId()) {
		case MonitorDownload:
			if (downloadListCursorAdapter != null) {
				downloadListCursorAdapter.swapCursor(null);
			}
			break;
		case MonitorPushMessage:
			if (pushListCursorAdapter != null) {
				pushListCursorAdapter.swapCursor(null);
			}
			break;
		case MonitorWebArticleTypes:
			if (webArticleTypeListAdapter != null) {
				webArticleTypeListAdapter.swapCursor(null);
			}
			break;
		case MonitorRecommendArticleTypes:
			if (vipArticleTypeListAdapter != null) {
				vipArticleTypeListAdapter.swapCursor(null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the shelf type, icon and title. Before the view exists, only type is applied, and the
	 * icon and title wait for init.
	 */
	public void setTitleState(int resid, String title,
			BookSelfType currentBookSelfType) {
		type = currentBookSelfType;
		if (!isViewCreate) {
			menuIconResId = resid;
			menuTitle = title;
		} else {
			// Article shelves take their title from the selected article type. Other shelves show
			// the given text with no picker arrow, and showArticleTypeList still checks the
			// content fragment before opening.
			if (currentBookSelfType == BookSelfType.Recommend_Article
					|| currentBookSelfType == BookSelfType.Web_Article) {
				refreshTitleAndClickEventFormArticleType();
			} else {
				titleTv.setText(title);
				titleArrowIv.setVisibility(View.GONE);
			}

			titleIcon.setBackgroundResource(resid);

			// Both of these depend on the newly set type.
			checkRentOver();
			setSelectAllVisible();
		}

	}

	/**
	 * The rent alert can show only on the Cloud or Recommend_Book shelves while a session exists.
	 * Even then, BookShelfLogic's rent-title flag decides.
	 */
	public void checkRentOver() {

		if ((type == BookSelfType.Cloud || type == BookSelfType.Recommend_Book)
				&& (UserPreferencesManager.getInstance().isSessionExist())) {
			rentOverAlert
					.setVisibility(BookShelfLogic.getInstance()
							.isShowRentTitle() ? View.VISIBLE : View.GONE);
		} else {
			rentOverAlert.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before the view exists. title must be non-null, because it is compared with
	 * equals.
	 */
	public void switchTitleStatus(boolean isEditMode, String title) {
		if (isViewCreate) {
			if (isEditMode) {
				// An empty title yields the edit prefix followed by the current title text.
				// Otherwise the given title is shown as is.
				if (title.equals("")) {
					editTitleTv.setText("編輯-" + titleTv.getText().toString());
				} else {
					editTitleTv.setText(title);
				}
				editTitleTv.setVisibility(View.VISIBLE);
				editModeLayout.setVisibility(View.VISIBLE);
				// Edit mode hides the slide tip and the read-later badge. Leaving edit mode
				// restores them through refreshTip and refreshCollectLayout.
				rootLayout.findViewById(R.id.title_tip_iv).setVisibility(
						View.GONE);
				rootLayout.findViewById(R.id.title_tip_text).setVisibility(
						View.GONE);
				rootLayout.findViewById(R.id.title_menu_count).setVisibility(
						View.GONE);

			} else {
				editTitleTv.setVisibility(View.GONE);
				editModeLayout.setVisibility(View.GONE);
				refreshTip(rootLayout);
				refreshCollectLayout();
			}
		}
	}

	/**
	 * Reports the update state by reading the sync spinner's visibility, which this class keeps in
	 * step with SyncDataLogic.
	 */
	public boolean checkUpdateing() {
		return syncLayout.getVisibility() == View.VISIBLE;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setSelectAllStatus(boolean isSelected) {
		btnSelectAll.setSelected(isSelected);
	}

	/**
	 * Opens the article-type picker under the title. It dismisses any popup still open, then binds
	 * the adapter that matches the current content fragment.
	 */
	private void showArticleTypeList() {
		Fragment currentFragment = ((MainActivityEx) getActivity())
				.getCurrentContentFragment();
		if ((mIsCanShowArticleTypeDialog)
				&& (currentFragment instanceof RecommendArticleFragment || currentFragment instanceof WebArticleFragment)) {

			if (articltTypePopup != null && articltTypePopup.isShowing()) {
				articltTypePopup.dismiss();
			}

			int typeCount;
			if (currentFragment instanceof RecommendArticleFragment) {
				typeCount = vipArticleTypeListAdapter.getCount();
			} else {
				typeCount = webArticleTypeListAdapter.getCount();
			}

			// Each row is 47dp. Pads show at most 5 rows in a 480dp-wide popup, phones at most 7
			// in a 160dp one, and the popup adds 30dp. For example, 10 types on a phone give 7
			// rows: a 329dp list in a 359dp popup.
			int rowHeightOfDp = 47;
			int popupWidth, popupHeight, listViewHeight, showTypeCount;
			if (SystemManager.getInstance().isPad()) {
				showTypeCount = (typeCount > 5) ? 5 : typeCount;
				listViewHeight = rowHeightOfDp * showTypeCount;
				popupWidth = SystemManager.getInstance().convertDpToPixel(480);
				popupHeight = SystemManager.getInstance().convertDpToPixel(
						30 + (rowHeightOfDp * showTypeCount));
				listViewHeight = SystemManager.getInstance().convertDpToPixel(rowHeightOfDp * showTypeCount);
			} else {
				showTypeCount = (typeCount > 7) ? 7 : typeCount;
				listViewHeight = rowHeightOfDp * showTypeCount;
				popupWidth = SystemManager.getInstance().convertDpToPixel(160);
				popupHeight = SystemManager.getInstance().convertDpToPixel(
						30 + (rowHeightOfDp * showTypeCount));
				listViewHeight = SystemManager.getInstance().convertDpToPixel(rowHeightOfDp * showTypeCount);
			}
			articltTypePopup = new QuickPopupView(titleLayout.getContext(),
					QuickPopupView.QuickOrientation.VERTICAL,
					QuickPopupView.QuickPositionPriority.DOWN, true, popupWidth,
					popupHeight);

			View popupView = LayoutInflater.from(titleLayout.getContext())
					.inflate(R.layout.article_type_list_layout, null);
			ListView mListView = (ListView) popupView
					.findViewById(R.id.article_type_list_view);
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.height = listViewHeight;
			mListView.setLayoutParams(params);

			// Reloads the saved selection before binding so the highlighted row matches the stored
			// type id.
			resetArticleTypeSelected();

			if (currentFragment instanceof RecommendArticleFragment) {
				mListView.setAdapter(vipArticleTypeListAdapter);
				// Scrolls the list so the selected row is visible when the popup opens.
				mListView.setSelection(vipArticleTypeListAdapter
						.getCurrentSelectPosition());
			} else {
				mListView.setAdapter(webArticleTypeListAdapter);
				mListView.setSelection(webArticleTypeListAdapter
						.getCurrentSelectPosition());
			}
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			articltTypePopup.setArrowUpImageResource(R.drawable.arrow_up);
			articltTypePopup.setRootView(popupView);
			articltTypePopup.setOutsideTouchable(true);
			articltTypePopup.setFocusable(true);
			articltTypePopup.showAt(titleLayout, QuickPopupView.QuickPosition.BOTTOM);

		}
	}

	/**
	 * Both adapters start with no cursor; the MonitorWebArticleTypes and
	 * MonitorRecommendArticleTypes loaders fill them later.
	 */
	private void initArticleTypeListAdapter() {
		webArticleTypeListAdapter = new ArticleTypeListAdapter(getActivity(),
				null);
		resetArticleTypeSelected();
		webArticleTypeListAdapter
				.setArticleTypeListListener(new ArticleTypeListListener() {

					@Override
					public void onItemClick(String selectId, String selectName) {
						// Choosing the type already saved only closes the popup. A different id is
						// saved, the title is refreshed and the event is posted with 0 for web.
						articltTypePopup.dismiss();
						if (!selectId.equals(UserPreferencesManager
								.getInstance()
								.getWebArticleLastSelectedTypeId())) {
							UserPreferencesManager.getInstance()
									.setWebArticleLastSelectedTypeId(selectId);
							refreshTitleAndClickEventFormArticleType();
							sendSelectArticleTypeEvent(0);
						}
					}
				});

		vipArticleTypeListAdapter = new ArticleTypeListAdapter(getActivity(),
				null);
		resetArticleTypeSelected();
		vipArticleTypeListAdapter
				.setArticleTypeListListener(new ArticleTypeListListener() {

					@Override
					public void onItemClick(String selectId, String selectName) {
						// Same rule as the web list, using the VIP preference, with 1 for
						// recommended.
						articltTypePopup.dismiss();
						if (!selectId.equals(UserPreferencesManager
								.getInstance()
								.getVipArticleLastSelectedTypeId())) {
							UserPreferencesManager.getInstance()
									.setVipArticleLastSelectedTypeId(selectId);
							refreshTitleAndClickEventFormArticleType();
							sendSelectArticleTypeEvent(1);
						}
					}
				});
	}

	/**
	 * Pushes the saved type ids into both adapters; setCurrentSelectPosition is given the id as
	 * well.
	 */
	private void resetArticleTypeSelected() {

		if (webArticleTypeListAdapter != null) {
			webArticleTypeListAdapter.setCurrentSelectPosition(UserPreferencesManager
					.getInstance().getWebArticleLastSelectedTypeId());
			webArticleTypeListAdapter.setCurrentSelectId(UserPreferencesManager
					.getInstance().getWebArticleLastSelectedTypeId());
		}
		if (vipArticleTypeListAdapter != null) {
			vipArticleTypeListAdapter.setCurrentSelectPosition(UserPreferencesManager
					.getInstance().getVipArticleLastSelectedTypeId());
			vipArticleTypeListAdapter.setCurrentSelectId(UserPreferencesManager
					.getInstance().getVipArticleLastSelectedTypeId());
		}
	}

	/**
	 * The event carries the article kind passed by the caller (0 web, 1 recommended) plus the
	 * currently selected id and name.
	 */
	private void sendSelectArticleTypeEvent(int articleType) {
		BusProvider.getInstance().post(new SelectArticleTypeEvent(articleType,
				getCurrentSelectArticleTypeId(),
				getCurrentSelectArticleTypeName()));
	}

	/**
	 * With no selected name, the default title is shown, and the picker is enabled only if the
	 * matching adapter has rows. With a name, the picker is always enabled, and a selected id of
	 * "-1" still falls back to the default title.
	 */
	private void refreshTitleAndClickEventFormArticleType() {
		String title = getCurrentSelectArticleTypeName();
		int typeCount = 0;
		if ("".equals(title)) {
			title = getDefaultArticleTitle();

			if (type == BookSelfType.Recommend_Article
					&& vipArticleTypeListAdapter != null) {
				typeCount = vipArticleTypeListAdapter.getCount();
			} else if (type == BookSelfType.Web_Article
					&& webArticleTypeListAdapter != null) {
				typeCount = webArticleTypeListAdapter.getCount();
			}

			if (typeCount == 0) {
				mIsCanShowArticleTypeDialog = false;
				titleArrowIv.setVisibility(View.GONE);
			} else {
				mIsCanShowArticleTypeDialog = true;
				titleArrowIv.setVisibility(View.VISIBLE);
			}

		} else {
			if (type == BookSelfType.Recommend_Article
					&& vipArticleTypeListAdapter != null) {
				if (vipArticleTypeListAdapter.getCurrentSelectId().equals("-1")) {
					title = getDefaultArticleTitle();
				}
			} else if (type == BookSelfType.Web_Article
					&& webArticleTypeListAdapter != null) {
				if (webArticleTypeListAdapter.getCurrentSelectId().equals("-1")) {
					title = getDefaultArticleTitle();
				}
			}
			mIsCanShowArticleTypeDialog = true;
			titleArrowIv.setVisibility(View.VISIBLE);
		}
		titleTv.setText(title);

	}

	/**
	 * Recommended shelves prefix the VIP article string with a literal character. Every other type
	 * uses the web article string.
	 */
	private String getDefaultArticleTitle() {
		String title;
		if (type == BookSelfType.Recommend_Article) {
			title = "輯" + getActivity().getResources().getString(R.string.slide_menu_vip_article);
		} else {
			title = getActivity().getResources().getString(R.string.slide_menu_web_article);
		}
		return title;
	}

	/**
	 * Returns "" unless the type is an article shelf with its adapter built. Callers treat "" as
	 * no selection.
	 */
	private String getCurrentSelectArticleTypeName() {
		String title = "";
		if (type == BookSelfType.Recommend_Article
				&& vipArticleTypeListAdapter != null) {
			title = vipArticleTypeListAdapter.getCurrentSelectName();

		} else if (type == BookSelfType.Web_Article
				&& webArticleTypeListAdapter != null) {
			title = webArticleTypeListAdapter.getCurrentSelectName();

		}
		return title;
	}

	/**
	 * Mirrors getCurrentSelectArticleTypeName for the id, returning "" under the same conditions.
	 */
	private String getCurrentSelectArticleTypeId() {
		String id = "";
		if (type == BookSelfType.Recommend_Article
				&& vipArticleTypeListAdapter != null) {
			id = vipArticleTypeListAdapter.getCurrentSelectId();

		} else if (type == BookSelfType.Web_Article
				&& webArticleTypeListAdapter != null) {
			id = webArticleTypeListAdapter.getCurrentSelectId();

		}
		return id;
	}

}
