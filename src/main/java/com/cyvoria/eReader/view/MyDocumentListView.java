/*
 * A LinearLayout that inflates the document-list layout and hosts a single row layout passed in by
 * the caller. The container field is null until init is called.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;

public class MyDocumentListView extends LinearLayout {
	
	Context mContext;
	LinearLayout mMyDocumentListLayout;
	
	public MyDocumentListView(Context context) {
		super(context);
		mContext = context;
	}
	
	public void init(LinearLayout rowlayout)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.fragment_mydocument_list_view, this);
		LayoutParams layoutparame = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
		
		mMyDocumentListLayout = (LinearLayout)findViewById(R.id.mydocument_list_element);
		// A view may have only one parent, so the row is detached first; this clears every child
		// of the old parent, not just the row.
		if(rowlayout.getParent()!=null)
			((ViewGroup) rowlayout.getParent()).removeAllViews();
		// Clearing first means repeated init calls leave exactly one row.
		mMyDocumentListLayout.removeAllViews();
		mMyDocumentListLayout.addView(rowlayout, layoutparame);
	}
	
	
	
}
