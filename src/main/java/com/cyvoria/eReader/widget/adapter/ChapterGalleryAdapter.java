/*
 * Binds cursor rows describing chapters into gallery items. Each row's pageNo, name and totalNum
 * columns give a page thumbnail, the chapter name and a page-count label. The thumbnail file comes
 * from the HamiBook, which maps the zero-based page to an index and fills in the thumbnail
 * location. One row, tracked by position in selectedIndex, is drawn highlighted; setChapterId
 * picks it by the chapterId column. Item IDs are zero-based page numbers rather than row IDs.
 */
package com.cyvoria.eReader.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.imageAssist.FailReason;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.viewer.HamiBook;

public class ChapterGalleryAdapter extends CursorAdapter implements ImageLoadingListener{

	/**
	 * The cursor must contain these columns; getColumnIndexOrThrow throws IllegalArgumentException
	 * when one is missing.
	 */
	private static final String 
	PARAM_INT_PAGENO = "pageNo",
	PARAM_STRING_CHAPTER_NAME = "name",
	PARAM_STRING_CHAPTERID = "chapterId",
	PARAM_STRING_TOTAL_PAGE = "totalNum";
	
	
	private int selectedIndex = 0;
	private HamiBook book;
	


	
	public ChapterGalleryAdapter(Context context, Cursor c,
			int flags,HamiBook book) {
		super(context, c, flags);
		this.book = book;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		
		// Child views are looked up once per new view and stored as its tag, so bindView reuses
		// them on recycled views.
		ViewHolder viewHolder = new ViewHolder();
		View v = LayoutInflater.from(context).inflate( R.layout.reader_item_gallery_chapter, viewGroup,
				false);
		assert null != v;
		viewHolder.chapterGalleryArrow = (ImageView) v.findViewById(R.id.chapter_gallery_arrow);
		viewHolder.contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);
		viewHolder.pageThumb = (ImageView) v.findViewById(R.id.page_thumb);
		viewHolder.tvChapterName = (TextView) v.findViewById(R.id.tv_chapter_name);
		viewHolder.tvPageNo = (TextView) v.findViewById(R.id.tv_page_no);
		v.setTag(viewHolder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) view.getTag();

		int pPage = cursor.getInt(cursor.getColumnIndexOrThrow(PARAM_INT_PAGENO));
		// pageNo is one-based: pageNo 5 becomes page 4, which getPageIndex maps before
		// getThumbLocation writes the file path into pageLocation.
		int page = pPage - 1;
		
		StringBuffer pageLocation = new StringBuffer();
		int index = book.getPageIndex(page);
		book.getThumbLocation(index,pageLocation);
		
		String url = "file://" + pageLocation.toString();
		// Clearing first keeps a recycled view from showing the previous row's thumbnail while the
		// new one loads.
		holder.pageThumb.setImageBitmap(null);	
		ShePicasso.getInstance().load(url)
		.fit()
		.centerInside()
		.into(holder.pageThumb);


		
		String chapter = cursor.getString(cursor.getColumnIndexOrThrow(PARAM_STRING_CHAPTER_NAME));
		String totalPage = cursor.getString(cursor.getColumnIndexOrThrow(PARAM_STRING_TOTAL_PAGE));
		
		holder.tvChapterName.setText(String.valueOf(chapter));	

		holder.tvPageNo.setText("共" + totalPage + "頁");	
		
		// Runs on every bind, so a recycled view has its style reset for both the selected and
		// unselected cases.
		setDisplayLayoutStyle(cursor.getPosition() == selectedIndex, holder);
		
	}
	
	@Override
	public long getItemId(int position) {
		
		// Falls back to 0 when there is no cursor or the position cannot be reached.
		int page = 0;
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			int pPage = cursor.getInt(cursor.getColumnIndexOrThrow(PARAM_INT_PAGENO));
			page = pPage - 1;
		}
		return page;
	}
	
	@Override
	public void onLoadingStarted(ImageView img) {
    	Drawable d = img.getDrawable();
    	if( d instanceof BitmapDrawable ){
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        assert null != lp;
        // Width follows the drawable's aspect ratio at the current height: a height of 200 with a
        // 300x400 bitmap gives a width of 150.
        float f = (float)(lp.height * d.getIntrinsicWidth()) / d.getIntrinsicHeight();
        lp.width = (int)f;
    	}
	}

	@Override
	public void onLoadingFailed(FailReason failReason,ImageView img) {
		
	}

	@Override
	public void onLoadingComplete(ImageView img) {
    
    	Drawable d = img.getDrawable();
    	if( d instanceof BitmapDrawable ){
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        assert null != lp;
        float f = (float)(lp.height * d.getIntrinsicWidth()) / d.getIntrinsicHeight();
        lp.width = (int)f;
    	}    
	}
	
    public class ViewHolder {
    	public ImageView chapterGalleryArrow;
    	public RelativeLayout contentLayout;
    	public ImageView pageThumb;
    	public TextView tvChapterName;
    	public TextView tvPageNo;
    }
    
    /**
     * A selected row gets a visible arrow, an opaque blue background and white text. Otherwise the
     * arrow is INVISIBLE so it keeps its space, the background is transparent and the text is
     * grey.
     */
    public void setDisplayLayoutStyle(boolean isSelected, ViewHolder holder){
 	   if(isSelected){
 		   holder.chapterGalleryArrow.setVisibility(View.VISIBLE);
 		   holder.contentLayout.setBackgroundColor(0xFF49AFDE);
				holder.tvChapterName.setTextColor(0xFFFFFFFF);
				holder.tvPageNo.setTextColor(0xFFFFFFFF);
 	   }else{
 		  holder.chapterGalleryArrow.setVisibility(View.INVISIBLE);
 		  holder.contentLayout.setBackgroundColor(0x00000000);
				holder.tvChapterName.setTextColor(0xFF898989);
				holder.tvPageNo.setTextColor(0xFF898989);
 	   }
    }
    
    /**
     * Only stores the position; rows show the change when they are next bound.
     */
    public void setSelected(int pos){
 	   selectedIndex = pos;
    }
    
    public int getSelected(){
 	   return selectedIndex;
    }

	/**
	 * Scans from the first row and selects the first matching chapterId; with no match the
	 * selection is unchanged. chapterId must not be null, and the cursor's position is moved by
	 * the scan.
	 */
	public void setChapterId(String chapterId) {

		Cursor cursor = this.getCursor();
		
		if (cursor != null && cursor.moveToFirst()){
			
			do {
				String cid = cursor.getString(cursor.getColumnIndexOrThrow(PARAM_STRING_CHAPTERID));
				
				if (chapterId.equals(cid)) {
					
					int index = cursor.getPosition();
					
					setSelected(index);
					
					break;
				}
			} while (cursor.moveToNext());
		}
	}	
}
