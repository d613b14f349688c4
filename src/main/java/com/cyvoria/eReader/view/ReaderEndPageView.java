/*
 * Builds an end-of-book summary for one book: reading time shown as four digit images, plus counts
 * of bookmarks, notes, Tuya entries and cuts. The three-argument constructor stores the book id
 * and type before init, so the queries use them; the other constructors query with a null id and
 * the EPUB type. init inflates the layout, looks up the views, runs each statistic method once and
 * then adds the layout as a child. Counts come from the number of rows in cursors returned by
 * BookLogic, and reading time comes from BookLogManager. The values are read only during
 * construction and are not refreshed afterwards.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.BookLogManager;

public class ReaderEndPageView extends RelativeLayout implements View.OnClickListener{

	/**
	 * The book type decides which table the note count is read from and whether the Tuya and cut
	 * counts are queried at all.
	 */
	public static final int BOOK_TYPE_EPUB = 0;
	public static final int BOOK_TYPE_PDF = 1;
	
	/**
	 * Stays null unless the three-argument constructor sets it.
	 */
	String mBookId;
	Context mContext;//上下文对象
	private ImageView mReadTimeHour1, mReadTimeHour2,mReadTimeMinuts1,mReadTimeMinuts2;
	private ImageView mBackBtn;
	private TextView mMarkCount, mNoteCount, mTuyaCount, mCutCount;
	private RelativeLayout mEndView;
	private LayoutInflater mInflater;
	private int mBookType = BOOK_TYPE_EPUB;
	
	public ReaderEndPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ReaderEndPageView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public ReaderEndPageView(Context context, String bookId, int bookType) {
		super(context);
		mContext = context;
		mBookId = bookId;
		mBookType = bookType;
		init();
	}
	
	/**
	 * 设置界面布局
	 */
	private void init(){
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEndView = (RelativeLayout) mInflater.inflate(R.layout.reader_end_layout, null);
		mReadTimeHour1 = (ImageView) mEndView.findViewById(R.id.reader_statistic_time_h1_img);
		mReadTimeHour2 = (ImageView) mEndView.findViewById(R.id.reader_statistic_time_h2_img);
		mReadTimeMinuts1 = (ImageView) mEndView.findViewById(R.id.reader_statistic_time_m1_img);
		mReadTimeMinuts2 = (ImageView) mEndView.findViewById(R.id.reader_statistic_time_m2_img);
		mBackBtn = (ImageView) mEndView.findViewById(R.id.reader_end_page_back);
		mMarkCount = (TextView) mEndView.findViewById(R.id.reader_end_page_markcount);
		mNoteCount = (TextView) mEndView.findViewById(R.id.reader_end_page_notecount);
		mTuyaCount = (TextView) mEndView.findViewById(R.id.reader_end_page_tuyacount);
		mCutCount = (TextView) mEndView.findViewById(R.id.reader_end_page_cutcount);
		
		ReadTimeStatistic();
		MarkStatistic();
		NoteStatistic();
		TuyaStatistic();
		CutStatistic();
		mBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		addView(mEndView);
	}

	/**
	 * The value from statisticReadTime is divided by 60 as seconds to minutes. For 7500 that gives
	 * 125 minutes, so minute 5 and hours 2, and the digits h1=0, h2=2, m1=0, m2=5 show 02:05. At
	 * 100 hours or more h1 exceeds 9, so getCNumberImage leaves that image's background unchanged.
	 */
	private void ReadTimeStatistic(){
		long unReadTime = BookLogManager.getInstance().statisticReadTime(mBookId);
		long minutes = unReadTime / 60;
		// The cast to int happens before the modulo.
		int minuute = (int) minutes % 60;
		int hours = (int) (minutes / 60);
		int h1 =  hours / 10;
		int h2 = hours % 10;
		int  m1 = minuute / 10;
		int  m2 = minuute % 10;
		getCNumberImage(mReadTimeHour1, mReadTimeHour2, h1, h2);
		getCNumberImage(mReadTimeMinuts1, mReadTimeMinuts2,m1, m2);
	}
	/**
	 * Bookmarks are counted for both book types; the cursor is closed as soon as its row count is
	 * read.
	 */
	private void MarkStatistic(){
		Cursor cursor = BookLogic.getInstance().getBookMark(mBookId);
		int count = cursor.getCount();
		cursor.close();
		mMarkCount.setText(String.valueOf(count));
	}
	
	/**
	 * EPUB notes are counted from draw-line records and PDF notes from memo records; any other
	 * type shows 0.
	 */
	private void NoteStatistic(){
		int count = 0;
		if(mBookType == BOOK_TYPE_EPUB){
			Cursor cursor = BookLogic.getInstance().getBookDrawLine(mBookId);
			count = cursor.getCount();
			cursor.close();
		}else if(mBookType == BOOK_TYPE_PDF){
			Cursor cursor = BookLogic.getInstance().getBookMemo(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		mNoteCount.setText(String.valueOf(count));
	}

	/**
	 * Tuya entries are only queried for PDF books; EPUB books show 0.
	 */
	private void TuyaStatistic(){
		
		int count = 0;
		if(mBookType == BOOK_TYPE_PDF){
			Cursor cursor = BookLogic.getInstance().getBookPaint(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		mTuyaCount.setText(String.valueOf(count));
	}
	
	/**
	 * Cuts are likewise only queried for PDF books.
	 */
	private void CutStatistic(){
		int count = 0;
		if(mBookType == BOOK_TYPE_PDF){
			Cursor cursor = BookLogic.getInstance().getBookCut(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		mCutCount.setText(String.valueOf(count));
	}


 	/**
 	 * Maps digits 0 to 9 onto the drawables c0 to c9 as backgrounds; a value outside that range
 	 * matches no case and leaves the view's background as it was.
 	 */
 	private void getCNumberImage(View view1, View view2, int N1, int N2) {
		switch (N1) {
		case 0:
			view1.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			view1.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			view1.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			view1.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			view1.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			view1.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			view1.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			view1.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			view1.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			view1.setBackgroundResource(R.drawable.c9);
			break;
		}

		// The second digit uses the same mapping on the second view.
		switch (N2) {
		case 0:
			view2.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			view2.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			view2.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			view2.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			view2.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			view2.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			view2.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			view2.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			view2.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			view2.setBackgroundResource(R.drawable.c9);
			break;
		}
	}

	@Override
	public void onClick(View arg0) {
		
	}

	
}
