/*
 * Shows one book's detail page, with cover, name, author, format, publish date, file size and
 * description, plus read, download, info and catalog buttons. onCreateView reads the arguments and
 * loads the BookInfo on a worker thread. It then posts back to the main thread, which either shows
 * a not-found dialog or runs init. init registers a receiver for the GET_BOOK_INFO reply that
 * matches its ticket, fills the views, and starts two cursor loaders. One loader re-reads the book
 * and re-runs notifyUI; the other refreshes the description. For books sold in several formats,
 * mInfoList, mArray and mFormatView let the user pick a format, and the picked entry replaces
 * mBookId and mInfo before a download or read.
 */
package com.cyvoria.eReader.fragment.books;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.viewer.DownloadMultiFormatView;
import com.cyvoria.eReader.viewer.PopupView;

import java.util.List;

public class BookInfoFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = BookInfoFragment.class.getSimpleName();

	/**
	 * 兩個監聽器-consts
	 */
	private final static int MonitorDownloadMessage = 1;
	/**
	 * Loader ids passed to initLoader and switched on in onCreateLoader and onLoadFinished. The
	 * download loader drives the buttons, and the book loader drives the description text.
	 */
	private final static int MonitorBookMessage = 2;

	/**
	 * Views
	 */
	private FrameLayout rootLayout;
	private FrameLayout info_fragment;
	private ImageView mCover;
	private Button mBackBtn;
	private Button readBtn;
	private Button downloadBtn;
	private Button infoBtn;
	private Button chapterBtn;
	/**
	 * Inflated apart from rootLayout and put into info_fragment by setBookInfoFragment, so the
	 * same instance and its text come back when the info tab is chosen again.
	 */
	private View descriptionView;
	/**
	 * Created in showDownloadFormatPopup and set back to null by its dismiss listener, so a
	 * non-null value means a popup was shown and not yet dismissed.
	 */
	private PopupView popouDownloadFormatView;
	private LinearLayout readDownloadLayout;

	/**
	 * 簡介-connect with description view
	 */
	private ProgressBar progressBar;
	private TextView introduction_txV;

	/**
	 * 基本資訊
	 */
	private TextView bookNameV;
	private TextView cpV;
	private TextView fromatV;
	private TextView publishTimeV;
	private TextView fileSizeV;
	private ProgressBar waitProgressView;

	/**
	 * Values
	 */
	private String mUserId;
	private String mBookId;
	/**
	 * Static, so every instance shares these pixel sizes. They are set once in the static block
	 * and passed to ImageLoader as the cover's target size.
	 */
	protected static int defaultImageViewWidth;  // 取得封面大小
	protected static int maxCoverHeight; // 取得封面大小
	private BookInfo mInfo;
	/**
	 * Both flags are recomputed by notifyUI and overwritten by onClick and downloadStart;
	 * canStreaming also gates the catalog animation and is handed to the catalog fragment.
	 */
	private boolean canStreaming;
	private boolean canDownloadAll;
	private BookLogic.BookSelfType mBookSelfType;
	/**
	 * Ticket returned by syncBookInfo; bookInfoReceiver ignores any GET_BOOK_INFO reply whose
	 * ticket differs.
	 */
	private long bookInfoTicketId;
	/**
	 * Created on the main thread in onCreateView, so runnables posted from the worker thread, and
	 * all delayed ones, run on the UI thread.
	 */
	private Handler mHandler;
	private boolean mIsMultipleBook;
	/**
	 * Entries sharing this book's ISBN and version, one per format. Loaded only when
	 * isMultipleBook is set, and searched by the format picker and the read button.
	 */
	private List<BookInfo> mInfoList;
	/**
	 * Hand-off buffer of format labels built by setDownloadFormatUI; whoever passes it to
	 * mFormatView sets it back to null.
	 */
	private String[] mArray;

	DownloadMultiFormatView mFormatView;

	/**
	 * 依裝置設定封面大小
	 */
	static
	{
		// Runs once on class load and needs the application context to exist by then. Pads of
		// either size get 180x240 dp and phones 90x120 dp. For example, at density 2.0, 90 dp
		// becomes (int)(180 + 0.5) = 180 px.
		if (BookShelfLogic.getInstance().isPad())
		{
			if (BookShelfLogic.getInstance().isPad768()){
				defaultImageViewWidth = 180;
				defaultImageViewWidth = dip2px(HBApplication.getAppContext(), defaultImageViewWidth);

				maxCoverHeight = 240;
				maxCoverHeight = dip2px(HBApplication.getAppContext(), maxCoverHeight);

			}else{
				defaultImageViewWidth = 180;
				defaultImageViewWidth = dip2px(HBApplication.getAppContext(), defaultImageViewWidth);

				maxCoverHeight = 240;
				maxCoverHeight = dip2px(HBApplication.getAppContext(), maxCoverHeight);
			}
		}
		else
		{
			defaultImageViewWidth = 90; // dip
			defaultImageViewWidth = dip2px(HBApplication.getAppContext(), defaultImageViewWidth);

			maxCoverHeight = 120;
			maxCoverHeight = dip2px(HBApplication.getAppContext(), maxCoverHeight);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// 初始化view
		rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_book_info,
				null); // 註冊根view
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Consumes every touch on the page background so touches don't fall through to views
		// underneath this fragment.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		readDownloadLayout = (LinearLayout) rootLayout.findViewById(R.id.read_download_layout);

		// introductionView
		descriptionView = inflater.inflate(R.layout.fragment_book_introduction, null);
		introduction_txV = (TextView)descriptionView.findViewById(R.id.introduction_txV);
		progressBar = (ProgressBar)descriptionView.findViewById(R.id.introduction_progressBar);
		introduction_txV.setText("");
		introduction_txV.setVisibility(View.GONE);

		// 取得預設資料
		Bundle bundle = getArguments();
		mUserId = SystemManager.getInstance().getCurrentUser();
		// The arguments must hold "bookId" and a "BookSelfType" string naming a BookSelfType
		// constant; valueOf throws on a missing or unknown name.
		mBookId = (String) bundle.get("bookId");
		mIsMultipleBook = bundle.getBoolean("isMultipleBook", false);

		String type = (String) bundle.get("BookSelfType");
		mBookSelfType = BookLogic.BookSelfType.valueOf(type);

		// 取得view
		findView();

		// for getBookInfo
		mHandler = new Handler();
		// The book is read off the main thread; only the UI update at the end is posted back
		// through mHandler.
		new Thread(new Runnable() {
			public void run() {

				// wait frame draw
				try {
					// Short pause so the empty layout can be drawn first. An interruption is
					// ignored and the load goes ahead.
					Thread.sleep(100);
				} catch (Exception e) {
				}
				// 取得書籍資料
				if (mHandler != null)
				{
					mInfo = BookLogic.getInstance().getBookInfo(mUserId,mBookId);
				}

				if (mIsMultipleBook && mInfo != null)
				{
					getUserDefaultDownloadBookId();
					// mFormatView is still null here because init creates it, so this call only
					// leaves the label list in mArray for init to pick up.
					setDownloadFormatUI();
				}

				// 更新base ui
				if (mHandler != null)
				{
					// A missing book yields the not-found dialog; otherwise init fills the page on
					// the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							if (mInfo == null)
								notFoundBookInfo();
							else
								init();
						}
					});
				}

			}
		}).start();

		return rootLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On phones the sliding menu of MainActivityEx is turned off while this page is attached;
		// onDetach turns it back on.
		if (!SystemManager.getInstance().isPad() && getActivity() instanceof MainActivityEx){
			((MainActivityEx) (getActivity())).setSlidingEnabled(false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (!SystemManager.getInstance().isPad() && getActivity() instanceof MainActivityEx){
			((MainActivityEx) (getActivity())).setSlidingEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		// Removes the receiver that init registers for GET_BOOK_INFO replies.
		super.onDestroy();

		// unregister broad cast
		CommunicationsManager.getInstance().unRegisterReceiver(bookInfoReceiver);
		LogUtil.i(BookInfoFragment.class.getSimpleName(), "System.gc()");
	}

	private void findView() {

		bookNameV = (TextView) rootLayout.findViewById(R.id.book_info_book_name);
		cpV = (TextView) rootLayout.findViewById(R.id.book_info_cp);
		fromatV  = (TextView) rootLayout.findViewById(R.id.book_fromat);
		publishTimeV  = (TextView) rootLayout.findViewById(R.id.book_publishTime);
		fileSizeV  = (TextView) rootLayout.findViewById(R.id.book_filesize);
		readBtn = (Button)rootLayout.findViewById(R.id.readBtn);
		downloadBtn = (Button)rootLayout.findViewById(R.id.downloadBtn);
		mCover = (ImageView)rootLayout.findViewById(R.id.book_info_book_cover);
		infoBtn = (Button) rootLayout.findViewById(R.id.infoBtn);
		chapterBtn = (Button)rootLayout.findViewById(R.id.chapterBtn);
		waitProgressView = (ProgressBar) rootLayout.findViewById(R.id.wait_progressView);
		info_fragment = (FrameLayout)rootLayout.findViewById(R.id.info_fragment);
		mBackBtn = (Button) rootLayout.findViewById(R.id.btGoBack);

		// Placeholders stay empty, and both action buttons stay hidden, until init and notifyUI
		// fill them from mInfo.
		fileSizeV.setText("");
		bookNameV.setText("");
		cpV.setText("");
		fromatV.setText("");
		publishTimeV.setText("");
		readBtn.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.GONE);
	}

	private void init() {
		// The posted init can run after the fragment was removed; isAdded stops it from using
		// resources or the loader manager then.
		if (!isAdded()) {
			return;
		}

		// Light info tab and grey catalog tab mark the info tab as selected; onClick swaps these
		// colours when the tabs are pressed.
		infoBtn.setBackgroundColor(Color.parseColor("#f4f4f4"));
		infoBtn.setTextColor(Color.parseColor("#333333"));
		chapterBtn.setBackgroundColor(Color.parseColor("#bfbfbf"));
		chapterBtn.setTextColor(Color.parseColor("#ffffff"));

		// broad cast
		IntentFilter deleteIntentFilter = new IntentFilter(RequestType.GET_BOOK_INFO.toString());
		// Registered before syncBookInfo is requested, so the reply carrying the new ticket can be
		// caught.
		CommunicationsManager.getInstance().registerReceiver(bookInfoReceiver, deleteIntentFilter);

		// get book by id
		bookInfoTicketId = SyncDataLogic.getInstance().syncBookInfo(mBookId);

		// ui
		chapterBtn.setVisibility(View.GONE);
		waitProgressView.setVisibility(View.GONE);
		// Sets the button states from the mInfo loaded by the worker thread; the loaders and the
		// receiver call notifyUI again later.
		notifyUI();


		// book info ui
		long publishTime = 0;
		try {
			// The stored time is in seconds and is scaled to milliseconds for formatting. A value
			// that fails to parse leaves publishTime at 0.
			publishTime = Long.parseLong(mInfo.getBook_publistTime())*1000;
		} catch (Exception e) {}

		bookNameV.setText(mInfo.getBook_name());
		cpV.setText(mInfo.getBook_author());
		fromatV.setText(BookLogic.getInstance().getBookFormatStr(mInfo.getFormat()));
		publishTimeV.setText(StringUtil.getStrTime(publishTime, "yyyy-MM-dd"));
		try {
			// The size is in bytes. For example, 524288 gives 0.5, below 1, so the KB branch shows
			// 524288/1024 as "512.0KB".
			float sizeStr = Float.parseFloat(mInfo.getFileSize())/(1024*1024);
			if (sizeStr < 1) {
				// The long division truncates before the float conversion, so 1536000 bytes shows
				// "1500.0KB".
				float kb = Long.parseLong(mInfo.getFileSize())/1024; // kb單位
				fileSizeV.setText(kb + "KB");
			}else {
				String size = sizeStr+"";
				int index = size.indexOf(".");
				// Keeps one digit after the point without rounding. For example, 5000000 bytes is
				// 4.7683716 MB, shown as "4.7MB".
				fileSizeV.setText(size.substring(0, index)+size.substring(index, index + 2)+"MB");
			}
		} catch (Exception e) {
			// Any parse failure, such as a non-numeric size, falls back to this text.
			fileSizeV.setText("0.0KB");
		}

		infoBtn.setOnClickListener(this);
		chapterBtn.setOnClickListener(this);
		readBtn.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);

		// book cover & fragment
		ImageLoader.getInstance(getActivity()).DisplayImage(mInfo.getBook_cover_huge(), mCover, new float[]{(float)defaultImageViewWidth,(float)maxCoverHeight});
		setBookInfoFragment();

		// for multiple book
		if (mIsMultipleBook)
		{
			// The format picker exists only for multiple-format books. It is shown inside the
			// popup that the download button opens.
			mFormatView = new DownloadMultiFormatView(getActivity());
			// Takes the labels that the worker thread left in mArray. An empty list means every
			// format is already taken, so the download button is hidden.
			if(mArray != null){
				if(mArray.length > 0){
					mFormatView.setFormatList(mArray);
				}else{
					downloadBtn.setVisibility(View.GONE);
				}
				mArray = null;
			}

			// set format tab touch action
			mFormatView.setFormatOnClickListener(new DownloadMultiFormatView.FormatOnClickListener() {

				@Override
				public void onClick(String event) {

					// Each label chooses the first mInfoList entry of that kind and makes it the
					// current book. If none matches, mInfo is left unchanged and downloadStart
					// uses it.
					if (event.equals("影音書")) {
						if (mInfoList != null) {
							for (BookInfo book : mInfoList) {
								if (book.getBook_category().equals("150000") || book.getBook_category().equals("130000")) {
									mBookId = book.getBook_id();
									mInfo = book;
									break;
								}
							}
						}
						downloadStart();
					}else if(event.equals("ePub")){
						if (mInfoList != null) {
							for (BookInfo book : mInfoList) {
								// ePub is any entry that is neither one of the three PDF formats
								// nor in category 150000 or 130000.
								if (book.getFormat() != BookDBManager.BOOK_FORMAT_PPDF && book.getFormat() != BookDBManager.BOOK_FORMAT_TPDF && book.getFormat() != BookDBManager.BOOK_FORMAT_FAKEPDF && !book.getBook_category().equals("150000") && !book.getBook_category().equals("130000")) {
									mBookId = book.getBook_id();
									mInfo = book;
									break;
								}
							}
						}
						downloadStart();
					}else if(event.equals("PDF")){
						if (mInfoList != null) {
							for (BookInfo book : mInfoList) {
								if (book.getFormat() == BookDBManager.BOOK_FORMAT_PPDF || book.getFormat() == BookDBManager.BOOK_FORMAT_TPDF || book.getFormat() == BookDBManager.BOOK_FORMAT_FAKEPDF ) {
									mBookId = book.getBook_id();
									mInfo = book;
									break;
								}
							}
						}
						downloadStart();
					}
				}
			});

			// Pads are offered PDF first and phones ePub.
			if(SystemManager.getInstance().isPad() || SystemManager.getInstance().isPad768()){
				mFormatView.setSuggestFormat("PDF");
			}else{
				mFormatView.setSuggestFormat("ePub");
			}
		}

		// 監聽器(for download button)
		getLoaderManager().initLoader(MonitorDownloadMessage, null, this);
		// initLoader reuses an existing loader with the same id, so the repeat calls in
		// downloadStart don't create second monitors.
		getLoaderManager().initLoader(MonitorBookMessage, null, this);
	}


	/**
	 * dip to px
	 *
	 * @param context
	 * @param dpValue
	 * @return
	 */
	protected static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel; for example, 90 dp at
		// density 1.5 gives 135.5, which becomes 135.
		return (int) (dpValue * scale + 0.5f);
	}

	private void notifyUI() {
		// Called from init, the download loader and the receiver; it returns early once the
		// fragment is detached.
		if (!isAdded()) {
			return;
		}
		waitProgressView.setVisibility(View.GONE);

		readBtn.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.VISIBLE);
			// Only recommended books need a streaming check; books of other shelf types can always
			// stream.
			if (mBookSelfType == BookLogic.BookSelfType.Recommend_Book) {
				canStreaming = BookLogic.getInstance().haveStreamingFunction(mBookId, mInfo.getFormat());
			} else {
				canStreaming = true;
			}
			// A book that is already downloaded cannot be downloaded again, which hides the
			// download button below.
			canDownloadAll = !mInfo.getIsDownloaded();

		// 判斷 目錄
		if (canStreaming) {
			boolean haveCatalog = BookLogic.getInstance().haveBookCategories(mUserId, mBookId, mInfo.getFormat());
			// The catalog tab slides in 500 ms later, after the layout has widths for MyAnimation
			// to work from.
			if (haveCatalog && canStreaming) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showCatalog();
					}
				}, 500);
			}
		}

		if (!canStreaming) {
			readBtn.setVisibility(View.GONE);
		}

		if (!canDownloadAll) {
			downloadBtn.setVisibility(View.GONE);
		}
		// Download state is checked after the flags and wins over them. A completed book always
		// shows Read, and a book in progress shows a disabled "downloading" button.
		if (mInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) {
			downloadBtn.setVisibility(View.GONE);
			readBtn.setVisibility(View.VISIBLE);
		}
		else if (mInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING) {
			if (canDownloadAll) {
				downloadBtn.setEnabled(false);
				downloadBtn.setText(getResources().getString(R.string.book_info_downloading));
			}
			downloadBtn.setVisibility(View.VISIBLE);
		}
		// 下載佇列中不能下載
		else if (mInfo.getDownloadType() != 0 && mInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD) {
			// A book queued with a non-zero download type also shows the disabled "downloading"
			// button.
			downloadBtn.setEnabled(false);
			downloadBtn.setText(getResources().getString(R.string.book_info_downloading));
			downloadBtn.setVisibility(View.VISIBLE);
		}
		else {
			downloadBtn.setVisibility(View.VISIBLE);
		}

		// For multiple-format books the single-book result above is then overridden by the state
		// of all the formats together.
		notifyUIForMultipleBook();
	}

	private void notifyUIForMultipleBook(){
		if (mIsMultipleBook) {
			// Reloaded on every call so state changes in the sibling formats are seen.
			mInfoList = BookLogic.getInstance().getMultipleFormatBookList(mUserId, mInfo.getBook_ISBN(), mInfo.getBookVersion());

			boolean isDownloadSuccess = false;
			boolean isDownload = false;
			boolean isUnDownload = false;

			if (mInfoList != null && mInfoList.size() > 0) {
				// Each format counts as completed, in progress (queued with a type, downloading or
				// extracting), or not downloaded.
				for (BookInfo book_info : mInfoList) {
					if (book_info.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) {
						isDownloadSuccess = true;
					}else if(book_info.getDownloadType() != 0 && book_info.getDownloadState()== BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD){
						isDownload = true;
					}else if(book_info.getDownloadState()== BookDBManager.DOWNLOAD_STATE_DOWNLOADING || book_info.getDownloadState()== BookDBManager.DOWNLOAD_STATE_EXTRACT){
						isDownload = true;
					}else{
						isUnDownload = true;
					}
				}

				// By now init has created mFormatView, so the refreshed label list goes straight
				// into the picker.
				setDownloadFormatUI();

				if (isDownload) {
					downloadBtn.setEnabled(false);
					downloadBtn.setText(getResources().getString(R.string.book_info_downloading));
					downloadBtn.setVisibility(View.VISIBLE);
				}

				// Runs after the in-progress block, so one not-yet-downloaded format re-enables
				// Download even while another is in progress. For example, with PDF downloading
				// and ePub untouched, the button reads "download".
				if (isUnDownload) {
					downloadBtn.setVisibility(View.VISIBLE);
					downloadBtn.setEnabled(true);
					downloadBtn.setFocusable(false);
					downloadBtn.setPressed(false);
					downloadBtn.setText(getResources().getString(R.string.book_info_download));
				}

				// When every format is completed, the download button is hidden.
				if (!isDownload && !isUnDownload) {
					downloadBtn.setVisibility(View.GONE);
				}

				// Read appears if any format is complete; onClick opens the first completed one.
				if (isDownloadSuccess) {
					readBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader curLoader = null;
		// Both loaders watch rows for mBookId only; the id is captured when the loader is first
		// created.
		switch (id) {
			case MonitorDownloadMessage:
				// for download button change value
				curLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(
						getActivity(), mBookId);
				break;
			case MonitorBookMessage:
				// for description update
				curLoader = BookLogic.getInstance().getMonitorBookIntroductionCursorLoader(
						getActivity(), mBookId);
				break;
		}
		// Throttling limits each loader to at most one delivery per second while the watched rows
		// keep changing.
		curLoader.setUpdateThrottle(1000);
		return curLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null)
		{
			int colIndex = -1;
			switch (loader.getId())
			{
				case MonitorDownloadMessage:
					if (cursor.moveToFirst() ) {

						colIndex = cursor.getColumnIndex("downloadState");
						if (colIndex > -1) {
							int dlState = cursor.getInt(colIndex);
							// A state of 7 sets isDownloaded. Otherwise, if bit 1 of downloadType
							// is set, the button is disabled and shows the downloading text.
							mInfo.setDownloadState(dlState);

							//判斷是否下載完成
							if (dlState == 7) {
								mInfo.setIsDownloaded(true);
							}
							else {
								int dlType = cursor.getInt(cursor.getColumnIndex("downloadType"));
								if ((dlType & 1) == 1) {
									downloadBtn.setEnabled(false);
									downloadBtn.setPressed(true);

									//當下載按鈕為下載中時，需要依據此資訊來變更按鈕的顯示文字
									downloadBtn.setText(getResources().getString(R.string.book_info_downloading));
								}
							}
							
							// The full record is re-read so notifyUI works from current values
							// rather than from this one column.
							mInfo = BookLogic.getInstance().getBookInfo(mUserId,mBookId);
							
							
							notifyUI();
						}
					}
					break;
				case MonitorBookMessage:
					if (cursor.moveToFirst() ) {
						// A description arriving here replaces the spinner; the ERROR branch of
						// the receiver fills the same view otherwise.
						colIndex = cursor.getColumnIndex("description");
						if (colIndex > -1) {
							String description = cursor.getString(colIndex);
							reloadDescription(description);
						}
					}
					break;
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}


	/**
	 * 更新簡介內容
	 */
	public void reloadDescription(String value) {
		// Shows the text and hides the introduction spinner; it is used both for real descriptions
		// and for the error message.
		introduction_txV.setText(value);
		progressBar.setVisibility(View.GONE);
		introduction_txV.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback that lets BookCatalogFragment ask this page to show the storage warning dialog.
	 */
	public interface BookCatalogFragmentAction {
		public void onOverStorageSize();
	}

	/**
	 * 設定book info fragment
	 */
	private void setBookInfoFragment() {

		// Clears the catalog content before putting the description back.
		info_fragment.removeAllViews();
		info_fragment.addView(descriptionView);
	}

	/**
	 * 設定chapter fragment
	 */
	private void setChapterInfoFragment() {
		// Passes the current book and its canStreaming flag to a new BookCatalogFragment placed
		// into info_fragment.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		BookCatalogFragment fragment = new BookCatalogFragment();
		fragment.setChapterInfoAction(new BookCatalogFragmentAction() {

			@Override
			public void onOverStorageSize() {
				BookShelfLogic.getInstance().showOverStorageSizeDlg(
						getActivity());
			}
		});
		Bundle bundle = new Bundle();
		bundle.putString("bookId", mBookId);
		bundle.putString("fileSize",mInfo.getFileSize());
		bundle.putInt("format", mInfo.getFormat());
		bundle.putBoolean("isRecommend",mInfo.getIsRecommend());
		bundle.putBoolean("canStreaming", canStreaming);
		fragment.setArguments(bundle);
		ft.replace(R.id.info_fragment, fragment);
		ft.commit();
	}

	/**
	 * boradcast
	 */
	private BroadcastReceiver bookInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// get action
			Bundle bundle = intent.getExtras();
			assert(bundle != null);
			RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) bundle
					.getSerializable("event");
			// A ticket can only match after init has stored the one from syncBookInfo, which ties
			// replies to this page's own request.
			long ticketId = bundle.getLong("ticket");
			assert (event != null);

			// 只處理本頁的請求
			if (bookInfoTicketId == ticketId) {
				switch (event) {
					// The sync has updated local data, so the book is re-read and the buttons
					// re-evaluated.
					case SUCCEED: {

						// 重新取得書籍資料
						mInfo = BookLogic.getInstance().getBookInfo(mUserId,
								mBookId);
						notifyUI();
						break;
					}
					case ERROR: {
						// The error text is shown only while the description is still empty, one
						// second later; exceptions, such as a null activity after detach, are
						// swallowed.
						if(introduction_txV != null && "".equals(introduction_txV.getText())){
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										String errorStr = getActivity().getResources().getString(R.string.book_info_get_error);
										reloadDescription(errorStr);
									} catch (Exception e) {
									}
								}
							},1000);
						}
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	};

	/**
	 * Animates one view's width down while another grows from zero, both from layout params. For
	 * example, with startWidth 200 and endWidth 100, at 0.5 the info tab is 150 and the catalog
	 * tab 50, and at 1.0 both are 100.
	 */
	private class MyAnimation extends Animation {

		private View shrinkingView;
		private View growingView;
		private int startWidth;
		private int endWidth;

		public MyAnimation(View view1, View view2, int startWidth, int endWidth) {
			super();
			this.shrinkingView = view1;
			this.growingView = view2;
			this.startWidth = startWidth;
			this.endWidth = endWidth;
		}

		// 转换的时候调用的方法
		// interpolatedTime取值为0到1.0，随着动画的播放不断执行动画，因此interpolatedTime不断变大，
		// 直到变成1.0结束动画
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			growingView.setVisibility(View.VISIBLE);
			shrinkingView.getLayoutParams().width = startWidth - (int) ((startWidth-endWidth) * interpolatedTime);
			growingView.getLayoutParams().width = (int) ((startWidth-endWidth) * interpolatedTime);
			growingView.requestLayout();
		}

	}

	private void showCatalog() {
		// Runs only while the catalog tab is still hidden; MyAnimation makes it visible on its
		// first frame.
		if (chapterBtn.getVisibility() == View.GONE) {
			Animation a = new MyAnimation(infoBtn, chapterBtn, infoBtn.getWidth(), infoBtn.getWidth()/2);
			a.setDuration(500);
			infoBtn.startAnimation(a);
		}
	}

	//for multiple book
	private void getUserDefaultDownloadBookId(){
		// Fills mInfoList only; the caller then turns it into labels.
		mInfoList = BookLogic.getInstance().getMultipleFormatBookList(mUserId, mInfo.getBook_ISBN(), mInfo.getBookVersion());
	}

	private void setDownloadFormatUI() {
		// Labels are built only when there is more than one format. The array is sized for the
		// full list and then trimmed to i, the number of labelled entries.
		if (mInfoList != null && mInfoList.size() > 1) {
			String[] mFormatArray = new String[mInfoList.size()];
			int i = 0;
			for (BookInfo book : mInfoList) {
				// Formats already complete, downloading, queued or extracting get no label, since
				// they cannot be picked for download.
				if (book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED || book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD || book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_EXTRACT) {

				}else{
					if (book.getFormat() == BookDBManager.BOOK_FORMAT_PPDF || book.getFormat() == BookDBManager.BOOK_FORMAT_TPDF || book.getFormat() == BookDBManager.BOOK_FORMAT_FAKEPDF) {
						mFormatArray[i] = "PDF";
						i++;
					}else{
						if (book.getBook_category().equals("150000") || book.getBook_category().equals("130000")) {
							mFormatArray[i] = "影音書";
							i++;
						}else{
							mFormatArray[i] = "ePub";
							i++;
						}
					}
				}
			}

			// For example, a list with a completed PDF and a fresh ePub yields the one-element
			// array {"ePub"}.
			mArray = new String[i];
			for (int j=0 ; j< i ; j++) {
				mArray[j] = mFormatArray[j];
			}

			// When the picker doesn't exist yet, as on the worker thread, mArray is kept for init.
			if(mFormatView != null){
				if(mArray != null){
					if(mArray.length > 0){
						mFormatView.setFormatList(mArray);
					}else{
						downloadBtn.setVisibility(View.GONE);
					}
					mArray = null;
				}
			}
		}
	}

	private void notFoundBookInfo() {
		if (!isAdded()) {
			return;
		}
		// The dialog cannot be cancelled, so the user has to press its button. That button closes
		// the hosting DialogActivity, or pops this page off the back stack.
		final CustomAlertDialogBuilder cb_dialog = new CustomAlertDialogBuilder(getActivity(),R.style.ShelfBookInfoDialog, getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.book_info_not_found_info), "確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

			@Override
			public void onRightBtnOnClick() {

			}

			@Override
			public void onLeftBtnOnClick() {

				if (getActivity() instanceof DialogActivity) {
					((DialogActivity)getActivity()).finish();
				} else {
					getActivity().getSupportFragmentManager().popBackStack();
				}

			}
		});
		cb_dialog.setCancelable(false);
		cb_dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == readBtn) {

			// Reading needs free space of at least three times the size in whole MB. A file under
			// 1 MB rounds to 0 and passes for any non-negative availability, and a parse failure
			// skips the check.
			try { // 檢查存儲空間（需檔案大小的三倍）
				long availableSize = SystemManager.getInstance().getStorageAvailaleSize(1);
				long bookSize = Long.parseLong(mInfo.getFileSize())/(1024*1024);
				
				if (bookSize*3 > availableSize) {
					BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// jump to open book
			if (mIsMultipleBook) {
				// For multiple-format books, the first completed format is opened rather than the
				// one the page was called with.
				for (BookInfo book_info : mInfoList) {
					if (book_info.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) {
						mBookId = book_info.getBook_id();
						break;
					}
				}
			}
			// Inside a DialogActivity the book opens right after the dialog finishes.
			if (getActivity() instanceof DialogActivity) {
				((DialogActivity)getActivity()).finish();
				BookLogic.getInstance().openBook(mBookId,mBookSelfType, getActivity());
			} else {
				// 延遲開書，先返回上一頁
				final Activity activity = getActivity();
				// The activity is captured first because getActivity returns null once the
				// back-stack pop below detaches this fragment; the book opens 500 ms later.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						BookLogic.getInstance().openBook(mBookId,mBookSelfType, activity);
					}
				},500);
				
				getFragmentManager().popBackStack();
			}
			
			// The page is leaving, so the flags and button are set to the read state directly.
			downloadBtn.setVisibility(View.GONE);

			canStreaming = true;
			canDownloadAll = false;

		} else if (v == downloadBtn) {

			// down state
			if (SystemManager.checkNetWorkState(v.getContext())) {

				// A second tap on Download closes an open picker instead of opening another one.
				if(popouDownloadFormatView != null && popouDownloadFormatView.isShowing()){
					popouDownloadFormatView.dismiss();
				}else{
					// Any non-null, non-empty format list goes through the picker; otherwise the
					// download starts at once.
					if (mInfoList != null && mInfoList.size() >= 1) {
						showDownloadFormatPopup(readDownloadLayout);
					}else{
						downloadStart();
					}
				}
			}

		} else if (v == infoBtn) {
			infoBtn.setBackgroundColor(Color.parseColor("#f4f4f4"));
			infoBtn.setTextColor(Color.parseColor("#333333"));
			chapterBtn.setBackgroundColor(Color.parseColor("#bfbfbf"));
			chapterBtn.setTextColor(Color.parseColor("#ffffff"));

			setBookInfoFragment();

		} else if (v == chapterBtn) {

			chapterBtn.setBackgroundColor(Color.parseColor("#f4f4f4"));
			chapterBtn.setTextColor(Color.parseColor("#333333"));
			infoBtn.setBackgroundColor(Color.parseColor("#bfbfbf"));
			infoBtn.setTextColor(Color.parseColor("#ffffff"));

			setChapterInfoFragment();


		} else if (v == mBackBtn) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Lets the host tell whether the format picker is open, for example before handling back
	 * navigation.
	 */
	public boolean isShowDownloadFormatPopup(){
		return (popouDownloadFormatView != null ? popouDownloadFormatView.isShowing() : false);
	}

	public void closeDownloadFormatPopup(){
		if(popouDownloadFormatView != null){
			popouDownloadFormatView.dismiss();
		}
	}

	private void showDownloadFormatPopup(View v){
		int viewHeight;
		int viewWidth;
		// The popup is the anchor's measured width minus 10 dp, and 150 dp tall.
		viewWidth = v.getMeasuredWidth()-SystemManager.getInstance().convertDpToPixel(10);
		viewHeight = SystemManager.getInstance().convertDpToPixel(150);

		popouDownloadFormatView = new PopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN, false, viewWidth, viewHeight, SystemManager.getInstance().convertDpToPixel(0));
		popouDownloadFormatView.setArrowUpImageResource(R.drawable.setting_arrow);
		popouDownloadFormatView.addChildView(mFormatView);
		popouDownloadFormatView.setOutsideTouchable(true);
		popouDownloadFormatView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// mFormatView is detached so the same view can be added to the next popup, since a
				// view can only have one parent.
				popouDownloadFormatView.removView(mFormatView);
				popouDownloadFormatView = null;
			}
		});
		// 平板與手機使用不同的顯示位置
		if(SystemManager.getInstance().isPad()){
			// Only the first offset passed to showAt differs: 6 on pads and 10 on phones.
			popouDownloadFormatView.showAt(v,6,0);
		}else{
			popouDownloadFormatView.showAt(v,10,0);
		}
	}

	private void downloadStart(){
		// Nothing is started without a network connection, but the loaders below are still
		// initialised.
		if (SystemManager.checkNetWorkState(getActivity())) {

			if(popouDownloadFormatView != null){
				popouDownloadFormatView.dismiss();
			}

			// 檢查存儲空間
			try {
				long availableSize = SystemManager.getInstance().getStorageAvailaleSize(1);
				// The same three-times-size storage rule as reading; a parse failure lets the
				// download go ahead.
				long bookSize =  Long.parseLong(mInfo.getFileSize()) / (1024*1024);

				if (bookSize*3 > availableSize) {
					BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The page is closed before the download call; the button change below still reaches
			// this fragment's views.
			if (getActivity() instanceof DialogActivity) {
				((DialogActivity)getActivity()).finish();
			} else {
				getFragmentManager().popBackStack();
			}
			// mInfo.getBook_id() is used here, so the format chosen in the picker is the one
			// downloaded.
			downloadBtn.setEnabled(false);
			downloadBtn.setText(getResources().getString(R.string.book_info_downloading));


			// call download
			DownloadLogic.getInstance().startDownload(mUserId, mInfo.getBook_id(), BookLogic.getInstance().convertLogShelfType(mBookSelfType));

			canStreaming = false;
			canDownloadAll = true;
		}

		// The loaders may already exist from init; initLoader then keeps them instead of
		// recreating them.
		getLoaderManager().initLoader(MonitorDownloadMessage, null, this);
		getLoaderManager().initLoader(MonitorBookMessage, null, this);
	}
}
