/*
 * Shows a cursor of pending book downloads and article collections, one row each, with a status or
 * progress text, a start/pause button and a delete panel revealed by a swipe. swapCursor caches
 * the column indexes that bindView reads for every row. newView inflates the row, picks pad or
 * phone colors and attaches a ViewHolder. The adapter handles all row touches itself: onTouch
 * records the touched row and feeds the gesture detector, whose onScroll opens the delete panel
 * and whose onSingleTapUp starts or pauses the item. Rows with a non-empty articleId and an
 * articleType above -1 go to CollectArticleLogic, and the rest go to DownloadLogic.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class DownloadListCursorAdapter extends CursorAdapter implements
		View.OnTouchListener, GestureDetector.OnGestureListener { 

	/**
	 * The row touched most recently. onScroll and onSingleTapUp read its holder, so they rely on
	 * onTouch having set it first.
	 */
	private LinearLayout touchView;
	private GestureDetector detector;

	/**
	 * Book id of the one row whose delete panel is open, or null. bindView reopens the panel when
	 * it binds a row with this id.
	 */
	private String waitDeleteBookId ;

	private boolean isPad = false;

	/**
	 * Column indexes filled by swapCursor; each stays -1 until a cursor is set.
	 */
	private int bookId_Index = -1;
	private int userId_Index = -1;
	private int downloadProgress_Index = -1;
	private int downloadState_Index = -1;
	private int bookName_Index = -1;
	private int articleId_Index = -1;
	private int articleType_Index = -1;

	/**
	 * Shared by all rows and set in newView from isPad. bindView only binds views made by newView,
	 * so these are set before they are read.
	 */
	private int bookName_default_Color;
	private int bookName_execute_Color;

	private int bookProgress_default_Color;
	private int bookProgress_execute_Color;

	private String download_waiting_str;
	private String download_pause_Str;
	private String download_unzip_Str;

	public DownloadListCursorAdapter(Context context, Cursor c, int flags,
			boolean pIsPad) {
		super(context, c, flags);
		// Calling swapCursor here fills the column indexes for the initial cursor.
		swapCursor(c);

		detector = new GestureDetector(context, this);

		this.isPad = pIsPad;

		download_waiting_str = context.getString(R.string.download_waiting);
		download_pause_Str = context.getString(R.string.download_pause);
		download_unzip_Str = context.getString(R.string.download_unzip);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {

		// getColumnIndexOrThrow throws when a column is missing, so every cursor must carry all
		// seven columns. A null cursor keeps the old indexes.
		if (newCursor != null) {
			bookId_Index = newCursor
					.getColumnIndexOrThrow("bookId");
			userId_Index = newCursor
					.getColumnIndexOrThrow("userId");
			downloadProgress_Index = newCursor
					.getColumnIndexOrThrow("downloadProgress");
			downloadState_Index = newCursor
					.getColumnIndexOrThrow("downloadState");
			bookName_Index = newCursor
					.getColumnIndexOrThrow("bookName");

			articleId_Index = newCursor
					.getColumnIndexOrThrow("articleId");
			articleType_Index = newCursor
					.getColumnIndexOrThrow("articleType");
		}

		return super.swapCursor(newCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.view_notify_download_list_msg,
				parent, false);

		// The adapter is the touch listener of every row, so one gesture detector serves the whole
		// list.
		view.setOnTouchListener(this);

		View child_Layout = view
				.findViewById(R.id.download_child_Layout);
		child_Layout.setVisibility(View.VISIBLE);

		holder.child_Layout = view;

		holder.bookName_TxV = (TextView) view.findViewById(R.id.bookName_TxV);
		holder.bookProgress_TxV = (TextView) view
				.findViewById(R.id.bookProgress_TxV);

		holder.delete_Layout = (FrameLayout) view
				.findViewById(R.id.delete_Layout);
		holder.delete_Btn = (Button) view.findViewById(R.id.delete_Btn);
		holder.execute_Btn = (Button) view.findViewById(R.id.execute_Btn);

		LinearLayout pad_top_line = (LinearLayout) view
				.findViewById(R.id.notify_pad_top_line);
		LinearLayout pad_bottom_line = (LinearLayout) view
				.findViewById(R.id.notify_pad_bottom_line);

		// Default colors are used for idle rows, and execute colors for rows that are downloading
		// or unpacking.
		if (isPad) {

			pad_top_line.setVisibility(View.VISIBLE);
			pad_bottom_line.setVisibility(View.VISIBLE);

			bookName_default_Color = Color.parseColor("#30cdcdcd");
			bookName_execute_Color = Color.parseColor("#cdcdcd");

			bookProgress_default_Color = Color.parseColor("#30cdcdcd");
			bookProgress_execute_Color = Color.parseColor("#cdcdcd");

		} else {

			pad_top_line.setVisibility(View.GONE);
			pad_bottom_line.setVisibility(View.GONE);

			bookName_default_Color = Color.parseColor("#80575a60");
			bookName_execute_Color = Color.parseColor("#575a60");

			bookProgress_default_Color = Color.parseColor("#80575a60");
			bookProgress_execute_Color = Color.parseColor("#575a60");
		}

		view.setTag(holder);

		return view;
	}

	private void setFirstBgColor(ViewHolder holder) {
		if (isPad) {
			holder.child_Layout.setBackgroundColor(Color.parseColor("#404040"));

		} else {
			holder.child_Layout.setBackgroundColor(Color.parseColor("#e6e6e6"));
		}
	}

	private void setSecondBgColor(ViewHolder holder) {
		if (isPad) {
			holder.child_Layout.setBackgroundColor(Color.parseColor("#404040"));
		} else {
			holder.child_Layout.setBackgroundColor(Color.parseColor("#d9d9d9"));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder holder = (ViewHolder) view.getTag();

		// These values are copied into the holder because the gesture callbacks see only the view
		// and must act on this row's item.
		final String articleId = cursor.getString(articleId_Index);
		final int articleType = cursor.getInt(articleType_Index);

		final String bookId = cursor.getString(bookId_Index);
		final String userId = cursor.getString(userId_Index);
		final int downloadProgress = cursor.getInt(downloadProgress_Index);
		final int downloadState = cursor.getInt(downloadState_Index);
		final String bookName = cursor.getString(bookName_Index);

		holder.userId = userId;
		holder.bookId = bookId;
		holder.downloadState = downloadState;
		holder.articleId = articleId;
		holder.articleType = articleType;

		holder.bookName_TxV.setText(bookName);

		// Reset to the default colors first, because a recycled view may still carry the execute
		// colors of another row.
		holder.bookName_TxV.setTextColor(bookName_default_Color);
		holder.bookProgress_TxV.setTextColor(bookProgress_default_Color);

		int position = cursor.getPosition();

		// The pad top line is hidden on the first row and shown again on other pad rows, since
		// recycled views keep their visibility.
		if (position == 0) {
			view.findViewById(R.id.notify_pad_top_line).setVisibility(View.GONE);
		} else if (isPad) {
			view.findViewById(R.id.notify_pad_top_line).setVisibility(View.VISIBLE);
		}

		// Even positions get the first color and odd positions the second; for example, position 3
		// uses setSecondBgColor. On a pad both colors are the same.
		if (position % 2 == 0) {
			setFirstBgColor(holder);
		} else {
			setSecondBgColor(holder);
		}

		// Set both ways because a recycled view may still show an open panel from another book.
		if (bookId.equals(waitDeleteBookId)) {
			holder.delete_Layout.setVisibility(View.VISIBLE);
		} else {
			holder.delete_Layout.setVisibility(View.GONE);
		}	
			
		// Reset to visible because the extract state hides the button on a recycled view.
		holder.execute_Btn.setVisibility(View.VISIBLE);
		
		// Only the downloading state shows a percentage; paused shows the pause text, and any
		// other state except extract shows the waiting text.
		if (downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING) { // 下载中

			holder.bookProgress_TxV.setText(downloadProgress + "%");
			holder.execute_Btn
					.setBackgroundResource(R.drawable.download_pause_button);

			holder.bookName_TxV.setTextColor(bookName_execute_Color);
			holder.bookProgress_TxV.setTextColor(bookProgress_execute_Color);

		} else if (downloadState == BookDBManager.DOWNLOAD_STATE_EXTRACT) { // 解压到书架中

			// Rows that are unpacking cannot be deleted: the panel is closed here and onScroll
			// will not open it.
			holder.delete_Layout.setVisibility(View.GONE);
			holder.execute_Btn.setVisibility(View.INVISIBLE);
			holder.bookProgress_TxV.setText(download_unzip_Str);

			holder.bookName_TxV.setTextColor(bookName_execute_Color);
			holder.bookProgress_TxV.setTextColor(bookProgress_execute_Color);

		} else if (downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE) {
			
			holder.execute_Btn
					.setBackgroundResource(R.drawable.download_down_button);
			holder.bookProgress_TxV.setText(download_pause_Str);

		} else {
		
			holder.execute_Btn
					.setBackgroundResource(R.drawable.download_down_button);
			holder.bookProgress_TxV.setText(download_waiting_str);

		}
		
	
		
		
		
		holder.execute_Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A paused item restarts only when the network check passes, and a downloading or
				// waiting item pauses. Any other state does nothing.
				if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE) {
					if (SystemManager.checkNetWorkState(v.getContext())) {

						if(!"".equals(articleId) && articleType > -1){
							 
							
							CollectArticleLogic.getInstance().startCollect(
									userId, articleId, articleType);
						}else{
							 
							DownloadLogic.getInstance().startDownload(userId,
									holder.bookId);					 
						}
						
												 
					}
				} else if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING
						|| holder.downloadState == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD) {
					if(!"".equals(articleId) && articleType > -1){
						CollectArticleLogic.getInstance().pauseCollect(userId,
								articleId, articleType);						 
					}else{
						DownloadLogic.getInstance().pauseDownload(userId,
								holder.bookId);					
					}
					 
				
				}

			}
		});

		holder.delete_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.delete_Layout.setVisibility(View.GONE);

				// The article branch removes this row's own article, while the book branch cancels
				// the download of waitDeleteBookId. Afterwards the field is cleared so no panel is
				// marked open.
				if (waitDeleteBookId != null) {
					
					if(!"".equals(articleId) && articleType > -1){
						
						
						CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, articleType, null,null);
					}else{
						 
						DownloadLogic.getInstance().cancelDownload(userId,waitDeleteBookId);				 
					}
					
			
				}
				
				waitDeleteBookId = null;
			}
		});
	}
 
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// A touch on a different row closes the previous row's panel, so at most one panel is open
		// at a time.
		if (touchView != null && v != touchView) {

			ViewHolder holder = (ViewHolder) touchView.getTag();

			holder.delete_Layout.setVisibility(View.GONE);
			waitDeleteBookId = null;
 
		}

		touchView = (LinearLayout) v;

		detector.onTouchEvent(event);

		// Returns true to consume every touch, so taps and swipes are handled here and not by the
		// row's own click handling.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling is consumed without any action; only scrolling opens the panel.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// distanceX is the previous x minus the current x, so it drops below -35 when the finger
		// moves right by more than 35 pixels between scroll callbacks. For example, a move from x
		// 100 to 140 gives -40 and opens the panel.
		if (distanceX < -35) {

			ViewHolder holder = (ViewHolder) touchView.getTag();

			if (holder.delete_Layout.getVisibility() != View.VISIBLE) { // 不等于
																		// 可见
																		// 就显示
																		// Delete
																		// 按钮

				if(holder.downloadState !=BookDBManager.DOWNLOAD_STATE_EXTRACT){
					
					// onTouch has already closed any panel on another row, so opening this one
					// keeps a single panel open.
					waitDeleteBookId = holder.bookId;
					holder.delete_Layout.setVisibility(View.VISIBLE);
				}
			
			}
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		ViewHolder holder = (ViewHolder) touchView.getTag(); 

		// A tap first closes an open delete panel; only when none is open does it start or pause.
		// As with execute_Btn, articles use CollectArticleLogic and books use DownloadLogic.
		if (holder != null && holder.delete_Layout.getVisibility() == View.VISIBLE) {
			holder.delete_Layout.setVisibility(View.GONE);
			waitDeleteBookId = null;
		} else {
		
			if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE) {
				if (SystemManager.checkNetWorkState(touchView.getContext())) {

					if (!"".equals(holder.articleId) && holder.articleType > -1) {
						CollectArticleLogic.getInstance().startCollect(
								holder.userId, holder.articleId, holder.articleType);
					} else {
						DownloadLogic.getInstance().startDownload(holder.userId,holder.bookId);
					}
				}
			} else if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || holder.downloadState == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD) {
				if (!"".equals(holder.articleId) && holder.articleType > -1) {
					CollectArticleLogic.getInstance().pauseCollect(holder.userId,
							holder.articleId, holder.articleType);
				} else {
					DownloadLogic.getInstance()
							.pauseDownload(holder.userId, holder.bookId);
				}
			}
		}
		return true;
	}

	/**
	 * Holds a row's views plus the item values from its last bind. It is stored as the view's tag
	 * so the gesture callbacks, which receive only the view, can act on that row.
	 */
	private class ViewHolder {

		View child_Layout;
		TextView bookName_TxV;
		TextView bookProgress_TxV;
		FrameLayout delete_Layout;
		Button delete_Btn;
		Button execute_Btn;

		String bookId;
		String userId;
		int downloadState;
		String articleId;
		int articleType;

	}

}
