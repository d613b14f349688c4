/*
 * Shows the bookshelf categories from BookShelfLogic as a dropdown list, highlights the current
 * category id and reports a newly chosen category to a listener. Tapping a different row stores
 * its id, redraws the list on the main thread and calls onSelectedShelf with the id and name,
 * while tapping the already selected row does nothing. Callers may set the current id or reload
 * the list, then call refreshListView. getShelfName falls back to the first category when the id
 * matches none.
 */
package com.cyvoria.eReader.fragment.dropdownmenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ShelfListAdapterV5;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class ShelfListFragmentV5 extends BaseFragment {

	/**
	 * Starts empty, so getShelfName returns null until a list is loaded; onCreateView and
	 * setShelfList replace it wholesale.
	 */
	private List<BookShelfTabItem> mShelfList = new ArrayList<BookShelfTabItem>();
	private String mCurrentShelfId;		//目前選定書架Category Id

	private ShelfListListener mListener;
	private ListView shelfListView;
	private ShelfListAdapterV5 mAdapter;
	private Handler mHandler;
	private LinearLayout shelfListLayout;
	
	public static ShelfListFragmentV5 newInstance(ShelfListListener listener) {
		ShelfListFragmentV5 fragment = new ShelfListFragmentV5();
		fragment.setListener(listener);
		return fragment;
	}

	public void setListener(ShelfListListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_shelf_list_v5, container, false);
		// Consuming every touch on the root keeps taps on the panel's empty area from reaching the
		// views beneath the dropdown.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		shelfListLayout = (LinearLayout) rootView.findViewById(R.id.ll_shelf_list_layout);
		shelfListView = (ListView)rootView.findViewById(R.id.shelf_list_view);
		
		mShelfList = BookShelfLogic.getInstance().getBookShelfCategoryList();
		// The adapter receives whatever id was set before the view existed, which may still be
		// null.
		mAdapter = new ShelfListAdapterV5(getActivity(), mCurrentShelfId);
		mAdapter.setShelfList(mShelfList);
		shelfListView.setAdapter(mAdapter);
		shelfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookShelfTabItem selectedItem = (BookShelfTabItem) mAdapter.getItem(position);
				if (selectedItem != null) {
					// A null current id makes any tap count as a change; re-tapping the selected
					// shelf is ignored.
					if (mCurrentShelfId == null || !mCurrentShelfId.equals(selectedItem.getTypeId())) {
						mCurrentShelfId = selectedItem.getTypeId();
						//回傳事件
						String shelfName = selectedItem.getTypeName();
						
						refreshListView();
						
						if (mListener != null) {
							// Only the reading-analysis shelf is logged, and only when a listener
							// is attached.
							if(shelfName.equals(getString(R.string.bookshelf_type_analysis))){
								BookLogManager.getInstance().saveLogShelfBtn("書櫃",
										"閱讀分析");
							}
							mListener.onSelectedShelf(selectedItem.getTypeId(), shelfName);
						}
					}
				}
			}
		});
		
		// refreshListView posts to this handler; before this point mAdapter is also null, so
		// refresh is skipped rather than using a null handler.
		mHandler = new Handler(Looper.getMainLooper());
		
		return rootView;
	}

	/**
	 * 取得目前Tab的書櫃名稱
	 */
	public String getShelfName() {
		String shelfName = null;
		
		if (mShelfList.size() > 0) {
			
			//根據目前mCurrentShelfId去比對書櫃名稱
			if (mCurrentShelfId != null && mShelfList != null) {
				for (int i = 0; i < mShelfList.size(); i++) {
					//比對成功
					if (mCurrentShelfId.equals(mShelfList.get(i).getTypeId())) {
						shelfName = mShelfList.get(i).getTypeName();
						break;
					}
				}
			}
			//比對失敗, 由shelfList取出第一個當預設書架
			if (shelfName == null) {
				// Example: with shelves A and B and an id matching neither, or a null id, A's name
				// is returned.
				shelfName = mShelfList.get(0).getTypeName();
			}
			
		}
		
		return shelfName;
	}
	
	/**
	 * Only swaps the list; the adapter and view see it after refreshListView.
	 */
	public void setShelfList() {
		mShelfList = BookShelfLogic.getInstance().getBookShelfCategoryList();
	}
	
	/**
	 * store shelf typeId for selected
	 */
	public void setCurrentShelfId(String typeId) {
		mCurrentShelfId = typeId;
	}
	
	/**
	 * retrieve shelf typeId for selected
	 * @return String
	 */
	public String getCurrentShelfId() {
		return mCurrentShelfId;
	}
	
	/**
	 * 更新並刷新書櫃列表
	 */
	public void refreshListView() {
		if(mAdapter != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Detaching and reattaching the adapter makes the ListView rebuild its rows
					// from the new list and id.
					shelfListView.setAdapter(null);
					mAdapter.setShelfList(mShelfList);
					mAdapter.setCurrentShelfId(mCurrentShelfId);
					mAdapter.notifyDataSetChanged();
					shelfListView.setAdapter(mAdapter);
					
                    ViewGroup.LayoutParams layoutParams = shelfListLayout.getLayoutParams();
                    // Example: seven shelves give a fixed 300dp panel that scrolls, while six or
                    // fewer let the panel fill its parent.
                    if (mShelfList.size() > 6) { //大於6個則 要有滾動效果
                        layoutParams.height = SystemManager.getInstance().convertDpToPixel(300.0F);
                    } else {
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    shelfListLayout.setLayoutParams(layoutParams);
				}
			});
		}
	}

	/**
	 * The host implements this to learn the chosen shelf; it is called only when the selection
	 * changes.
	 */
	public interface ShelfListListener {
		public void onSelectedShelf(String typeId, String shelfName);
	}
}
