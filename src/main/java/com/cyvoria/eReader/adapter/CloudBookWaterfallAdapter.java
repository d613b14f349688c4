/*
 * Shows cloud book records from a Cursor as a grid, packing mItemCount consecutive cursor rows
 * (three on a pad, two otherwise) into each list row. getCount reports list rows rather than
 * records, and bindView maps each list row back to its cursor rows, filling one column slot per
 * record. swapCursor resolves column indices once per cursor, using column names chosen by the
 * data type, so setCloudBookDataType has to be called before the cursor is swapped in. Taps are
 * handed to a CloudBookListener, except in BUY_RECOMMEND mode, where the adapter itself sends an
 * analytics event, writes a log entry and opens ExchangeOTPActivity. Cover loading is paused while
 * isBusy is set.
 */
package com.cyvoria.eReader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every list row holds up to mItemCount column slots, and each slot shows one book record from the
 * cursor.
 */
public class CloudBookWaterfallAdapter extends CursorAdapter{
	private Activity activity;
	
	/**
	 * Column width in pixels. Example: a 1080 px screen with a 20 px divider and 2 columns gives
	 * (1080 - 20*3)/2 = 510, so the height is (int)(510*1.2) = 612.
	 */
	private int mItemWidth;
	private int mItemHeight;
	private int mItemCount;
	
	
	/**
	 * Starts as true and is refreshed from PersonalLogic on every swapCursor. Until the first
	 * swap, the subscription icon stays hidden.
	 */
	private boolean isTrialUser = true; 
	/**
	 * While true, loadImage skips cover requests. setBusy(false) rebinds the rows so the skipped
	 * covers get loaded.
	 */
	protected boolean isBusy;
	/**
	 * A null value means no category. bindView then leaves the publish-time label blank, unless
	 * the fiction package is set.
	 */
	private String mCurrentCategoryId;
	private CloudBookListener mListener;
	
	/**
	 * Analytics fields that are rebuilt on each buy-recommend click before the event is sent.
	 */
	String ga_category = "";
    String ga_action = "";
    String ga_label = "";
    Tracker myTracker;

	
	/**
	 * Picks both the column names that swapCursor resolves and the branch that bindView takes for
	 * each slot.
	 */
	public enum CLOUD_BOOK_DATA_TYPE {
        NORMAL, RECOMMEND, BUY_RECOMMEND
    }

	private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL;
	
    public void setCloudBookListener(CloudBookListener listener){
    	mListener = listener;
    }
    
    @SuppressLint("RestrictedApi")
	public CloudBookWaterfallAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
		this.activity = context;
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		int v_divider_width = (int) mContext.getResources().getDimension(R.dimen.cloud_list_vertical_divider_width);
        // The column count must match the number of slots that newView registers, and both decide
        // it from the same isPad check.
        if(SystemManager.getInstance().isPad())
        	mItemCount = 3;
        else
        	mItemCount = 2;
        // The screen width minus mItemCount+1 dividers (one on each side and one between each pair
        // of columns) is split evenly across the columns.
        mItemWidth = (dm.widthPixels - v_divider_width * (mItemCount + 1)) / mItemCount;
        mItemHeight = (int) (mItemWidth*1.2);
        
