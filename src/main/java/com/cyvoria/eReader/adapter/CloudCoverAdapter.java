/*
 * Shows book covers from a cursor in grid-like rows of showCount covers each: four on a pad, three
 * otherwise. getCount gives the row count, and bindView uses the cursor position as a row index to
 * bind that row's records into the slots newView registered. For each cover, bindView sets the
 * download progress, the PDF marker and the check box, then picks one click behaviour. A
 * seriesNumber above 1 gets series handling; edit mode gets a check box tied to chkids; anything
 * else opens the book or its info. Each cover is loaded through loadImage with a listener that
 * resizes the view to the bitmap's aspect ratio.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageAssist.FailReason;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;

import java.util.ArrayList;

public class CloudCoverAdapter extends BaseAdapter {
	private static final String TAG = CloudCoverAdapter.class.getSimpleName();

	/**
	 * Layout resource inflated for each row. It must hold item_1 to item_3, and item_4 on a pad,
	 * each with the cover, check box, PDF and progress views.
	 */
	private int itemLayout;
    /**
     * Covers per row; it must match the slots registered in newView.
     */
    private int showCount;

	public CloudCoverAdapter(Context context, Cursor c, ArrayList<String> chkBookids, int itemLayout) {
		super(context, c, chkBookids);
    	this.itemLayout = itemLayout;  
    	
    	if(SystemManager.getInstance().isPad())
    		showCount = 4;
    	else
    		showCount = 3;
        
        
	}
    
	@Override
	public int getCount() {
		int count = 0;
		if (getCursor() == null)
			count = 0;
		else {
        	int rowCount = getCursor().getCount();
        	if (rowCount%showCount == 0)
        		count = rowCount/showCount;
        	else
        		count = (rowCount/showCount)+1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Column indexes cached per row view, plus parallel slot lists in which index i is the i-th
	 * cover of the row.
	 */
	private class ViewHolder
    {
		int seriesIndex;
		int coverURLIndex;
		int idIndex;
		int isbnIndex;
		int is18xIndex;
		int formatIndex;
		/**
		 * isDownloadedIndex, progressIndex and is18xIndex are set only in newView, and
		 * downloadTypeIndex only in bindView.
		 */
		int isDownloadedIndex;
		int progressIndex;
		int downloadTypeIndex;
		ArrayList<ImageView> bookCovers = new ArrayList<ImageView>();
        ArrayList<FrameLayout> coverBg = new ArrayList<FrameLayout>();
        ArrayList<View> rootView = new ArrayList<View>();
        ArrayList<CheckBox> chks = new ArrayList<CheckBox>();
        ArrayList<ImageView> pdf = new ArrayList<ImageView>();
        ArrayList<ProgressBar> progress = new ArrayList<ProgressBar>();
    }
	
    /**
     * Appends one slot's views in call order; its check box is made not clickable, so the box
     * itself ignores taps.
     */
    private void setViewHolder(ViewHolder viewHolder, View convertView, int itemId) {
        viewHolder.rootView.add(convertView.findViewById(itemId));
        viewHolder.bookCovers.add((ImageView) convertView.findViewById(itemId).findViewById(R.id.item_book_img));
        viewHolder.chks.add((CheckBox) convertView.findViewById(itemId).findViewById(R.id.item_chk));
        ((CheckBox) convertView.findViewById(itemId).findViewById(R.id.item_chk)).setClickable(false);
        viewHolder.pdf.add((ImageView) convertView.findViewById(itemId).findViewById(R.id.item_iv_pdf));
        viewHolder.progress.add((ProgressBar) convertView.findViewById(itemId).findViewById(R.id.item_iv_progress));
    }

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
        
		// These indexes are re-read from the bound cursor on every bind; the downloaded, progress
		// and orderById indexes keep their values from newView.
		viewHolder.coverURLIndex = cursor.getColumnIndex("bookCoverHugeURL"); 
        viewHolder.idIndex = cursor.getColumnIndex("bookId");
        viewHolder.seriesIndex = cursor.getColumnIndex("seriesNumber"); 
        viewHolder.isbnIndex = cursor.getColumnIndex("ISBNId");
        viewHolder.formatIndex = cursor.getColumnIndex("format");
        viewHolder.downloadTypeIndex = cursor.getColumnIndex("downloadType");
        // Row r covers records r*showCount onward. For example, on a pad, row 1 covers records 4
        // to 7.
        final int position = cursor.getPosition();
        final int offsetPosition = position * showCount;
        for (int i = 0; i < showCount; i++) {
            if (cursor.moveToPosition(offsetPosition + i)) {
                viewHolder.rootView.get(i).setVisibility(View.VISIBLE);
                
                final String format = cursor.getString(viewHolder.formatIndex);
                final String url = cursor.getString(viewHolder.coverURLIndex);
                final String isbn = cursor.getString(viewHolder.isbnIndex);
                final String id = cursor.getString(viewHolder.idIndex);
                final int isDownloaded = cursor.getInt(viewHolder.isDownloadedIndex);
                final int dlProgress = cursor.getInt(viewHolder.progressIndex);
                final int downloadType = cursor.getInt(viewHolder.downloadTypeIndex);
                final int formatInt = cursor.getInt(viewHolder.formatIndex);
                final boolean isStreaming = BookLogic.getInstance().isStreaming(formatInt, downloadType);
                final int seriesNumber = cursor.getInt(viewHolder.seriesIndex);
                boolean is18X;
                // is18X is true only when the orderById column exists and its value is exactly 18.
                if (viewHolder.is18xIndex > -1)
                	is18X = (cursor.getInt(viewHolder.is18xIndex) == 18);
                else
                	is18X = false;
                final AdapterExtraData extraData = new AdapterExtraData();
                extraData.is18X = is18X;
				
				Log.v(TAG,"seriesNumber:"+seriesNumber);
                // Hidden first because row views are reused; it reappears only for a book not yet
                // downloaded with nonzero progress, on a 0 to 100 scale.
                viewHolder.progress.get(i).setVisibility(View.INVISIBLE);
                if (isDownloaded == 0 && dlProgress != 0) {
                    viewHolder.progress.get(i).setVisibility(View.VISIBLE);
                    viewHolder.progress.get(i).setMax(100);
                    viewHolder.progress.get(i).setProgress(dlProgress);
                }
				
				// clean listener
                viewHolder.rootView.get(i).setOnClickListener(null);
                // The cover's handler is cleared too, so a reused slot never keeps the previous
                // book's action.
                viewHolder.bookCovers.get(i).setOnClickListener(null);

                // coverBg is never filled by setViewHolder, so the background is set only when
                // this slot has an entry.
                if (i < viewHolder.coverBg.size()) {
                if (seriesNumber>1){
                	viewHolder.coverBg.get(i).setBackgroundResource(R.drawable.dev_series_5_2);
                }else{
                	viewHolder.coverBg.get(i).setBackgroundResource(R.drawable.dev_cover_5_2);
                }
                }

                // The PDF marker is shown when the format string equals the value from
                // BookShelfLogic.getFormatPDF.
                if (format.equals(BookShelfLogic.getInstance().getFormatPDF())) {
                	viewHolder.pdf.get(i).setVisibility(View.VISIBLE);
                } else {
                	viewHolder.pdf.get(i).setVisibility(View.GONE);
				}

                final CheckBox chk = viewHolder.chks.get(i);
                // Hidden by default; only a non-series book in edit mode shows it.
                chk.setVisibility(View.INVISIBLE);
				// Series handling is checked first, so a series cover never shows a check box,
				// even in edit mode.
				if(seriesNumber > 1) {
					setSeriesClick(viewHolder.bookCovers.get(i), view, view.getRootView(), viewHolder.bookCovers.get(i),
							null, isbn,
							OnBookAction.COVER_TYPE.COVER, i, position, extraData);
				} else if (editable){
					chk.setVisibility(View.VISIBLE);
					// The checked state is set from chkids each bind, because a reused box keeps
					// its old state.
					if (chkids.indexOf(id)<0)
						chk.setChecked(false);
					else
						chk.setChecked(true);

					setCheck(viewHolder.bookCovers.get(i), chk, id);
				} else {
					setOpenBookOrInfo(viewHolder.bookCovers.get(i), isStreaming, isDownloaded, downloadType, id, extraData);
				}

				// A long-click handler is set on every bound cover, whichever click branch was
				// taken.
				setLongClick(viewHolder.bookCovers.get(i), seriesNumber, id);
				
				// The slot index is copied into a final variable so the listener resizes its own
				// cover.
				final int index = i;
				ImageLoadingListener listener = new ImageLoadingListener(){
		    		@Override
		    		public void onLoadingStarted(ImageView img) {
		    			
		    		}
		    		
		    		@Override
		    		public void onLoadingFailed(FailReason failReason, ImageView img) {
		    			
		    		}
		    		
					@Override
		    		public void onLoadingComplete(ImageView img) {
		            	// Only BitmapDrawable covers are resized.
		            	if (viewHolder.bookCovers.get(index).getDrawable() instanceof BitmapDrawable) {
			            	int bitmapW = ((BitmapDrawable) viewHolder.bookCovers.get(index).getDrawable()).getBitmap().getWidth();
			            	int bitmapH = ((BitmapDrawable) viewHolder.bookCovers.get(index).getDrawable()).getBitmap().getHeight();
			            	
			            	// width is defaultImageViewWidth, height keeps the bitmap's aspect ratio
			            	int imageViewW = defaultImageViewWidth;
			            	// For example, a 300x450 bitmap with a default width of 200 gives
			            	// 450*200/300 = 300. If maxCoverHeight is 250, the height becomes 250
			            	// and the width 250*300/450 = 166, using integer division.
			            	int imageViewH = (bitmapH*imageViewW)/bitmapW;
			            	
			            	// cap the height at maxCoverHeight and shrink the width to match
			            	if (imageViewH >maxCoverHeight) {
			            		imageViewH = maxCoverHeight;
			            		imageViewW = (imageViewH*bitmapW)/bitmapH;
			            	}
			            	
			            	Log.v(TAG,"dp w:"+px2dip(HBApplication.getAppContext(),imageViewW)+", h:"+px2dip(HBApplication.getAppContext(),imageViewH));
				        	
			            	// write the width that be decided to params, then use it
			            	ViewGroup.LayoutParams paramsCover = viewHolder.bookCovers.get(index).getLayoutParams();
			            	paramsCover.height = imageViewH;
			            	paramsCover.width = imageViewW;
			            	viewHolder.bookCovers.get(index).setLayoutParams(paramsCover);
		            	}
		            }
		        };
		        
                loadImage(url, viewHolder.bookCovers.get(i), listener);
                
            } else {
                // A slot past the last record is made INVISIBLE, so it keeps its space in the row.
                viewHolder.rootView.get(i).setVisibility(View.INVISIBLE);
            }
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent view.
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View convertView = inflater.inflate(itemLayout, null);
        
        final ViewHolder viewHolder = new ViewHolder();
        
        // Three slots are always registered, and the fourth only on a pad, which matches
        // showCount.
        setViewHolder(viewHolder, convertView, R.id.item_1);
        setViewHolder(viewHolder, convertView, R.id.item_2);
        setViewHolder(viewHolder, convertView, R.id.item_3);
        if(SystemManager.getInstance().isPad())
        	setViewHolder(viewHolder, convertView, R.id.item_4);
        
        // Read from the cursor passed to newView.
        viewHolder.coverURLIndex = cursor.getColumnIndex("bookCoverHugeURL");
        viewHolder.idIndex = cursor.getColumnIndex("bookId");
        viewHolder.seriesIndex = cursor.getColumnIndex("seriesNumber"); 
        viewHolder.isbnIndex = cursor.getColumnIndex("ISBNId");
        viewHolder.isDownloadedIndex = cursor.getColumnIndex("isDownloaded");
        viewHolder.progressIndex = cursor.getColumnIndex("downloadProgress");
        viewHolder.formatIndex = cursor.getColumnIndex("format");
        // The value in this column is compared with 18 in bindView.
        viewHolder.is18xIndex = cursor.getColumnIndex("orderById");

        convertView.setTag(viewHolder);

        return convertView;
	}

	@Override
	public void registerOtto() {
		// no need to be register here
	}

	@Override
	public void unRegisterOtto() {
		// no need to be unregister here
		
	}

	/**
	 * Does nothing; cover sizing happens in the image listener in bindView.
	 */
	@Override
	public void loadBitmapComplete(View v, int bitmapW, int bitmapH) {
	}

}
