/*
 * Shows the push-message centre as a swipeable list fed by two cursor loaders: one supplies the
 * message rows for the adapter, the other a count, and whichever result arrives last decides
 * whether the delete-all button shows. A sparse boolean array tracks which rows are swiped open,
 * so that opening one row closes the rest. Scrolling closes all open rows and turns swiping off
 * until the list is idle again. The header back button and the system back press both go through
 * exitFragment, and buy or rent taps either act at once or first fetch the book's data while a
 * loading view shows.
 */
package com.cyvoria.eReader.fragment.setting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.SwipePushListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class NotifyMessageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener, SwipePushListCursorAdapter.PushListClickCallback {

	// config
	private static final int MonitorPushMessage = 1;
	private static final int MonitorPushMessageCount = 2;

	// ui
	private LinearLayout rootLayout;
	private SwipeListView pushItemListView;
	private SwipePushListCursorAdapter swipePushListCursorAdapter;
	/**
	 * Set by both loaders in onLoadFinished, so it holds the value from whichever loader reported
	 * last.
	 */
	int pushMessageCount = 0;
	Button mDeleteAll;

	// swipe
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

	//ga
	String ga_category = "";
	String ga_action = "";
	
	@Override
	public void onResume() {
		super.onResume();
	}



	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent drops the root's XML layout params, which is why
		// MATCH_PARENT is set by hand on the next line.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_message, null);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 將底層任何觸碰事件全部攔截
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 吞掉事件
				return true;
			}
		});

		TextView header = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		header.setText("訊息中心");

		LinearLayout leftheader = ((LinearLayout) rootLayout.findViewById(R.id.btGoBack));
		leftheader.setOnClickListener(v -> exitFragment());

		// INVISIBLE rather than GONE keeps the back button's space in the header, so the title
		// does not shift.
		if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
			leftheader.setVisibility(View.INVISIBLE);
		}

		ga_category = getString(R.string.category_setting) + "_" + getString(R.string.category_message);
		
		// 刪除全部
		mDeleteAll = ((Button) rootLayout.findViewById(R.id.btDeleteAll));
		mDeleteAll.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the right-hand "delete" button acts; the left-hand one just lets the dialog
				// close. Confirming logs the analytics event and then asks PersonalLogic to delete
				// the stored push messages.
				new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, "是否要清空所有訊息", "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {}
					
					@Override
					public void onRightBtnOnClick() {
						ga_action = getString(R.string.action_remove_all);
						HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
						PersonalLogic.getInstance().deletePushMessage();
					}
				}).show();
			}
		});
		
		
		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// findView must run before init, because init installs listeners and the adapter on
		// pushItemListView.
		findView();
		init();
		// Binding the callback to the view lifecycle owner removes it when this view is destroyed,
		// so back presses stop reaching a fragment that has gone.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				exitFragment();
			}
		});
	}

	/**
	 * A MainActivityV5 host is told to close the message centre first. Then a DialogActivity host
	 * is finished outright, and any other host pops its back stack.
	 */
	private void exitFragment() {
		if (getActivity() != null && (getActivity() instanceof MainActivityV5)) {
			((MainActivityV5) getActivity()).closePushMsgCenter();
		}

		// Unlike the null check above, requireActivity throws IllegalStateException if the
		// fragment is no longer attached.
		if(requireActivity() instanceof DialogActivity){
			requireActivity().finish();
		}else {
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	private void findView() {
		pushItemListView = (SwipeListView) rootLayout.findViewById(R.id.pushItemListView);
		// The list shows this image in place of rows whenever the adapter reports no items.
		pushItemListView.setEmptyView((ImageView) rootLayout.findViewById(R.id.push_empty_view));
	}

	private void init() {

		swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();

		pushItemListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {
				LogUtil.i("SwipeListView", "onOpened, position : " + position);

				int size = swipeOpenStatusSparseBooleanArray.size();
				for (int i = 0; i < size; i++) {
					int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
					boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);

					LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
					if (opened) {
						LogUtil.i("SwipeListView", "close : " + rowToClose);
						pushItemListView.closeAnimate(rowToClose);
					}
				}
				swipeOpenStatusSparseBooleanArray.put(position, true);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				LogUtil.i("SwipeListView", "onClosed, position : " + position);

				swipeOpenStatusSparseBooleanArray.delete(position);
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				LogUtil.i("SwipeListView", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
			}

			@Override
			public void onClickBackView(int position) {
				LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
			}
		});

		pushItemListView.setOnScrollListener(this);

		// The adapter starts with no cursor; onLoadFinished swaps the message cursor in.
		swipePushListCursorAdapter = new SwipePushListCursorAdapter(getActivity(), null, MonitorPushMessage);
		swipePushListCursorAdapter.setOnAdapterAction(this);
		swipePushListCursorAdapter.setPushListClickCallback(this);
		pushItemListView.setAdapter(swipePushListCursorAdapter);
		// initLoader reuses an existing loader with the same id, for example after the view is
		// recreated, instead of starting a new query. Both loaders report back to this fragment.
		LoaderManager.getInstance(this).initLoader(MonitorPushMessage, null, this);
		LoaderManager.getInstance(this).initLoader(MonitorPushMessageCount, null, this);

		registerReceiver();
	}

	public boolean isSwipeDeleteMode() {
		return swipeOpenStatusSparseBooleanArray.size() > 0;
	}

	public void closeSwipedListView() {
		closeAllSwipedListViewItems(pushItemListView);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		switch (id) {
		case MonitorPushMessage:
			cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCursorLoader(getActivity());
			break;

		case MonitorPushMessageCount:
			cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
			break;
		}

		if (cursorLoader != null) {
			cursorLoader.setUpdateThrottle(1000L); // 每 1秒最多允許 Run 一次 loader
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// moveToFirst is false for an empty cursor. An empty result therefore leaves the adapter's
		// cursor, pushMessageCount and the button's visibility as they were.
		if (c != null && c.moveToFirst()) {
			switch (loader.getId()) {
			case MonitorPushMessage:
				if (swipePushListCursorAdapter != null) {
					// swapCursor, unlike changeCursor, does not close the old cursor; the loader
					// owns and closes its previous data.
					swipePushListCursorAdapter.swapCursor(c);
				}
				// The row count of the message cursor; the count loader's "count" column may
				// overwrite it when that result arrives.
				pushMessageCount = c.getCount();
				break;

			case MonitorPushMessageCount:
				pushMessageCount = c.getInt(c.getColumnIndex("count"));
				break;
			}

			// Example: a count of 3 makes the delete-all button visible, while 0 removes it from
			// the layout with GONE.
			if (pushMessageCount > 0) {
				mDeleteAll.setVisibility(View.VISIBLE);
			} else {
				mDeleteAll.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the message cursor is held by the adapter, so it is the only one that needs
		// releasing on reset.
		switch (loader.getId()) {
		case MonitorPushMessage:
			if (swipePushListCursorAdapter != null) {
				swipePushListCursorAdapter.swapCursor(null);
			}
			break;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public boolean enableEditMode() {
		return false;
	}

	@Override
	public void selectedAll(boolean selectedAll) {

	}

	@Override
	public void showSeriesBook(View view, View bookTitleView, View bookImageMarkView, String contentId, OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener dismissListener, boolean usePopupWindow, int columnWidthM, int columnWidthS, AdapterExtraData extraData) {

	}

	@Override
	public void openBookOrInfo(View view, String contentId, AdapterExtraData extraData) {
		
	}

	@Override
	public void openArticleOrInfo(View view, String contentId, int type, AdapterExtraData extraData) {
		SystemManager.dbgLog("", "openArticleOrInfo");
	}

	@Override
	public void swipeViewDeleteBook(String contentId) {
		// Closes open rows at once but refreshes the adapter only after 200 ms, posted on the list
		// view's message queue.
		closeAllSwipedListViewItems(pushItemListView);
		pushItemListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
				if (swipePushListCursorAdapter != null) {
					swipePushListCursorAdapter.notifyDataSetChanged();
				}
			}
		}, 200);
	}

	@Override
	public void swipeViewUnSubscriptionBook(String contentId) {

	}

	@Override
	public void swipeViewDeleteArticle(String contentId, int type) {
		
	}

	@Override
	public void swipeViewEditBook(String contentId) {

	}

	/**
	 * Besides closing open rows, this sets the swipe mode back to left-only, which turns swiping
	 * on again after a touch scroll set it to none.
	 */
	protected void closeAllSwipedListViewItems(SwipeListView listView) {
		if (listView != null) {
			listView.closeOpenedItems();
		}

		if (listView != null) {
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
			listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
	}

	private void registerReceiver() {

	}

	private void unRegisterReceiver() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (SCROLL_STATE_IDLE == scrollState) {
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");

			pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);

		} else if (SCROLL_STATE_FLING == scrollState) {
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");

		} else if (SCROLL_STATE_TOUCH_SCROLL == scrollState) { // 掃滑時

			closeAllSwipedListViewItems(pushItemListView);

			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
			pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);

		} else {
			LogUtil.w("onScrollStateChanged", "???");
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClickPushBuyBook(String contentId) {
		if(isBookInfoComplete(contentId)){
			// 購買書籍
			BookLogic.getInstance().clickPushBuyBook(((OnFragmentAction) getActivity()), contentId);
		}else{
			if (getActivity() != null && (getActivity() instanceof MainActivityV5)){
				// The combined id is "pushbuy_" plus the content id, for example "pushbuy_A1" for
				// id "A1". On MainActivityV5 it is a static field; on DialogActivity it is an
				// instance field.
				MainActivityV5.CombineIdforOpen = "pushbuy" + "_" + contentId;
				MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY;
				((MainActivityV5) getActivity()).showLoadingView(true);
			}else if (getActivity() != null && (getActivity() instanceof DialogActivity)){
				((DialogActivity) getActivity()).CombineIdforOpen = "pushbuy" + "_" + contentId;
				MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY;
				((DialogActivity) getActivity()).showLoadingView(true);
			}
			showLoadingView();
			List<String> newSubscribeBookIdList = new ArrayList<>();
			newSubscribeBookIdList.add(contentId);
			// "pushbuy" is the same prefix used in the combined id above, and the list holds just
			// this one book id.
			SyncDataLogic.getInstance().getSingleBookV5("pushbuy", newSubscribeBookIdList);
		}
	}

	@Override
	public void onClickPushRentBook(String contentId, String type) {
		if(isBookInfoComplete(contentId)){
			// 租借書籍
			BookLogic.getInstance().clickPushRentBook(((OnFragmentAction) getActivity()), contentId, type);
		}else{
			if (getActivity() != null && (getActivity() instanceof MainActivityV5)){
				MainActivityV5.CombineIdforOpen = type + "_" + contentId;
				MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY;
				((MainActivityV5) getActivity()).showLoadingView(true);
			}else if (getActivity() != null && (getActivity() instanceof DialogActivity)){
				((DialogActivity) getActivity()).CombineIdforOpen = type + "_" + contentId;
				MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY;
				((DialogActivity) getActivity()).showLoadingView(true);
			}
			showLoadingView();
			List<String> newSubscribeBookIdList = new ArrayList<>();
			newSubscribeBookIdList.add(contentId);
			SyncDataLogic.getInstance().getSingleBookV5(type, newSubscribeBookIdList);
		}
	}
	/**
	 * Both checks must pass: the book id must exist in BookDBManager, and BookLogic must return
	 * info for the current user. The database check runs first and short-circuits.
	 */
	private boolean isBookInfoComplete(String bookId){
		//檢查本地是否有這本書的書籍資訊
		String currentUserId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().isBookIdExist(bookId) && BookLogic.getInstance().getBookInfo(currentUserId, bookId) != null;
	}

	/**
	 * Hosts other than MainActivityV5 and DialogActivity, or a detached fragment, get no loading
	 * view.
	 */
	private void showLoadingView() {
		if (getActivity() != null && (getActivity() instanceof MainActivityV5)) {
			((MainActivityV5) getActivity()).showLoadingView(true);
		} else if (getActivity() != null && (getActivity() instanceof DialogActivity)) {
			((DialogActivity) getActivity()).showLoadingView(true);
		}
	}

	/**
	 * Mirrors showLoadingView, with the same two host types and the same silent no-op for other
	 * hosts.
	 */
	private void closeLoadingView() {
		if (getActivity() != null && (getActivity() instanceof MainActivityV5)) {
			((MainActivityV5) getActivity()).closeLoadingView();
		} else  if (getActivity() != null && (getActivity() instanceof DialogActivity)) {
			((DialogActivity) getActivity()).closeLoadingView();
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap, so the user must pick one of the
	 * two buttons. The left button only dismisses it, while the right one opens WebLoginActivity.
	 */
	private void showLoginAdvice(){
		String message = getActivity().getString(R.string.kbook_alert_no_login);
		
		KollectDialogFragment dialog= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialog.setTitle(getActivity().getString(R.string.kbook_alert)+"\n\n"+message);
		dialog.setCancelable(false);
		/* 取消 */
		dialog.setLeftButton(getActivity().getString(R.string.reader_button_no), new View.OnClickListener() {				
			@Override
			public void onClick(View v) { dialog.dismiss(); }
		});
		/* 確定 */
		dialog.setRightButton("確定", new View.OnClickListener() {				
			@Override
			public void onClick(View v) { 
				dialog.dismiss(); 

				Intent intent = new Intent();

				// The host is read once into a local, and every later step in this handler uses
				// that reference.
				final FragmentActivity fatherActivity = getActivity();
				// On pads, login starts from the application context, and any host other than
				// MainActivityV5 is finished.
				if (SystemManager.getInstance().isPad()) {
					intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
					fatherActivity.startActivity(intent);
					if ( !(fatherActivity instanceof MainActivityV5) )
						fatherActivity.finish();
				} else {
					// On phones, a MainActivityV5 host also closes the message centre and pops its
					// back stack, much as exitFragment does.
					intent.setClass(getActivity(), WebLoginActivity.class);
					fatherActivity.startActivity(intent);

					if (fatherActivity instanceof MainActivityV5){
						((MainActivityV5) fatherActivity).closePushMsgCenter();
						fatherActivity.getSupportFragmentManager().popBackStack();

					}
				}
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "KollectDialogFragment");
	}

}
