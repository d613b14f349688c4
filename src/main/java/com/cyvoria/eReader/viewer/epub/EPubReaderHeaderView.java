/*
 * A RelativeLayout that inflates the reader header layout into itself and offers setters for the
 * title, a "current/total" page label and two indicator icons. Both icons start hidden, and each
 * setter toggles its icon's visibility and records the flag. Taps on the note icon go to the
 * listener last passed to setNoteOnClickListener; this class gives the bookmark icon no click
 * handling.
 */
package com.cyvoria.eReader.viewer.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class EPubReaderHeaderView extends RelativeLayout{
	/**
	 * This flag is static and public, so changing it at runtime turns logging on or off for every
	 * instance. All three log helpers print nothing while it is false.
	 */
	static public boolean DEBUG_MODE = false;
    static public String DEBUG_MODEL_NAME = "EPubReaderHeaderView";
    static public String DEBUG_TAG = "hamibook2";
	
    TextView mHeader_tv;
    ImageView mBookmark_iv;
    ImageView mNotemark_iv;
    TextView mPage_tv;
    
    View.OnClickListener mListener;
    
    boolean mBookmarkState;
    boolean mNoteState;
    
    static public void logD(String msg) {
        if (DEBUG_MODE) {
            Log.d(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + msg);
        }
    } // end of logD

    static public void logI(String msg) {
        if (DEBUG_MODE) {
            Log.i(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + msg);
        }
    } // end of logI

    static public void logE(String msg) {
        if (DEBUG_MODE) {
            Log.e(DEBUG_TAG, DEBUG_MODEL_NAME + " : " + msg);
        }
    } // end of logE
	
	public EPubReaderHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}
	
	/**
	 * The layout is inflated with this view as its root, so its children attach directly here. The
	 * findViewById lookups must therefore come after the inflate call.
	 */
	void init() {
		
		LayoutInflater li = LayoutInflater.from( getContext());
		
		li.inflate(R.layout.epub_reader_header, this);
		
		mHeader_tv=(TextView) findViewById(R.id.epub_reader_header_title_tv);
		mBookmark_iv = (ImageView) findViewById(R.id.epub_reader_header_bookmark_iv);
		mNotemark_iv = (ImageView) findViewById(R.id.epub_reader_header_note_iv);
		
		mBookmark_iv.setVisibility(View.GONE);
		mNotemark_iv.setVisibility(View.GONE);
		
		// ImageView.setAlpha(int) takes a value from 0 to 255, so 190 leaves the icons about three
		// quarters opaque.
		mBookmark_iv.setAlpha(190);
		mNotemark_iv.setAlpha(190);
		
		mBookmarkState = false;
		mNoteState = false;
		
		// The wrapper reads mListener when the tap happens, so a listener set after construction
		// still works. Taps are ignored while it is null.
		mNotemark_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mListener != null) {
					mListener.onClick(v);					
				}

			}
		});
	    mPage_tv = (TextView) findViewById(R.id.epub_reader_header_pages);
	}
	
	public void setNoteOnClickListener(OnClickListener listener) {
		mListener = listener;
	}
	
	public void setTitleName(String title) {

		mHeader_tv.setText(title);
	}
	
	public void setHeaderPage(int currentPage, int TotalPage) {
		
		EPubReaderHeaderView.logD("setHeaderPage: currentPage = " + currentPage + " TotalPage = " + TotalPage);
		// For example, 12 and 340 give "12/340". The values are not checked, so zero or negative
		// numbers are shown as given.
		mPage_tv.setText(currentPage+"/"+TotalPage);
	}
	
	public void setBookmarkEnable(boolean enabled) {
		
		mBookmark_iv.setVisibility(enabled?View.VISIBLE:View.GONE);
		mBookmarkState = enabled;
	}
	
	public void setCommentEnable(boolean enabled) {
		
		mNotemark_iv.setVisibility(enabled?View.VISIBLE:View.GONE);
		mNoteState = enabled;
	}
	
	/**
	 * Returns the value from the last setBookmarkEnable call, which is false until one is made.
	 */
	public boolean getBookmarkState() {
		
		return mBookmarkState;
	}
}
