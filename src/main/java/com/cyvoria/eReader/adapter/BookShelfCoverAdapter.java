/*
 * Lays out a cursor of books as a grid. Each list row holds three books, or four on a tablet, and
 * bindView treats the adapter position as a row number, stepping the shared cursor to each book in
 * that row. swapCursor caches the column indexes that bindView reads. For the cloud shelf it also
 * keeps a publish-time window for the current month, rebuilt when the date on a clock shifted to
 * UTC+8 changes. newView fills a holder whose lists have one entry per slot, in slot order, and
 * bindView addresses them by that slot index.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BookShelfCoverAdapter extends BaseAdapter {
	public static final String TAG = "BookShelfCoverAdapter";
	
	/**
	 * The slot count is set first because getCount and bindView both depend on it. On shelves
	 * other than cloud, mCurrentDate stays null, which swapCursor tolerates because it tests the
	 * type before the date.
	 */
	public BookShelfCoverAdapter(Context context,Cursor c,int anItemLayout,BookSelfType anType) {
		super(context, c);
		itemLayout = anItemLayout;
		type = anType;
		if(SystemManager.getInstance().isPad()){
			showCount = 4;
		}else{
			showCount = 3;
		}
		setCurrentMonthTime();
		mCurrentDate = getCurrentDate();
	}

	/**
	 * Column positions cached by swapCursor; each is -1 when the cursor lacks that column, and
	 * bindView checks only some of them for that.
	 */
	int coverURLIndex;
	int idIndex;
	int seriesIndex;
	int isbnIndex;
	int formatIndex;
	int downloadTypeIndex;
	int categoryIndex;
	int isDownloadedIndex;
	int progressIndex;
	int lastReadIndex;
	int is18xIndex;
	int bookNameIndex;
	int multiCountIndex;
	int multiMediaIndex;
	int publishTimeIndex;
	int showSubCategoryIndex;
	int orderTypeIndex;
	private BookSelfType type;

	private String mCurrentDate;
	/**
	 * Epoch-second bounds of the current month; a book is new when start <= publishTime < end.
	 * Both stay 0 outside the cloud shelf.
	 */
	private long mCurrentMonthStartTime = 0;
	private long mCurrentMonthEndTime = 0;

	

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			coverURLIndex = newCursor.getColumnIndex("bookCoverLargeURL");
			idIndex = newCursor.getColumnIndex("bookId");
			seriesIndex = newCursor.getColumnIndex("seriesNumber");
			isbnIndex = newCursor.getColumnIndex("ISBNId");
			multiCountIndex = newCursor.getColumnIndex("multiCount");
			formatIndex = newCursor.getColumnIndex("format");
			downloadTypeIndex = newCursor.getColumnIndex("downloadType");
			categoryIndex = newCursor.getColumnIndex("categoryId");
			isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
			progressIndex = newCursor.getColumnIndex("downloadProgress");
			lastReadIndex = newCursor.getColumnIndex("lastReadTime");
			bookNameIndex = newCursor.getColumnIndex("bookName");
			is18xIndex = newCursor.getColumnIndex("orderById");
			multiMediaIndex  = newCursor.getColumnIndex("multiMedia");
			publishTimeIndex = newCursor.getColumnIndex("publishTime");
			showSubCategoryIndex = newCursor.getColumnIndex("showSubCategory");
			orderTypeIndex  = newCursor.getColumnIndex("orderType");
		}
		
		if(this.type == BookSelfType.Cloud && !mCurrentDate.equals(getCurrentDate())) {
			mCurrentDate = getCurrentDate();
			setCurrentMonthTime();
		}
		
		return super.swapCursor(newCursor);
	}

	/*
	 * 
	 * @see
	 * android.widget.CursorAdapter#bindView(android.view.View,
	 * android.content.Context, android.database.Cursor)
	 */
	@Override
	 public void bindView(View view, Context context, Cursor cursor) {
		// The cursor arrives at the adapter row, so pos is a row number and the row's books start
		// at pos * showCount; with showCount 3, row 2 covers cursor rows 6, 7 and 8. A slot past
		// the last book fails to move and is hidden.
		ViewHolder holder = (ViewHolder) view.getTag();
		int pos = cursor.getPosition();
		int firstPos = pos * showCount;
		for(int i = 0;i<showCount;i ++){
			if (cursor.moveToPosition(firstPos+i)) {//set bg and show
				holder.rootView.get(i).setVisibility(View.VISIBLE);

				String bookurl = cursor.getString(formatIndex);
				String coverUrl = cursor.getString(coverURLIndex);
				String isbnId = cursor.getString(isbnIndex);
				String bookId = cursor.getString(idIndex);
				String bookName = cursor.getString(bookNameIndex);
				int isDownloaded = cursor.getInt(isDownloadedIndex);
				
				// Optional columns are checked against -1 and default to false or 0; the columns
				// read above are not checked.
				boolean isMultiMedia = false;
				if(multiMediaIndex > -1) {
					isMultiMedia = (cursor.getInt(multiMediaIndex) == 1);
				}
				
				int multiCount = 0;
				if(multiCountIndex > -1) {
					multiCount = (cursor.getInt(multiCountIndex));
				}

				int progress = cursor.getInt(progressIndex);
				int downloadType = cursor.getInt(downloadTypeIndex);
				int format = cursor.getInt(formatIndex);

				boolean isStreaming = BookLogic.getInstance().isStreaming(format,
						downloadType);
				int series = cursor.getInt(seriesIndex);
				cursor.getString(categoryIndex);

				String time = "";
				if (lastReadIndex != -1)
					time = cursor.getString(lastReadIndex);

				// A book counts as 18X when orderById equals 18 and as general when orderType
				// equals 0; both go into AdapterExtraData for the click handlers.
				boolean is18Book = false;
				if(is18xIndex > -1) {
					is18Book = cursor.getInt(is18xIndex) == 18 ? true : false;
				}
				
				boolean isGeneralBook = false;
				if(orderTypeIndex > -1) {
					isGeneralBook = cursor.getInt(orderTypeIndex) == 0 ? true : false;
				}

				AdapterExtraData extra = new AdapterExtraData();
				extra.is18X = is18Book;
				extra.isMultipleBook = (multiCount > 1);
				extra.isGeneralBook = isGeneralBook;
				
			
				// While isBusy is set the name is blanked instead of filled, and setText is
				// skipped when the text is already empty.
				if (isBusy){
					if(!"".equals(holder.tvBookName.get(i).getText()))
						holder.tvBookName.get(i).setText("");
				
				}else{
					if(holder.tvBookName.get(i) != null)
						holder.tvBookName.get(i).setText(bookName);
				}
				
				// Recycled rows keep the badges of the book last bound there, so all three
				// download badges are hidden before the rules below pick one.
				holder.progress.get(i).setVisibility(View.INVISIBLE);
				holder.unload.get(i).setVisibility(View.INVISIBLE);
				holder.newunload.get(i).setVisibility(View.INVISIBLE);
				
				boolean showUnload = false;
				
				// Only books neither streaming nor downloaded get a badge. With zero progress,
				// download type 1 gets none, a series gets newunload and a single book gets
				// unload. With some progress, a single book shows the bar at that value.
				// showUnload later gates the cloud new badge.
				if (!isStreaming && isDownloaded == 0) {//set progress or unload
					if (progress == 0) {
						if (downloadType == 1)
							showUnload = false;
						else {
							if(series > 1)
								holder.newunload.get(i).setVisibility(
										View.VISIBLE);
							else
								holder.unload.get(i)
										.setVisibility(
												View.VISIBLE);
							showUnload = true;
						}
					} else if (series == 1){
						showUnload = true;
						holder.progress.get(i).setVisibility(View.VISIBLE);
						holder.progress.get(i).setProgress(progress);
					}else{
						showUnload = false;
					}
				}else
					showUnload = false;
				// set blankBg
				int bg = R.drawable.dev_cover_5_2;
				// Series use the series placeholder; single books have their click listener
				// cleared before setOpenBookOrInfo is called below.
				if (series > 1) {
					bg = R.drawable.dev_series_5_2;
				} else{
					//no_series
					holder.rootView.get(i).setOnClickListener(null);
				}
				holder.ivNew.get(i).setVisibility(View.GONE);
				if(this.type == BookSelfType.Cloud) {
					int showSubCategory = 0;
					// A missing showSubCategory column or any read failure counts as 0, which
					// keeps the badge hidden.
					try {
						 showSubCategory = cursor.getInt(showSubCategoryIndex);
					} catch (Exception e) {
						 showSubCategory = 0;
					}
					// The cloud badge needs showSubCategory 1 and a shown download badge or bar,
					// and then appears only if publishTime lies in the month window.
					if(showSubCategory != 1 || !showUnload) {
						
					} else {
						long publishTimeData = cursor.getInt(publishTimeIndex);
						boolean isNew =  publishTimeData >= mCurrentMonthStartTime && publishTimeData < mCurrentMonthEndTime;
						holder.ivNew.get(i).setImageResource(R.drawable.romantic_new);
						holder.ivNew.get(i).setVisibility(isNew ? View.VISIBLE : View.GONE);
					}
				}
				if (this.type == BookSelfType.Local) {
					// On the local shelf the badge marks a null lastReadTime; when that column is
					// absent time stays empty, so the badge stays hidden.
					holder.ivNew.get(i).setVisibility(time == null ? View.VISIBLE : View.GONE);
				}
				
				// Badge priority: more than one part shows only multi, else multimedia shows
				// video, else isPDFFormat on the format column read as a string decides pdf.
				if(multiCount > 1) {
					holder.pdf.get(i).setVisibility(View.GONE);
					holder.video.get(i).setVisibility(View.GONE);
					holder.multi.get(i).setVisibility(View.VISIBLE);
				}else {
					holder.multi.get(i).setVisibility(View.GONE);
					if(isMultiMedia) {
						holder.pdf.get(i).setVisibility(View.GONE);
						holder.video.get(i).setVisibility(View.VISIBLE);
					}else {
						boolean isPdf = BookShelfLogic.getInstance().isPDFFormat(bookurl);
						if(isPdf) {
							holder.pdf.get(i).setVisibility(View.VISIBLE);
							holder.video.get(i).setVisibility(View.GONE);
						}else {
							holder.pdf.get(i).setVisibility(View.GONE);
							holder.video.get(i).setVisibility(View.GONE);
						}
					}
				}
				
				//set Chk
				if (this.type == BookSelfType.Subscrption){
					holder.chks.get(i).setVisibility(View.INVISIBLE);
				}else{
					holder.chks.get(i).setVisibility(View.INVISIBLE);
				}
				
				// Series get the series handler except on the subscription shelf while editable is
				// set; single books go through setOpenBookOrInfo with their streaming and download
				// state.
				if (series > 1){
					if (this.type == BookSelfType.Subscrption){
						if (!editable){
							setSeriesClick(holder.rootView.get(i), view, view.getRootView(), holder.bookCovers.get(i), null, isbnId,
									OnBookAction.COVER_TYPE.COVER,i,pos,extra);
						}
					}else
						setSeriesClick(holder.rootView.get(i), view, view.getRootView(), holder.bookCovers.get(i), null, isbnId,
							OnBookAction.COVER_TYPE.COVER,i,pos,extra);
				}else{
					setOpenBookOrInfo(holder.rootView.get(i),isStreaming, isDownloaded, downloadType, bookId,extra);	
					
					
				}
				
				
				setClickEffect(holder.rootView.get(i), holder.bookCovers.get(i));
				// The tag is created only when the image has none, so it keeps the cursor row from
				// that view's first bind.
				if (holder.bookCovers.get(i).getTag() == null) {
					coverViewObj obj = new coverViewObj(firstPos+i,holder.tvBookName.get(i),holder.ivLoadingImage.get(i));
					holder.bookCovers.get(i).setTag(obj);
				}
				
				// Each bind resets the slot: cover hidden, loading background and name shown, then
				// loadImage gets the URL and image view.
				holder.ivLoadingImage.get(i).setBackgroundResource(bg);
				holder.bookCovers.get(i).setBackgroundResource(bg);
				holder.bookCovers.get(i).setImageResource(R.drawable.nobook_gray);
				holder.bookCovers.get(i).setVisibility(View.INVISIBLE);
				holder.tvBookName.get(i).setVisibility(View.VISIBLE);
				holder.ivLoadingImage.get(i).setVisibility(View.VISIBLE);
				loadImage(coverUrl, holder.bookCovers.get(i));
			}else
				holder.rootView.get(i).setVisibility(View.INVISIBLE);
		}
		

	
	}

	private int itemLayout;

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so the root's layout params are not resolved against the
		// list.
		View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout,
				null);
		
		// Slots go in order item_1 to item_3, plus item_4 on a tablet, so list length matches
		// showCount, which uses the same isPad check.
		ViewHolder holder = new ViewHolder();
		setViewHolder(holder, v, R.id.item_1);
		setViewHolder(holder, v, R.id.item_2);
		setViewHolder(holder, v, R.id.item_3);
		if(SystemManager.getInstance().isPad())
			setViewHolder(holder, v, R.id.item_4);
		v.setTag(holder);
		return v;
	}
	
	/**
	 * Each child is looked up inside the slot with the given id, so all slots share child ids. The
	 * checkbox cannot be toggled by tapping it.
	 */
	private void setViewHolder(ViewHolder holder,View view,int id){
		holder.rootView.add(view.findViewById(id));
		holder.bookCovers.add((ImageView) view.findViewById(id).findViewById(
				R.id.item_book_img));
		holder.chks.add((CheckBox)view.findViewById(id).findViewById(R.id.item_chk));
		((CheckBox)view.findViewById(id).findViewById(R.id.item_chk)).setClickable(false);
		holder.pdf.add((ImageView) view.findViewById(id).findViewById(R.id.item_iv_pdf));
		holder.video.add((ImageView) view.findViewById(id).findViewById(R.id.item_iv_video));
		holder.multi.add((ImageView) view.findViewById(id).findViewById(R.id.item_iv_multi));
		holder.unload.add((ImageView) view.findViewById(id).findViewById(R.id.item_iv_unload));
		holder.newunload.add((ImageView) view.findViewById(id).findViewById(R.id.item_iv_newunload));
		holder.progress.add((ProgressBar)view.findViewById(id).findViewById(R.id.item_iv_progress));
		holder.ivNew.add((ImageView)view.findViewById(id).findViewById(R.id.item_iv_new));
		holder.tvBookName.add((TextView)view.findViewById(id).findViewById(R.id.tv_book_loading_name));
		holder.ivLoadingImage.add((ImageView)view.findViewById(
				id).findViewById(R.id.iv_loading_bg));
	}
	
	/**
	 * Parallel lists; entry i of every list belongs to the same book cell.
	 */
	private class ViewHolder {
		ArrayList<ImageView> bookCovers = new ArrayList<ImageView>();
		ArrayList<View> rootView = new ArrayList<View>();
		ArrayList<CheckBox> chks = new ArrayList<CheckBox>();
		ArrayList<ImageView> pdf = new ArrayList<ImageView>();
		ArrayList<ImageView> video = new ArrayList<ImageView>();
		ArrayList<ImageView> multi = new ArrayList<ImageView>();
		ArrayList<ImageView> unload = new ArrayList<ImageView>();
		ArrayList<ImageView> newunload = new ArrayList<ImageView>();
		ArrayList<ProgressBar> progress = new ArrayList<ProgressBar>();
		ArrayList<ImageView> ivNew =new ArrayList<ImageView>();
		ArrayList<TextView> tvBookName = new ArrayList<TextView>();
		ArrayList<ImageView> ivLoadingImage = new ArrayList<ImageView>();

	}
	
	/**
	 * Books per row, 3 or 4; getCount divides by it and bindView multiplies by it.
	 */
	private int showCount;
	/*
	 * 每行显示showCount本，返回行数
	 * */
	@Override
	public int getCount(){
		// Rounds up: 7 books at 3 per row give 7 / 3 + 1 = 3 rows, the last holding one; 6 give 2.
		// A null or empty cursor gives 0.
		if(getCursor() == null)
			return 0;
		int count = getCursor().getCount();
		int line;
		if(count % showCount == 0)
			line = count / showCount;
		else
			line = count / showCount +1;
		return line;
		
	}
	/**
	 * A row holds several books, so there is no single item or id.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@Override
	public void registerOtto() {
		
	}
	@Override
	public void unRegisterOtto() {
		
	}
	
	/**
	 * The calendar moves back by the raw zone offset in whole hours, then forward 8 hours, so its
	 * fields read a UTC+8 wall clock. Integer division drops part-hours: a 19800000 ms offset
	 * counts as 5 hours. getRawOffset also ignores daylight saving.
	 */
	private void setCurrentMonthTime() {
		if(this.type == BookSelfType.Cloud) {
			Calendar cal = Calendar.getInstance();
			// 换算到UTC+8时区
			cal.add(Calendar.HOUR_OF_DAY, -(cal.getTimeZone().getRawOffset()/3600/1000));
			mCurrentMonthStartTime = Math.round(cal.getTimeInMillis()/1000);
			cal.add(Calendar.HOUR_OF_DAY, 8);
			mCurrentMonthStartTime = Math.round(cal.getTimeInMillis()/1000);
			
			//设置为1号,当前日期既为本月第一天
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// The month start is day 1 at 00:00:00 on the UTC+8 clock; milliseconds are left as
			// they were.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			//本月初的时间戳
			mCurrentMonthStartTime = Math.round(cal.getTimeInMillis()/1000);
			// One month later, at the same time of day, gives the window's exclusive end.
			cal.add(Calendar.MONTH, 1);
			
			long nextMonthFirst = Math.round(cal.getTimeInMillis()/1000);
			
			// 减去8小时(28800秒)的时区偏移
			mCurrentMonthStartTime = mCurrentMonthStartTime-28800;
			mCurrentMonthEndTime = nextMonthFirst-28800;
		}
	}
	
	/**
	 * Applies the same UTC+8 shift and yyyy-MM-dd format, so the string changes once that clock
	 * passes midnight; other shelves get null.
	 */
	private String getCurrentDate() {
		if(this.type == BookSelfType.Cloud) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR_OF_DAY, -(cal.getTimeZone().getRawOffset()/3600/1000));
			cal.add(Calendar.HOUR_OF_DAY, 8);
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			return simpleDateFormat.format(cal.getTime());
		}
		
		return null;
	}
}
