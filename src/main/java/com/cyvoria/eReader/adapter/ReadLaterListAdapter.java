/*
 * Binds a cursor of articles into swipeable list rows showing title, source, cover image and an
 * unread marker. swapCursor caches column indexes that bindView then reads for each row, so the
 * indexes match the latest non-null cursor passed in. Each row gets check, open and long-click
 * handlers from the superclass, with the article type attached as the front view's tag. A delete
 * button on the swiped side closes the row and reports the article id and type to the inherited
 * onAdapterAction. Checked ids and types can be replaced from outside, and the adapter can
 * register itself on the Otto event bus.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class ReadLaterListAdapter extends BaseAdapter {
	private final String TAG=ReadLaterListAdapter.class.getSimpleName();
	private int itemLayout;
	private BookLogic.BookSelfType type;
	private Bitmap defaulteBmp;
	private SwipeListView swipeListView;
	
	
	/**
	 * Column positions cached by swapCursor; getColumnIndex gives -1 for a missing column, and
	 * bindView reads them without checks, so each column must exist in the bound cursor.
	 */
	int indexTitle;
	int indexPic;
	int indexSourceName ;
	int indexIsReaded ;
	int indexArticleId ;
	int indexType;
		
	/**
	 * Formats a fraction as a whole percentage, e.g. 0.456 gives "46%".
	 */
	private static final DecimalFormat READ_FOMAT = new DecimalFormat("###%");
	
	public ReadLaterListAdapter(Context context,Cursor c,int itemLayout,
			BookLogic.BookSelfType type,ArrayList<String> chkids){
		super(context, c, chkids);
		this.itemLayout = itemLayout;
		this.type=type;
		// The default cover is decoded once per adapter and reused for every row with no image
		// URL.
		defaulteBmp = BitmapUtil.readBitmap(context, R.drawable.article_def);
	}

	public ReadLaterListAdapter(Context context, Cursor c,int itemLayout,
			BookLogic.BookSelfType type, ArrayList<String> chkBookids, SwipeListView swipeListView) {
		super(context, c, chkBookids);
		this.itemLayout = itemLayout;
		this.type = type;
		this.swipeListView = swipeListView;
		defaulteBmp = BitmapUtil.readBitmap(context, R.drawable.article_def);
	}
	
	@Override
	public int getCount() {
		// A null cursor, as before one is swapped in, gives an empty list.
		return getCursor() == null ? 0 : getCursor().getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		boolean isRead;
		
		// The position is captured now because the cursor moves on to other rows; the delete
		// handler needs it later to close the right row.
		final int position = cursor.getPosition();

		ViewHolder viewHolder = (ViewHolder)view.getTag();

		String sourceName = cursor.getString(indexSourceName);
		String title = cursor.getString(indexTitle);
		String imageUrl = cursor.getString(indexPic);
		String articleId = cursor.getString(indexArticleId);
		int aType = cursor.getInt(indexType);
		isRead = (cursor.getInt(indexIsReaded) > 0) ? true : false;
		

		// Unread rows show the state marker; isRead column values above 0 count as read.
		viewHolder.state.setVisibility(isRead ? View.GONE : View.VISIBLE);
		
		String strid = articleId;
		
		viewHolder.chk.setVisibility(View.INVISIBLE);
		setCheck(viewHolder.item_list_front,viewHolder.chk,strid,aType);
		
		setOpenArticle (viewHolder.item_list_front, articleId, aType,null);
		
		viewHolder.name.setText(title);
		setLongClick(viewHolder.item_list_front,1,strid,aType);
		viewHolder.author.setText(view.getResources().getString(R.string.book_from) + sourceName); //來自
		// Clearing the bitmap first keeps a recycled row from showing the previous article's cover
		// while the new one loads.
		viewHolder.cover.setImageBitmap(null);
		if (imageUrl != null && imageUrl.compareTo("") != 0) 
			loadImage(imageUrl, viewHolder.cover);
		else 
			viewHolder.cover.setImageBitmap(this.defaulteBmp);

		setSwipeDeleteLayoutClick(viewHolder.llDelete, position, articleId, aType);		
	}

	
	@Override
	protected void loadImage(String url, ImageView imageView) {
		// Loads through the shared ImageLoader with nobook_ipad as the placeholder, sized by the
		// inherited width and cover height limits.
		ImageLoader.getInstance(context).DisplayImage(
				url, 
				R.drawable.nobook_ipad, 
				imageView, new float[]{defaultImageViewWidth, maxCoverHeight});
	}

	private void setLongClick(RelativeLayout item_list_front, int mode,
			String strid, int aType) {
		super.setLongClick(item_list_front, mode, strid);
		// The front view's tag holds the article type as an Integer; setCheck sets the same tag on
		// the same view during bindView.
		item_list_front.setTag(Integer.valueOf(aType));
	}

	private void setCheck(View clickView,CheckBox chk,String strId, int type) {
		super.setCheck(clickView, chk, strId);
		clickView.setTag(Integer.valueOf(type));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//提供承載資料的View，通常被實作成特別的列表項類別
		View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.cover = (ImageView)v.findViewById(R.id.item_book_img);
		viewHolder.name = (TextView)v.findViewById(R.id.item_list_name);
		viewHolder.author = (TextView)v.findViewById(R.id.item_list_author);
		viewHolder.state = (TextView)v.findViewById(R.id.item_list_state);
		viewHolder.chk = (CheckBox)v.findViewById(R.id.item_chk);
		viewHolder.chk.setClickable(false);
		
		viewHolder.chk.setVisibility(View.GONE);
		viewHolder.llEdit = (LinearLayout)v.findViewById(R.id.llEdit);
		viewHolder.llEdit.setVisibility(View.GONE);
		viewHolder.llDelete = (LinearLayout)v.findViewById(R.id.llDelete);		
		
		viewHolder.item_list_cover = (RelativeLayout)v.findViewById(R.id.item_list_cover);
		viewHolder.item_list_base_front = (RelativeLayout)v.findViewById(R.id.item_list_base_front);
		
		viewHolder.item_list_front = (RelativeLayout)v.findViewById(R.id.item_list_front);
		viewHolder.item_list_base_back = (LinearLayout)v.findViewById(R.id.item_list_base_back);
		
		v.setTag(viewHolder);
		
		return v;	
	}

	@Override
	public void loadBitmapComplete(View view, int progress, int currentPage) {
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Indexes are refreshed before delegating so rows bound after the swap read the new
		// cursor's columns; a null cursor keeps the old indexes.
		if (cursor != null) {
			indexTitle = cursor.getColumnIndex("title");
			indexPic = cursor.getColumnIndex("pic");
			indexSourceName = cursor.getColumnIndex("sourceName");
			indexIsReaded = cursor.getColumnIndex("isRead");
			indexArticleId = cursor.getColumnIndex("articleId") ;
			indexType = cursor.getColumnIndex("type");
		}
		return super.swapCursor(cursor);
	}
	
	// Delete button of the swipe layout: closes the item, then asks to delete the article
		private void setSwipeDeleteLayoutClick(LinearLayout llDelete,final int position,final String articleId, final int aType){
			llDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeClickedItem(position);
					LogUtil.i("SwipeDeleteLayoutClick, position :" +position);	
					if (onAdapterAction != null) {						
						onAdapterAction.swipeViewDeleteArticle(articleId,aType);
					}
				}
			});
		}
		
		private void closeClickedItem(int position){
			if (swipeListView != null) {
				// ListView positions count header views, so the header count is added to the
				// cursor position to reach the right row.
				swipeListView.closeAnimate (swipeListView.getHeaderViewsCount() + position);
			}
		}
		
		public void setSwipeListView(SwipeListView swipeLiseView){
			this.swipeListView=swipeLiseView;
		}

		public void setCheckedId(ArrayList<String> idlst){
			chkids = idlst;
		}

		@Override
		public void registerOtto() {
			LogUtil.d(TAG, "registerOtto");
			BusProvider.getInstance().register(this);	
			isOttoRegistered = true;
		}

		@Override
		public void unRegisterOtto() {
			LogUtil.d(TAG, "unRegisterOtto");
			// The flag makes a second call, or a call before registerOtto, do nothing.
			if (isOttoRegistered) {
				BusProvider.getInstance().unregister(this);	
				isOttoRegistered = false;
			}
		}
		
		protected class ViewHolder {
			RelativeLayout item_list_cover;
			RelativeLayout item_list_base_front;
			RelativeLayout item_list_front;
			LinearLayout item_list_base_back;
			ImageView cover;
			TextView name;
			TextView author;
			TextView state;
			CheckBox chk;
			LinearLayout llEdit;
			LinearLayout llDelete;
		}

		public Map<String, Integer> getChkTypes()
		{
			return  this.chkTypes;
		}
		/**
		 * Replaces the checked ids and their types together; both are kept by reference, not
		 * copied.
		 */
		public void setCheckList(final ArrayList<String> lchk, final Map<String, Integer> chkTypes)
		{
			this.chkids = lchk;
			this.chkTypes = chkTypes;
		}
}
