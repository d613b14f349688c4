/*
 * Shows recommended articles in a multi-column list fed by a cursor loader over the local
 * database, filtered by the selected article type, and triggers the syncs that fill that database.
 * Requests go out through SyncDataLogic on view creation, on scrolling to the end, on the refresh
 * button and on a type change. Their progress comes back as broadcasts to three receivers
 * registered with CommunicationsManager, which toggle the loading footer and the refresh button.
 * Loader id 0 re-queries and swaps its cursor into the adapter. Type selections arrive on the Otto
 * bus only between onResume and onPause, and open, like and collect actions all pass network,
 * session and trial-user checks first.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.app.Activity;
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
import com.cyvoria.eReader.adapter.RecommendArticleWaterfallAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.SelectArticleTypeEvent;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.squareup.otto.Subscribe;

/**
 * Acts as its own loader callback, adapter listener, scroll listener and click handler, so all of
 * these share the fields below.
 */
public class RecommendArticleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, RecommendArticleWaterfallAdapter.RecommendArticListener, PLA_AbsListView.OnScrollListener, View.OnClickListener {
	
	private final String TAG = RecommendArticleFragment.class.getName();
	
	protected OnFragmentAction onFragmentAction;
	protected View roorView;
	protected MultiColumnListView bookListV;
	private RecommendArticleWaterfallAdapter mAdapter;
	protected View emptyView;
	private View loadingFooter;
	protected Toast mToast;
	/**
	 * Blocks a second page request while one is pending; loadNext sets it and only the END
	 * broadcast of the article request clears it.
	 */
	private boolean loadingMore = false;
	/**
	 * Guards unregister, since Otto raises an exception when asked to unregister an object it does
	 * not hold.
	 */
	private boolean isOttoRegistered = false;
	/**
	 * Cached by onScroll so that onScrollStateChanged, which gets no positions, can tell whether
	 * the end of the list is showing.
	 */
	private int totalItemCount;
	private int firstVisibleItem;
	private int visibleItemCount;
	/**
	 * Page size for scroll paging; the refresh and type-change requests pass the same 30 as a
	 * literal.
	 */
	public final static int LIMIT = 30;
	private boolean isMore = true;
	private Button btNewRecommend;
	
