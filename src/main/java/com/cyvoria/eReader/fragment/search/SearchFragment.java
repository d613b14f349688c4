/*
 * Runs the bookshelf search panel: a side panel that widens in with a custom animation, then lets
 * the user pick a recommended keyword or type one, and shows matching books in a list. Two cursor
 * loaders drive the content: one fills a flow layout of keyword chips and the other fills the
 * result list, and a ViewFlipper switches between the keyword, result and empty pages. Searches
 * start from the search button, the keyboard's search action or a chip tap, and all three go
 * through processSearch, which trims the text and restarts the search loader. The last keyword
 * lives in static fields shared by every instance. When debug mode is on, typed text can also
 * trigger developer commands before searching.
 */
package com.cyvoria.eReader.fragment.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.fragment.setting.SettingFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.FlowLayout;
import com.nineoldandroids.animation.IntEvaluator;

import java.util.Formatter;

/**
 * 書櫃搜尋
 */
public class SearchFragment extends BaseFragment implements View.OnTouchListener,
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, TextView.OnEditorActionListener,
		OnAdapterAction, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public static final String TAG = SearchFragment.class.getSimpleName();

	/**
	 * Used both as the bundle key that carries the search text to the search loader and as the
	 * column name read from the recommended keyword cursor.
	 */
	private static final String KEY_KEYWORD = "keyword";
	/**
	 * Loader ids: LOADER_KEYWORD feeds the keyword chips and LOADER_SEARCH feeds the result list;
	 * every loader callback branches on these ids.
	 */
	private static final int LOADER_KEYWORD = 1;
	private static final int LOADER_SEARCH = 2;

	/**
	 * Static, so it outlives the fragment and is shared by all instances; it holds the last
	 * trimmed search text and is used for the result title, the store search link and the
	 * repeat-search check.
	 */
	private static String mSearchTxt = "";
	/**
	 * Set to the keyword only when a search returns at least one row, and set to an empty string
	 * by the clear button.
	 */
	public static String recSearchWord;

	/**
	 * Commands written as "key:value" (DUMP_DB, PRINT_LOG, FAKE_PUSH, SET_SCORE_DAY) are split on
	 * DEBUG_SEPERATOR; the other command strings must match the whole typed text exactly.
	 */
	private static final String DUMP_DB = "dump db";
	private static final String PRINT_LOG = "print log";
	private static final String DEBUG_SEPERATOR = ":";
	private static final String FAKE_PUSH = "fakepushdata";
	private static final String TEST_ON = "testingserveron";
	private static final String TEST_OFF = "testingserveroff";
	private static final String TEST = "testingserver";
	private static final String NEW_EPUB_ON = "newepubon";
	private static final String NEW_EPUB_OFF = "newepuboff";
	private static final String NEW_EPUB3_FIX_ON = "newfixon";
	private static final String NEW_EPUB3_FIX_OFF = "newfixoff";
	private static final String GET_PUSH_LIST = "startsyncpush";
	private static final String PRINT_SYNC_MSG = "printsyncmsg";
	private static final String SET_OLD_LOGIN_ON = "setoldloginon";
	private static final String SET_OLD_LOGIN_OFF = "setoldloginoff";

	private static final String SET_SCORE_DAY = "setscoreday";

	private ListView lvBookList;
	private BookShelfListAdapter listAdapter;
	private OnFragmentAction onFragmentAction;
	private LinearLayout layoutSearchBack;

	/**
	 * Built in onCreateView, shown by processSearch and dismissed when the search loader delivers
	 * a result.
	 */
	private ProgressDialog searchPrcDlg;
	/**
	 * Makes detachAnimation run its closing sequence once; after it is set, later calls do
	 * nothing.
	 */
	private boolean backPressed = false;

	/**
	 * True between a fling and the next idle or touch-scroll state, so the adapter's busy flag is
	 * cleared only after a fling set it.
	 */
	boolean isFlinged = false;

	protected long startTime = 0;
	/**
	 * Two list item clicks closer together than this many milliseconds count as one; onItemClick
	 * compares against startTime.
	 */
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

	public SearchFragment() {
	}

	/**
	 * The host activity must implement OnFragmentAction; any other activity fails here with a
	 * ClassCastException that names it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater
				.inflate(R.layout.fragment_search_hb4, container, false);

		// Created once per view and reused for every search, so its message and cancel listener
		// are set again on each show.
		searchPrcDlg = new ProgressDialog(getActivity());

		return v;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The panel opens at startWidth and the expand animation grows it. On a pad it starts at
		// 40% of the screen, e.g. 2000 px gives 800. On a phone it starts at the screen width
		// minus the sliding menu offset.
		int endWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		int startWidth;
		if (SystemManager.getInstance().isPad()) {
			startWidth = (int) (endWidth * 0.4);
		} else {
			startWidth = (int) (endWidth - getActivity().getResources()
					.getDimension(R.dimen.slidingmenu_offset));
		}

		// change root layout width
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The root starts narrow; SearchExpandAnimation changes this same LayoutParams width on
		// each frame.
		params.width = startWidth;
		view.setLayoutParams(params);

		// list all back layout
		layoutSearchBack = (LinearLayout) view
				.findViewById(R.id.layoutSearchBack);

		// A last argument of false makes the animation expand: the back layout grows from zero to
		// its target width.
		Animation rightIn = new SearchExpandAnimation(view, startWidth,
				layoutSearchBack, 600, false);
		rightIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// All listeners, the loader and the list adapter are set up only when the expand
				// animation ends, so lvBookList and listAdapter are null until then.
				view.findViewById(R.id.search).setOnClickListener(
						SearchFragment.this);
				view.findViewById(R.id.search).setVisibility(View.VISIBLE);
				// The search button stays disabled until the field holds at least one character
				// other than a space.
				view.findViewById(R.id.search).setEnabled(false);
				// Touches on the root view are consumed by onTouch, so they do not reach views
				// behind the panel.
				view.setOnTouchListener(SearchFragment.this);
				view.findViewById(R.id.search_clear).setOnClickListener(
						SearchFragment.this);

				final EditText searchView = (EditText) view
						.findViewById(R.id.search_keyword);
				swithResultView(RESULT_TYPE.KEYWORD);
				// initLoader reuses an existing keyword loader if one exists, so the chips are
				// filled from its current data rather than a new query.
				getLoaderManager().initLoader(LOADER_KEYWORD, null, SearchFragment.this);

				searchView.requestFocus();

				if (getActivity() != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
						// Opens the soft keyboard for the focused field; the activity check guards
						// against the fragment being detached before the animation ends.
						inputMethodManager.toggleSoftInputFromWindow(
								searchView.getApplicationWindowToken(),
								InputMethodManager.SHOW_IMPLICIT, 0);
					}
				}

				// handle event while search empty
				searchView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						// Any edit drops the current search loader, which runs onLoaderReset and
						// empties the result list until a new search is run.
						getLoaderManager().destroyLoader(LOADER_SEARCH);

						String tmp = s.toString();
						// Only plain spaces are removed for this test, e.g. "  " becomes "" and
						// keeps the button disabled, while "a b" becomes "ab" and enables it.
						tmp = tmp.replaceAll(" ", "");

						if (s != null && s.length() > 0) {

							if (tmp.length() > 0) {
								view.findViewById(R.id.search).setEnabled(true);
							} else {
								view.findViewById(R.id.search).setEnabled(false);
							}

						} else {
							view.findViewById(R.id.search).setEnabled(false);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Clearing the field returns to the keyword page without running a search.
						if (s.toString().length() == 0) {
							swithResultView(RESULT_TYPE.KEYWORD);
						}
					}

				});
				searchView.setOnEditorActionListener(SearchFragment.this);

				lvBookList = (ListView) view.findViewById(R.id.search_result);
				lvBookList.setOnScrollListener(SearchFragment.this);

				// A one-pixel header row is added, so list positions are one ahead of cursor
				// positions; onItemClick subtracts the header count.
				View vHeader = new View(lvBookList.getContext());
				vHeader.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 1));
				lvBookList.addHeaderView(vHeader);

				// set list adapter
				listAdapter = new BookShelfListAdapter(view.getContext(), null,
						R.layout.item_bookshelf_list, BookLogic.BookSelfType.Search);

				listAdapter.setOnAdapterAction(SearchFragment.this);
				// Marks the adapter as used by the search screen; each row action then comes back
				// through the OnAdapterAction methods below.
				listAdapter.setIsUsedBySearchFragment();
				lvBookList.setAdapter(listAdapter);

				// The empty page's button opens the book store search for the last keyword.
				view.findViewById(R.id.search_empty_hami).setOnClickListener(
						SearchFragment.this);

				lvBookList.setOnItemClickListener(SearchFragment.this);
			}

		});
		layoutSearchBack.startAnimation(rightIn);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns true for every event so the root view consumes all touches itself.
		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.search:
			// The keyboard is hidden before the search so the result list is not covered.
			keyboardCancel();
			final EditText searchKeyword = ((EditText) getView().findViewById(
					R.id.search_keyword));
			if (searchKeyword.getText().length() > 0) {
				// Logs the typed keyword with false; a chip tap in onLoadFinished logs with true.
				BookLogManager.getInstance().saveSearchKeywordLog(
						searchKeyword.getText().toString(), false);

				processSearch();
			} else {
				swithResultView(RESULT_TYPE.KEYWORD);
			}
			break;
		case R.id.search_clear:
			((EditText) getView().findViewById(R.id.search_keyword)).setText("");
			// Also resets the static last-result keyword, along with the search loader below.
			recSearchWord = "";

			getLoaderManager().destroyLoader(LOADER_SEARCH);
			break;
		case R.id.search_empty_hami:
			// Goes to the store search only when the network check passes, using the last trimmed
			// keyword in mSearchTxt.
			if (SystemManager.checkNetWorkState(getActivity())) {
				SystemManager.getInstance().gotoSearchOnBookStore(
						getActivity(), mSearchTxt);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the raw search field and runs at most one developer command. Text with the separator
	 * is treated as a key and value command; other text is compared with the fixed command
	 * strings.
	 */
	private void processDebugSetting() {
		String searchTxt = ((EditText) getView().findViewById(
				R.id.search_keyword)).getText().toString();

		if (searchTxt.contains(DEBUG_SEPERATOR)) {
			// Only an exact two-part split is handled, e.g. "dump db:true" gives "dump db" and
			// "true"; "a:b:c" gives three parts and is ignored.
			String[] cmds = searchTxt.split(DEBUG_SEPERATOR);
			if (cmds != null && cmds.length == 2) {
				String key = cmds[0].trim();
				String value = cmds[1].trim();
				if (DUMP_DB.equals(key)) {
					// Boolean.parseBoolean returns true only for "true" in any case, so any other
					// value skips the copy.
					boolean dumpDb = Boolean.parseBoolean(value);
					if (dumpDb) {
						FileUtil.copyFile(BookManager.getInstance().getDBPath(),
								BookManager.getInstance().getDumpPath());
						Toast.makeText(getActivity(),
								DUMP_DB + ": " + dumpDb, Toast.LENGTH_LONG)
								.show();
					}
				} else if (PRINT_LOG.equals(key)) {
					boolean debug = Boolean.parseBoolean(value);
					BuildFlag.openLog = debug;
					SystemManager.DBG_MSG = debug;
					// The debug flag is kept in preferences as well as in the static fields, so it
					// is still there after the app restarts.
					SharedPreferences pref = HBApplication.getAppContext()
							.getSharedPreferences("DEBUG_MODE",
									Context.MODE_PRIVATE);
					pref.edit().putBoolean("debug", debug)
							.commit();

					Toast.makeText(getActivity(),
							PRINT_LOG + ": " + debug, Toast.LENGTH_LONG).show();

				} else if (FAKE_PUSH.equals(key)) {
					// If the value is not an integer, the parse error is ignored and ten rows are
					// inserted.
					int count = 10;
					try {
						count = Integer.valueOf(value);
					} catch (Exception e) {

					}

					HamiDatabase mDatabase = BookDB4
							.getDatabase(getActivity().getApplicationContext());
					for (int i = 0; i < count; i++) {
						// Builds each row with the loop index in its content, pushId and title,
						// and uses SQLite strftime('%s','now') for the receive time in epoch
						// seconds.
						String sql = "INSERT INTO PushItem (content, data, isVisible, isread, isreceived, pushId, push_time, receive_time, title, type, userId) VALUES ('HamiBook test "
								+ i
								+ "', 'http://www.google.com.tw', 1, 0, 1, 'p502"
								+ i
								+ "', '1386744060', strftime('%s','now')"
								+ ", '假資料 " + i + "', 'url', 'guest')";
						LogUtil.i("Fake push item : " + sql);
						mDatabase.getWritableDatabase().execSQL(sql);
					}
					// Notifies the push item URI so any cursor observing it reloads and shows the
					// inserted rows.
					getActivity().getContentResolver().notifyChange(
							BookDBProvider.URI_PushItem, null);
					Toast.makeText(getActivity(), "FAKE_PUSH",
							Toast.LENGTH_LONG).show();
					return;
				} else if (SET_SCORE_DAY.equals(key)) {
					if (value.equals("now")) {
						long now = System.currentTimeMillis();
						UserPreferencesManager.getInstance()
								.setAppStoreScoreSaveTime(now);
						Toast.makeText(getActivity(),
								"App Store Score set to now",
								Toast.LENGTH_LONG).show();
					} else if (value.equals("reset")) {
						UserPreferencesManager.getInstance()
								.setAppStoreScoreSaveTime(0);
						UserPreferencesManager.getInstance()
								.setAppStoreScoreFirstIsScored(false);
						UserPreferencesManager.getInstance()
								.setAppStoreScoreLastIsScored(false);

						Toast.makeText(getActivity(),
								"App Store Score is Reset",
								Toast.LENGTH_LONG).show();
					} else {

						try {
							// Turns days into seconds and then milliseconds, e.g. "3" gives 259200
							// seconds, so the save time is set 259200000 ms before now; text that
							// is not a number goes to the failure toast.
							long backDay = Integer.valueOf(value) * 24 * 60
									* 60;
							long backTime = System.currentTimeMillis()
									- (backDay * 1000);

							UserPreferencesManager.getInstance()
									.setAppStoreScoreSaveTime(backTime);

							Toast.makeText(getActivity(),
									"App Store Score 設定至距今" + value + " 天前 成功",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(getActivity(),
									"App Store Score 設定至距今" + value + " 天前 失敗",
									Toast.LENGTH_LONG).show();
						}
					}

				}
			}
		} else if (TEST_OFF.equals(searchTxt)) {
			FeedApiURL.setTest(false);
			Toast.makeText(getActivity(), "Test Server Off", Toast.LENGTH_LONG)
					.show();
		} else if (TEST_ON.equals(searchTxt)) {
			FeedApiURL.setTest(true);
			Toast.makeText(getActivity(), "Test Server On", Toast.LENGTH_LONG)
					.show();
		} else if (TEST.equals(searchTxt)) {
			Toast.makeText(getActivity(), "Test Server : " + FeedApiURL.isTest(),
					Toast.LENGTH_LONG).show();

		} else if (NEW_EPUB_ON.equals(searchTxt)) {
			BookLogic.getInstance().setUseNewEpubReader(true);

			Toast.makeText(getActivity(), "New Epub Reader On",
					Toast.LENGTH_LONG).show();

			LogUtil.i("New Epub Reader On");
		} else if (NEW_EPUB_OFF.equals(searchTxt)) {

			BookLogic.getInstance().setUseNewEpubReader(false);
			Toast.makeText(getActivity(), "New Epub Reader Off",
					Toast.LENGTH_LONG).show();
			LogUtil.i("New Epub Reader Off");

		} else if (NEW_EPUB3_FIX_ON.equals(searchTxt)) {
			BookLogic.getInstance().setUseNewEpub3FixReader(true);

			Toast.makeText(getActivity(), "New Epub3 Fix Reader On",
					Toast.LENGTH_LONG).show();

			LogUtil.i("New Epub3 Fix Reader On");
		} else if (NEW_EPUB3_FIX_OFF.equals(searchTxt)) {

			BookLogic.getInstance().setUseNewEpub3FixReader(false);
			Toast.makeText(getActivity(), "New Epub3 Fix Reader Off",
					Toast.LENGTH_LONG).show();
			LogUtil.i("New Epub3 Fix Reader Off");

		} else if (GET_PUSH_LIST.equals(searchTxt)) {

			SyncDataLogic.getInstance().syncPushlist(false);

			Toast.makeText(getActivity(), "Start sync push data",
					Toast.LENGTH_LONG).show();
			LogUtil.i("Start sync push data");
		} else if (SET_OLD_LOGIN_ON.equals(searchTxt)) {

			BookLogic.getInstance().setOldLogin(true);

			Toast.makeText(getActivity(), "start old login on",
					Toast.LENGTH_LONG).show();

		} else if (SET_OLD_LOGIN_OFF.equals(searchTxt)) {

			BookLogic.getInstance().setOldLogin(false);

			Toast.makeText(getActivity(), "start old login off",
					Toast.LENGTH_LONG).show();

		} else if (PRINT_SYNC_MSG.equals(searchTxt)) {
			
			BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG = true;
			
			Toast.makeText(getActivity(), "printsyncmsg",
					Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Returns null for an id other than the two loader ids.
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_KEYWORD:
			Log.v(TAG, "onCreateLoader LOADER_KEYWORD");
			loader = BookShelfLogic.getInstance().getRecommendKeyword();
			break;
		case LOADER_SEARCH:
			// The search loader needs a bundle with KEY_KEYWORD; processSearch always supplies one
			// when it restarts this loader.
			String search = bundle.getString(KEY_KEYWORD);
			loader = BookShelfLogic.getInstance().getSearchKeyword(search);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_KEYWORD:
			if (cursor != null) {
				Log.v(TAG, "onLoadFinished LOADER_KEYWORD count:"
						+ cursor.getCount());
				FlowLayout fl = (FlowLayout) getView().findViewById(
						R.id.search_fl);
				// The chips are rebuilt from scratch each time the keyword loader delivers data.
				fl.removeAllViews();

				final int keywordIndex = cursor.getColumnIndex(KEY_KEYWORD);
				View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String keyword = ((TextView) v).getText().toString();
						EditText searchKeyword = ((EditText) getView()
								.findViewById(R.id.search_keyword));
						searchKeyword.setText(keyword);
						BookLogManager.getInstance().saveSearchKeywordLog(
								keyword, true);
						processSearch();
					}
				};
				// The cursor is rewound before the loop, so a cursor that was read before is still
				// read from the first row.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					TextView keywordView = new TextView(getView().getContext());
					keywordView.setPadding(10, 0, 10, 0);
					keywordView.setTextColor(Color.parseColor("#8F8F8F"));
					String keyword = cursor.getString(keywordIndex);
					keywordView.setText(keyword);
					Log.v(TAG, "keyword:" + keyword);
					// Each chip gets one of three random sizes, so the chips look like a word
					// cloud.
					keywordView.setTextSize(getRandomTextSize());
					fl.addView(keywordView);
					// Every chip shares one listener that puts its text in the field, logs it and
					// runs the search.
					keywordView.setOnClickListener(ocl);
				}
			}
			break;
		case LOADER_SEARCH:

			// The progress dialog closes when results arrive, whether or not any row matched.
			if (searchPrcDlg.isShowing()) {
				searchPrcDlg.dismiss();
			}

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// This string resource takes two arguments: the keyword and the row count as a string;
			// a null cursor is shown with count "0".
			String title = getResources().getString(R.string.search_result_count);

			if (cursor != null) {
				listAdapter.swapCursor(cursor);
				formatter.format(title, mSearchTxt,
						String.valueOf(cursor.getCount()));
			} else {
				formatter.format(title, mSearchTxt, "0");
			}

			String targetSearch = sb.toString();
			TextView tvSearchResult = (TextView) getView().findViewById(
					R.id.search_title);

			Spannable wordtoSpan = new SpannableString(targetSearch);
			// Colors characters from index 2 up to index 2 plus the keyword length, so the format
			// must put the keyword at offset 2, e.g. for "cat" it colors indices 2 to 5.
			wordtoSpan.setSpan(new ForegroundColorSpan(Color
					.parseColor("#5EAC1E")), 2, mSearchTxt.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			formatter.close();

			// The title and result page are shown only when at least one row matched; otherwise
			// the empty page is shown and the title keeps its old text.
			if (cursor != null && cursor.getCount() > 0) {
				Log.d("ccccccccc", "cursor.getCount() >> " + cursor.getCount());
				swithResultView(RESULT_TYPE.RESULT);
				tvSearchResult.setText(wordtoSpan);

				recSearchWord = mSearchTxt;

			} else {
				swithResultView(RESULT_TYPE.EMPTY);
			}

			break;
		}
	}

	private float getRandomTextSize() {
		// Math.random() is below 1, so rad is 0, 1 or 2, and the default branch is never reached.
		int rad = (int) (Math.random() * 3);
		int textSize = 0;
		switch (rad) {
		case 0:
			if (BookShelfLogic.getInstance().isPad()) {
				textSize = 14;
			} else {
				textSize = 9;
			}
			break;
		case 1:
			if (BookShelfLogic.getInstance().isPad()) {
				textSize = 20;
			} else {
				textSize = 13;
			}

			break;
		case 2:
			if (BookShelfLogic.getInstance().isPad()) {
				textSize = 30;
			} else {
				textSize = 20;
			}
			break;
		default:
			if (BookShelfLogic.getInstance().isPad()) {
				textSize = 20;
			} else {
				textSize = 17;
			}
			break;
		}

		// Converts the chosen dp value to pixels, e.g. 20 dp at density 2.0 gives 40.
		float dpSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				textSize, getResources().getDisplayMetrics());

		return dpSize;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the search loader holds a cursor in the adapter, so only it needs the cursor
		// removed; the keyword chips have no cursor to release.
		switch (loader.getId()) {
		case LOADER_KEYWORD:
			break;
		case LOADER_SEARCH:
			if (listAdapter != null) {
				listAdapter.swapCursor(null);
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Reacts only to the IME search action; returning false for other actions lets the default
		// handling run.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			Log.v(TAG, "onEditorAction:" + actionId + ",size:"
					+ v.getText().length());
			String tmp = v.getText().toString();
			tmp = tmp.replaceAll(" ", "");

			if (v.getText().length() > 0) {

				if (tmp.length() > 0) {

					BookLogManager.getInstance().saveSearchKeywordLog(
							v.getText().toString(), false);

					processSearch();
				} else {
					swithResultView(RESULT_TYPE.KEYWORD);
				}
			} else {
				swithResultView(RESULT_TYPE.KEYWORD);
			}
			// Returns true so the keyboard's search action is consumed here.
			return true;
		}
		return false;
	}

	private enum RESULT_TYPE {
		EMPTY, RESULT, KEYWORD
	};

	/**
	 * Maps each page to a fixed ViewFlipper child: 0 results, 1 keywords, 2 empty. It does nothing
	 * when the view is gone.
	 */
	private void swithResultView(RESULT_TYPE resultType) {
		if (getView() != null) {
			ViewFlipper flipper = ((ViewFlipper) getView().findViewById(
					R.id.search_flipper));

			switch (resultType) {
			case EMPTY:
				flipper.setDisplayedChild(2);
				break;
			case RESULT:
				flipper.setDisplayedChild(0);
				break;
			case KEYWORD:
				flipper.setDisplayedChild(1);
				break;
			}
		}
	}

	/**
	 * Uses the activity's current focus for the window token; keyboardCancel uses the decor view
	 * instead.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Common search path for the button, the keyboard action and chip taps. It runs debug commands
	 * when allowed, trims the text, blocks repeating the same text, shows the progress dialog and
	 * restarts the search loader with the keyword.
	 */
	private void processSearch() {
		if (getView() != null) {
			lvBookList = (ListView) getView().findViewById(R.id.search_result);
			lvBookList.requestFocusFromTouch();
			// Scrolls the list back to the top before new results arrive.
			lvBookList.setSelection(0);

			EditText etSearchContent = ((EditText) getView().findViewById(
					R.id.search_keyword));

			TextView tvSearchResult = (TextView) getView().findViewById(
					R.id.search_title);

			mSearchTxt = tvSearchResult.getText().toString();

			// Debug commands run before the normal search, so the command text then goes on to be
			// searched like any other keyword.
			if (SettingFragment.DEBUG_MODE_OPEN) {
				processDebugSetting();
			}

			hideKeyboard();

			String searchTxt = etSearchContent.getText().toString();

			// Text made only of whitespace stops here, before any dialog is shown.
			if (searchTxt == null || searchTxt.trim().equals(""))
				return;

			// If the entered text equals mSearchTxt, processSearch returns before any loader work
			// is done.
			if (mSearchTxt.equals(searchTxt) == false) {
				mSearchTxt = searchTxt;
			} else {
				return;
			}

			if (mSearchTxt.startsWith(" ")) {
				mSearchTxt = mSearchTxt.substring(1, mSearchTxt.length());
			}

			// Together with the loop below this removes leading and trailing spaces only, e.g. "
			// cat " becomes "cat"; tabs and other whitespace stay.
			while (mSearchTxt.startsWith(" ")) {
				mSearchTxt = mSearchTxt.substring(1, mSearchTxt.length());
			}

			while (mSearchTxt.endsWith(" ")) {
				mSearchTxt = mSearchTxt.substring(0, mSearchTxt.length() - 1);
			}

			searchPrcDlg.setMessage("搜尋中...");

			searchPrcDlg.setCancelable(true);

			searchPrcDlg.show();

			// Cancelling the dialog destroys the search loader, so results that would arrive late
			// are dropped.
			searchPrcDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					getLoaderManager().destroyLoader(LOADER_SEARCH);
				}
			});

			etSearchContent.clearFocus();

			Bundle bundle = new Bundle();
			bundle.putString(KEY_KEYWORD, mSearchTxt);
			// restartLoader drops any running search and starts a new one with the trimmed
			// keyword.
			getLoaderManager().restartLoader(LOADER_SEARCH, bundle, this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Closes the panel once: it disables input, hides the flipper, fades the root out over 800 ms
	 * and collapses the back layout. When the fade ends the host activity finishes.
	 */
	public synchronized void detachAnimation() {

		if (backPressed == false) {

			backPressed = true;

			// Input is disabled first so no new search can start while the panel closes.
			getView().findViewById(R.id.search_keyword).setFocusable(false);
			getView().findViewById(R.id.search).setClickable(false);
			getView().findViewById(R.id.search_flipper).setVisibility(
					View.GONE);

			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Finishing the activity when the fade ends also removes this fragment.
					getView().setVisibility(View.GONE);
					getActivity().finish();
				}

			});
			fadeOut.setDuration(800);
			getView().setAnimation(fadeOut);
			getView().setBackgroundColor(Color.TRANSPARENT);

			int endWidth = getActivity().getWindowManager()
					.getDefaultDisplay().getWidth();
			int startWidth;

			if (SystemManager.getInstance().isPad()) {
				startWidth = (int) (endWidth * 0.4);
			} else {
				startWidth = (int) (endWidth - getActivity()
						.getResources().getDimension(
								R.dimen.slidingmenu_offset));
			}

			// True selects the collapse path, which shrinks the back layout and, on a pad, the
			// root width.
			Animation rightOut = new SearchExpandAnimation(getView(),
					startWidth, layoutSearchBack, 600, true);

			layoutSearchBack.startAnimation(rightOut);
		}

	}

	@Override
	public void showSeriesBook(View convertView, View parent, View bookCover,
			String isbn, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener listener,
			boolean editable, int column, int position,
			AdapterExtraData extraData) {

	}

	@Override
	public boolean enableEditMode() {
		return false;
	}

	@Override
	public void openBookOrInfo(View view, String bookId,
			AdapterExtraData extraData) {
		hideKeyboard();
		// Opens nothing without a network connection.
		if (SystemManager.checkNetWorkState(getActivity())) {
			boolean isGeneralBook = BookLogic.getInstance().isGeneralBook(
					SystemManager.getInstance().getCurrentUser(), bookId);
			boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();

			// A trial user may open only general books; any other book shows the join-rent dialog
			// instead.
			if (isTrialUser && isGeneralBook == false) {
				BookLogic.getInstance().showJoinRentDlg(getActivity(), "");
			} else {
				BookShelfLogic.getInstance().openBookOrInfo(bookId,
						getActivity(),
						BookLogic.BookSelfType.Search, "", "", "");
			}
		}
	}

	@Override
	public void openArticleOrInfo(View view, String articleId,
			int type, AdapterExtraData extraData) {

		SystemManager.dbgLog(TAG, "openArticleOrInfo");
	}

	@Override
	public void swipeViewDeleteBook(String bookId) {

	}

	@Override
	public void swipeViewDeleteArticle(String articleId, int type) {

	}

	@Override
	public void swipeViewEditBook(String bookId) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is marked busy only during a fling, and the flag is cleared when scrolling
		// goes idle or the user touches the list again.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isFlinged) {
				listAdapter.setBusy(false);
				isFlinged = false;
			}

		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			listAdapter.setBusy(true);
			isFlinged = true;
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			if (isFlinged) {
				listAdapter.setBusy(false);
				isFlinged = false;
			}
		}

	}

	/**
	 * Hides the keyboard only when the window's decor view already exists; peekDecorView does not
	 * create it.
	 */
	public void keyboardCancel() {
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		LogUtil.i(TAG, "onItemClick");

		// A click within 500 ms of the last accepted click is dropped, e.g. clicks at 1000 ms and
		// 1300 ms open one book.
		long current = SystemClock.elapsedRealtime();
		if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
			return;
		}
		startTime = current;

		int headerViewsCount = lvBookList.getHeaderViewsCount();
		Cursor cursor = listAdapter.getCursor();

		// Subtracts the header row so list position 1 reads cursor row 0; if the position cannot
		// be moved to, no book is opened.
		if (cursor != null && cursor.moveToPosition(position - headerViewsCount)) {
			int bookIdColumn = cursor
					.getColumnIndex("bookId");
			final String bookId = cursor.getString(bookIdColumn);

			LogUtil.i(TAG, "onItemClick, bookId : " + bookId);

			openBookOrInfo(null, bookId, null);
		}
	}

	@Override
	public void swipeViewUnSubscriptionBook(String bookId) {

	}

	@Override
	public void selectedAll(boolean selectedAll) {

	}

	/**
	 * Animates the width of the back layout and the root view together. Expanding grows the back
	 * layout from 0 to its target width; collapsing shrinks it. Phones run at half the given
	 * duration.
	 */
	private class SearchExpandAnimation extends Animation {

		private View rootView;
		private View mAnimatedView;
		private int endWidth, startWidth, tagetWidth;
		private boolean isExpend;

		public SearchExpandAnimation(View rootView, int startWidth,
				View animatedView, int duration, boolean wasEndedAlready) {

			this.rootView = rootView;
			this.mAnimatedView = animatedView;
			this.startWidth = startWidth;

			// endWidth is the full screen width, which the pad root width reaches at the end of
			// expanding.
			endWidth = getActivity().getWindowManager().getDefaultDisplay()
					.getWidth();

			if (wasEndedAlready) {
				tagetWidth = getResources().getDimensionPixelSize(
						R.dimen.search_cancel_btn_width);
				isExpend = false;

			} else {
				tagetWidth = getResources().getDimensionPixelSize(
						R.dimen.search_cancel_btn_width);
				mAnimatedView.setVisibility(View.VISIBLE);
				// Expanding starts the back layout at zero width and makes it visible so it can
				// grow.
				mAnimatedView.getLayoutParams().width = 0;
				isExpend = true;

			}

			if (!SystemManager.getInstance().isPad()) {
				// Halves the duration on phones, e.g. 600 ms becomes 300 ms.
				duration = duration / 2;
			}

			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			ViewGroup.LayoutParams params;

			if (isExpend) {

				// At the last frame the exact target is set, so rounding cannot leave the width
				// one pixel short.
				if (interpolatedTime == 1f) {
					mAnimatedView.getLayoutParams().width = tagetWidth;
				} else {
					mAnimatedView.getLayoutParams().width = (int) (tagetWidth * interpolatedTime);
				}

				mAnimatedView.requestLayout();

				params = rootView.getLayoutParams();

				if (SystemManager.getInstance().isPad()) {
					params.width = startWidth
							+ (int) ((endWidth - startWidth) * interpolatedTime);
				} else {
					// On a phone the root grows with the back layout, e.g. startWidth 880 and a
					// target of 100 at time 0.5 gives 50 + 880 = 930.
					params.width = mAnimatedView.getLayoutParams().width
							+ startWidth;
				}

				rootView.setLayoutParams(params);

			} else {

				// The last collapse frame does not update the back layout width, so it keeps the
				// value from the frame before.
				if (interpolatedTime != 1f) {
					mAnimatedView.getLayoutParams().width = tagetWidth - (int) (tagetWidth * interpolatedTime);
					mAnimatedView.requestLayout();
				}

				params = rootView.getLayoutParams();

				if (SystemManager.getInstance().isPad()) {
					// On a pad the root shrinks back from full width, e.g. 2000 to 800 is 1400 at
					// time 0.5.
					params.width = endWidth
							- (int) ((endWidth - startWidth) * interpolatedTime);
				} else {
					params.width = mAnimatedView.getLayoutParams().width
							+ startWidth;
				}

				rootView.setLayoutParams(params);
			}

		}

		@Override
		public boolean willChangeBounds() {
			// Returns true because every frame changes the layout size of the views.
			return true;
		}
	};

	/**
	 * Integer evaluator that also writes each value it computes into the given view's layout
	 * width, so an animator using it resizes the view on every frame.
	 */
	class WidthEvaluator extends IntEvaluator {

		private View v;

		public WidthEvaluator(View v) {
			this.v = v;
		}

		@Override
		public Integer evaluate(float fraction, Integer startValue,
				Integer endValue) {
			// The parent computes start plus fraction times the difference, e.g. 100 to 300 at
			// 0.25 gives 150.
			int num = super.evaluate(fraction, startValue, endValue);

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = num;
			v.setLayoutParams(params);

			return num;
		}

	}

	;
}
