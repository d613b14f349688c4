/*
 * Builds and drives the app's slide-out navigation menu. It inflates the menu layout and wires
 * each entry to onClick. A click logs the shelf switch, highlights the entry through highlineItem,
 * swaps the main content through switchContent and stores the entry's key with saveLastMenuPref.
 * refreshUI shows or hides entries by login and trial state, and it runs again when login state or
 * the synced book list changes, through listeners registered in onViewCreated and removed in
 * onDestroyView. A drag-sortable list holds the user's custom categories, and its adapter is
 * shared by the drop listener, the edit-mode toggle, the rename and delete dialogs and the
 * highlight code.
 */
package com.cyvoria.eReader.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.CustomCategoriesAdapterEx;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic.DeleteCustomCategoryListener;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic.LoginCallback;
import com.cyvoria.eReader.business.logic.PersonalLogic.LoginEvent;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic.SyncBookListListener;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.fragment.ExchangeDialogFragment.CouponListener;
import com.cyvoria.eReader.fragment.bookshelf.CategoryGestureDetector;
import com.cyvoria.eReader.fragment.bookshelf.CloudFragmentEx;
import com.cyvoria.eReader.fragment.bookshelf.CustomCategoryShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.LastReadShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.ReadLaterFragment;
import com.cyvoria.eReader.fragment.bookshelf.SubscrptShelfFragment;
import com.cyvoria.eReader.fragment.personal.AnalysisFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.fragment.recommend.RecommendArticleFragment;
import com.cyvoria.eReader.fragment.recommend.RecommendBookFragment;
import com.cyvoria.eReader.fragment.recommend.WebArticleFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.view.CustomCategoriesDialogBuilder.setCustomCategoryListener;
import com.cyvoria.eReader.view.CustomCategroiesSettingDialogBuilder;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every menu entry, the dismiss listener for the rename dialog and
 * the delete listener handed to BookShelfLogic, so all these callbacks land in this one instance
 * and share its fields.
 */
