/*
 * Turns a cursor of saved notes, bookmarks and drawings into list rows for the personal documents
 * screen. refreshList converts the cursor through PersonalLogic, groups the items into rows and
 * hands the rows to remakeList. setView then builds a pad or phone view for each row and places it
 * in the row container. On pads several items share one row, so the row count and TotalCount can
 * differ.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.MyDListViewByPad;
import com.cyvoria.eReader.view.MyDOnePictureView;
import com.cyvoria.eReader.view.MyDocumentListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyDocumentAdapter extends ListAdapter<MyDocumentData> {
    		public static final String myDocument_TYPE_BookMark		= "BookMark";
		public static final String myDocument_TYPE_Memo			= "Memo";
		public static final String myDocument_TYPE_DrawLineNote		="DrawLineNote";
		public static final String myDocument_TYPE_ArticleDrawLineNote	="ArticleDrawLineNote";
		public static final String myDocument_TYPE_Cut			="Cut";
		public static final String myDocument_TYPE_Paint		="Paint";
		
    		private static final String LOGTAG = "MyDocumentAdapter";
		public static final int myDocument_SORT_LastModifyTime = 0;
		public static final int myDocument_SORT_System_Category = 1;
		/**
		 * TotalCount is the number of documents from the last refresh, not the number of rows.
		 */
		int TotalCount, mReCount;
		Context mContext;
		MyDocumentFragment.MyDocNoteClickListener mClickListener;
        

        public int getTotalCount() {
            return TotalCount;
        }

        public MyDocumentAdapter(Context context, Cursor cursor, MyDocumentFragment.MyDocNoteClickListener aClickListener) {
            super(context);
            mContext = context;
            mClickListener = aClickListener;
        }

        /**
         * Every row uses the same container type; the content view inside it is chosen in setView.
         */
        protected MyDocumentListView createView(int index) {
            return new MyDocumentListView(getContext());
        }

        protected void setView(View view, int index) {
            MyDocumentListView ar = (MyDocumentListView) view;
            LogUtil.i(LOGTAG, "setView : " + index);

            MyDocumentData laInfo = getItem(index);

            // The pad view gets a row whose item may carry up to two more items in its sub data,
            // while the phone view gets a single item.
            if (SystemManager.getInstance().isPad()) {
                MyDListViewByPad nmp = new MyDListViewByPad(mContext, laInfo, mClickListener);
                ar.init(nmp);

            } else {
                MyDOnePictureView nmp = new MyDOnePictureView(mContext, laInfo, mClickListener);
                ar.init(nmp);
            }

        }

        public void refreshList(Cursor cursor) {
            // An empty cursor gives null here, and that null is passed on to remakeList as is.
            List<MyDocumentData> myList = getMyDocumentList(cursor);
            remakeList(myList);
        }


        /**
         * Returns null and sets TotalCount to 0 when there are no documents; otherwise returns the
         * list of rows.
         */
        protected List<MyDocumentData> getMyDocumentList(Cursor cursor) {
            LinkedList<MyDocumentData> SubList = new LinkedList<MyDocumentData>();
            List<MyDocumentData> AllList = new ArrayList<MyDocumentData>();
            AllList.addAll(PersonalLogic.getInstance().getMyDocDataByCursor(cursor));
            Log.d(LOGTAG, "AllList.." + AllList.size());
            if(AllList.size() <= 0) {
                TotalCount = 0;
                return null;
            }
            TotalCount = AllList.size();
            if (SystemManager.getInstance().isPad()) {

                // on pads each row holds up to three entries
                for (MyDocumentData laInfo : AllList) {
                    // Each item fills the first free slot of the last row, first sub data and then
                    // sub data 2, and only then starts a new row. With seven items A to G this
                    // gives A holding B and C, D holding E and F, and G alone, so three rows for a
                    // TotalCount of 7.
                    if (SubList.size() > 0) {

                        // The grouping is stored on the data objects themselves, so this loop
                        // changes the head item of each row.
                        if (SubList.getLast().getSubData() == null) {
                            SubList.getLast().setSubData(laInfo);
                        } else {

                            if (SubList.getLast().getSubData2() == null) {
                                SubList.getLast().setSubData2(laInfo);
                            } else {

                                SubList.add(laInfo);
                            }
                        }
                    } else {
                        SubList.add(laInfo);
                    }
                }

            } else {

                // Phones keep one item per row, so the row count matches TotalCount.
                for (MyDocumentData laInfo : AllList) {
                    SubList.add(laInfo);

                }
            }
            Log.d(LOGTAG, "FinalList.." + SubList.size());
            // The linked list is copied into an ArrayList before it is returned.
            List<MyDocumentData> resultList = new ArrayList<MyDocumentData>();
            resultList.addAll(SubList);
            return resultList;
        }
}
