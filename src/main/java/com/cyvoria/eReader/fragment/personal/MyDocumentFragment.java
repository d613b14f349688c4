/*
 * Shows the user's saved reading entries, of the types in PersonalLogic.MyDocType, in a list fed
 * by a Cursor loader. A header shows the count and has two popup menus, one for the filter and one
 * for the sort order. On view creation the code finds the views and builds both menu adapters. It
 * then turns the saved menu positions from UserPreferencesManager into mFilterType and mOrder and
 * schedules a delayed loader restart. onCreateLoader asks PersonalLogic for a loader for the
 * current filter and order, and onLoadFinished passes the cursor to MyDocumentAdapter and redraws
 * the header. Taps on list items go through mItemClickListener, which opens an editor and writes
 * BookLogManager start and end logs.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.adapter.MyDocFilterAdapter;
import com.cyvoria.eReader.adapter.MyDocumentAdapter;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.MyDocumentTuyaDialog;
import com.cyvoria.eReader.view.QuickPopupView;

import java.util.ArrayList;

/**
 * Loader callbacks are registered on this fragment itself with loader id 0, so every load or
 * reload comes back to onCreateLoader and onLoadFinished below.
 */
public class MyDocumentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set in onAttach and cleared in onDetach. The phone-layout editors check it for null before
	 * pushing a fragment.
	 */
	private OnFragmentAction onFragmentAction;
	String fragmentTitle = "";
	/**
	 * Holds the most recent pad editor dialog. Each item tap on a pad replaces it with a new
	 * dialog.
	 */
	Dialog editdialog;
	boolean isInitFinish = false;
	private ListView mListView;
	private TextView mTotalString;
	/**
	 * Inflated in onViewCreated before setView runs, because setView adds it to the list.
	 */
	private RelativeLayout myDocListFootView;
	private LinearLayout myDocLayout;

	private LinearLayout myDocListHeaderView;
	
	/**
	 * Starts as ALL, but setDefaultFilterAndSortData replaces it with the saved choice before the
	 * first load. onCreateLoader reads it, so it must hold the wanted filter before a load starts.
	 */
	private PersonalLogic.MyDocType mFilterType = PersonalLogic.MyDocType.ALL;
	public static final int MY_DOC_SORT_TIME = 0;
	public static final int MY_DOC_SORT_CATEGORY = 1;
	public static final int MY_DOC_DISPLAY_ALL = 2;
	public static final int MY_DOC_DISPLAY_NOTE = 3;
	public static final int MY_DOC_DISPLAY_TUYA = 4;
	public static final int MY_DOC_DISPLAY_CUT = 5;
	/**
	 * Current sort order. Like the filter, it is restored from preferences before the first load
	 * and read by onCreateLoader.
	 */
	private PersonalLogic.MyDocOrder mOrder = PersonalLogic.MyDocOrder.BY_TIME;

	protected static QuickAction sortQuickAction;
	/**
	 * One popup is shared by both header buttons. Each button click dismisses a showing popup
	 * before building a new one, and both adapter listeners dismiss it after a choice.
	 */
	private QuickPopupView popoutView;

	private ImageView mEmptyView;

	MyDocumentAdapter mAdapter;
	
	/**
	 * The two adapters share a class. The boolean passed to the constructor is true for the filter
	 * list and false for the sort list, and each listener acts only on its own callback.
	 */
	private MyDocFilterAdapter filterAdapter = null;
	private MyDocFilterAdapter sortAdapter = null;

	private LinearLayout mSortLayout;
	private LinearLayout mFilterLayout;
	
	public static MyDocumentFragment newInstance() {
		MyDocumentFragment fragment = new MyDocumentFragment();
		return fragment;
	}

	public MyDocumentFragment() {
		// Required empty public constructor
	}

	/**
	 * Fails fast if the host activity does not implement OnFragmentAction, rethrowing the cast
	 * error with a readable message.
	 */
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
	public void onDetach() {
		super.onDetach();
		onFragmentAction = null;
	}

	/**
	 * The inflated root is kept in myDocLayout because findView looks up every child view through
	 * it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		CookieSyncManager.createInstance(getActivity());
		myDocLayout = (LinearLayout) inflater.inflate(R.layout.fragment_mydocument, null);
		return myDocLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The footer must exist before setView, which adds it to the list.
		myDocListFootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mydocument_foot, null);
		// findView fills the fields that setView uses, so this order is required.
		findView();
		setView();
	}

	/**
	 * The count text and both menu buttons are looked up inside the header view, not the whole
	 * layout.
	 */
	private void findView() {
		mListView = (ListView) myDocLayout.findViewById(R.id.mydocument_list);
		mEmptyView = (ImageView) myDocLayout.findViewById(R.id.mydocument_empty);

		myDocListHeaderView = (LinearLayout) myDocLayout.findViewById(R.id.fragment_mydocument_header);
		mTotalString = (TextView) myDocListHeaderView.findViewById(R.id.mydocument_txt);
		mSortLayout = (LinearLayout) myDocListHeaderView.findViewById(R.id.mydocument_sort_btn);
		mFilterLayout = (LinearLayout) myDocListHeaderView.findViewById(R.id.mydocument_filter_btn);
	}

	private void setView() {
	
		// Builds a 110 by 270 dp popup below the filter button holding the filter rows. Outside
		// touches and focus let a tap elsewhere or the back key close it.
		mFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes a popup that is still open so only one menu shows at a time.
				if (popoutView != null && popoutView.isShowing()) {
					popoutView.dismiss();
				}
				int width = SystemManager.getInstance().convertDpToPixel(110);
				int height = SystemManager.getInstance().convertDpToPixel(270);
				popoutView = new QuickPopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN, true, width, height);
				
				View contentView = LayoutInflater.from(v.getContext()).inflate(R.layout.mydoc_filter_layout, null);
				ListView list = (ListView) contentView.findViewById(R.id.mydoc_filter_list);
				list.setAdapter(filterAdapter);
				list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
				
				popoutView.setArrowUpImageResource(R.drawable.arrow_up);
				popoutView.setRootView(contentView);
				popoutView.setOutsideTouchable(true);
				popoutView.setFocusable(true);
				popoutView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
			}
		});
		// Same popup as the filter menu, but only 150 dp high because the sort list has two rows
		// against the filter list's five.
		mSortLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popoutView != null && popoutView.isShowing()) {
					popoutView.dismiss();
				}
				int width = SystemManager.getInstance().convertDpToPixel(110);
				int height = SystemManager.getInstance().convertDpToPixel(150);
				popoutView = new QuickPopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN, true, width, height);
				
				View contentView = LayoutInflater.from(v.getContext()).inflate(R.layout.mydoc_filter_layout, null);
				ListView list = (ListView) contentView.findViewById(R.id.mydoc_filter_list);
				list.setAdapter(sortAdapter);
				list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
				
				popoutView.setArrowUpImageResource(R.drawable.arrow_up);
				popoutView.setRootView(contentView);
				popoutView.setOutsideTouchable(true);
				popoutView.setFocusable(true);
				popoutView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
			}
		});

		// The footer is added before setAdapter; on older platform versions ListView refuses
		// footers added after an adapter is set.
		mListView.addFooterView(myDocListFootView);

		// The adapter starts with no cursor. Rows arrive only when onLoadFinished calls
		// refreshList.
		mAdapter = new MyDocumentAdapter(getActivity(), null, mItemClickListener);
		mListView.setAdapter(mAdapter);

		// Order matters here. The adapters must exist before rows are filled, and both must exist
		// before saved positions are mapped to a filter and order. The header icons and title are
		// then set, and only then is the loader started with the restored values.
		setFilterAdapter();
		setFliterListData();
		setDefaultFilterAndSortData();
		setSortOrder(mOrder);
		
		setTitle();
		startLoader();
	}
	
	/**
	 * Positions saved in preferences are turned back into a filter type and sort order through the
	 * adapters. An example is filter position 1 mapping to whatever filterAdapter.getFilterType(1)
	 * returns.
	 */
	private void setDefaultFilterAndSortData() {
		int filterSelectedPos = UserPreferencesManager.getInstance().getMyDocumentLastSelectedFilterPosition();
		mFilterType = filterAdapter.getFilterType(filterSelectedPos);
		
		int sortSelectedPos = UserPreferencesManager.getInstance().getMyDocumentLastSelectedSortPosition();
		mOrder = sortAdapter.getSortOrder(sortSelectedPos);
	}

	/**
	 * The filter listener saves the chosen position and reloads with the current order. The sort
	 * listener saves its position, updates the header icon and reloads with the current filter.
	 */
	private void setFilterAdapter() {
		filterAdapter = new MyDocFilterAdapter(getActivity(), true, new MyDocFilterAdapter.MyDocFilterListener() {
			@Override
			public void onMyDocSortClick(int pos, PersonalLogic.MyDocOrder order) {
			}
			
			@Override
			public void onMyDocFilterClick(int pos, PersonalLogic.MyDocType type) {
				// The position is saved even when restartLoader later finds nothing changed.
				UserPreferencesManager.getInstance().setMyDocumentLastSelectedFilterPosition(pos);
				
				restartLoader(type, mOrder);
				if (popoutView != null && popoutView.isShowing()) {
					popoutView.dismiss();
				}
			}
		});
		// Highlights the saved row so the open menu matches the restored filter.
		int selectedPos = UserPreferencesManager.getInstance().getMyDocumentLastSelectedFilterPosition();
		filterAdapter.setSelected(selectedPos);
		
		sortAdapter = new MyDocFilterAdapter(getActivity(), false, new MyDocFilterAdapter.MyDocFilterListener() {
			@Override
			public void onMyDocSortClick(int pos, PersonalLogic.MyDocOrder order) {
				// Header text and icon change at once, before the slower reload finishes.
				UserPreferencesManager.getInstance().setMyDocumentLastSelectedSortPosition(pos);
				
				setSortOrder(order);
				
				restartLoader(mFilterType, order);
				
				if (popoutView != null && popoutView.isShowing()) {
					popoutView.dismiss();
				}
			}
			@Override
			public void onMyDocFilterClick(int pos, PersonalLogic.MyDocType type) {
			}
		});
		int sortSelectedPos = UserPreferencesManager.getInstance().getMyDocumentLastSelectedSortPosition();
		sortAdapter.setSelected(sortSelectedPos);
		
	}

	/**
	 * Saved preference positions are indexes into these rows, so the row order must match the
	 * adapters' position-to-type and position-to-order mapping.
	 */
	private void setFliterListData() {
		ArrayList<String> fliterList = new ArrayList<String>();
		fliterList.add(getString(R.string.mydoc_filter_all_text));
		fliterList.add(getString(R.string.mydoc_filter_note_text));
		fliterList.add(getString(R.string.mydoc_filter_cut_text));
		fliterList.add(getString(R.string.mydoc_filter_tuya_text));
		fliterList.add(getString(R.string.mydoc_filter_bookmark_text));
		
		filterAdapter.setFilterListData(fliterList);
		
		ArrayList<String> sortList = new ArrayList<String>();
		sortList.add(getString(R.string.mydoc_filter_date_text));
		sortList.add(getString(R.string.mydoc_filter_book_text));
		
		sortAdapter.setFilterListData(sortList);
	}

	/**
	 * BY_BOOKID shows the name icon and the book label. Any other order falls to the date icon and
	 * date label.
	 */
	private void setSortOrder(PersonalLogic.MyDocOrder order) {
		ImageView img2 = (ImageView) mSortLayout.findViewById(R.id.mydocument_sort_icon_date);
		ImageView img = (ImageView) mSortLayout.findViewById(R.id.mydocument_sort_icon_name);
		TextView txt = (TextView) mSortLayout.findViewById(R.id.mydocument_sort_text);
		
		if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.GONE);
			txt.setText(getString(R.string.mydoc_filter_book_text));
		} else {
			img.setVisibility(View.GONE);
			img2.setVisibility(View.VISIBLE);
			txt.setText(getString(R.string.mydoc_filter_date_text));
		}
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * The parameters shadow the fields, hence the this qualifiers. A reload happens only when the
	 * filter or order differs. For example, choosing ALL again while ALL is active changes nothing
	 * and starts no load.
	 */
	private void restartLoader(PersonalLogic.MyDocType mType, PersonalLogic.MyDocOrder mOrder) {
		if (this.mFilterType != mType || this.mOrder != mOrder) {
			this.mFilterType = mType;
			this.mOrder = mOrder;
			startLoader();
		}
	}

	/**
	 * The restart runs 350 ms later on the calling thread's looper. The Thread is only used as a
	 * Runnable and is never started, so run executes on that looper. isAdded skips the restart if
	 * the fragment was removed during the delay. restartLoader drops any existing loader with id
	 * 0, so onCreateLoader builds a new one from the fields as they are at that moment.
	 */
	private void startLoader() {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Thread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					LoaderManager.getInstance(MyDocumentFragment.this).restartLoader(0, null, MyDocumentFragment.this);
				}
			}
		}), 350);
	}

	/**
	 * Callbacks that MyDocumentAdapter receives for row taps, one per kind of entry plus opening
	 * the source.
	 */
	public interface MyDocNoteClickListener {
		void onShowMemoNoteView(MyDocumentData data);

		void onShowDrawLineEditView(MyDocumentData data);

		void onShowImageNoteView(MyDocumentData data);

		void onOpenBook(MyDocumentData data);

	}

	/**
	 * Each editor opens as a dialog on a pad and as a pushed fragment otherwise. Only onSave
	 * writes the end log, while the start log is written after either path.
	 */
	public MyDocNoteClickListener mItemClickListener = new MyDocNoteClickListener() {

		@Override
		public void onShowMemoNoteView(MyDocumentData data) {
			if (SystemManager.getInstance().isPad()) {
				editdialog = new MyDocumentMemoDialog(getActivity(), R.style.MydocumentDialog, data, false, true, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				// setSoftInputMode replaces the earlier mode, so the window ends with resize plus
				// always-hidden.
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editdialog.show();
			} else {
				// The phone editor receives the entry through these argument keys, which must
				// match what MyDocumentMemoFragment reads.
				MyDocumentMemoFragment fragment = new MyDocumentMemoFragment();
				Bundle bundle = new Bundle();
				bundle.putString("indexId", data.getIndexId());
				bundle.putString("BookId", data.getBookid());
				bundle.putString("UserId", data.getUserid());
				bundle.putString("Content", data.getContent());
				bundle.putString("ChapterName", data.getChaptername());
				bundle.putString("getNote", data.getNote());
				bundle.putString("Chapter", data.getChapter());
				bundle.putString("PageNo", data.getPageno());
				bundle.putString("fileName", data.getFilename());
				bundle.putString("type", data.getType());
				bundle.putString("LastModifiedTime", data.getLastModifiedTime());
				bundle.putString("bookName", data.getBookname());
				bundle.putString("format", data.getFormat());
				bundle.putBoolean("isOpenBookOrInfo", true);

				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {
					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				// The host is null after detach. In that case no fragment is pushed, though the
				// start log below still runs.
				if (onFragmentAction != null) {
					onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				}
			}
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO, BookLogManager.MyDocSubType.MEMO_KM, false);
		}

		@Override
		public void onShowDrawLineEditView(MyDocumentData data) {
			if (SystemManager.getInstance().isPad()) {
				// The line editor dialog takes the same argument order as the memo dialog.
				editdialog = new MyDocumentDrawlineDialog(getActivity(), R.style.MydocumentDialog, data, false, true, new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editdialog.show();
			} else {
				// Unlike the memo bundle, this one adds Percent and Color and leaves out format.
				MyDocumentDrawlineFragment fragment = new MyDocumentDrawlineFragment();
				Bundle bundle = new Bundle();
				bundle.putString("indexId", data.getIndexId());
				bundle.putString("BookId", data.getBookid());
				bundle.putString("UserId", data.getUserid());
				bundle.putString("Content", data.getContent());
				bundle.putString("ChapterName", data.getChaptername());
				bundle.putString("getNote", data.getNote());
				bundle.putString("Chapter", data.getChapter());
				bundle.putString("PageNo", data.getPageno());
				bundle.putString("LastModifiedTime", data.getLastModifiedTime());
				bundle.putString("fileName", data.getFilename());
				bundle.putString("bookName", data.getBookname());
				bundle.putDouble("Percent", data.getPercentInChapter());
				bundle.putString("type", data.getType());
				bundle.putBoolean("isOpenBookOrInfo", true);
				bundle.putString("Color", data.getColor());

				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				if (onFragmentAction != null) {
					onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				}
				
			}
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_KM, false);

		}

		@Override
		public void onShowImageNoteView(MyDocumentData data) {
			if (SystemManager.getInstance().isPad()) {
				// This dialog takes its boolean before the data, unlike the other two dialogs.
				editdialog = new MyDocumentTuyaDialog(getActivity(), R.style.MydocumentDialog, true, data, new MyDocumentTuyaDialog.TuyaEditNoteDialogListener() {
					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editdialog.show();
			} else {
				// Same argument keys as the memo editor, for MyDocumentTuyaFragment.
				MyDocumentTuyaFragment fragment = new MyDocumentTuyaFragment();
				Bundle bundle = new Bundle();
				bundle.putString("indexId", data.getIndexId());
				bundle.putString("BookId", data.getBookid());
				bundle.putString("UserId", data.getUserid());
				bundle.putString("Content", data.getContent());
				bundle.putString("ChapterName", data.getChaptername());
				bundle.putString("getNote", data.getNote());
				bundle.putString("Chapter", data.getChapter());
				bundle.putString("PageNo", data.getPageno());
				bundle.putString("fileName", data.getFilename());
				bundle.putString("type", data.getType());
				bundle.putString("LastModifiedTime", data.getLastModifiedTime());
				bundle.putString("bookName", data.getBookname());
				bundle.putString("format", data.getFormat());
				bundle.putBoolean("isOpenBookOrInfo", true);
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentTuyaFragment.TuYaEditNoteListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onDelete() {
					}
				});
				if (onFragmentAction != null) {
					onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				}
				
			}
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT, BookLogManager.MyDocSubType.PAINT_KM, false);
		}

		@Override
		public void onOpenBook(MyDocumentData data) {
			// Entries of type ArticleDrawLineNote open their article through CollectArticleLogic;
			// every other type opens a book record.
			if ("ArticleDrawLineNote".equals(data.getType())) {
				String userid = data.getUserid();
				String articleId = data.getArticleId();
				int articleType = data.getArticleType();
				BookLogic.BookSelfType selfType = BookLogic.BookSelfType.Personal_Knowledge;
				CollectArticleLogic.getInstance().openArticle(userid, articleId, articleType, selfType, getActivity());
			} else {
				// A non-numeric page string makes parseInt or parseDouble throw
				// NumberFormatException. It is printed and nothing opens.
				try {
					String chapterId = data.getChapter();
					int pageNo = Integer.parseInt(data.getPageno());
					double percent = Double.parseDouble(data.getPageno());
					String format = data.getFormat();
					// For format "0" or "7" the percent comes from getPercentInChapter instead of
					// the parsed page string.
					if ("0".equals(format) || "7".equals(format)) {
						percent = data.getPercentInChapter();
					}
					OpenBookParams mOpenBookParams = new OpenBookParams();
					// The entry's index id goes along as the bookmark id so the opened book can
					// find this entry.
					mOpenBookParams.bookMark_id = data.getIndexId();
					BookShelfLogic.getInstance().openBookRecord(data.getBookid(), chapterId, pageNo, percent, getActivity(), BookLogic.BookSelfType.Personal_Knowledge, mOpenBookParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * The loader is built from mFilterType and mOrder as they stand when the loader is created.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = PersonalLogic.getInstance().getMyDocDataLoader(mFilterType, mOrder);
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * The title is set once at once and again after refreshList, so the count reflects the new
	 * cursor. A null or closed cursor leaves the old rows and count in place.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setTitle();
		if (null != cursor && !cursor.isClosed()) {
			mAdapter.refreshList(cursor);
			setTitle();
		}
	}

	/**
	 * Worked example: at densityDpi 320 the factor is 2, so 6 dp gives 12 px. The float result is
	 * truncated toward zero by the int cast.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Builds the label for the active filter plus the adapter's total, such as the note label
	 * followed by " (12)". A filter outside the five types gives an empty label.
	 */
	private void setTitle() {
		fragmentTitle = mFilterType == PersonalLogic.MyDocType.ALL ? getString(R.string.mydoc_filter_all_text)
				: mFilterType == PersonalLogic.MyDocType.NOTE ? getString(R.string.mydoc_filter_note_text)
						: mFilterType == PersonalLogic.MyDocType.CUT ? getString(R.string.mydoc_filter_cut_text)
								: mFilterType == PersonalLogic.MyDocType.TUYA ? getString(R.string.mydoc_filter_tuya_text) 
								: mFilterType == PersonalLogic.MyDocType.MARK ? getString(R.string.mydoc_filter_bookmark_text) : "";
		fragmentTitle += " (";
		fragmentTitle += mAdapter.getTotalCount() + ")";

		mTotalString.setText(fragmentTitle);

		myDocListHeaderView.setVisibility(View.VISIBLE);

		// With no entries under ALL, the empty image replaces the header. Under other filters the
		// header stays visible so the filter can still be changed.
		if (mAdapter.getTotalCount() < 1) {
			if(mFilterType == PersonalLogic.MyDocType.ALL) {
				mEmptyView.setVisibility(View.VISIBLE);
				myDocListHeaderView.setVisibility(View.GONE);
			}
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sums 6 dp of padding, each row's measured height and one divider between each pair of rows.
	 * Example: three 100 px rows, a 2 px divider and density factor 2 give 12 + 300 + 4 = 316 px.
	 */
	private void setLvHeight() {
		if (mAdapter == null) {
			return;
		}
		int totalHeight = 0;
		totalHeight += convertDpToPixel(6, getActivity());
		for (int i = 0; i < mAdapter.getCount(); i++) {

			View listItem = mAdapter.getView(i, null, mListView);
			listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight + (mListView.getDividerHeight() * (mAdapter.getCount() - 1));
		mListView.setLayoutParams(params);
	}

	/**
	 * Hides the soft keyboard each time the fragment resumes, such as after returning from an
	 * editor.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
}