public class MenuFragmentEx extends BaseFragment
implements OnClickListener ,LoaderCallbacks<Cursor>, OnDismissListener, DeleteCustomCategoryListener {

	public static int index = 0;

	/**
	 * Loader ids compared with loader.getId() in onLoadFinished to choose which entry's count
	 * badge receives the cursor value.
	 */
	private static final int MonitorCloudBookListCount = 3;
	private static final int MonitorSubscriptionListCount = 4;
	private static final int MonitorMyBookReadTimeCount = 5;
	private static final int MonitorMyBookDownloadedTimeCount = 6;
	/**
	 * Highlight styling: the selected entry's row gets highline_color, and its badge gets this
	 * background and highline_count_color. highlineItem first resets every row to list_bg and
	 * every badge to count_bg and count_color.
	 */
	private final int highline_count_bg = R.drawable.menu_number_bg_over;

	private final String highline_count_color = "#b4b4b4";

	private final String highline_color = "#44a9dc";
	private final int list_bg = R.drawable.list_sort;
	private final int count_bg = R.drawable.menu_number_bg;
	private final String count_color = "#000000";

	/**
	 * Root of the inflated menu layout; findView looks every child up from it, so it must be set
	 * before findView runs.
	 */
	private View roorView;
	/**
	 * Becomes true in init after the listeners are wired; until then highlineItem only records the
	 * requested item, and init applies it later.
	 */
	private boolean isViewCreate;

	private ScrollView menu_scroll_view;
	private LinearLayout search;
	private LinearLayout vip_article;

	private LinearLayout web_article;
	private LinearLayout recommend_book;
	private LinearLayout read_later_list;
	private LinearLayout cloud_book_list;
	private LinearLayout downloaded_by_read_time;

	private LinearLayout downloaded_by_download_time;
	private LinearLayout personal_document_manager;
	private LinearLayout personal_reading_manager;
	private LinearLayout personal_setting;
	private TextView vip_article_count;
	private TextView vip_article_text;
	private TextView web_article_count;

	private TextView web_article_text;
	private TextView recommend_book_count;

	private TextView recommend_book_text;
	private TextView cloud_book_list_count;
	private TextView cloud_book_list_text;
	private LinearLayout subscription_list;
	private TextView subscription_list_count;
	private TextView subscription_list_text;
	private TextView downloaded_by_download_time_count;
	private TextView downloaded_by_download_time_text;
	private TextView downloaded_by_read_time_count;

	private TextView downloaded_by_read_time_text;
	private TextView personal_document_manager_text;
	private TextView personal_reading_manager_text;
	private LinearLayout import_book;
	private TextView import_book_count;
	private TextView import_book_text;

	/**
	 * Last shelf type passed to saveSwitchBookShelfLog, used to skip logging when the same type is
	 * chosen again.
	 */
	private BookLogic.BookSelfType mBookSelfType;

	private Button custom_add_Btn;
	private Button custom_modify_Btn;
	private DragSortListView custom_dragView;

	private LinearLayout free_exchange;

	/**
	 * Currently highlighted item and, for CustomCategory, the id of the highlighted category; the
	 * CustomCategory branch of highlineItem reads the id to find the row.
	 */
	private MenuItem mMenuItem;
	private String mCustomCategoryId;
	/**
	 * Kept so onDestroyView can unregister the same listener objects that onViewCreated created.
	 */
	private LoginCallback loginCallback;
	private SyncBookListListener booklistCallback;

	private View downloaded_by_read_time_line;
	private View subscription_list_line;
	private View read_later_list_line;
	private View menu_my_line, custom_categroy_layout_line;
	private LinearLayout menu_my_layout, custom_categroy_layout;
	private View add_custom_categroy_line;
	private LinearLayout add_custom_categroy;
	private View personal_reading_manager_line, personal_document_manager_line;
	private ImageView read_later_list_anim;
	private TextView read_later_list_count;
	private TextView read_later_list_text;

	/**
	 * Adapter for the custom category list; the drop listener reorders its collection, and the
	 * rename and delete paths read its selected id.
	 */
	private CustomCategoriesAdapterEx custCtgryAdapter;

	/**
	 * Menu entries that can be highlighted. Recommend, BookSelf and Personal are coarse targets
	 * that switchMenuFragment maps to a concrete entry, and CustomCategory goes together with
	 * mCustomCategoryId.
	 */
	public enum MenuItem {
		VIP_Article,
		Web_Article,
		Recommend_Book,
		Read_Later_List,
		Cloud_Book_List,
		Subscription_List,
		MyBook_Read_Time,
		MyBook_Downloaded_Time,
		Personal_Document,
		Personal_Report,
		Personal_Setting,
		Recommend,
		BookSelf,
		Personal,
		CustomCategory,
		Import_Book,

	}

	/**
	 * isPause follows onPause and onResume; switchFragment records a login or logout that arrived
	 * while paused, so onResume can run the menu refresh that was skipped.
	 */
	private boolean isPause = false;
	private boolean switchFragment = false;
	private boolean isCustCategiryEditMode = false;

	/**
	 * Display height in pixels, read once in onCreateView and used to auto-scroll the menu when a
	 * drag nears the bottom edge.
	 */
	private int screenHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching; the fragment manager attaches the returned view.
		roorView = inflater.inflate(R.layout.fragment_slide_menu_hb4, container, false);

		// Reads the display size through WindowManager so screenHeight is set before the drag
		// list's touch listener is installed in onViewCreated.
		DisplayMetrics  dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;

		findView();

		// refreshTip is posted to the view's queue instead of running now, so it runs later on the
		// UI thread, after this method has returned.
		roorView.post(new Runnable() {

			@Override
			public void run() {
				refreshTip(roorView);

			}
		});
		return roorView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init needs the views found in onCreateView, and it must run before the callbacks below
		// can call refreshUI.
		init();

		// Each finished book list sync applies the login-dependent visibility again and reloads
		// the custom categories.
		SyncDataLogic.getInstance().registerSyncBookListListener( booklistCallback= new SyncBookListListener() {

			@Override
			public void onSyncBookListFinish(String userId,long ticket) {
				refreshUI();
			}
		});

		PersonalLogic.getInstance().registerLoginCallback(loginCallback = new LoginCallback() {

			@Override
			public void onReceive(LoginEvent event, int error) {

				// Only login success and logout matter here; every other event is ignored.
				if (event == LoginEvent.LOGIN_SUCCESS || event == LoginEvent.LOGOUT) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("dialog");
					// When a fragment tagged dialog exists, the event is dropped, so the menu is
					// not reset under an open dialog such as the exchange dialog.
					if (prev == null) {

						// While paused, the UI work is deferred: onResume sees switchFragment and
						// repeats these same steps.
						if (isPause)
							switchFragment = true;
						else {
							// 重新判定user type
							boolean isLogin = PersonalLogic.getInstance().isLogin();
							boolean isTrial = PersonalLogic.getInstance().isTrialUser();
							// performClick goes through onClick, so the recommend book entry is
							// logged, highlighted, shown and saved as the last menu choice, just
							// as after a real tap.
							recommend_book.performClick();
							refreshUI();
							if (getView() != null) refreshTip(getView());
						}
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
		// Runs the refresh that was skipped while paused, then clears the flag so it runs once per
		// deferred event.
		if (switchFragment) {
			// 重新判定user type
			boolean isLogin = PersonalLogic.getInstance().isLogin();
			boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
			recommend_book.performClick();
			refreshUI();
			if (getView() != null) refreshTip(getView());
			switchFragment = false;
		}
	}

	@Override
	public void onDestroyView() {

		// Unregistering stops the two singletons from calling into this fragment after its views
		// are gone. Removing animStop keeps a pending animation stop from touching the destroyed
		// view.
		if (loginCallback != null)PersonalLogic.getInstance().unRegisterLoginCallback(loginCallback);
		if (booklistCallback !=null)SyncDataLogic.getInstance().unRegisterSyncBookListListener(booklistCallback);
		animHandler.removeCallbacks(animStop);
		super.onDestroyView();
	}

	/**
	 * Looks up every menu view from roorView and attaches the custom category adapter. The drag
	 * list starts with dragging off until initCustDragView, called from init, turns it on.
	 */
	private void findView(){
		menu_scroll_view = (ScrollView) roorView.findViewById(R.id.menu_scroll_view);
		// Disable overscrolling
		menu_scroll_view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		search = (LinearLayout) roorView.findViewById(R.id.menu_search);

		vip_article = (LinearLayout) roorView.findViewById(R.id.menu_vip_article);
		vip_article_count = (TextView) roorView.findViewById(R.id.menu_vip_article_count);
		vip_article_text = (TextView) roorView.findViewById(R.id.menu_vip_article_text);

		web_article = (LinearLayout) roorView.findViewById(R.id.menu_web_article);
		web_article_count = (TextView) roorView.findViewById(R.id.menu_web_article_count);
		web_article_text = (TextView) roorView.findViewById(R.id.menu_web_article_text);

		recommend_book = (LinearLayout) roorView.findViewById(R.id.menu_recommend_book);
		recommend_book_count = (TextView) roorView.findViewById(R.id.menu_recommend_book_count);
		recommend_book_text = (TextView) roorView.findViewById(R.id.menu_recommend_book_text);

		read_later_list_line = roorView.findViewById(R.id.menu_read_later_list_line);
		read_later_list = (LinearLayout) roorView.findViewById(R.id.menu_read_later_list);
		read_later_list_anim = (ImageView)roorView.findViewById(R.id.menu_read_later_list_anim);
		read_later_list_count = (TextView)roorView.findViewById(R.id.menu_read_later_list_count);
		read_later_list_text = (TextView) roorView.findViewById(R.id.menu_read_later_list_text);

		cloud_book_list = (LinearLayout) roorView.findViewById(R.id.menu_cloud_book_list);
		cloud_book_list_count = (TextView) roorView.findViewById(R.id.menu_cloud_book_list_count);
		cloud_book_list_text = (TextView) roorView.findViewById(R.id.menu_cloud_book_list_text);

		// Several separator views use generic ids. Each one is stored next to the entry it sits
		// beside, and refreshUI hides or shows it together with that entry.
		subscription_list_line = roorView.findViewById(R.id.Line03);
		subscription_list = (LinearLayout) roorView.findViewById(R.id.menu_subscription_list);
		subscription_list_count = (TextView) roorView.findViewById(R.id.menu_subscription_list_count);
		subscription_list_text = (TextView) roorView.findViewById(R.id.menu_subscription_list_text);

		downloaded_by_read_time = (LinearLayout) roorView.findViewById(R.id.menu_downloaded_by_read_time);
		downloaded_by_read_time_count = (TextView) roorView.findViewById(R.id.menu_downloaded_by_read_time_count);
		downloaded_by_read_time_text = (TextView) roorView.findViewById(R.id.menu_downloaded_by_read_time_text);

		downloaded_by_read_time_line = roorView.findViewById(R.id.Line04);
		downloaded_by_download_time = (LinearLayout) roorView.findViewById(R.id.menu_downloaded_by_download_time);
		downloaded_by_download_time_count = (TextView) roorView.findViewById(R.id.menu_downloaded_by_download_time_count);
		downloaded_by_download_time_text = (TextView) roorView.findViewById(R.id.menu_downloaded_by_download_time_text);

		// import book
		import_book = (LinearLayout) roorView.findViewById(R.id.menu_import_book);
		import_book_count = (TextView) roorView.findViewById(R.id.menu_import_book_count);
		import_book_text = (TextView) roorView.findViewById(R.id.menu_import_book_text);

		// menu_item_custom_categroy
		custom_categroy_layout_line = roorView.findViewById(R.id.Line09);
		custom_categroy_layout = (LinearLayout) roorView.findViewById(R.id.menu_custom_categroy);

		custom_add_Btn = (Button) roorView.findViewById(R.id.menu_custom_add_Btn);
		custom_modify_Btn = (Button) roorView.findViewById(R.id.menu_custom_modify_Btn);
		custom_dragView = (DragSortListView) roorView.findViewById(R.id.slide_category_local);
		custom_dragView.setDragEnabled(false);
		// The adapter gets the item click listener at construction, so taps on category names and
		// delete views reach createCustCtgryEditListener.
		custCtgryAdapter = new CustomCategoriesAdapterEx(MenuFragmentEx.this.getActivity(), createCustCtgryEditListener());
		custom_dragView.setAdapter(custCtgryAdapter);

		personal_document_manager_line= roorView.findViewById(R.id.menu_personal_document_manager_line);
		personal_document_manager = (LinearLayout) roorView.findViewById(R.id.menu_personal_document_manager);
		personal_document_manager_text = (TextView) roorView.findViewById(R.id.menu_personal_document_manager_text);

		personal_reading_manager_line = roorView.findViewById(R.id.menu_personal_reading_manager_line);
		personal_reading_manager = (LinearLayout) roorView.findViewById(R.id.menu_personal_reading_manager);
		personal_reading_manager_text = (TextView) roorView.findViewById(R.id.menu_personal_reading_manager_text);
		personal_setting = (LinearLayout) roorView.findViewById(R.id.menu_personal_setting);

		// free exchange
		free_exchange = (LinearLayout) roorView.findViewById(R.id.menu_free_exchange);

		add_custom_categroy_line = roorView.findViewById(R.id.Line08);
		add_custom_categroy = (LinearLayout)roorView.findViewById(R.id.menu_add_custom_categroy);

		menu_my_line = roorView.findViewById(R.id.menu_my_line);
		menu_my_layout = (LinearLayout)roorView.findViewById(R.id.menu_my_layout);
	}

	// Shows or hides the animated tip for adding a custom category
	private void refreshTip(View view) {
		// The tip needs both the stored show flag and a logged-in user. Pressing the add button
		// clears the flag and then calls this again, so the tip goes away after the first use.
		if (BookShelfLogic.getInstance().loadShowAddTip() && PersonalLogic.getInstance().isLogin()) {
			view.findViewById(R.id.add_category_tip_iv).setVisibility(View.VISIBLE);
			view.findViewById(R.id.add_category_tip_text).setVisibility(View.VISIBLE);
            // The cast assumes the tip image's background is an AnimationDrawable; starting it
            // plays the tip animation.
            AnimationDrawable mAnimationDrawable = (AnimationDrawable) view.findViewById(R.id.add_category_tip_iv).getBackground();
            mAnimationDrawable.start();
		}
		else {
			view.findViewById(R.id.add_category_tip_iv).setVisibility(View.GONE);
			view.findViewById(R.id.add_category_tip_text).setVisibility(View.GONE);
		}
	}

	/**
	 * Registers this fragment as the click listener for every entry, sets up the drag list, marks
	 * the view as created, applies any highlight requested earlier and then refreshes visibility.
	 */
	private void init(){

		search.setOnClickListener(this);
		vip_article.setOnClickListener(this);
		web_article.setOnClickListener(this);
		recommend_book.setOnClickListener(this);
		read_later_list.setOnClickListener(this);
		cloud_book_list.setOnClickListener(this);
		subscription_list.setOnClickListener(this);
		downloaded_by_read_time.setOnClickListener(this);
		downloaded_by_download_time.setOnClickListener(this);
		personal_document_manager.setOnClickListener(this);
		personal_reading_manager.setOnClickListener(this);
		personal_setting.setOnClickListener(this);
		free_exchange.setOnClickListener(this);
		custom_add_Btn.setOnClickListener(this);
		custom_modify_Btn.setOnClickListener(this);
		import_book.setOnClickListener(this);

		setCustomCategoryFragment();
		isViewCreate = true;
		// highlineItem may have been called before the views existed. It only stored the item
		// then, so it is applied here now that isViewCreate is true.
		if (mMenuItem!=null) highlineItem(mMenuItem);

		refreshUI();
	}

	private void setCustomCategoryFragment(){
		initCustDragView();
	}

	/**
	 * Installs a drag controller and a gesture detector, a touch listener that auto-scrolls the
	 * enclosing ScrollView, and a drop listener that reorders and saves the categories.
	 */
	private void initCustDragView() {
		final DragSortController mController = buildController(custom_dragView);
		custom_dragView.setFloatViewManager(mController);
		custom_dragView.setDragEnabled(true);

		// CategoryGestureDetector receives every touch event alongside the drag controller, but
		// its result does not change what onTouch returns.
		final GestureDetector gestureDetector = new GestureDetector(new CategoryGestureDetector(custom_dragView));

		OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				float r_y = event.getRawY();
				float y = event.getY(0);

				// auto-scroll the menu while dragging near the screen edges
				if (r_y > screenHeight - 120 && y < custom_dragView.getHeight()) {
					menu_scroll_view.scrollBy(0, 20);
				} else if (r_y < 100 && y > 0) {
					menu_scroll_view.scrollBy(0, -20);
				}

				gestureDetector.onTouchEvent(event);
				// The controller's return value decides whether the list consumes the event.
				return mController.onTouch(v, event);
			}
		};
		custom_dragView.setOnTouchListener(gestureListener);

		custom_dragView.setFocusable(false);
		custom_dragView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				Log.i("MenuFragmentEx", "from: " + from + ", to: " + to);
				// A drop back onto the same position changes nothing and is not saved.
				if (from != to) {
					List<Map<String, Object>> collect = custCtgryAdapter.getCollection();
					Map<String, Object> data = collect.get(from);
					// The item is inserted first and then removed, with an adjustment for the
					// index shift. Example with [A,B,C,D] from 1 to 2: adding B at 3 gives
					// [A,B,C,B,D], and removing index 1 gives [A,C,B,D]. From 3 to 1: adding D at
					// 1 gives [A,D,B,C,D], and removing index 4 gives [A,D,B,C].
					if(from < to){
						collect.add(to + 1, data);
						collect.remove(from);
					} else{
						collect.add(to, data);
						collect.remove(from + 1);
					}

					custCtgryAdapter.setCollection(collect);
			        custCtgryAdapter.notifyDataSetChanged();
					// The new order is saved through BookShelfLogic after the adapter has been
					// updated to show it.
					BookShelfLogic.getInstance().reRankCustomCategory(collect);
				}
			}
		});
	}

	/**
	 * Drags start on touch down over the view with id drag_handle. Sorting is enabled and removal
	 * disabled, so rows can be reordered but not removed by the controller.
	 */
	private DragSortController buildController(DragSortListView dslv){
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}

	// handle onclick
	@Override
	public void onClick(View v) {
		// Every click first resets the activity's title state through switchTitleStatus, before
		// the branch for the clicked view runs.
		MainActivityEx activity = (MainActivityEx) getActivity();
		activity.switchTitleStatus(false, "");

		// Most branches follow one pattern: log the shelf type, highlight the entry, swap the
		// content, and store the entry's key with saveLastMenuPref so the choice is remembered.
		if(v == vip_article){
			saveSwitchBookShelfLog(BookSelfType.Recommend_Article);
			highlineItem(MenuItem.VIP_Article);
			switchContent(new RecommendArticleFragment());
			BookShelfLogic.getInstance().saveLastMenuPref("-2");
		}else if(v == web_article){
			saveSwitchBookShelfLog(BookSelfType.Web_Article);
			highlineItem(MenuItem.Web_Article);
			switchContent(new WebArticleFragment());
			BookShelfLogic.getInstance().saveLastMenuPref("-13");
		} else if(v == recommend_book){
			saveSwitchBookShelfLog(BookSelfType.Recommend_Book);
			highlineItem(MenuItem.Recommend_Book);
			switchContent(new RecommendBookFragment());
			BookShelfLogic.getInstance().saveLastMenuPref("-8");
		}else if (v == read_later_list) {
			// The shelf type is logged even for a guest; only the highlight and content switch
			// need a login.
			saveSwitchBookShelfLog(BookSelfType.Collect_Article);
			if (PersonalLogic.getInstance().isLogin()) {
				highlineItem(MenuItem.Read_Later_List);
				// Shelf fragments get their saved category, package and display mode, each looked
				// up by the same key the entry saves as its last menu choice.
				ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-12");
				ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-12");
				int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-12", "");
				switchContent(ReadLaterFragment.newInstance(pair, packagePair, mode));
				BookShelfLogic.getInstance().saveLastMenuPref("-12");
			} else {
				showPlzLoginToast();
			}
		}else if (v == import_book) {
			saveSwitchBookShelfLog(BookSelfType.Import_Book);
			highlineItem(MenuItem.Import_Book);
			BookShelfLogic.getInstance().saveLastMenuPref("-14");

			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-14");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-14");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-14", "");
			switchContent(ImportBookShelfFragment.newInstance(pair, packagePair, mode));

		}else if(v == cloud_book_list){
			saveSwitchBookShelfLog(BookSelfType.Cloud);
			// The cloud list is the entry that onDeleteFinish and switchMenuFragment fall back to,
			// and it opens with its saved prefs just like here.
			highlineItem(MenuItem.Cloud_Book_List);
			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-7");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-7");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-7", "");
			switchContent(CloudFragmentEx.newInstance(pair,packagePair,mode));
			BookShelfLogic.getInstance().saveLastMenuPref("-7");
		}else if(v == subscription_list){
			saveSwitchBookShelfLog(BookSelfType.Subscrption);
			highlineItem(MenuItem.Subscription_List);
			BookShelfLogic.getInstance().saveLastMenuPref("-3");

			// The clicked view here is a LinearLayout, not a TextView, so the category text falls
			// back to the entry's label text.
			String CurCategory = (v instanceof TextView) ? ((TextView) v).getText().toString() : subscription_list_text.getText().toString();
			// The key and the entry label are stored together as the last local category through
			// PersonalLogic.
			Pair<String, String> categoryPair = new Pair<String, String>("-3", CurCategory);
			PersonalLogic.getInstance().setLastLocalCategory(categoryPair);

			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-3");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-3");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-3", "");
			switchContent(SubscrptShelfFragment.newInstance(pair,packagePair,mode));


		} else if(v == downloaded_by_read_time){
			saveSwitchBookShelfLog(BookSelfType.Local_Read_Time);
			BookShelfLogic.getInstance().saveLastMenuPref("-5");
			// reset local order by read time
			PersonalLogic.getInstance().setLastLocalOrder(getString(R.string.sort_read_time));
			highlineItem(MenuItem.MyBook_Read_Time);
			// The read-time and download-time shelves both store a sort order string before
			// switching, so each opens with its own ordering.
			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-5");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-5");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-5", "");
			switchContent(LastReadShelfFragment.newInstance(pair,packagePair,mode));

		} else if(v == downloaded_by_download_time){
			saveSwitchBookShelfLog(BookSelfType.Local);
			BookShelfLogic.getInstance().saveLastMenuPref("-6");
			// reset local order by download
			PersonalLogic.getInstance().setLastLocalOrder(getString(R.string.sort_download_time));
			highlineItem(MenuItem.MyBook_Downloaded_Time);
			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-6");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-6");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-6", "");
			switchContent(DownloadedShelfFragment.newInstance(pair,packagePair,mode));
		} else if(v == personal_document_manager){
			saveSwitchBookShelfLog(BookSelfType.Personal_Knowledge);
			if (PersonalLogic.getInstance().isLogin()) {
				BookShelfLogic.getInstance().saveLastMenuPref("-9");
				highlineItem(MenuItem.Personal_Document);
				switchContent(new MyDocumentFragment());
			} else {
				showPlzLoginToast();
			}
		} else if(v == personal_reading_manager){
			saveSwitchBookShelfLog(BookSelfType.Personal_Lover);
			// The reading report entry, like the document entry, logs the switch first and then
			// needs a login before it saves anything or switches content.
			if (PersonalLogic.getInstance().isLogin()) {
				BookShelfLogic.getInstance().saveLastMenuPref("-10");
				highlineItem(MenuItem.Personal_Report);
				switchContent(AnalysisFragment.newInstance());
			} else showPlzLoginToast();
		} else if(v == personal_setting){
			switchCustCtgryEditMode(false); // turn off customer category edit mode.

			// On a pad, settings open in DialogActivity with Type 0 in the extras and the menu
			// closes. Otherwise SettingFragment is added through the activity with the given
			// animations. Neither path changes the highlight.
			if(SystemManager.getInstance().isPad()){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("Type", 0);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), DialogActivity.class);
				getActivity().startActivity(intent);
				((MainActivityEx) getActivity()).closeMenu();
			}else{
				switchCustCtgryEditMode(false); // turn off customer category edit mode.
				((MainActivityEx) getActivity()).addFragment(new SettingFragment(), R.anim.fragment_out, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
			}

		} else if(v == search){
			// 記錄來源的分類
			saveSwitchBookShelfLog(BookSelfType.Search);

			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			// The search screen opens without a transition animation; the highlight and the last
			// menu choice stay unchanged.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else if (v == custom_add_Btn) {
			if (PersonalLogic.getInstance().isLogin()) {
				// Pressing add while logged in clears the tip flag, so the refreshTip call after
				// this branch hides the tip. The dialog's finish callback reloads the category
				// list.
				BookShelfLogic.getInstance().saveShowAddTip(false);
				Dialog setCategories = new CustomCategroiesSettingDialogBuilder(MenuFragmentEx.this.getActivity(),
																				R.style.ShelfBookInfoDialog,
																				null,
																				new setCustomCategoryListener() {
					@Override
					public void onFinishedSetcategory() {
						custCtgryAdapter.refreshList();
					}
				});
				setCategories.show();
                // No dismiss listener is kept on this dialog, so the list reload comes only from
                // onFinishedSetcategory.
                setCategories.setOnDismissListener(null);
			}else {
				showPlzLoginToast();
			}
			refreshTip(getView());
		} else if (v == custom_modify_Btn) {
			if (PersonalLogic.getInstance().isLogin()) {
				// Entering edit mode needs at least one category, but leaving it is always
				// allowed, so a list emptied by deletions can still exit edit mode.
				if (!isCustCategiryEditMode && (custCtgryAdapter.getCount() == 0)) {
					Toast.makeText(getActivity(), "您尚未建立個人分類", Toast.LENGTH_SHORT).show();
				}
				else {
					toggleCustCtgryEditMode();
				}
			} else {
				showPlzLoginToast();
			}
		}else if (v == free_exchange) {

			// 記錄是否有網路
			boolean isConnected = SystemManager.checkNetWorkState(getActivity());
			// Without a network connection the tap does nothing and nothing is logged. With one,
			// the press is logged, and a guest is sent to WebLoginActivity instead of the dialog.
			if (isConnected) {
				BookLogManager.getInstance().savePressVIPFreeExchangeBtnLog();
				if (PersonalLogic.getInstance().isLogin()) {
					showExchangeDialog();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebLoginActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	// Book shelf log
	private void saveSwitchBookShelfLog(BookLogic.BookSelfType bookShelfType) {
		// Logs only when the type changes, so tapping the same entry twice records one switch;
		// mBookSelfType is updated either way.
		if (bookShelfType != mBookSelfType) {
			BookLogManager.getInstance().saveSwitchBookShelfLog(bookShelfType);
		}
		mBookSelfType = bookShelfType;
	}

	/**
	 * Shows the login-required message from resources; callers show it instead of switching
	 * content.
	 */
	private void showPlzLoginToast(){
		Toast.makeText(getActivity(), getResources().getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
		return;
	}

	/**
	 * Maps coarse targets to concrete entries: Recommend to the recommend book entry, BookSelf to
	 * the cloud list with its saved prefs, and Personal to the document entry. Other values do
	 * nothing. Unlike onClick, nothing is logged or saved as the last menu choice.
	 */
	public void switchMenuFragment( MenuItem newMenu){
		if( MenuItem.Recommend == newMenu){

			highlineItem(MenuItem.Recommend_Book);
			switchContent(new RecommendBookFragment());

		}else if ( MenuItem.BookSelf == newMenu ){

			ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory("-7");
			ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage("-7");
			int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-7", "");
			highlineItem(MenuItem.Cloud_Book_List);
			switchContent(CloudFragmentEx.newInstance(pair,packagePair,mode));

		}else if ( MenuItem.Personal == newMenu ){

			highlineItem(MenuItem.Personal_Document);
			highlineItem(MenuItem.Personal_Document);
			switchContent(new MyDocumentFragment());
		}
	}

	/**
	 * Selects a custom category: records it as mMenuItem and mCustomCategoryId, saves the id under
	 * the custom category key and as the last menu choice, then applies the highlight.
	 */
	public void highlineItem( String customCategoryId){
		mMenuItem = MenuItem.CustomCategory;
		mCustomCategoryId = customCategoryId;
		// save pref
		BookShelfLogic.getInstance().saveShelfPrefCustomCategoryId("-11", customCategoryId);
		BookShelfLogic.getInstance().saveLastMenuPref("-11");

		highlineItem(mMenuItem);
	}

	/**
	 * Records newMenu even before the view exists, so init can apply it later. Once the view is
	 * created, it resets every row and badge to the normal style, clears the category selection,
	 * then styles only the chosen entry and sets the activity header.
	 */
	public void highlineItem(MenuItem newMenu){

		mMenuItem = newMenu;

		if ( isViewCreate == false ) return;
		vip_article.setBackgroundResource( list_bg);
		web_article.setBackgroundResource( list_bg);
		recommend_book.setBackgroundResource( list_bg);
		read_later_list.setBackgroundResource( list_bg);
		cloud_book_list.setBackgroundResource( list_bg);
		subscription_list.setBackgroundResource( list_bg);
		downloaded_by_read_time.setBackgroundResource( list_bg);
		downloaded_by_download_time.setBackgroundResource( list_bg);
		personal_document_manager.setBackgroundResource( list_bg);
		personal_reading_manager.setBackgroundResource( list_bg);
		personal_setting.setBackgroundResource( list_bg);
		import_book.setBackgroundResource( list_bg);

		vip_article_count.setTextColor( Color.parseColor(count_color ));
		vip_article_count.setBackgroundResource(count_bg);
		web_article_count.setTextColor(Color.parseColor(count_color ));
		web_article_count.setBackgroundResource(count_bg);
		recommend_book_count.setTextColor(Color.parseColor(count_color ));
		recommend_book_count.setBackgroundResource(count_bg);
		cloud_book_list_count.setTextColor(Color.parseColor(count_color ));
		cloud_book_list_count.setBackgroundResource(count_bg);
		subscription_list_count.setTextColor(Color.parseColor(count_color ));
		subscription_list_count.setBackgroundResource(count_bg);
		downloaded_by_read_time_count.setTextColor(Color.parseColor(count_color ));
		downloaded_by_read_time_count.setBackgroundResource(count_bg);
		downloaded_by_download_time_count.setTextColor(Color.parseColor(count_color ));
		downloaded_by_download_time_count.setBackgroundResource(count_bg);
		import_book_count.setTextColor(Color.parseColor(count_color ));
		import_book_count.setBackgroundResource(count_bg);

		// Clearing the selected category keeps a custom category from staying marked when a
		// built-in entry is chosen; the CustomCategory branch sets it again.
		custCtgryAdapter.setItemSelected(null);
		custCtgryAdapter.notifyDataSetChanged();

		MainActivityEx activity = (MainActivityEx) getActivity();

		if ( MenuItem.VIP_Article == newMenu ){
			// The header gets this entry's icon, its label text with a fixed prefix, and the
			// matching shelf type.
			activity.setHeaderTitle( R.drawable.menu_article, "輯" + vip_article_text.getText().toString(),BookSelfType.Recommend_Article);
			vip_article.setBackgroundColor( Color.parseColor( highline_color));
			vip_article_count.setTextColor(Color.parseColor(highline_count_color));
			vip_article_count.setBackgroundResource(highline_count_bg);
		}else if ( MenuItem.Web_Article == newMenu ){
			activity.setHeaderTitle( R.drawable.menu_article, web_article_text.getText().toString(),BookSelfType.Web_Article);
			web_article.setBackgroundColor( Color.parseColor( highline_color));
			web_article_count.setTextColor(Color.parseColor(highline_count_color));
			web_article_count.setBackgroundResource(highline_count_bg);
		}else if( MenuItem.Recommend_Book == newMenu ){
			// The title depends on the account, guest, trial or rented, and uses the same three
			// strings that refreshUI puts on the entry itself.
			String title = "";
			if (!PersonalLogic.getInstance().isLogin()){
				title = activity.getResources().getString(R.string.slide_menu_recommend_book_hb4_guest);
			}
			else if (PersonalLogic.getInstance().isTrialUser()) {
				title = activity.getResources().getString(R.string.slide_menu_recommend_book_hb4_trial);

			}
			else {
				title = activity.getResources().getString(R.string.slide_menu_recommend_book_hb4_rented);
			}
			activity.setHeaderTitle(R.drawable.menu_bookcase, title, BookSelfType.Recommend_Book);
			recommend_book.setBackgroundColor( Color.parseColor(highline_color));
			recommend_book_count.setTextColor(Color.parseColor(highline_count_color));
			recommend_book_count.setBackgroundResource(highline_count_bg);

		}else if( MenuItem.Cloud_Book_List ==newMenu ){
			activity.setHeaderTitle( R.drawable.menu_bookcase, cloud_book_list_text.getText().toString(),BookSelfType.Cloud);
			cloud_book_list.setBackgroundColor( Color.parseColor(highline_color));
			cloud_book_list_count.setTextColor(Color.parseColor(highline_count_color));
			cloud_book_list_count.setBackgroundResource(highline_count_bg);
		}else if( MenuItem.Subscription_List ==newMenu ){
			activity.setHeaderTitle( R.drawable.menu_bookcase, subscription_list_text.getText().toString(),BookSelfType.Subscrption);
			subscription_list.setBackgroundColor( Color.parseColor(highline_color));
			subscription_list_count.setTextColor(Color.parseColor(highline_count_color));
			subscription_list_count.setBackgroundResource(highline_count_bg);
		}else if( MenuItem.MyBook_Read_Time ==newMenu ){
			activity.setHeaderTitle( R.drawable.menu_bookcase, downloaded_by_read_time_text.getText().toString(),BookSelfType.Local_Read_Time);
			downloaded_by_read_time.setBackgroundColor( Color.parseColor(highline_color));
			downloaded_by_read_time_count.setTextColor(Color.parseColor(highline_count_color));
			downloaded_by_read_time_count.setBackgroundResource(highline_count_bg);
		}else if( MenuItem.MyBook_Downloaded_Time ==newMenu ){
			activity.setHeaderTitle( R.drawable.menu_bookcase, downloaded_by_download_time_text.getText().toString(),BookSelfType.Local);
			downloaded_by_download_time.setBackgroundColor( Color.parseColor(highline_color));
			downloaded_by_download_time_count.setTextColor(Color.parseColor(highline_count_color));
			downloaded_by_download_time_count.setBackgroundResource(highline_count_bg);
		}else if ( MenuItem.Read_Later_List == newMenu ) {

			activity.setHeaderTitle(R.drawable.menu_personal, "輯" + read_later_list_text.getText().toString(), BookSelfType.Collect_Article);
			// Only the read later row background is changed; its count badge is not restyled here
			// and keeps what refreshCollectCountWithoutRead set.
			read_later_list.setBackgroundColor(Color.parseColor( highline_color));
		}else if ( MenuItem.Import_Book == newMenu ) {

			activity.setHeaderTitle(R.drawable.menu_bookcase, import_book_text.getText().toString(), BookSelfType.Import_Book);
			import_book.setBackgroundColor(Color.parseColor(highline_color));
			import_book_count.setTextColor(Color.parseColor(highline_count_color));
			import_book_count.setBackgroundResource(highline_count_bg);
		}else if( MenuItem.Personal_Document ==newMenu ){

			activity.setHeaderTitle( R.drawable.menu_personal, personal_document_manager_text.getText().toString(),BookSelfType.Personal_Knowledge);
			personal_document_manager.setBackgroundColor( Color.parseColor(highline_color));
		}else if( MenuItem.Personal_Report ==newMenu ){
			activity.setHeaderTitle( R.drawable.menu_personal, personal_reading_manager_text.getText().toString(),BookSelfType.Personal_Lover);
			personal_reading_manager.setBackgroundColor( Color.parseColor(highline_color));
		}else if( MenuItem.Personal_Setting ==newMenu ){
			// Settings gets only the row color; the header title is left as it was.
			personal_setting.setBackgroundColor( Color.parseColor(highline_color));
		}else if( MenuItem.CustomCategory == newMenu ){
			if (custCtgryAdapter == null)
				return;
			// The row is found by mCustomCategoryId. The id and name stored in it under
			// custcategoryId and custcategoryName then set the adapter's selection and the header
			// title.
			int index = custCtgryAdapter.getItemPosition(mCustomCategoryId);

			Map<String, Object> data = custCtgryAdapter.getItem(index);
			String customCategoryId = data.get("custcategoryId").toString();
			String customCategoryName = data.get("custcategoryName").toString();
			custCtgryAdapter.setItemSelected(customCategoryId);

			activity.setHeaderTitle(R.drawable.menu_bookcase, customCategoryName, BookSelfType.Custom_Category);
			custCtgryAdapter.notifyDataSetChanged();
		}
	}

	// the "Loader" APIs
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		boolean throttled = false;
		CursorLoader cursorLoader = null;
		switch (id) {
		default:
			// 增量更新，避免多次操作反复刷新
			if (throttled) {
				cursorLoader.setUpdateThrottle(1000);
			}
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A missing or empty cursor leaves the badges as they are.
		if (data == null || !data.moveToFirst())
			return;
		String count;
		// The loader id picks the badge. Cloud and subscription counts are read as ints from the
		// count and totalCount columns, while the two local counts are read as strings from count.
		switch (loader.getId()) {
		case MonitorCloudBookListCount:
			count = String.valueOf(data.getInt(data.getColumnIndex("count")));
			cloud_book_list_count.setText(count);
			break;
		case MonitorSubscriptionListCount:
			count = String.valueOf(data.getInt(data.getColumnIndex("totalCount")));
			subscription_list_count.setText(count);
			break;
		case MonitorMyBookReadTimeCount:
			count = data.getString(data.getColumnIndex("count"));
			downloaded_by_read_time_count.setText(count);
			break;
		case MonitorMyBookDownloadedTimeCount:
			count = data.getString(data.getColumnIndex("count"));
			downloaded_by_download_time_count.setText(count);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	// Toggles custom category edit mode
	public void toggleCustCtgryEditMode() {
		// Flips the mode. In edit mode the add button is disabled and shows a can't-add icon, and
		// the modify button shows a finish icon; leaving edit mode restores both.
		isCustCategiryEditMode = !isCustCategiryEditMode;
		custom_add_Btn.setEnabled(!isCustCategiryEditMode);

		// 切換編輯符號
		int resid = isCustCategiryEditMode ? R.drawable.icon_finish : R.drawable.slide_menu_edit;
		custom_modify_Btn.setBackgroundResource(resid);
		// 切換加號
		int addResid = isCustCategiryEditMode ? R.drawable.icon_cantadd : R.drawable.slide_menu_add;
		custom_add_Btn.setBackgroundResource(addResid);

		// The adapter is told the mode so its rows switch between selecting and editing, and
		// notifyDataSetChanged redraws them.
		custCtgryAdapter.setEditMode(isCustCategiryEditMode);
        custCtgryAdapter.notifyDataSetChanged();
	}

	/**
	 * Forces a given state by presetting the opposite value and toggling. Example: switch_on false
	 * sets the flag to true, and the toggle turns it back to false, resetting both button icons
	 * even when the mode was already off.
	 */
	public void switchCustCtgryEditMode( boolean switch_on){
		isCustCategiryEditMode = !switch_on;
		toggleCustCtgryEditMode();
	}

	/**
	 * Every content switch leaves edit mode first; the fragment is handed over only when the host
	 * activity is a MainActivityEx.
	 */
	public void switchContent(Fragment fragment) {
		switchCustCtgryEditMode(false); // turn off customer category edit mode.
		FragmentActivity activity = getActivity();
		if(activity instanceof MainActivityEx)
		((MainActivityEx)activity).switchContent(fragment);
	}

	/**
	 * Handles taps on category rows. Only TextViews count, and each carries its row map as its
	 * tag. In edit mode the name opens the rename dialog and the delete view opens the delete
	 * dialog; otherwise the category is logged, highlighted and its shelf opened.
	 */
	private View.OnClickListener createCustCtgryEditListener(){
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!(view instanceof TextView))
					return;
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) view.getTag();
				String customCategoryId = data.get("custcategoryId").toString();
				String categoryName = data.get("custcategoryName").toString();
				if (isCustCategiryEditMode) {
					if(view.getId() == R.id.item_name){
						// A new CustomCategories object carries the id, current name, current user
						// and a millisecond timestamp into the rename dialog.
						CustomCategories customCategories = new CustomCategories();
						customCategories.setCustomCategoryId(customCategoryId);
						customCategories.setName(categoryName);

						customCategories.setUserId(SystemManager.getInstance().getCurrentUser());
						String lastModifiedTime =  String.valueOf(System.currentTimeMillis());
						customCategories.setLastModifiedTime(lastModifiedTime);
						showEnterNameDialog(customCategories);
					}else if(view.getId() == R.id.item_delete) {
						// This fragment is passed as the listener, so onDeleteFinish or
						// onCancelBtn is called back when the delete dialog ends.
						Dialog deleteCategories = BookShelfLogic.getInstance().deleteCustomCategory(getActivity(), customCategoryId, categoryName,  MenuFragmentEx.this);
						deleteCategories.show();
					}
				}else{
					saveSwitchBookShelfLog(BookSelfType.Custom_Category);
					highlineItem(customCategoryId);

					custCtgryAdapter.setItemSelected(customCategoryId);
					custCtgryAdapter.notifyDataSetChanged();

					ShePair pair = BookShelfLogic.getInstance().getShelfPrefCategory(customCategoryId);
					ShePair packagePair = BookShelfLogic.getInstance().getShelfPrefPackage(customCategoryId);
					// The display mode is stored under the custom category key plus the id as a
					// string, while the category and package prefs use the id alone.
					int mode = BookShelfLogic.getInstance().getShelfPrefDisplayMode("-11", "" + customCategoryId);
					switchContent(CustomCategoryShelfFragment.newInstance(customCategoryId, pair, packagePair, mode));
				}
			}
		};
		return listener;
	}

	// ==================================================================================
	// refresh ui
	// ==================================================================================
	private void refreshRecommendBookItem() {}

	/**
	 * Shows or hides entries by account. Guests lose subscriptions, custom categories, the
	 * personal entries, the read-time shelf, the add category row and read later. Trial users keep
	 * all but subscriptions and read later, and other users see everything. The category list is
	 * then reloaded.
	 */
	public void refreshUI() {
		String currentUserId = SystemManager.getInstance().getCurrentUser();
		boolean isLogin = PersonalLogic.getInstance().isLogin();

		// 訪客
		if (!isLogin) {
			subscription_list_line.setVisibility(View.GONE);
			subscription_list.setVisibility(View.GONE);

			custom_categroy_layout_line.setVisibility(View.GONE);
			custom_categroy_layout.setVisibility(View.GONE);

			recommend_book_text.setText(R.string.slide_menu_recommend_book_hb4_guest);

			personal_document_manager_line.setVisibility(View.GONE);
			personal_document_manager.setVisibility(View.GONE);
			personal_reading_manager_line.setVisibility(View.GONE);
			personal_reading_manager.setVisibility(View.GONE);
			downloaded_by_read_time.setVisibility(View.GONE);
			downloaded_by_read_time_line.setVisibility(View.GONE);

			add_custom_categroy.setVisibility(View.GONE);
			add_custom_categroy_line.setVisibility(View.GONE);

			read_later_list_line.setVisibility(View.GONE);
			read_later_list.setVisibility(View.GONE);
		} else { // login
			// 試用戶
			boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
			if (isTrialUser) {
				subscription_list_line.setVisibility(View.GONE);
				subscription_list.setVisibility(View.GONE);
				read_later_list_line.setVisibility(View.GONE);
				read_later_list.setVisibility(View.GONE);

				recommend_book_text.setText(R.string.slide_menu_recommend_book_hb4_trial);

			} else {
				subscription_list_line.setVisibility(View.VISIBLE);
				subscription_list.setVisibility(View.VISIBLE);
				read_later_list_line.setVisibility(View.VISIBLE);
				read_later_list.setVisibility(View.VISIBLE);
				recommend_book_text.setText(R.string.slide_menu_recommend_book_hb4_rented);
			}

				custom_categroy_layout_line.setVisibility(View.VISIBLE);
				custom_categroy_layout.setVisibility(View.VISIBLE);
				personal_document_manager_line.setVisibility(View.VISIBLE);
				personal_document_manager.setVisibility(View.VISIBLE);
				personal_reading_manager_line.setVisibility(View.VISIBLE);
				personal_reading_manager.setVisibility(View.VISIBLE);
				downloaded_by_read_time.setVisibility(View.VISIBLE);
				downloaded_by_read_time_line.setVisibility(View.VISIBLE);
     			add_custom_categroy.setVisibility(View.VISIBLE);
				add_custom_categroy_line.setVisibility(View.VISIBLE);

		}

		refreshRecommendBookItem();

		restartMonitorLoader();
		if (custCtgryAdapter !=null) {
			// The category list reloads on a new worker thread, so refreshList runs off the UI
			// thread.
			new Thread() {
	            @Override
	            public void run() {
	            	custCtgryAdapter.refreshList();
	            }
		    }.start();
		}
	}

	public void restartMonitorLoader() {}

	public void stopMonitorLoader() {}

	/**
	 * Opens a rename dialog prefilled with the current name. beforeName is captured now, so the
	 * existence check compares the new name against the original one.
	 */
	private void showEnterNameDialog(final CustomCategories customCategories){
		final EditText newFolderName = new EditText(getActivity());
		newFolderName.setHint(customCategories.getName());
		newFolderName.setText(customCategories.getName());
		newFolderName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		float width = getResources().getDimension(R.dimen.input_category_name);
		newFolderName.setWidth((int) width);
		newFolderName.setGravity(Gravity.CENTER);
		final String beforeName = newFolderName.getEditableText().toString();

		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);

		// The title joins the alert text and the edit message, with the current name put in place
		// of %s.
		dialogFragment.setTitle(getResources().getString( R.string.kbook_alert) + "\n\n" + getString(R.string.editmode_dialog_editname_message).replace("%s",customCategories.getName()));
		dialogFragment.setView(newFolderName);
		dialogFragment.setLeftButton(getString(R.string.editmode_dialog_cancel), new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});
		dialogFragment.setRightButton(getString(R.string.editmode_dialog_save), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field does nothing: the dialog stays open and no message is shown.
				if(newFolderName.getEditableText().toString().length() > 0) {
					String afterName = newFolderName.getEditableText().toString();
					// A name already in use shows a warning and keeps the dialog open for another
					// try.
					if( BookShelfLogic.getInstance().checkCustomCategoryNameIsExist(beforeName, afterName)){
						Toast.makeText(MenuFragmentEx.this.getActivity(), getResources().getString(R.string.editmode_warning), Toast.LENGTH_LONG).show();
						return;
					}
					customCategories.setName(afterName);
					BookShelfLogic.getInstance().updateCustomCategory(customCategories.getCustomCategoryId(), newFolderName.getText().toString());

					// update the header title when the renamed category is the highlighted one
					if (custCtgryAdapter != null && customCategories != null) {
					    // The header is renamed only when the edited id equals the adapter's
					    // selected id; a rename of any other category leaves the header alone.
					    String editCategoryId = customCategories.getCustomCategoryId();
					    String highlightCategoryId = custCtgryAdapter.getItemSelected();
					    if (editCategoryId != null && highlightCategoryId != null && editCategoryId.equals(highlightCategoryId)) {
							MainActivityEx activity = (MainActivityEx) getActivity();
							activity.setHeaderTitle(R.drawable.menu_bookcase, afterName, BookSelfType.Custom_Category);
					    }
					}

					dialogFragment.dismiss();
				}
			}
		});
		// Any dismissal, by cancel or by save, calls onDismiss, which reloads the category list.
		dialogFragment.setOnDismissListener(this);
		dialogFragment.show(getFragmentManager(), KollectDialogFragment.class.getSimpleName());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		refreshCustomCategory();
	}

	public void refreshCustomCategory() {
		custCtgryAdapter.refreshList();
	}

	@Override
	public void onDeleteFinish(String deleteCategoryId) {
		// If the deleted category was the highlighted one, the selection is cleared and a click on
		// the cloud list moves the content there. The list is reloaded in every case.
		if(deleteCategoryId != null && deleteCategoryId.equals(custCtgryAdapter.getItemSelected())) {
			custCtgryAdapter.setItemSelected(null);
			cloud_book_list.performClick();
		}
		refreshCustomCategory();
	}

	@Override
	public void onCancelBtn() {}

	/**
	 * Shows the exchange dialog only when no fragment tagged dialog is present, so repeated taps
	 * open a single copy. The same tag makes the login callback skip its refresh while the dialog
	 * is open.
	 */
	public synchronized void showExchangeDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	    if (prev == null) {
	        DialogFragment newFragment = ExchangeDialogFragment.newInstance();
	        ((ExchangeDialogFragment) newFragment).setCouponListener(new CouponListener() {

	        	@Override
	        	public void onSuccess() {
					// A successful coupon moves to the VIP article entry and saves it as the last
					// menu choice, as a tap on that entry would.
					highlineItem(MenuItem.VIP_Article);
					switchContent(new RecommendArticleFragment());
					BookShelfLogic.getInstance().saveLastMenuPref("-2");
	        	}
	        });
	        newFragment.show(ft, "dialog");
	    }
	}

	/**
	 * Handler bound to the looper of the thread that creates the fragment; it schedules animStop,
	 * and onDestroyView removes any pending post.
	 */
	Handler animHandler = new Handler();

	public void onKollectAnimation() {
		// Shows the read later animation and restarts a one-second timer. A call within that
		// second cancels the earlier stop, so repeated calls make the animation run longer.
		read_later_list_anim.setVisibility(View.VISIBLE);
		AnimationDrawable frameAnimation = (AnimationDrawable) read_later_list_anim.getDrawable();
		frameAnimation.start();
		animHandler.removeCallbacks(animStop);
		animHandler.postDelayed(animStop, 1000);
	}

	Runnable animStop = new Runnable() {

		@Override
		public void run() {
			// Stops and hides the animation, then asks the activity to show its content.
			AnimationDrawable frameAnimation = (AnimationDrawable) read_later_list_anim.getDrawable();
			frameAnimation.stop();
			read_later_list_anim.setVisibility(View.GONE);
			((MainActivityEx) getActivity()).showContent();
		}
	};

	public void refreshCollectCountWithoutRead(int unReadCount) {
		// Counts above 99 show as 99+: 5 shows 5 and 150 shows 99+. Zero or a negative count hides
		// the badge with INVISIBLE, which keeps its space in the row.
		if (unReadCount > 0) {
			read_later_list_count.setVisibility(View.VISIBLE);
			read_later_list_count.setText(unReadCount > 99 ? "99+" : unReadCount + "");
		} else {
			read_later_list_count.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isShowReadLaterLayout() {
		Log.d("", "isShowReadLaterLayout: " + this.read_later_list.getVisibility());

		// True only when the entry is VISIBLE; refreshUI hides it for guests and trial users.
		return (this.read_later_list.getVisibility() == View.VISIBLE);
	}

}
