/*
 * A small inflated view for the reader's seek bar with two text fields, one for the chapter and
 * one for the page. setChapter and setPage only replace that text, and the fields exist as soon as
 * the constructor returns.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class ReaderSeekBarActionView extends LinearLayout{
	TextView mChapter ;
	TextView mPage ;
	
	public ReaderSeekBarActionView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.reader_seekbar_action_view, this);
		mChapter = (TextView)findViewById(R.id.reader_seekbar_action_view_chapter);
		mPage = (TextView)findViewById(R.id.reader_seekbar_action_view_page);
		
		
	}
	
	public void setChapter(String chapter){
		mChapter.setText(chapter);
	}
	
	public void setPage(String page){
		mPage.setText(page);
	}

}
