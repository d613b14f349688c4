/*
 * Shows the cloud bookshelf as two ListViews, a cover view and a plain list, both backed by the
 * same cursor, with only one visible at a time. chageCloudCategory builds a query bundle from the
 * stored cloud category, the current user and the stored format, then restarts loader
 * ID_CLOUD_CONTENT. onLoadFinished hands the cursor to both adapters, resizes their zero-height
 * footers to fill the space left over, and writes the category name with the summed series count
 * into the title. A child ToolBarFragment and the sort popup drive mode switching, edit mode and
 * requeries. Book taps open a DialogActivity on pads and a BookInfoFragment elsewhere.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.fragment.books.BookInfoFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.view.QuickPopupView;

import java.util.Formatter;

public class CloudFragment extends BaseFragment implements OnBookAction, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,ToolBarFragment.ToolBarAction{
	//define
	public final static String TAG = CloudFragment.class.getSimpleName();
	/**
	 * Loader id used by chageCloudCategory; onCreateLoader never checks it, so any id passed to
	 * that callback yields the cloud content loader.
	 */
	private final static int ID_CLOUD_CONTENT = 2;

	//data
	private boolean isEditMode = false;
	
	//UI
	private ListView lvCloudCover;
	private ListView lvCloudList;
	/**
	 * Empty footer views that start at height 0; their height is recomputed after each load and
	 * each mode switch so the visible list fills its area.
	 */
	private View fvCloudCover;
	private View fvCloudList;
	private BookShelfCoverAdapter cloudCoverAdapter;
	private BookShelfListAdapter cloudListAdapter;
	private TextView tvCloudTitle;
	
	//controller
	private QuickPopupView editQuickPupup;
	private OnFragmentAction onFragmentAction;

	private PopupWindow popupWindow;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The host must implement OnFragmentAction, which openBook uses to push
			// BookInfoFragment; any other activity fails here with a ClassCastException naming the
			// activity.
			onFragmentAction = (OnFragmentAction) activity;
		}catch(ClassCastException e){
			throw new ClassCastException( activity.toString() + " must implement OnFragmentAction");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_cloud, container,false);
		v.findViewById(R.id.cloud_sort).setOnClickListener(this);
		
		/**
		 * ToolBar Fragment
		 */
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ToolBarFragment tbf =  ToolBarFragment.newInstance(ToolBarFragment.BOOKSHELF_MODE.COVER,ToolBarFragment.TOOLBAR_TYPE.ALL);
		ft.replace(R.id.cloud_toolbar_layout, tbf);
		ft.commit();
		// Registering this fragment as the toolbar's ToolBarAction lets the toolbar call
		// switchToMode, switchEditMode and the category and package handlers here; the toolbar is
		// created in COVER mode.
		tbf.setToolBarAction(this);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		lvCloudCover = (ListView) getView().findViewById(R.id.cloud_cover_mode);
		lvCloudList = (ListView)getView().findViewById(R.id.cloud_list_mode);
		tvCloudTitle = (TextView)getView().findViewById(R.id.cloud_title);
		
		// Any exception while wiring the lists is printed and swallowed, so fields assigned after
		// the failing step stay null.
		try{
			fvCloudCover = new View(lvCloudCover.getContext());
			fvCloudList = new View(lvCloudList.getContext());
			
			fvCloudCover.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0));
			fvCloudList.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0));

			// Both adapters start with no cursor; onLoadFinished later supplies the same cursor to
			// each.
			cloudCoverAdapter = new BookShelfCoverAdapter(lvCloudCover.getContext(), null, R.layout.item_bookshelf_cover,BookLogic.BookSelfType.Cloud);
			cloudListAdapter = new BookShelfListAdapter(lvCloudList.getContext(), null, R.layout.item_bookshelf_list,BookLogic.BookSelfType.Cloud);
			
			// Footers are added before setAdapter because ListView on older Android releases
			// rejects addFooterView once an adapter is set.
			lvCloudCover.addFooterView(fvCloudCover);
			lvCloudList.addFooterView(fvCloudList);
			
			lvCloudCover.setAdapter(cloudCoverAdapter);
			lvCloudList.setAdapter(cloudListAdapter);
			
			// One listener serves both lists: only a fling marks the adapters busy, while idle and
			// touch scrolling clear the flag.
			AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {			
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						cloudCoverAdapter.setBusy(false);
						cloudListAdapter.setBusy(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						cloudCoverAdapter.setBusy(false);
						cloudListAdapter.setBusy(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						cloudCoverAdapter.setBusy(true);
						cloudListAdapter.setBusy(true);
						break;
					default:
						break;
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			};
			
			lvCloudCover.setOnScrollListener(osl);
			lvCloudList.setOnScrollListener(osl);
			
			// init title
			chageCloudCategory();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void showSeriesBook(View view, View parent, View bookCover,String isbn, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener listener,
			int column) {
		View series = LayoutInflater.from(view.getContext()).inflate(R.layout.list_series_book, null);
		ListView lv = (ListView)series.findViewById(R.id.series_lv);
		
		// BookShelfLogic fills the series list through this fragment's loader manager and receives
		// this fragment as the callback target.
		BookShelfLogic.getInstance().initCloudSeries(lv, getLoaderManager(), isbn,type,this);
		
		ImageView arrow = (ImageView)series.findViewById(R.id.series_arrow);
		int[] pos = new int[2];
		arrow.measure(arrow.getMeasuredWidth(), arrow.getMeasuredHeight());
		bookCover.getLocationInWindow(pos);
		// Left padding centres the arrow under the tapped cover: a cover at window x 100 and 80 px
		// wide with a 20 px arrow gives 100 - 10 + 40 = 130.
		arrow.setPadding(pos[0] - arrow.getMeasuredWidth()/2 + bookCover.getWidth()/2, 0, 0, 0);
		
		popupWindow = new PopupWindow(
				series,
				view.getWidth(),
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable is set because PopupWindow on older platform releases only
		// dismisses on an outside touch when it has a background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// The popup spans the anchor's width and is shifted up by the arrow height so the arrow
		// overlaps the anchor's bottom edge.
		popupWindow.showAsDropDown(view, 0, -arrow.getMeasuredHeight());
		popupWindow.setOnDismissListener(listener);
	}
	
	/**
	 * Both lists stay in the layout; switching only toggles visibility (INVISIBLE, not GONE) and
	 * the mode button background, then resizes the footer of the list that becomes visible.
	 */
	public void showListMode() {
		ListView listModeList = (ListView) getView().findViewById(R.id.cloud_list_mode);
		ListView coverModeList = (ListView) getView().findViewById(R.id.cloud_cover_mode);
		
		listModeList.setVisibility(View.VISIBLE);
		coverModeList.setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.cloud_mode).setBackgroundResource(R.drawable.btn_list_bg);
		setListFootViewHeight();
	}

	/**
	 * Mirror of showListMode for the cover list.
	 */
	public void showCoverMode() {      
		ListView listModeList = (ListView) getView().findViewById(R.id.cloud_list_mode);
		ListView coverModeList = (ListView) getView().findViewById(R.id.cloud_cover_mode);
		
		coverModeList.setVisibility(View.VISIBLE);
		listModeList.setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.cloud_mode).setBackgroundResource(R.drawable.btn_cover_bg);
		setCoverFootViewHeight();
	}

	@Override
	public void setEditFinishButton(int totalCount) {
		
	}

	@Override
	public void onClick(View v) {
		// A new sort popup is built on every click and kept in editQuickPupup so onItemClick can
		// dismiss it.
		editQuickPupup = new QuickPopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN,true);
		View container = LayoutInflater.from(v.getContext()).inflate( R.layout.bookshelf_cloud_sort, null);
		editQuickPupup.setArrowUpImageResource(R.drawable.arrow_up);
		editQuickPupup.setBackgroundResource(R.drawable.round12_404040_bg);
		editQuickPupup.addChildView(container);
		editQuickPupup.setOutsideTouchable(true);
		editQuickPupup.setFocusable(true);
		editQuickPupup.showAt(v,QuickPopupView.QuickPosition.BOTTOM);
	
	}
	
	/**
	 * View click call back)
	 */
	public void onItemClick(int hashCode,int actionId) {
		Log.v(TAG,"hashCode:"+hashCode+",id:"+actionId);
		// editQuickPupup is only created in onClick, so this callback assumes the sort popup has
		// been opened at least once.
		if(editQuickPupup.isShowing())
			editQuickPupup.dismiss();
	
		// Both known action ids requery with the stored category; any other id only closes the
		// popup.
		switch(actionId){
		case 0:
			// 变更查询条件
			chageCloudCategory();
			break;
		case 1:
			// 变更查询条件
			chageCloudCategory();
			break;
		}
	
	}

	@Override
	public void onSeriesBookClick(int position) {
		ListView lvCover = (ListView)getView().findViewById(R.id.cloud_cover_mode);
		ListView lvList = (ListView)getView().findViewById(R.id.cloud_list_mode);
		
		// Both lists move to the same position so switching mode keeps the chosen series in view.
		lvCover.setSelection(position);
		lvList.setSelection(position);
	}

	@Override
	public void openBook(View view, String bookId) {
		Log.v(TAG,"bookid:"+bookId);
		
		// Closes the series popup opened by showSeriesBook before leaving this screen.
		if(popupWindow!=null&&popupWindow.isShowing())
			popupWindow.dismiss();
		
		// Pads show book info in DialogActivity with Type 1; other devices push a BookInfoFragment
		// through the host with enter, exit and pop animations.
		if(SystemManager.getInstance().isPad()){
			// ipad code
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("Type", 1);
			bundle.putString("bookId", bookId);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), DialogActivity.class);
			getActivity().startActivity(intent);
		}else{
			Fragment fragment = new BookInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("bookId", bookId);
			fragment.setArguments(bundle);
			
			onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out
					, R.anim.fragment_out, R.anim.right_out);
		}
	}

	/**
	 * Loader Call Back)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The id is not checked: every loader created here is the cloud content loader built from
		// the bundle made in chageCloudCategory.
		Loader<Cursor> loader = BookShelfLogic.getInstance().getCloudContentLoader(bundle);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The same cursor backs both adapters, so the cover and list views always show the same
		// rows.
		cloudCoverAdapter.swapCursor(cursor);
		cloudListAdapter.swapCursor(cursor);
		
		// Footers are resized after the swap because their height depends on the new rows.
		setCoverFootViewHeight();
		setListFootViewHeight();
		
		/**
		 * update title
		 */
		int total = 0;
		// The title counts the summed seriesNumber column, not the rows: rows holding 3, 1 and 2
		// give 6 and a title like name(6). Each value must parse as an int, or parseInt throws.
		int numberIndex = cursor.getColumnIndex("seriesNumber");	
		// Rewinds first because the shared cursor may already have been moved by the adapters.
		cursor.moveToPosition(-1);
		while(cursor.moveToNext()){
			int seriesNumber = Integer.parseInt(cursor.getString(numberIndex));
			total+=seriesNumber;
		}
		
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format("%s(%d)" ,
				PersonalLogic.getInstance().getLastCloudCategory().second,total);
		formatter.close();
		
		tvCloudTitle.setText(sb.toString());

		Log.v(TAG,"onLoadFinished ID_CLOUD_CONTENT count:"+cursor.getCount());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG,"onLoaderReset ID_CLOUD_CONTENT");
		
		// The null checks cover the case where onViewCreated failed before the adapters were
		// created.
		if(cloudCoverAdapter!=null)
			cloudCoverAdapter.swapCursor(null);
		
		if(cloudListAdapter!=null)
			cloudListAdapter.swapCursor(null);
	}

	/**
	 * Sets the footer to the list's own height minus the measured content height, so the list area
	 * is filled. With no items it is 0. When the content is taller than the list it is 0.
	 */
	public void setCoverFootViewHeight() {
		try {
			int coverHeight = lvCloudCover.getHeight();
			Log.v(TAG,"cover height:"+coverHeight);
			ViewGroup.LayoutParams lp = fvCloudCover.getLayoutParams();
			if (cloudCoverAdapter.getCount() > 0) {
				int childViewHeight = getItemsHeight(lvCloudCover, cloudCoverAdapter);
				Log.v(TAG,"cover childView height:"+childViewHeight);
				// Example: a list 800 px high whose items measure 606 px in all gets a 194 px
				// footer; items taller than 800 px give 0.
				lp.height = Math.max(0, coverHeight - childViewHeight);
			} else {
				lp.height = 0;
			}
			
			fvCloudCover.setLayoutParams(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListFootViewHeight() {
		try {
			int listHeight = lvCloudList.getHeight();
			Log.v(TAG,"list height:"+listHeight);
			ViewGroup.LayoutParams lp = fvCloudList.getLayoutParams();
			if (cloudListAdapter.getCount() > 0) {
				int childViewHeight = getItemsHeight(lvCloudList, cloudListAdapter);
				Log.v(TAG,"list childView height:"+childViewHeight);
				lp.height = Math.max(0, listHeight - childViewHeight);
			} else {
				lp.height = 0;
			}
			fvCloudList.setLayoutParams(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Measures every adapter row at the list's inner width with unbounded height, passing no
	 * convertView, and adds the vertical padding plus one divider per row: padding 10 + 10, three
	 * 200 px rows and 2 px dividers give 20 + 3 * 202 = 626.
	 */
	private int getItemsHeight(ListView lv, ListAdapter adapter) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				Math.max(0, lv.getWidth() - lv.getPaddingLeft() - lv.getPaddingRight()), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = lv.getPaddingTop() + lv.getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			item.measure(widthSpec, heightSpec);
			height += item.getMeasuredHeight() + lv.getDividerHeight();
		}
		return height;
	}

	/**
	 * Builds the bundle read by BookShelfLogic.getCloudContentLoader and restarts the loader so
	 * the previous result is replaced; the category id comes from the stored last cloud category
	 * and the package id is sent as "-1".
	 */
	public void chageCloudCategory(){
		Bundle bundle = new Bundle();
		bundle.putString("category id", PersonalLogic.getInstance().getLastCloudCategory().first);
		bundle.putString("user id", SystemManager.getInstance().getCurrentUser());
		PersonalLogic.getInstance().getLastCloudPackage();
		String pkg = "-1";
		bundle.putString("package id", pkg);
		String lsf = PersonalLogic.getInstance().getLastCloudFormat();
		String format;
		// The stored format maps to an id string: PDF gives "3", EPUB gives "0", anything else
		// gives "-1"; lsf must not be null.
		if(lsf.equals(BookShelfLogic.PDF))
			format = "3";
		else if(lsf.equals(BookShelfLogic.EPUB))
			format = "0";
		else
			format = "-1";
		
		bundle.putString("format id", format);
		Log.v(TAG,"chageCloudCategory format:"+format);
		getLoaderManager().restartLoader(ID_CLOUD_CONTENT, bundle, this);
	}

	@Override
	public int getChkBookCount() {
		return 0;
	}

	@Override
	public void openBookChapter(View view, String bookId, int chapterNumber) {
		
	}

	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
		switch(mode){
		case COVER:
			showCoverMode();
			break;
		case LIST:
			showListMode();
			break;
		}
	}

	@Override
	public void switchEditMode() {
		// Flips edit mode for both adapters together, then notifies them so the visible rows
		// redraw in the new state.
		if(isEditMode){
			cloudCoverAdapter.setEditable(false);
			cloudListAdapter.setEditable(false);
			isEditMode = false;
		}else{
			cloudCoverAdapter.setEditable(true);
			cloudListAdapter.setEditable(true);
			isEditMode = true;
		}
		cloudCoverAdapter.notifyDataSetChanged();
		cloudListAdapter.notifyDataSetChanged();

	}

	@Override
	public void onCategoryClick(ShePair categoryData) {
		// categoryData is not read; the requery uses the category stored in PersonalLogic.
		chageCloudCategory();
	}

	@Override
	public void onPkgClick(ShePair packageData) {
		// packageData is not read; the requery rebuilds the bundle from stored values.
		chageCloudCategory();
	}

	@Override
	public void unsubscription() {
	}

	@Override
	public void delete() {
	}

	@Override
	public void setCategory() {
	}
}
