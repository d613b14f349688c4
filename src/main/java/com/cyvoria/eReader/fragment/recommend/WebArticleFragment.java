/*
 * Shows web articles as a multi-column waterfall list, filled from a local cursor loader filtered
 * by the selected article type, while server syncs run through SyncDataLogic. Startup runs
 * onAttach (host cast), then onCreateView, which finds views, builds the adapter, schedules the
 * loader, registers broadcast receivers and requests the newest articles. Sync progress comes back
 * as broadcasts that toggle the paging footer and a retry button. Scrolling to the end while idle
 * pages further articles by offset. Type changes arrive on the Otto bus, which is registered only
 * between onResume and onPause.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.WebArticleWaterfallAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.SelectArticleTypeEvent;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.squareup.otto.Subscribe;

public class WebArticleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, WebArticleWaterfallAdapter.WebArticListener, PLA_AbsListView.OnScrollListener, View.OnClickListener {

	private final String TAG = WebArticleFragment.class.getName();
	public static final int LIMIT = 30;

	protected OnFragmentAction onFragmentAction;
	protected MultiColumnListView bookListV;
	protected View emptyView;
	protected View roorView;
	private View loadingFooter;
	
	private WebArticleWaterfallAdapter mAdapter;
	
	/**
	 * These three fields cache the latest onScroll values so onScrollStateChanged can test for the
	 * end of the list once scrolling stops.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	/**
	 * Set by loadNext and cleared only by the GetWebArticles END broadcast, so at most one page
	 * request is pending at a time.
	 */
	private boolean loadingMore = false;
	
	private boolean isMore = true;
	
	/**
	 * Lets onPause unregister from the bus only when onResume actually registered.
	 */
	private boolean isOttoRegistered = false;
	
	private Button btNewRecommend;
	
	/**
	 * The selected type id. It is overwritten from preferences in init and by onSelectArticleType,
	 * and is read by onCreateLoader and every page sync.
	 */
	private String mCurrentSelectedArticleType = "-1";
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init, so receivers stay registered through the whole view
		// lifetime, including while paused.
		unRegisterReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
        try {
        	// A failed cast is rethrown with a readable message, so a host without
        	// OnFragmentAction fails at attach time.
        	onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		roorView = inflater.inflate(R.layout.fragment_recommend_article, container, false);
		// findView must run before init, because init uses bookListV and btNewRecommend.
		findView();
		init();
		return roorView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		isOttoRegistered = true;
		
		// Runs on every resume, but checkArticleTypeLastUpdateTime only syncs when its time rule
		// allows.
		checkArticleTypeLastUpdateTime();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(isOttoRegistered) {
			BusProvider.getInstance().unregister(this);
		}
		isOttoRegistered = false;
	}
	
	private void checkArticleTypeLastUpdateTime() {
		// 從未更新或距上次更新已滿4小時, 才重取文章類型
		long lastTime = UserPreferencesManager.getInstance().getWebArticleTypeLastUpdateTime();
		// Both times are in seconds, matching what rGetArticleType stores. Integer division
		// truncates: a gap of 14400 s gives 4 and syncs, while 14399 s gives 3 and does not.
		long nowTime = (long)Math.floor(System.currentTimeMillis()/1000);
		if(lastTime == 0 || (nowTime - lastTime)/3600 >= 4) {
			SyncDataLogic.getInstance().syncWebArticleTypes();
		}
	}

	private void findView() {
		bookListV = (MultiColumnListView)roorView.findViewById(R.id.recommend_article_listV);
		emptyView = roorView.findViewById(R.id.recommend_article_empty);
		loadingFooter = roorView.findViewById(R.id.loading);
		btNewRecommend = (Button)roorView.findViewById(R.id.btNewRecommend);
	}

	private void init() {
		// Must be read before startLoader, since onCreateLoader filters by this field.
		mCurrentSelectedArticleType = UserPreferencesManager.getInstance().getWebArticleLastSelectedTypeId();
		
		// The adapter starts with no cursor; onLoadFinished supplies one.
		mAdapter = new WebArticleWaterfallAdapter(getActivity(), null, 0);
		mAdapter.seWebArticListener(this);
		bookListV.setAdapter(mAdapter);
		bookListV.setOnScrollListener(this);
		
		btNewRecommend.setOnClickListener(this);
		
		startLoader();
		
		registerReceiver();
		
		// Reads the type from preferences again, which is the same value just stored in
		// mCurrentSelectedArticleType.
		checkNewRecommend();
	}
	
	private void startLoader() {
		// Posts to the main-thread handler with a 350 ms delay. The isAdded check skips the init
		// if the fragment detached during the wait. Id 0 is the only id the loader callbacks
		// handle.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					getLoaderManager().initLoader(0, null, WebArticleFragment.this);
				}
			}
		}, 350);
	}
	private void restartLoader() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					// restartLoader drops the current loader's data and calls onCreateLoader
					// again, so the new query uses the current type.
					getLoaderManager().restartLoader(0, null, WebArticleFragment.this);
				}
			}
		}, 350);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader cursorLoader = null;
		
		switch (id) {
			case 0:
				// Any id other than 0 returns a null loader.
				cursorLoader = CollectArticleLogic.getInstance().getWebArticlesLoader(mCurrentSelectedArticleType);
				break;
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 0:
				if(emptyView!=null&&bookListV!=null) {
					// A null or empty cursor shows the empty view and hides the list.
					if (cursor != null && cursor.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						bookListV.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						bookListV.setVisibility(View.GONE);
					}
				}
				
				// A closed or null cursor is not swapped in, so the adapter keeps the data it
				// already had.
				if (cursor != null && !cursor.isClosed()) {
					mAdapter.swapCursor(cursor);
				}
				
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case 0:
				if (mAdapter != null) {
					// Drops the adapter's reference before the loader releases its cursor.
					mAdapter.swapCursor(null);
				}
				break;
		}
	}
	
	@Override
	public void onOpenArticleInfo(CursorAdapter adapter, String articleId) {
		// 開啟網摘info
		if (SystemManager.checkNetWorkState(getActivity())) {

			SystemManager.dbgLog("", "打開網摘Info，先擋，直接開書");
			// The info screen is not opened. The call falls through to onOpenArticle, which checks
			// the network again.
			onOpenArticle(adapter, articleId);
		}
	}
	
	@Override
	public void onOpenArticle(CursorAdapter adapter, String articleId) {
		// 開啟網摘
		if( SystemManager.checkNetWorkState(getActivity())) {
			String userId = SystemManager.getInstance().getCurrentUser();
			// The literal 2 is the same value passed to pressLikeArticle and
			// removeCollerctArticle.
			CollectArticleLogic.getInstance().openArticle(userId, articleId, 2, BookLogic.BookSelfType.Web_Article, getActivity());
		}
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		switch (scrollState) {
			case PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Runs only when scrolling reaches idle. Example: first 20, visible 10, total 30
				// gives 30 >= 30, so the next page starts at offset 30 unless a load is pending.
				if (isMore && (firstVisibleItem + visibleItemCount >= totalItemCount) && !loadingMore) {
					loadingFooter.setVisibility(View.VISIBLE);
					loadNext(totalItemCount);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only caches values here, so the load check runs once per stop, not on every scroll
		// frame.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	private void loadNext(final int index) {
		// Set before the one-second delay, so idle events during the wait cannot queue more
		// requests.
		loadingMore = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SyncDataLogic.getInstance().syncWebArticles(index, mCurrentSelectedArticleType);
			}
		}, 1000);
	}
	
	private void checkNewRecommend() {
		String category = UserPreferencesManager.getInstance().getWebArticleLastSelectedTypeId();
		// Uses the overload without an offset, as opposed to the offset-0 calls elsewhere.
		SyncDataLogic.getInstance().syncWebArticles(category);
	}

	private void registerReceiver() {
		// Action strings are the RequestType names; the matching events arrive through
		// CommunicationsManager.
		IntentFilter iGetWebArticleType = new IntentFilter(RequestType.GET_WEB_ARTICLE_TYPES.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetArticleType, iGetWebArticleType);
		
		IntentFilter iGetWebArticleList = new IntentFilter(RequestType.GET_WEB_ARTICLE.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetWebArticles, iGetWebArticleList);
	}

	private void unRegisterReceiver() {
		CommunicationsManager.getInstance().unRegisterReceiver(rGetArticleType);
		CommunicationsManager.getInstance().unRegisterReceiver(rGetWebArticles);
	}
	
	private BroadcastReceiver rGetArticleType = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras carry the event enum under "event" and a text under "message". Only SUCCEED
			// changes state here.
			RequestEvent.GetWebArticleTypes event = (RequestEvent.GetWebArticleTypes) intent.getExtras().getSerializable("event");
			String message = intent.getExtras().getString("message");

			switch (event) {
				case START:
					Log.v(TAG, "GetWebArticleTypes START");
					break;

				case END:
					Log.v(TAG, "GetWebArticleTypes END");
					break;

				case SUCCEED:
					Log.v(TAG, "GetWebArticleTypes SUCCEED");
					// 404 時不記錄更新時間
					if(!message.equals("404")) {
						long nowTime = (long)Math.floor(System.currentTimeMillis()/1000);
						UserPreferencesManager.getInstance().setWebArticleTypeLastUpdateTime(nowTime);
					}
					break;

				case ERROR:
					Log.v(TAG, "GetWebArticleTypes ERROR: "+message);
					break;

				case TIMEOUT:
					Log.v(TAG, "GetWebArticleTypes TIMEOUT");
					break;

				default:
					Log.v(TAG, "GetWebArticleTypes default");
					break;
			}
		}
	};
	
	private BroadcastReceiver rGetWebArticles = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetWebArticles event = (RequestEvent.GetWebArticles) intent.getExtras().getSerializable("event");
			String message = intent.getExtras().getString("message");

			switch (event) {
				case START:
					Log.v(TAG, "GetWebArticles START");
					// A new request resets the button text to the "more new articles" string.
					setLoadNewRecommendBtnText(R.string.more_new_article_btn);
					break;

				case END:
					Log.v(TAG, "GetWebArticles END");
					// END clears the paging lock and hides the footer. A later idle scroll can
					// page again.
					loadingMore = false;
					loadingFooter.setVisibility(View.GONE);
					break;

				case SUCCEED:
					Log.v(TAG, "GetWebArticles SUCCEED");
					break;

				case ERROR:
					Log.v(TAG, "GetWebArticles ERROR: "+message);
					// ERROR and TIMEOUT show the button with failure text. Clicking it runs
					// onClick's re-fetch.
					setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
					btNewRecommend.setVisibility(View.VISIBLE);
					break;

				case TIMEOUT:
					Log.v(TAG, "GetWebArticles TIMEOUT");
					setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
					btNewRecommend.setVisibility(View.VISIBLE);
					break;

				default:
					Log.v(TAG, "GetWebArticles default");
					break;
			}
		}
	};
	
	private BroadcastReceiver rGetWebArticleLastest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btNewRecommend:
				// The click re-checks the type refresh, syncs from offset 0 for the current type,
				// requeries after the loader delay and hides the button.
				checkArticleTypeLastUpdateTime();
				// 點選不是 更多, 而是重取Type
				SyncDataLogic.getInstance().syncWebArticles(0, mCurrentSelectedArticleType);
				restartLoader();
				btNewRecommend.setVisibility(View.GONE);
				break;
		}
	}
	
	@Override
	public void onLikeArticle(CursorAdapter adapter, String articleId, boolean isLike) {
		if (SystemManager.checkNetWorkState(getActivity())) {
			// Liking needs a network connection and a stored session. Without a login the user
			// only gets a toast.
			boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
			if (isLogin) {
				String userId = SystemManager.getInstance().getCurrentUser();
				CollectArticleLogic.getInstance().pressLikeArticle(userId, articleId, 2);
			}
			else {
				Toast.makeText(getActivity(), "請登入使用更多功能", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onKollectArticle(CursorAdapter adapter, String articleId, boolean isCollect) {
		if( SystemManager.checkNetWorkState(getActivity())) {
			boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
			if (isLogin) {
				// isCollect true means the article is already collected, so this path removes it.
				if (isCollect) {
					// 取消收藏
					final ProgressDialog mLoadingDialog = new ProgressDialog(getActivity());
					// The dialog is cancelable, so both callbacks check isShowing before
					// dismissing.
					mLoadingDialog.setCancelable(true);
					mLoadingDialog.show();
					String userId = SystemManager.getInstance().getCurrentUser();
					CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 2, getActivity(), new CollectArticleLogic.DeleteArticlesListener() {
						@Override
						public int getBookLogShelf() {
							// Tells the removal logic which log shelf web articles belong to.
							return BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Web_Article);
						}

						@Override
						public void deleteSuccess(String articleId, int articleType) {
							if (mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
						}
						
						@Override
						public void deleteFail(String articleId, int articleType) {
							if (mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
						}
					});
				}
				else {
					
					// The collect animation plays once, and the persisted flag stops repeats. The
					// host must be a MainActivityEx for this cast.
					if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
						((MainActivityEx) getActivity()).collectArticleAnimation();
						UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
					}
					
					String userId = SystemManager.getInstance().getCurrentUser();
					CollectArticleLogic.getInstance().startCollectWebArticle(userId, articleId, BookLogic.BookSelfType.Web_Article);
				}
			}
			else {
				Toast.makeText(getActivity(), "請登入使用更多功能", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	private void setLoadNewRecommendBtnText(int stringId) {
		// Broadcasts can arrive after detach, and getResources needs an attached fragment, so the
		// text update is skipped then.
		if(isAdded()) {
			String btnValue = getResources().getString(stringId);
			btNewRecommend.setText(btnValue);
		}
	}
	
	/*---------------------------------------*
	 * Otto
	 *---------------------------------------*/
	@Subscribe
	public void onSelectArticleType(SelectArticleTypeEvent event) {
		if (event != null && event instanceof SelectArticleTypeEvent) {
			// Only event type 0 is handled; other types are ignored.
			if (event.getEventType() == 0) {

				// Re-selecting the current type skips the resync and loader rebuild, keeping the
				// list as is.
				if (!mCurrentSelectedArticleType.equals(event.getArticleTypeId())) { // 有差異才做動作, 以免refresh loader
					
					mCurrentSelectedArticleType = event.getArticleTypeId();
					
					SyncDataLogic.getInstance().syncWebArticles(0, mCurrentSelectedArticleType);
					// Destroying first makes the delayed initLoader build a new loader with the
					// new type. Calling initLoader alone would reuse the old query.
					getLoaderManager().destroyLoader(0);
					startLoader();
				}
				
				// Posted, so the button is hidden on the next main-loop pass, even when the type
				// did not change.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						btNewRecommend.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
