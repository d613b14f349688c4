/*
 * Builds a reading-statistics panel for one book: it inflates a layout, looks up the digit image
 * views, hides or relabels rows by book type, fills each row from BookLogManager's read time and
 * BookLogic's cursors, then adds the inflated panel as a child. Each number is drawn as two digit
 * images chosen by getCNumberImage (time) or getBNumberImage (counts), and counts of 100 or more
 * show 99 with a plus image. All of this runs in init during construction, so the book id and type
 * must be set before init is called. Only the three-argument constructor sets them; the others
 * keep a null id and the EPUB type.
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

public class ReaderStatisticView extends RelativeLayout implements  View.OnClickListener{
	
	/**
	 * Root of the inflated layout; every digit view is looked up inside it before it is attached
	 * to this view.
	 */
	private RelativeLayout mStatisticView;
	/**
	 * Tens and units digit images for hours; the two minute fields below follow the same pattern.
	 */
	private ImageView mReadTimeHour1;
	private ImageView mReadTimeHour2;
	private ImageView mReadTimeMinuts1;
	private ImageView mReadTimeMinuts2;
	/**
	 * Tens and units digit images for the bookmark count, plus the image shown when the count is
	 * capped at 99; the note, tuya and cut groups below are built the same way.
	 */
	private ImageView mMarkCount1;
	private ImageView mMarkCount2;
	private ImageView mMarkCountPlus;
	private ImageView mNoteCount1;
	private ImageView mNoteCount2;
	private ImageView mNoteCountPlus;
	private ImageView mTuyaCount1;
	private ImageView mTuyaCount2;
	private ImageView mTuyaCountPlus;
	private ImageView mCutCount1;
	private ImageView mCutCount2;
	private ImageView mCutCountPlus;
	
	private LayoutInflater mInflater;
	String mBookId ;
	Context mContext;
	/**
	 * Any value other than the three constants below hides no row by type except cut, and leaves
	 * the note, tuya and cut counts at 0.
	 */
	private int mBookType = BOOK_TYPE_EPUB;
	
	public static final int BOOK_TYPE_EPUB = 0;
	public static final int BOOK_TYPE_PDF = 1;
	public static final int BOOK_TYPE_EPUB3 = 2;

	
	public ReaderStatisticView(Context context) {
		
		super(context);
		mContext = context;
		init();
	}
	
	public ReaderStatisticView(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		init();
	}
	
	public ReaderStatisticView(Context context, String bookId, int type) {
		super(context);
		mContext = context;
		mBookId = bookId;
		mBookType = type;
		init();		
	}
	
	private void init(){
		mInflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the layout root's own layout parameters are not applied;
		// it is attached with addView at the end of init.
		mStatisticView = (RelativeLayout) mInflater.inflate(R.layout.reader_statistic_layout , null);
		mReadTimeHour1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_time_h1_img);
		mReadTimeHour2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_time_h2_img);
		mReadTimeMinuts1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_time_m1_img);
		mReadTimeMinuts2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_time_m2_img);
		mMarkCount1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_bookmark_c1);
		mMarkCount2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_bookmark_c2);
		mMarkCountPlus = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_bookmark_plus);
		mNoteCount1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_note_c1);
		mNoteCount2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_note_c2);
		mNoteCountPlus = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_note_plus);
		mTuyaCount1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_tuya_c1);
		mTuyaCount2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_tuya_c2);
		mTuyaCountPlus = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_tuya_plus);
		mCutCount1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_cut_c1);
		mCutCount2 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_cut_c2);
		mCutCountPlus = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_cut_plus);
		
		RelativeLayout tuyaCount = (RelativeLayout) mStatisticView.findViewById(R.id.reader_statistic_tuya_count);
		RelativeLayout cutCount = (RelativeLayout) mStatisticView.findViewById(R.id.reader_statistic_cut_count);
		RelativeLayout noteCount = (RelativeLayout) mStatisticView.findViewById(R.id.reader_statistic_note_count);
		// The cut row is hidden for every book type, whatever CutStatistic later writes into it.
		cutCount.setVisibility(View.GONE);
		
		// EPUB and EPUB3 hide the tuya row; EPUB3 also hides the note row, leaving only time and
		// bookmarks.
		if (mBookType == BOOK_TYPE_EPUB || mBookType == BOOK_TYPE_EPUB3) {
			tuyaCount.setVisibility(View.GONE);
			cutCount.setVisibility(View.GONE);
			if (mBookType == BOOK_TYPE_EPUB3)
				noteCount.setVisibility(View.GONE);
		} else if (mBookType == BOOK_TYPE_PDF) {
			// PDF books show clippings in the note row
			ImageView icon1 = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_note_img);
			TextView textView = (TextView) mStatisticView.findViewById(R.id.reader_statistic_note_text);
			textView.setText(R.string.reader_statistic_cut_text);
			icon1.setBackgroundResource(R.drawable.record_clip);
		}
		
		// These private methods are called only here, so each row is filled once per construction.
		ReadTimeStatistic();
		MarkStatistic();
		NoteStatistic();
		TuyaStatistic();
		CutStatistic();
		addView(mStatisticView);
	}
	
	private void ReadTimeStatistic(){
		// The stored value is divided by 60 twice: for example 5430 becomes 90, giving 1 hour and
		// 30 minutes, drawn as 01 and 30.
		long readTime = BookLogManager.getInstance().statisticReadTime(mBookId);
		readTime /= 60;
		// The cast binds to readTime before the modulo, so minutes always lie in 0..59.
		int time_mins = (int) readTime % 60;
		int time_hour = (int) (readTime / 60);
		
		// A value of 100 hours or more gives a tens digit above 9, which matches no case in
		// getCNumberImage, so that image keeps the background it had from the layout.
		int h1 = time_hour / 10;
		int h2 = time_hour % 10;
		int minu1 = time_mins / 10;
		int minu2 = time_mins % 10;
		getCNumberImage(mReadTimeHour1, mReadTimeHour2, h1, h2);
		getCNumberImage(mReadTimeMinuts1, mReadTimeMinuts2, minu1, minu2);
	}
	
	private void MarkStatistic(){
		// Only the number of rows is used; the cursor is closed right after counting.
		Cursor cursor = BookLogic.getInstance().getBookMark(mBookId);
		int count = cursor.getCount();
		cursor.close();
		// Counts of 100 or more are capped: 123 is drawn as 9 and 9 with the plus image visible.
		if (count >= 100) {
			getBNumberImage(mMarkCount1, mMarkCount2, 9, 9);
			mMarkCountPlus.setVisibility(View.VISIBLE);
			return;
		}
		// Below 100 the count splits into tens and units: 7 gives 0 and 7, and getBNumberImage
		// hides the leading 0.
		int c1 = count / 10;
		int c2 = count % 10;
		getBNumberImage(mMarkCount1, mMarkCount2, c1, c2);
		mMarkCountPlus.setVisibility(View.INVISIBLE);
	}
	
	private void NoteStatistic(){
		int count = 0;
		// EPUB and EPUB3 count drawn lines in this row, while PDF counts clippings. Any other type
		// leaves the count at 0.
		if (mBookType == BOOK_TYPE_EPUB || mBookType == BOOK_TYPE_EPUB3) {
			Cursor cursor = BookLogic.getInstance().getBookDrawLine(mBookId);
			count = cursor.getCount();
			cursor.close();
		} else if (mBookType == BOOK_TYPE_PDF) {
			Cursor cursor = BookLogic.getInstance().getBookCut(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		
		// Same 99-plus cap and digit split as MarkStatistic.
		if (count >= 100) {
			getBNumberImage(mNoteCount1, mNoteCount2, 9, 9);
			mNoteCountPlus.setVisibility(View.VISIBLE);
			return;
		}
		int c1 = count / 10;
		int c2 = count % 10;
		getBNumberImage(mNoteCount1, mNoteCount2, c1, c2);
		mNoteCountPlus.setVisibility(View.INVISIBLE);
	}	
	
	private void TuyaStatistic(){
		int count = 0;
		// Only PDF books query paint records; for other types the count stays 0 and draws as a
		// single 0, though init hides this row for EPUB and EPUB3.
		if (mBookType == BOOK_TYPE_PDF) {
			Cursor cursor = BookLogic.getInstance().getBookPaintByChapter(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		if (count >= 100) {
			getBNumberImage(mTuyaCount1, mTuyaCount2, 9, 9);
			mTuyaCountPlus.setVisibility(View.VISIBLE);
			return;
		}
		int c1 = count / 10;
		int c2 = count % 10;
		getBNumberImage(mTuyaCount1, mTuyaCount2, c1, c2);
		mTuyaCountPlus.setVisibility(View.INVISIBLE);
	}	
	
	private void CutStatistic(){
		int count = 0;
		// For PDF this is the same getBookCut query NoteStatistic runs, so both rows get the same
		// number.
		if (mBookType == BOOK_TYPE_PDF) {
			Cursor cursor = BookLogic.getInstance().getBookCut(mBookId);
			count = cursor.getCount();
			cursor.close();
		}
		
		if (count >= 100) {
			getBNumberImage(mCutCount1, mCutCount2, 9, 9);
			mCutCountPlus.setVisibility(View.VISIBLE);
			return;
		}
		int c1 = count / 10;
		int c2 = count % 10;
		getBNumberImage(mCutCount1, mCutCount2, c1, c2);
		mCutCountPlus.setVisibility(View.INVISIBLE);
	}	
	
	/**
	 * Sets the time digits from the c0..c9 drawables; a value outside 0..9 leaves that view
	 * unchanged, and unlike getBNumberImage a leading 0 stays visible, so 5 minutes reads 05.
	 */
	private void getCNumberImage(View v1, View v2, int img1,int img2){
		switch(img1){
		case 0:
			v1.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			v1.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			v1.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			v1.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			v1.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			v1.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			v1.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			v1.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			v1.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			v1.setBackgroundResource(R.drawable.c9);
			break;
		}
		switch(img2){
		case 0:
			v2.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			v2.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			v2.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			v2.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			v2.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			v2.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			v2.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			v2.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			v2.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			v2.setBackgroundResource(R.drawable.c9);
			break;
		}
	}

	/**
	 * Same digit mapping with the b0..b9 drawables, used for every count row; values outside 0..9
	 * likewise leave the view unchanged.
	 */
	private void getBNumberImage(View v1, View v2, int img1,int img2){
		switch(img1){
		case 0:
			v1.setBackgroundResource(R.drawable.b0);
			break;
		case 1:
			v1.setBackgroundResource(R.drawable.b1);
			break;
		case 2:
			v1.setBackgroundResource(R.drawable.b2);
			break;
		case 3:
			v1.setBackgroundResource(R.drawable.b3);
			break;
		case 4:
			v1.setBackgroundResource(R.drawable.b4);
			break;
		case 5:
			v1.setBackgroundResource(R.drawable.b5);
			break;
		case 6:
			v1.setBackgroundResource(R.drawable.b6);
			break;
		case 7:
			v1.setBackgroundResource(R.drawable.b7);
			break;
		case 8:
			v1.setBackgroundResource(R.drawable.b8);
			break;
		case 9:
			v1.setBackgroundResource(R.drawable.b9);
			break;
		}
		switch(img2){
		case 0:
			v2.setBackgroundResource(R.drawable.b0);
			break;
		case 1:
			v2.setBackgroundResource(R.drawable.b1);
			break;
		case 2:
			v2.setBackgroundResource(R.drawable.b2);
			break;
		case 3:
			v2.setBackgroundResource(R.drawable.b3);
			break;
		case 4:
			v2.setBackgroundResource(R.drawable.b4);
			break;
		case 5:
			v2.setBackgroundResource(R.drawable.b5);
			break;
		case 6:
			v2.setBackgroundResource(R.drawable.b6);
			break;
		case 7:
			v2.setBackgroundResource(R.drawable.b7);
			break;
		case 8:
			v2.setBackgroundResource(R.drawable.b8);
			break;
		case 9:
			v2.setBackgroundResource(R.drawable.b9);
			break;
		}
		// hide a leading zero
		if (img1 == 0)
			v1.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
	}
	
}
