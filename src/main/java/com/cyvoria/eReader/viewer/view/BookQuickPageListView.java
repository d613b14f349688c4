/*
 * Builds one row of the quick-page list from a ListStruct item. It inflates the row layout into
 * itself, fills in the title and note, and shows the date as today, yesterday or a formatted day.
 * It then shows or hides the bookmark, comment, page-image and drawing views. A tap reports the
 * item's chapter, page and percent to the listener. Marked items also get a horizontal swipe that
 * reveals a delete button, whose tap reports what to delete and where. init must run after
 * construction before the row shows anything.
 */
package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.viewer.activity.BookQuickPageActivity;
import com.cyvoria.eReader.viewer.adapter.JumpPageListAdapter;

public class BookQuickPageListView extends LinearLayout{
	   /**
	    * Holds the row's child views, looked up once in init and reused by the listeners below.
	    */
	   public class ViewHolder {
	        TextView title;
	        TextView note;
	        ImageView bookmark;
	        ImageView bookcomment;
	        TextView date;
	        ImageView deleteView;
	        ImageView PDFImg;
	        ImageView DrawingImg;
	    }
	
	Context mContext;
	/**
	 * Only stores the context; tagItem is not read here, so the row stays empty until init is
	 * called.
	 */
	public BookQuickPageListView(Context context,final JumpPageListAdapter.ListStruct tagItem) {
		super(context);
		mContext = context;
	}

	ViewHolder mHolder = null;
	