	/**
	 * Replaced in init by the saved selection before the first loader is created, since
	 * onCreateLoader reads it.
	 */
	private String mCurrentSelectedArticleType = "-1"; 

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances registerReceiver, which init calls from onCreateView.
		unRegisterReceiver();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		roorView = inflater.inflate(R.layout.fragment_recommend_article, container, false);		
		// Must run before init, which uses the list and the button found here.
		findView();
		init();		
		return roorView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so type selections made while this screen is hidden are
		// not received.
		BusProvider.getInstance().register(this);
		isOttoRegistered = true;
		// Runs on every resume, so a stale type list is refreshed even without user action.
		checkArticleTypeLastUpdateTime();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(isOttoRegistered)
			BusProvider.getInstance().unregister(this);
		isOttoRegistered = false;
	}
	
	private void checkArticleTypeLastUpdateTime(){
		long lastTime = UserPreferencesManager.getInstance().getVipArticleTypeLastUpdateTime();
		// Times are in whole seconds, the unit also stored by rGetArticleType. A stored 0 means
		// never synced. Otherwise integer hours decide: last 1000 and now 15400 gives 14400/3600 =
		// 4, so a sync starts, while now 15399 gives 3 and nothing happens.
		long nowTime = (long) Math.floor(System.currentTimeMillis() / 1000);
		if(lastTime == 0 || ((nowTime - lastTime) / 3600) >= 4){
			SyncDataLogic.getInstance().syncSelectionRecommendArticleTypes();		
		}
	}

	private void findView() {
		bookListV = (MultiColumnListView) roorView.findViewById(R.id.recommend_article_listV);
		emptyView = roorView.findViewById(R.id.recommend_article_empty);
		loadingFooter = roorView.findViewById(R.id.loading);
		btNewRecommend = (Button) roorView.findViewById(R.id.btNewRecommend);
	}
	
	private void init() {
		mCurrentSelectedArticleType = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();
		// Starts with no cursor; rows appear only once onLoadFinished swaps one in.
		mAdapter = new RecommendArticleWaterfallAdapter(getActivity(), null, 0);
		mAdapter.setRecommendArticListener(this);
		bookListV.setAdapter(mAdapter);
		bookListV.setOnScrollListener(this);
		btNewRecommend.setOnClickListener(this);
		startLoader();

		// Registered before checkNewRecommend so that the broadcasts of that request are caught.
		registerReceiver();
		checkNewRecommend();
	}
	
	private void startLoader(){
		// The loader starts 350 ms later, and the isAdded check skips it if the fragment has been
		// detached in the meantime.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				if(isAdded())
					getLoaderManager().initLoader(0, null, RecommendArticleFragment.this);			
			}
		}, 350);
	}
	
	/**
	 * Unlike initLoader, restartLoader drops any existing loader's data and runs a fresh query, so
	 * newly synced rows show.
	 */
	private void restartLoader(){
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				if(isAdded())
					getLoaderManager().restartLoader(0, null, RecommendArticleFragment.this);			
			}
		}, 350);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader cursorLoader = null;
		// Only id 0 is served; any other id gets a null loader.
		switch (id) {
		case 0:
			cursorLoader = CollectArticleLogic.getInstance().getVIPArticlesLoader(mCurrentSelectedArticleType);
			break;

		default:
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()){
		case 0:
			// Shows the empty view when the cursor is null or has no rows, and the list otherwise.
			if(emptyView != null && bookListV != null){
				if(cursor != null && cursor.getCount() > 0){
					emptyView.setVisibility(View.GONE);
					bookListV.setVisibility(View.VISIBLE);				
				}else{
					emptyView.setVisibility(View.VISIBLE);
					bookListV.setVisibility(View.GONE);
				}
			}	
			// swapCursor does not close the old cursor, which stays with the loader that produced
			// it.
			if(cursor != null && !cursor.isClosed()){
				mAdapter.swapCursor(cursor);
			}	
			break;
		}	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()){
		case 0:
			// 當 Loader 要 Reset 時
			if(mAdapter != null)
				mAdapter.swapCursor(null);
			break;	
		}			
	}
	
	@Override
	public void onOpenArticleInfo(CursorAdapter adapter, String recommendId, String bookId) {
		onOpenArticle(adapter, recommendId, bookId);
	}

	private BroadcastReceiver rGetSelectionRecommend = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetRecommendArticle requestEvent = (RequestEvent.GetRecommendArticle) intent
					.getExtras().getSerializable("event");
			String msg = intent.getExtras().getString("message");
			switch (requestEvent) {
			case START:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE START");
				// START only changes the button text; the button is shown only on ERROR, TIMEOUT
				// or a positive count.
				RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.more_new_article_btn);
				break;
			case END:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE END");
				// Clearing the flag and hiding the footer here is what allows the next
				// scroll-triggered page.
				loadingMore = false;
				loadingFooter.setVisibility(View.GONE);
				break;
			case SUCCEED:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE SUCCEED");
				break;
			case ERROR:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE ERROR: "+msg);
				// Shows the button with a failure text so the user can retry through onClick.
				RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
				btNewRecommend.setVisibility(View.VISIBLE);
				break;
			case TIMEOUT:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE TIMEOUT");
				RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
				btNewRecommend.setVisibility(View.VISIBLE);
				break;
			default:
				Log.v(TAG, "GET_RECOMMEND_ARTICLE default");
				break;
			}
		}
	};

	
	@Override
	public void onOpenArticle(CursorAdapter adapter, String recommendId, String bookId) {	
		// Proceeds if the article is downloaded or collected, since those can be opened without a
		// connection, or if the network is up; otherwise the tap does nothing.
		String userId = SystemManager.getInstance().getCurrentUser();
		boolean isCollected = CollectArticleLogic.getInstance().isArticleCollected(userId, recommendId, 1);
		boolean isDownloaded = DownloadLogic.getInstance().isBookDownloaded(bookId);
		if(isDownloaded || isCollected || SystemManager.checkNetWorkState(getActivity())){
			boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
			if(isLogin){
				// A logged-in trial user gets the rent dialog (true); a user with no session gets
				// the login dialog (false).
				if(PersonalLogic.getInstance().isTrialUser()){
					showIntroDlg(true);
				}else{			
					if (CollectArticleLogic.getInstance().isArticleCollecting(userId, recommendId, 1)) {
						// The earlier toast is cancelled first so repeated taps do not queue
						// several toasts.
						if (mToast != null)
							mToast.cancel();
						mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting),Toast.LENGTH_SHORT);
						mToast.show();
					}else{
						CollectArticleLogic.getInstance().openArticle(userId, recommendId, 1, BookLogic.BookSelfType.Recommend_Article, getActivity());
					}
				}
			}else{
				showIntroDlg(false);
			}
		}
	}
	
	/**
	 * isLogin selects both the title and the left-button action: true goes to the month package,
	 * false to login. The click then dismisses the dialog.
	 */
	private void showIntroDlg(final boolean isLogin) {
		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(getString(isLogin ? R.string.intro_rent_title : R.string.intro_login_title));
		dialogFragment.setLeftButton(getString(isLogin ? R.string.intro_rent_btn : R.string.intro_login_btn), new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				if(isLogin){
					SystemManager.getInstance().addToMonthPkgURI(getActivity());
				}else{
					PersonalLogic.getInstance().startLogin(getActivity());
				}
				dialogFragment.dismiss();
			}
		});
		dialogFragment.show(getFragmentManager(), KollectDialogFragment.class.getSimpleName());
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		switch (scrollState) {
		case 0:
			// Fires when scrolling settles in state 0 with the end visible: first 20 plus 10
			// visible against 30 items asks for offset 30. With first 10 the sum is 20, which is
			// below 30, so nothing is requested.
			if (isMore && (firstVisibleItem + visibleItemCount >= totalItemCount)
					&& !loadingMore) {
				SystemManager.dbgLog(TAG, "去讀取");
				loadingFooter.setVisibility(View.VISIBLE);
				loadNext(totalItemCount);
			}
		}		
	}
	
	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	private void loadNext(final int index) {
		// The flag is set at once and the request sent 1 s later, so further scroll stops in that
		// second cannot start a duplicate.
		loadingMore = true;
		Handler mhandler = new Handler();
		mhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SyncDataLogic.getInstance().syncSelectionRecommendArticle(index, LIMIT, false, mCurrentSelectedArticleType);
			}
		}, 1000);
	}
	
	private void checkNewRecommend(){
		String userId = SystemManager.getInstance().getCurrentUser();
		// Sends the newest local id for this user; the SUCCEED reply carries a count in its
		// message, which rGetSelectionLastest turns into the new-articles button.
		String recommendId = BookDBManager.getInst().getSelectionLastestId(userId);
		SyncDataLogic.getInstance().syncSelectionLastest(recommendId, mCurrentSelectedArticleType);
	}
	
	private BroadcastReceiver rGetArticleType = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetRecommendArticleTypes requestEvent = (RequestEvent.GetRecommendArticleTypes) intent
					.getExtras().getSerializable("event");
			String msg = intent.getExtras().getString("message");
			switch (requestEvent) {
			case START:
				Log.v(TAG, "GetRecommendArticleTypes START");
				break;
			case END:
				Log.v(TAG, "GetRecommendArticleTypes END");
				
				break;
			case SUCCEED:
				Log.v(TAG, "GetRecommendArticleTypes SUCCEED");
				// The time is stored only when the message is not "404", so a "404" reply leaves
				// the four-hour check due again.
				if(!msg.equals("404")){
					long nowTime = (long) Math.floor( System.currentTimeMillis() / 1000 ); 
					UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(nowTime);
				}
				break;
			case ERROR:
				Log.v(TAG, "GetRecommendArticleTypes ERROR: "+msg);	
				break;
			case TIMEOUT:
				Log.v(TAG, "GetRecommendArticleTypes TIMEOUT");
				break;
			default:
				Log.v(TAG, "GetRecommendArticleTypes default");
				break;
			}
		}
	};
	
	private BroadcastReceiver rGetSelectionLastest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetSelectionLastest requestEvent = (RequestEvent.GetSelectionLastest) intent
					.getExtras().getSerializable("event");
			String msg = intent.getExtras().getString("message");
			switch (requestEvent) {
			case START:
				Log.v(TAG, "GET_SELECTION_LASTEST START");
				break;
			case END:
				Log.v(TAG, "GET_SELECTION_LASTEST END");
				
				break;
			case SUCCEED:
				Log.v(TAG, "GET_SELECTION_LASTEST SUCCEED");
				int lastestCount = 0;				
				try {
					// An empty message keeps the count at 0. "5" shows the button with the
					// new-articles text. A non-numeric message throws NumberFormatException, which
					// the catch absorbs, leaving the button as it was.
					if(!msg.isEmpty()){
						lastestCount = Integer.parseInt(msg);
					}
					if(lastestCount > 0){
						RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.more_new_article_btn);
						btNewRecommend.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {					
					e.printStackTrace();
				}			
				
				break;
			case ERROR:
				Log.v(TAG, "GET_SELECTION_LASTEST ERROR: "+msg);	
				RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
				btNewRecommend.setVisibility(View.VISIBLE);
				break;
			case TIMEOUT:
				Log.v(TAG, "GET_SELECTION_LASTEST TIMEOUT");
				RecommendArticleFragment.this.setLoadNewRecommendBtnText(R.string.load_article_fail_btn);
				btNewRecommend.setVisibility(View.VISIBLE);
				break;
			default:
				Log.v(TAG, "GET_SELECTION_LASTEST default");
				break;
			}
		}
	};

	private void registerReceiver(){
		// Each receiver listens on its RequestType name used as the intent action.
		IntentFilter iGetRecommendArticleType = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE_TYPE.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetArticleType, iGetRecommendArticleType);  
		
		IntentFilter iGetRecommendArticleList = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetSelectionRecommend, iGetRecommendArticleList);
		
		IntentFilter iGetSelectionLastestList = new IntentFilter(RequestType.GET_SELECTION_LASTEST.toString());
		CommunicationsManager.getInstance().registerReceiver(rGetSelectionLastest, iGetSelectionLastestList);
	}
	
	private void unRegisterReceiver(){
		CommunicationsManager.getInstance().unRegisterReceiver(rGetArticleType);
		CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionRecommend);	
		CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionLastest);	
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btNewRecommend:
			// Also refreshes the type list if due, asks for the first 30 articles of the current
			// type, and re-queries after 350 ms. The button hides until a later broadcast shows it
			// again.
			checkArticleTypeLastUpdateTime();
			SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, 30, true, mCurrentSelectedArticleType);
			restartLoader();
			btNewRecommend.setVisibility(View.GONE);
			break;
		}
		
	}
	
	@Override
	public void onLikeBook(CursorAdapter adapter, String articleId, boolean isLike) {
		// Unlike opening an article, liking always needs a connection.
		if(SystemManager.checkNetWorkState(getActivity())){
			boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
			if(isLogin){
				if(PersonalLogic.getInstance().isTrialUser()){
					showIntroDlg(true);
				}else{
					String userId = SystemManager.getInstance().getCurrentUser();
					CollectArticleLogic.getInstance().pressLikeArticle(userId, articleId, 1);
				}
			}else{
				showIntroDlg(false);
			}
		}		
	}
	
	@Override
	public void onCollectBook(CursorAdapter adapter, String articleId, boolean isCollect) {
		if(SystemManager.checkNetWorkState(getActivity())){
			boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
			if(isLogin){
				if(PersonalLogic.getInstance().isTrialUser()){
					showIntroDlg(true);
				}else if(!isCollect){
					if(!UserPreferencesManager.getInstance().getCollectAcimationPlayed()){	
						((MainActivityEx)getActivity()).collectArticleAnimation();							
						UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
					}
					String userId = SystemManager.getInstance().getCurrentUser();
					if(CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)){
						if(mToast != null) mToast.cancel();
						mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
						mToast.show();
					}else{
						CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, BookLogic.BookSelfType.Recommend_Article);
					}
				}
			}else{
				showIntroDlg(false);
			}
		}		
		
	}

	private void setLoadNewRecommendBtnText(int stringResource) {
		// Broadcasts can arrive while the fragment is detached, when getResources is not
		// available, so the text update is skipped then.
		if (this.isAdded()) {
			String btnValue = this.getResources().getString(stringResource);
			this.btNewRecommend.setText(btnValue);
		}
	}
	
	@Subscribe
	public void onSelectArticleType(SelectArticleTypeEvent event) {
		if (event != null && event instanceof SelectArticleTypeEvent) {
			// Only event type 1 is handled; other types are ignored.
			if (event.getEventType() == 1) {
				if(!mCurrentSelectedArticleType.equals(event.getArticleTypeId())){
					mCurrentSelectedArticleType = event.getArticleTypeId();
					SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, 30, true, mCurrentSelectedArticleType);
					// The loader is destroyed rather than re-initialised, because initLoader would
					// reuse the old loader still filtered by the previous type. startLoader then
					// creates one for the new type after 350 ms.
					getLoaderManager().destroyLoader(0);
					startLoader();
				}		
				
				// Posted to the handler and run whether or not the type changed, so the button
				// hides after any type-1 selection.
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