        myTracker = HBApplication.getInstance().getDefaultTracker();	   		
		ga_category = "";
	    ga_action = "";
	    ga_label = "";
	    // Sets the current user as the tracker's user id, so hits sent later from click handlers
	    // carry it.
	    myTracker.set("&uid", SystemManager.getInstance().getCurrentUser());
	}
	
	@SuppressLint("RestrictedApi") @Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) itemView.getTag();
		// CursorAdapter positions the cursor at the list row index before binding, and that index
		// becomes the first record of the row. Example: row 2 with 3 columns covers records 6, 7
		// and 8.
		int position = cursor.getPosition();
		int resultId = position * mItemCount;
		String bookId, bookName, coverURL, publishTime, bookAuthor;
		int multiCount;
		boolean multiMedia;
		String ISBN, IsSubscription, format;
		String pcLink;
		int seriesCount, isDownloaded;
		
		// The formatter and Date are reused for every slot in this row through setTime.
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
	    Date date = new Date();
	    
		for(int i=0; i<mItemCount; i++){
			// When the last row is only partly filled, the moves past the end fail, so those slots
			// are hidden and skipped.
			if(cursor.moveToPosition(resultId+i)){
				viewHolder.rootView.get(i).setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.rootView.get(i).setVisibility(View.GONE);
				continue;
			}
			
		
			// The cover stays hidden until loadImage starts a request. While busy, or when there
			// is no URL, it stays hidden.
			viewHolder.cover.get(i).setVisibility(View.INVISIBLE);
			bookAuthor = "";
			bookId = cursor.getString(indexBookId);
			bookName = cursor.getString(indexBookName);
			coverURL = cursor.getString(indexBookCoverLargeUrl);
			publishTime = cursor.getString(indexPublishTime);
			
			if(bookName!= null && !"".equals(bookName))
                viewHolder.bookName.get(i).setText(bookName);
            else
            	viewHolder.bookName.get(i).setText("");
			
			int isDownloadState = 0;
            String strCPPublishTime = null;
			long dtime = 0;
			
			//從推薦書城進入
			if(cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND){
				viewHolder.subscrption.get(i).setVisibility(View.GONE);
				viewHolder.format_pdf.get(i).setVisibility(View.GONE);
				viewHolder.format_av.get(i).setVisibility(View.GONE);
				viewHolder.shoppingCart.get(i).setVisibility(View.VISIBLE);
				if(SystemManager.getInstance().isPad())
					viewHolder.shoppingCart.get(i).setImageResource(R.drawable.icon_buypad);
				
				// The publish time is stored as a seconds string, and appending "000" turns it
				// into milliseconds. Example: "1500000000" becomes 1500000000000.
				date.setTime(Long.parseLong(publishTime+"000"));
				String time = dateformatter.format(date);
				viewHolder.publishTime.get(i).setText(time + " 上架");
				final String finalbookId = bookId;
				pcLink = cursor.getString(indexPcLink);
				final String finalbookStoreAddress = pcLink;
				// Listeners are replaced on every bind because row views are recycled. Each new
				// listener captures only the id and link of the current record.
				viewHolder.rootView.get(i).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
	                       ga_category = "/"+activity.getString(R.string.category_booklist)+"/"+activity.getString(R.string.category_buy)+"/"+activity.getString(R.string.category_recommendbuy);
	                       ga_action = activity.getString(R.string.action_click);
	                       ga_label = activity.getString(R.string.label_book)+"/"+finalbookId;
	                       myTracker.send(new HitBuilders.EventBuilder()
			   	           .setCategory(ga_category)
			   	           .setAction(ga_action)
			   	           .setLabel(ga_label)
			   	           .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
			   	           .build());
	                       BookLogManager.getInstance().saveLogBuyRecommend(finalbookId+"/"+finalbookStoreAddress);
						
						// The buy link is passed to ExchangeOTPActivity under the
						// "bookStoreAddress" extra.
						Intent intent = new Intent(mContext, ExchangeOTPActivity.class);
						intent.putExtra("bookStoreAddress", finalbookStoreAddress);
						mContext.startActivity(intent);
					}
				});
			}
			
			else{
				
				// getColumnIndex returns -1 for a column the cursor lacks, so each optional field
				// falls back to a default. A subscription value of "-1" later hides the
				// subscription icon.
				if(indexFormat > -1)
					format = cursor.getString(indexFormat);
				else format = "0";
				
				if(indexBookAuthor > -1)
					bookAuthor = cursor.getString(indexBookAuthor);
				
				if(indexIsSubscription > -1)
					IsSubscription = cursor.getString(indexIsSubscription);
				else IsSubscription = "-1";
				
				
				if(indexSeries > -1)
					seriesCount = cursor.getInt(indexSeries);
				else seriesCount = 0;
				
				final boolean isSeriesCount = seriesCount > 1;
				ISBN = cursor.getString(indexISBN);
				
				if(indexMultiCount > -1)
					multiCount = cursor.getInt(indexMultiCount);
				else multiCount = 0;
				
				if(indexMultiMedia > -1)
					multiMedia = cursor.getInt(indexMultiMedia)==1;
				else multiMedia = false;
				
				// A book counts as 18+ only when the "orderById" column holds 18. It counts as a
				// general book only when orderType is 0.
				boolean is18x = indexIs18x > -1 && cursor.getInt(indexIs18x) == 18;
				boolean isGeneralBook = indexorderType > -1 && cursor.getInt(indexorderType) == 0;
				
				final AdapterExtraData extraData = new AdapterExtraData();
				extraData.isbn = ISBN;
				extraData.is18X = is18x;
				extraData.isMultipleBook = multiCount > 1;
				extraData.isGeneralBook = isGeneralBook;
				extraData.isSeriesBook = isSeriesCount;
				
				strCPPublishTime = cursor.getString(indexCPPublishTime);
				
				// The CP publish time takes priority over publishTime. If it fails to parse as a
				// number, publishTime is tried instead. When neither is set, dtime stays 0.
				try{
					if(strCPPublishTime!=null && !"".equals(strCPPublishTime)){
						dtime = Long.parseLong(strCPPublishTime+"000");
					}
					else if(publishTime!=null&&!"".equals(publishTime)){
						dtime = Long.parseLong(publishTime+"000");
					}
					
				}catch(Exception e){
					if(publishTime!=null&&!"".equals(publishTime)){
						dtime = Long.parseLong(publishTime+"000");
					}
				}
				
				// RECOMMEND shows any known date. Otherwise, with no category, a limited-download
				// category, the fiction package or no date, the label shows the author for the
				// fiction or limited cases and is blank for the rest. In every other case the date
				// is shown.
				if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND && dtime != 0) {
					date.setTime(dtime);
					String time = dateformatter.format(date);
	                viewHolder.publishTime.get(i).setText(time + " 出版");
				} else if(mCurrentCategoryId == null || BookShelfLogic.isLimitedDownload(mCurrentCategoryId) || isFictionPkg ||dtime==0){
	                if(isFictionPkg || (mCurrentCategoryId != null && BookShelfLogic.isLimitedDownload(mCurrentCategoryId))) {
	                	if (bookAuthor == null || "".equals(bookAuthor)) 
	                		viewHolder.publishTime.get(i).setText("");
	                	else
	                	viewHolder.publishTime.get(i).setText("作者 " + bookAuthor);
	                }
	                else
	                	viewHolder.publishTime.get(i).setText("");
	            } 
				else {
					date.setTime(dtime);
					String time = dateformatter.format(date);
	                viewHolder.publishTime.get(i).setText(time + " 出版");
	            }
				
				if(indexisDownloaded > -1)
					isDownloaded = cursor.getInt(indexisDownloaded);
				else isDownloaded = 0;
				isDownloadState = isDownloaded;
                // Only the value 1 shows the downloaded badge. Any other value, or a missing
                // column, hides it.
                isDownloadState = isDownloadState==1 ? View.VISIBLE:View.GONE;
                viewHolder.downloaded.get(i).setVisibility(isDownloadState);
                viewHolder.shoppingCart.get(i).setVisibility(View.GONE);
                
                // The follow icon appears only for non-trial users outside the buy and fiction
                // packages, and only when the cursor carries a subscription value. A value of "1"
                // shows the followed drawable, and any other value shows the unfollowed one.
                if (!isTrialUser && !isBuyPkg && !isFictionPkg && !"-1".equals(IsSubscription)) {
                	viewHolder.subscrption.get(i).setVisibility(View.VISIBLE);
                	viewHolder.subscrption.get(i).setImageResource("1".equals(IsSubscription) ? R.drawable.icon_follow : R.drawable.icon_unfollow);
                } else {
                	viewHolder.subscrption.get(i).setVisibility(View.GONE);
                }
                
                final String finalbookId = bookId;
                viewHolder.rootView.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Clicks do nothing until a listener is set.
                        if(mListener!= null){
                            mListener.onOpenBookInfo(CloudBookWaterfallAdapter.this, finalbookId, extraData);
                        }
                    }
                });

                final String _bookId = bookId;
                viewHolder.subscrption.get(i).setOnClickListener(new View.OnClickListener(){

	               	 public void onClick(View v) {
	               		if(mListener!= null){
	               			mListener.onClickSubscription(_bookId);
	                   }
	      	          }

	             });
                
                // Badge priority: multi-book records show no badge (except in RECOMMEND), then
                // audio/video wins over PDF. Example: a multimedia PDF shows only the AV badge.
                if (multiCount > 1 && cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND) {
                    viewHolder.format_pdf.get(i).setVisibility(View.GONE);
                    viewHolder.format_av.get(i).setVisibility(View.GONE);
                } else if (multiMedia) {
                    viewHolder.format_pdf.get(i).setVisibility(View.GONE);
                    viewHolder.format_av.get(i).setVisibility(View.VISIBLE);
                } else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
                    viewHolder.format_pdf.get(i).setVisibility(View.VISIBLE);
                    viewHolder.format_av.get(i).setVisibility(View.GONE);
                } else {
                    viewHolder.format_pdf.get(i).setVisibility(View.GONE);
                    viewHolder.format_av.get(i).setVisibility(View.GONE);
                }
			}
			// Runs for every visible slot in all modes, after the slot's text and badges are set.
			loadImage(coverURL, viewHolder.cover.get(i), mItemWidth, mItemHeight);
		
		}
		
	}

	@Override
	public int getCount() {
		// Returns the number of list rows, found by rounding the record count up. Example: 5
		// records in 2 columns need 3 rows.
		if(getCursor()==null)
			return 0;
		else{
			int totalCount = getCursor().getCount();
			if(0 == totalCount % mItemCount)
				return totalCount/mItemCount;
			else
				return totalCount/mItemCount+1;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	boolean isTrialPkg = false;
	boolean isFictionPkg = false;
	boolean isBuyPkg = false;
	/**
	 * Stores the package flags before delegating, because the overridden swapCursor reads
	 * isTrialPkg when it resolves the series columns.
	 */
	public Cursor swapCursor(Cursor cursor, boolean isTrialPkg, boolean isFictionPkg, boolean isBuyPkg){
		this.isTrialPkg = isTrialPkg;
		this.isFictionPkg = isFictionPkg;
		this.isBuyPkg = isBuyPkg;
		return swapCursor(cursor);
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Indices are resolved once here so bindView can read by index. A null cursor keeps the
		// old indices, which are not used again because getCount returns 0.
		if(newCursor != null){
            if(cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND){
                indexActive = newCursor.getColumnIndex("active");
                indexBookAuthor = newCursor.getColumnIndex("book_author");
                indexBookCoverLargeUrl = newCursor.getColumnIndex("book_cover_larage");
                indexBookId = newCursor.getColumnIndex("book_id");
                indexBookName = newCursor.getColumnIndex("book_name");
                indexDataId = newCursor.getColumnIndex("data_id");
                indexDevice = newCursor.getColumnIndex("device");
                indexEndTime = newCursor.getColumnIndex("end_time");
                indexPcLink = newCursor.getColumnIndex("pc_link");
                indexPlatform = newCursor.getColumnIndex("platform");
                // In BUY_RECOMMEND mode, "start_time" fills the publish-time slot that bindView
                // formats as the listing date.
                indexPublishTime = newCursor.getColumnIndex("start_time");
                indexUserId = newCursor.getColumnIndex("userId");
            }
            else{
            	indexBookCoverLargeUrl = newCursor.getColumnIndex("bookCoverLargeURL");
                indexBookId = newCursor.getColumnIndex("bookId");
                indexBookName = newCursor.getColumnIndex("bookName");
                indexPublishTime = newCursor.getColumnIndex("publishTime");
                indexCPPublishTime = newCursor.getColumnIndex("CPPublishTime");
                indexFormat = newCursor.getColumnIndex("format");
                indexBookAuthor = newCursor.getColumnIndex("bookAuthor");
                indexIs18x = newCursor.getColumnIndex("orderById");
                indexISBN = newCursor.getColumnIndex("ISBNId");
                indexMultiMedia = newCursor.getColumnIndex("multiMedia");
                indexorderType = newCursor.getColumnIndex("orderType");
                indexisDownloaded = newCursor.getColumnIndex("isDownloaded");
                indexIsSubscription = newCursor.getColumnIndex("IsSubscription");
                // For trial packages the series, multi-count and series-download columns are
                // forced to -1, so bindView falls back to 0 for them.
                if (!isTrialPkg) {
                    indexSeries = newCursor.getColumnIndex("seriesNumber");
                    indexMultiCount = newCursor.getColumnIndex("multiCount");
                    indexIsSeriesDownloaded = newCursor.getColumnIndex("isSeriesDownloaded");
                } else {
                	indexSeries = -1;
                	indexMultiCount = -1;
                	indexIsSeriesDownloaded = -1;
                }
            }
        }

        isTrialUser = PersonalLogic.getInstance().isTrialUser();
        return super.swapCursor(newCursor);
    }
	
	/**
	 * Registers the slots in layout order, so index i in every ViewHolder list refers to the same
	 * column.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.shelf_list_item_v5, null);
        ViewHolder viewHolder = new ViewHolder();
        setViewHolder(viewHolder, view, R.id.shelf_list_item_v5_1);
        setViewHolder(viewHolder, view, R.id.shelf_list_item_v5_2);
        if(SystemManager.getInstance().isPad())
        	setViewHolder(viewHolder, view, R.id.shelf_list_item_v5_3);// for pad
        view.setTag(viewHolder);
        return view;
	}

	/**
	 * Looks up one slot's child views, gives its cover and content containers the computed column
	 * size, and appends them to the ViewHolder lists.
	 */
	private void setViewHolder(ViewHolder viewHolder, View parentView, int resViewGroupId){
		View view = parentView.findViewById(resViewGroupId);
		ResizeImageView cover = (ResizeImageView) view.findViewById(R.id.iv_booklist_item_cover);
		TextView bookName = (TextView) view.findViewById(R.id.tv_booklist_item_book_name);
		TextView publishTime = (TextView) view.findViewById(R.id.tv_booklist_item_publish_time);
		TextView bookAuthor = (TextView) view.findViewById(R.id.tx_booklist_item_authorORpublisher);
		ImageView subscrption = (ImageView) view.findViewById(R.id.iv_booklist_item_subscrption);
		ImageView downloaded = (ImageView) view.findViewById(R.id.iv_booklist_item_downloaded);
		ImageView shoppingCart = (ImageView) view.findViewById(R.id.iv_booklist_item_shopping_cart);
		ImageView format_av = (ImageView) view.findViewById(R.id.format_av);
		ImageView format_pdf = (ImageView) view.findViewById(R.id.format_pdf);
		ImageView def_icon = (ImageView) view.findViewById(R.id.img_booklist_default_icon);
		
		cover.setMaxWidth(mItemWidth);
		// A minimum height of 1 lets the cover shrink to whatever the loaded bitmap needs within
		// mItemWidth.
		cover.setMinHeight(1);
		
		RelativeLayout rlCover = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_cover_layout);
		RelativeLayout rlContents = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_contents_layout);
		ImageView coverShadow = (ImageView) view.findViewById(R.id.cover_shadow);
		
		ViewGroup.LayoutParams layoutParams = rlCover.getLayoutParams();
		layoutParams.width = mItemWidth; layoutParams.height = mItemHeight;
		rlCover.setLayoutParams(layoutParams);
		
		layoutParams = rlContents.getLayoutParams();
		layoutParams.width = mItemWidth;
		rlContents.setLayoutParams(layoutParams);
		
		layoutParams = coverShadow.getLayoutParams();
		layoutParams.width = mItemWidth; 
		coverShadow.setLayoutParams(layoutParams);
		
		viewHolder.rootView.add(view);
		viewHolder.cover.add(cover);
		viewHolder.bookName.add(bookName);
		viewHolder.publishTime.add(publishTime);
		viewHolder.bookAuthor.add(bookAuthor);
		viewHolder.subscrption.add(subscrption);
		viewHolder.downloaded.add(downloaded);
		viewHolder.shoppingCart.add(shoppingCart);
		viewHolder.format_av.add(format_av);
		viewHolder.format_pdf.add(format_pdf);
		viewHolder.def_icon.add(def_icon);
	}
	
	/**
	 * Holds parallel lists indexed by column slot, each with one entry per slot registered in
	 * newView.
	 */
	private class ViewHolder {
        ArrayList<View> rootView = new ArrayList<>();
        ArrayList<ResizeImageView> cover = new ArrayList<>();
        ArrayList<TextView> bookName = new ArrayList<>();
        ArrayList<TextView> publishTime = new ArrayList<>();
        ArrayList<TextView> bookAuthor = new ArrayList<>();
        ArrayList<ImageView> downloaded = new ArrayList<>();
        ArrayList<ImageView> shoppingCart = new ArrayList<>();	//從推薦書城進入，折扣購買的購物車
        ArrayList<ImageView> subscrption = new ArrayList<>();
        ArrayList<ImageView> format_av = new ArrayList<>();
        ArrayList<ImageView> format_pdf = new ArrayList<>();
        ArrayList<ImageView> def_icon = new ArrayList<>();
    }
	
	/**
	 * The image is resized to fit inside the column box. Any exception from the loader is printed
	 * and dropped, which leaves the cover hidden.
	 */
	protected void loadImage(String url, ImageView iv, int width, int height) {
        try {
            if (!isBusy && url != null) {
                ShePicasso.getInstance()
                        .load(url)
                        .resize(width, height)
                        .centerInside()
                        .into(iv);
                iv.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Clearing the busy flag calls notifyDataSetChanged, so bindView runs again and loads the
	 * covers that were skipped.
	 */
	public void setBusy(boolean busy){
		isBusy = busy;
        if (!busy)
            notifyDataSetChanged();
	}
	public void setCurrentCategoryId(String categoryId) {
        mCurrentCategoryId = categoryId;
    }
    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }
	/**
	 * Takes effect for column names at the next swapCursor, and for display at the next bind.
	 */
	public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE cbdt) {
        cloud_book_data_type = cbdt;
    }
	
	/**
	 * Column indices filled in by swapCursor. A value of -1 means the current cursor lacks that
	 * column.
	 */
	int indexBookCoverLargeUrl; // 書籍封面網址
    int indexBookId;
    int indexBookName; // 書名
    int indexPublishTime;
    int indexCPPublishTime; // 書的品牌上架時間
    int indexFormat;
    int indexBookAuthor;
    int indexIs18x;
    int indexISBN;
    int indexMultiCount; // 是否為多書，有幾本書
    int indexSeries; // 多本書的編號
    int indexMultiMedia; // 是否為影音書
    int indexIsSeriesDownloaded; // 連續劇集是否被下載完成
    int indexorderType; // 書籍種類
    int indexisDownloaded;
    int indexIsSubscription; // 是否在用户的关注列表中
    
    /**
     * These indices are resolved only for BUY_RECOMMEND cursors.
     */
    int indexActive;
    int indexEndTime;
    int indexPcLink; // 書籍連結位置
    int indexDevice;
    int indexUserId;
    int indexPlatform;
    int indexDataId;
    
	/**
	 * Receives book taps and subscription-icon taps for every mode except BUY_RECOMMEND.
	 */
	public interface CloudBookListener{
		public void onOpenBookInfo(CursorAdapter adapter, String bookId, AdapterExtraData extra);
		public void onClickSubscription(String bookId);
	}
}
