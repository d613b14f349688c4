/*
 * Lists recommended books in a multi-column waterfall list fed by cursor loader 0, and shows an
 * empty-state image when there are no rows. onCreateView finds the views, attaches an adapter with
 * no cursor and schedules the loader 350 ms later. onLoadFinished switches between the list and
 * the empty image and hands the cursor to the adapter, and onLoaderReset detaches it. Tapping a
 * book opens either its info screen or the book itself. A fling marks the adapter busy until
 * scrolling slows or stops.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.RecommendBookWaterfallAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

public class RecommendBookFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		RecommendBookWaterfallAdapter.RecommendBookListener, PLA_AbsListView.OnScrollListener{

	protected MultiColumnListView bookListV;
	
	protected RecommendBookWaterfallAdapter mAdapter;
	
	protected View roorView;
	
	protected ImageView emptyView;
	
	protected OnFragmentAction onFragmentAction;
	
	/**
	 * The host activity must implement OnFragmentAction, or attaching fails with a
	 * ClassCastException naming the activity.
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
		roorView = inflater.inflate(R.layout.fragment_recommend_book, container, false);

		findView();
		init();
		
		return roorView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void findView(){
		bookListV = (MultiColumnListView)roorView.findViewById(R.id.recommend_book_listV);
		emptyView = (ImageView)roorView.findViewById(R.id.recommend_book_empty);
		
		// Picks the pad or phone empty-state image from SystemManager.isPad.
		emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), SystemManager
				.getInstance().isPad() ? R.drawable.nodata_pad
				: R.drawable.nodata_phone));
	}
	
	private void init(){
		// The adapter starts without a cursor; rows appear only after onLoadFinished swaps one in.
		mAdapter = new RecommendBookWaterfallAdapter(getActivity(), null, 0);
		mAdapter.setRecommendBookListener(this);
		
		bookListV.setAdapter(mAdapter);
		bookListV.setOnScrollListener(this);
		startLoader();
	}
	
	private void startLoader(){
		// The loader starts 350 ms later, and isAdded skips it if the fragment has been detached
		// by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isAdded()){
					getLoaderManager().initLoader(0, null, RecommendBookFragment.this);
				}
			}
		}, 350);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		
		switch (id) {
		case 0:
			loader = BookShelfLogic.getInstance().getRecommendBookLoader();
			break;
		}
		
		if(loader != null){
			((CursorLoader)loader).setUpdateThrottle(1000);
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case 0:
			if(emptyView != null && bookListV != null){
				if(cursor != null && cursor.getCount() > 0){
					emptyView.setVisibility(View.GONE);
					bookListV.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.VISIBLE);
					bookListV.setVisibility(View.INVISIBLE);
				}
			}
			
			if(cursor != null && !cursor.isClosed())
				mAdapter.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case 0:
			if(mAdapter != null)
				mAdapter.swapCursor(null);
			break;
		}
	}

	@Override
	public void onOpenBookInfo(CursorAdapter adapter, String bookId) {
		BookInfo info = BookLogic.getInstance().getBookInfo(
				SystemManager.getInstance().getCurrentUser(), bookId);
		
		try {
			if (!BookLogic.getInstance().isStreaming(info.getFormat(),
					info.getDownloadType()) && !info.getIsDownloaded()) {
				BookShelfLogic.getInstance().openBookInfo(
						bookId,
						getActivity(), BookLogic.BookSelfType.Recommend_Book, "", "", "");
			} else {
				BookLogic.getInstance().openBook(bookId, BookLogic.BookSelfType.Recommend_Book,
						getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
    		mAdapter.setBusy(false);
            break;
        case SCROLL_STATE_TOUCH_SCROLL:
    		mAdapter.setBusy(false);
            break;
        case SCROLL_STATE_FLING:
        	mAdapter.setBusy(true);
        	break;
        }
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
}