	public void init(final JumpPageListAdapter.ListStruct tagItem,final BookQuickPageActivity.QuickPageListListener listener)
	{
		 // Inflating with this as root attaches the layout's children to this LinearLayout, so the
		 // findViewById calls below search them.
		 LayoutInflater li = LayoutInflater.from(mContext);
		 li.inflate(R.layout.book_quick_page_list_view, this);
		 mHolder = new ViewHolder();
		 mHolder.title = (TextView)findViewById(R.id.quick_page_list_item_title);
		 mHolder.note = (TextView)findViewById(R.id.quick_page_list_item_note);
		 mHolder.bookmark = (ImageView)findViewById(R.id.quick_page_list_item_mark);
		 mHolder.bookcomment = (ImageView)findViewById(R.id.quick_page_list_item_comment);
		 mHolder.date = (TextView)findViewById(R.id.quick_page_list_item_time);
		 mHolder.deleteView = (ImageView)findViewById(R.id.quick_page_list_item_delete);
		 mHolder.PDFImg = (ImageView)findViewById(R.id.quick_page_list_item_img);
		 mHolder.DrawingImg = (ImageView)findViewById(R.id.quick_page_list_item_drawing_img);
		 // Optional icons start hidden and are shown below only when the item has the matching
		 // flag or path.
		 mHolder.deleteView.setVisibility(View.GONE);
		 mHolder.bookmark.setVisibility(View.GONE);
		 mHolder.bookcomment.setVisibility(View.GONE);
		 mHolder.PDFImg.setVisibility(View.GONE);

		 //填入資料
		    mHolder.title.setText(tagItem.title);
		    mHolder.note.setText(tagItem.note);
		    // The createDate text is the fallback, kept when create_date is not a positive
		    // timestamp.
		    mHolder.date.setText(tagItem.createDate);
		    // Day labels compare formatted calendar-day strings, so any time on the same day
		    // matches; yesterday is now minus 86,400,000 ms.
		    long now = System.currentTimeMillis();
			String today = StringUtil.getStrTime(now,"yyyy年MM月dd日");
			String yesterday = StringUtil.getStrTime((now-24*60*60*1000L),"yyyy年MM月dd日");
		    if(tagItem.create_date>0)
		    {
		    	String datateString = StringUtil.getStrTime(tagItem.create_date,"yyyy年MM月dd日");
		    	// For example, a row created this morning gets the today label, one created 24
		    	// hours ago gets the yesterday label, and older rows get the formatted date.
		    	if( today.equals(datateString) == true )
			    {
			    	mHolder.date.setText("今日");
			    }else if( yesterday.equals(datateString) == true )
			    {
			    	mHolder.date.setText("昨日");	
			    }else
			    {
			    	mHolder.date.setText(datateString);
			    }
		    }
		    
		    this.setOnClickListener( new OnClickListener()
			{
				public void onClick(View paramView) {
					// Missing values default to 0. Chapter is parsed when non-null (so it must
					// then be numeric), while Page and percent are parsed only when also
					// non-empty. Page "12" with percent "" calls OnListClick(chapter, 12, 0).
					int chapter = 0;
					int page = 0;
					if( tagItem.Chapter != null )
					{
						chapter = Integer.valueOf(tagItem.Chapter);
					}
					if( tagItem.Page != null && !tagItem.Page.equals("") )
					{
						page = Integer.valueOf(tagItem.Page);
						
					}
					float percent = 0;
					if( tagItem.percent != null && !tagItem.percent.equals(""))
					{
						percent = Float.valueOf(tagItem.percent);
					}
					listener.OnListClick(chapter, page,percent);
				}
			});
		    
			if( tagItem.isBookMark == true )
			{
			    mHolder.bookmark.setVisibility(View.VISIBLE);
			}
			
			if( tagItem.isBookComment == true )
			{
			    mHolder.bookcomment.setVisibility(View.VISIBLE);
			}
			
			// Only items with a bookmark, comment, drawing or highlight get swipe-to-delete; the
			// same test guards the delete listener below.
			if( tagItem.isBookMark == true || tagItem.isBookComment == true || (tagItem.drawingPath!=null && !tagItem.drawingPath.equals(""))
					|| tagItem.isHighLight == true)
		    {
		    	// a horizontal swipe reveals the delete button
		    	this.setOnTouchListener( new OnTouchListener(){
		    		float x;
		    		float ux;
		    		public boolean onTouch(View paramView, MotionEvent event) {
		    			// Returning true on ACTION_UP after a swipe consumes the release, so the
		    			// row's click handler does not fire. Every other event returns false and
		    			// goes through normal click handling. x carries the DOWN position over to
		    			// the UP event.
		    			boolean isDrag = false;
		    			if( event.getAction() == MotionEvent.ACTION_DOWN )
		    			{
		    				x = event.getX();
		    			}
		    			if( event.getAction() == MotionEvent.ACTION_UP )
		    			{
		    				ux = event.getX();
		    				// The swipe threshold is 10 pixels in either direction: down at 100
		    				// and up at 85 gives 15, which shows delete and hides the bookmark
		    				// icon.
		    				if( Math.abs(x-ux)>10 )
		    				{
		    					isDrag = true;
		    					mHolder.deleteView.setVisibility(View.VISIBLE);
		    					mHolder.bookmark.setVisibility(View.GONE);
		    				}
		    			}
		    			
		    			return isDrag;
					}
		    		
		    	});
		    	
		    }
		    
		    if( tagItem.isHighLight == true || tagItem.isBookMark == true || tagItem.isBookComment == true
		    		|| (tagItem.drawingPath != null && !tagItem.drawingPath.equals("")))
		    {
		    	mHolder.deleteView.setOnClickListener(new OnClickListener(){
		    		public void onClick(View paramView) {
		    			// One type is chosen in the priority order bookmark, comment, drawing,
		    			// highlight; an item both bookmarked and commented reports DeleteBookMark.
		    			BookQuickPageActivity.deleteType type = BookQuickPageActivity.deleteType.DeleteUnKnow;
		    			if( tagItem.isBookMark == true )
		    			{
		    				type = BookQuickPageActivity.deleteType.DeleteBookMark;
		    			}else if( tagItem.isBookComment == true){
		    				type = BookQuickPageActivity.deleteType.DeleteComment;
		    			}else if( tagItem.drawingPath != null && !tagItem.drawingPath.equals("") )
		    			{
		    				type = BookQuickPageActivity.deleteType.DeleteDrawing;
		    			}else if( tagItem.isHighLight == true )
		    			{
		    				type = BookQuickPageActivity.deleteType.DeleteHighLight;
		    			}
		    			
		    			// Page-based items are deleted by chapter and page, others by chapter and
		    			// reading percent, both passed as the raw strings.
		    			if( tagItem.Page != null && !tagItem.Page.equals(""))
		    			{
		    				listener.OnDeleteClick(tagItem.Chapter, tagItem.Page,type);	
		    			}else
		    			{
		    				listener.OnDeleteByPercentClick(tagItem.Chapter, tagItem.percent,type);
		    			}
		    			
		    		
		    		}
		    	});
		    }
		    
		    // A page-image path replaces the title with the decoded picture.
		    if( tagItem.path != null && !tagItem.path.equals(""))
		    {
		    	mHolder.PDFImg.setVisibility(View.VISIBLE);
		    	mHolder.title.setVisibility(View.GONE);
		    	mHolder.PDFImg.setImageBitmap(BitmapUtil.decodeFile(tagItem.path));
		    }
            
	        if( tagItem.drawingPath != null && tagItem.drawingPath.equals("")== false )
	        {
	        	mHolder.DrawingImg.setVisibility(View.VISIBLE);	
				mHolder.DrawingImg.setImageBitmap(BitmapUtil.decodeFile(tagItem.drawingPath));
	        }
	}
}
