/*
 * Shows the user's book download history as a list that is filled from the server in pages. init
 * sends the first request and registers rGetUserDownloadRecord for that request type; each SUCCEED
 * broadcast passes the books to the adapter, may mark the history complete and clears the running
 * flag. When the adapter reports its last row, getMoreDownloadrecord moves startIndex forward by
 * maxResult and asks again. isFeedRunning and isDataAllDone together keep at most one request in
 * flight and stop paging once a short page arrives. Tapping a record either opens the book or
 * first requests its data.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.DownloadRecordAdapterV5;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadRecordFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DownloadRecordAdapterV5.OnDownloadRecordEventListener {

	private View rootView;

	private RecyclerView bookList;

	private DownloadRecordAdapterV5 mAdapter;

	private ImageView emptyView;

	private TextView mHeaderTitle;

	private LinearLayout btnBack;

	/**
	 * Passed as the first argument of every sync request, sent as text.
	 */
	private int defaultDays = 360;

	/**
	 * Offset of the page last requested: 0 for the first page, then 2000, 4000 and so on, since
	 * each call to getMoreDownloadrecord adds maxResult.
	 */
	private int startIndex = 0;

	private int maxResult = 2000;

	/**
	 * Set before each request and cleared on SUCCEED or ERROR, so a second request cannot start
	 * while one is pending.
	 */
	private boolean isFeedRunning = false;

	/**
	 * Once true it is never reset in this class, so no further pages are requested for the life of
	 * this instance.
	 */
	private boolean isDataAllDone = false;

	private BookListScrollListener bookListScrollListener = new BookListScrollListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_download_record_v5, container, false);
		findView();
		init();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void findView() {
		bookList = (RecyclerView) rootView.findViewById(R.id.download_record_list);
		emptyView = (ImageView) rootView.findViewById(R.id.emptyView);
		mHeaderTitle = (TextView) rootView.findViewById(R.id.fragment_header_title);
		btnBack = (LinearLayout) rootView.findViewById(R.id.btGoBack);
		mHeaderTitle.setText("\u66f8\u55ae\u4e0b\u8f09\u7d00\u9304");
		if (SystemManager.getInstance().isPad()) {
			emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_download_pad));
		} else {
			emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_download));
		}
	}

	private void init() {
		bookList.setHasFixedSize(true);
		bookList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new DownloadRecordAdapterV5(getActivity(), this);
		bookList.setAdapter(mAdapter);
		bookList.setItemAnimator(new DefaultItemAnimator());
		bookList.addItemDecoration(new DividerItemDecoration(getActivity(), 1,
				getResources().getDrawable(R.drawable.chapter_list_divider)));
		// The back button, scroll listener and receiver are attached here and detached in
		// onDestroyView, so each view lifetime registers them once.
		setListener(true);
		setBroadcastReceiver(true);

		// The first page always starts at offset 0, even when the view is recreated.
		startIndex = 0;
		SyncDataLogic.getInstance().syncUserDownloadRecordV5("" + defaultDays, "" + startIndex, "" + maxResult);
		isFeedRunning = true;
		if (getActivity() instanceof MainActivityV5) {
			((MainActivityV5) getActivity()).showLoadingView();
		}
	}

	private void setListener(boolean isListen) {

		if (btnBack != null)
			btnBack.setOnClickListener(isListen ? this : null);

		if (bookList != null) {
			if (isListen) {
				bookList.addOnScrollListener(bookListScrollListener);
			} else {
				bookList.removeOnScrollListener(bookListScrollListener);
			}
		}
	}

	private void setBroadcastReceiver(boolean isSetting) {

		if (isSetting) {
			IntentFilter intentFilter = new IntentFilter(RequestType.GET_USER_DOWNLOAD_RECORD_V5.toString());
			CommunicationsManager.getInstance().registerReceiver(rGetUserDownloadRecord, intentFilter);
		} else {
			CommunicationsManager.getInstance().unRegisterReceiver(rGetUserDownloadRecord);
		}
	}

	private BroadcastReceiver rGetUserDownloadRecord = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Reads the event from the "event" extra; a broadcast without extras would fail on the
			// null bundle.
			switch ((RequestEvent.GetUserDownloadRecordV5) bundle.getSerializable("event")) {
			case START:
				Log.d(LOGTAG, "rGetUserDownloadRecord START");
				break;
			case SUCCEED:
				Log.d(LOGTAG, "rGetUserDownloadRecord SUCCEED");
				ServerUserDownloadRecords downloadRecords = bundle.getParcelable("data");
				// The empty image is shown only for the first page; an empty later page just ends
				// paging.
				if (startIndex == 0 && (downloadRecords.getBooks() == null || downloadRecords.getBooks().size() == 0)) {
					emptyView.setVisibility(View.VISIBLE);
				}

				// A page with fewer than 30 books, or none, counts as the last one. For example, a
				// first page of 12 books sets isDataAllDone, so scrolling to the end sends no
				// request.
				if (downloadRecords.getBooks() == null || downloadRecords.getBooks().size() < 30) {
					isDataAllDone = true;
				}

				// Only a non-empty list is handed to the adapter.
				if (mAdapter != null && downloadRecords.getBooks() != null && downloadRecords.getBooks().size() > 0) {
					mAdapter.updateData(downloadRecords.getBooks());
				}

				isFeedRunning = false;
				if (getActivity() instanceof MainActivityV5) {
					((MainActivityV5) getActivity()).closeLoadingView();
				}
				break;
			case ERROR:
				Log.d(LOGTAG, "rGetUserDownloadRecord ERROR");
				// startIndex steps back to the last loaded page, so the failed page is asked for again.
				if (startIndex > 0) {
					startIndex = startIndex - maxResult;
				}
				isFeedRunning = false;
				if (getActivity() instanceof MainActivityV5) {
					((MainActivityV5) getActivity()).closeLoadingView();
				}
				break;
			case END:
				Log.d(LOGTAG, "rGetUserDownloadRecord END");
				break;
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onDestroyView() {
		// Detaching before super keeps the fragment from receiving broadcasts or scroll events
		// after its views are gone.
		setListener(false);
		setBroadcastReceiver(false);
		super.onDestroyView();
	}

	class BookListScrollListener extends RecyclerView.OnScrollListener {

		public BookListScrollListener() {
		}

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			// The adapter is marked busy while the list is dragged or settling and cleared when it
			// comes to rest.
			switch (scrollState) {
			case RecyclerView.SCROLL_STATE_IDLE:
				mAdapter.setBusy(false);
				break;
			case RecyclerView.SCROLL_STATE_DRAGGING:
				mAdapter.setBusy(true);
				break;
			case RecyclerView.SCROLL_STATE_SETTLING:
				mAdapter.setBusy(true);
				break;
			}
		}

		@Override
		public void onScrolled(RecyclerView view, int deltaX, int deltaY) {
			super.onScrolled(view, deltaX, deltaY);
		}
	}

	private void getMoreDownloadrecord() {
		// Both guards are checked again here, so callers other than onLastItemVisible are also
		// held back.
		if (isDataAllDone)
			return;

		if (isFeedRunning)
			return;

		// The flag is set before the offset changes and the request is sent, so a callback
		// arriving in between cannot start a second page.
		isFeedRunning = true;
		startIndex = startIndex + maxResult;
		SyncDataLogic.getInstance().syncUserDownloadRecordV5("" + defaultDays, "" + startIndex, "" + maxResult);

		if (getActivity() instanceof MainActivityV5) {
			((MainActivityV5) getActivity()).showLoadingView();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btGoBack:
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		}
	}

	@Override
	public void onLastItemVisible() {
		// With fewer than 30 rows the list never asks for more, which matches the rule that a page
		// under 30 books is the last.
		if (mAdapter != null && mAdapter.getItemCount() >= 30 && !isDataAllDone && !isFeedRunning) {
			getMoreDownloadrecord();
		}
	}

	@Override
	public void onRecordClicked(String bookId) {

		String userId = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
		// Without a local record holding both ISBN and version the book cannot be matched to its
		// other formats, so its data is fetched from the server first and the activity is flagged
		// that the request came from here.
		if (bookInfo == null || bookInfo.getBook_ISBN() == null || bookInfo.getBookVersion() == null) {
			if (getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).isDownloadRecordCheck = true;
			}

			List<String> bookIdList = new ArrayList<>();
			bookIdList.add(bookId);
			// Requests a single-item list tagged "downloadrecord", and the loading view is shown
			// while it runs.
			SyncDataLogic.getInstance().getSingleBookV5("downloadrecord", bookIdList);
			if (getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).showLoadingView();
			}
		} else {
			openBook(userId, bookId, bookInfo);
		}
	}

	private void openBook(String userId, String bookId, BookInfo bookInfo) {

		boolean isMulti = false;

		// Looks up every local entry that shares this ISBN and version.
		List<BookInfo> bookList = BookLogic.getInstance().getMultipleFormatBookList(userId, bookInfo.getBook_ISBN(),
				bookInfo.getBookVersion());
		// More than one match means the same book exists in several formats, so isMulti is passed
		// on to the open call.
		if (bookList != null && bookList.size() > 1) {
			isMulti = true;
		}

		// The book is opened only when this fragment is hosted by MainActivityV5.
		if (getActivity() instanceof MainActivityV5) {
			BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Download_History, isMulti, "", "", "");
		}
	}
}
