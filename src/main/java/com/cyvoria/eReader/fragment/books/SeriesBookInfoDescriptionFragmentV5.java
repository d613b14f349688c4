/*
 * Shows a book's details: name, author, publisher, format, publish date, category and file size
 * are read from the arguments, while the introduction comes from a CursorLoader. init() inflates
 * and binds the views, registers a one-shot global-layout listener, and then fills the fields from
 * the arguments. The listener runs on a later layout pass, after bookId has been read, and only
 * then starts the loader. onLoadFinished takes the "description" column of the first row and swaps
 * the progress bar for that text. Tapping the book name asks SyncDataLogic to fetch and sync this
 * one book again.
 */
package com.cyvoria.eReader.fragment.books;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.JustifyTextView;

import java.util.ArrayList;
import java.util.List;

public class SeriesBookInfoDescriptionFragmentV5 extends BaseFragment   implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * The only loader id that onCreateLoader and onLoadFinished act on.
     */
    private final static int LOADER_ID_MONITOR_BOOKINFO = 1004;

    public final static String BUNDLE_ID_BOOK_ID = "bookId";
    public final static String BUNDLE_ID_BOOK_NAME = "bookName";
    public final static String BUNDLE_ID_BOOK_AUTHOR = "bookAuthor";
    public final static String BUNDLE_ID_BOOK_PUBLISHER = "bookPublisher";
    public final static String BUNDLE_ID_BOOK_FORMAT = "bookFormat";
    public final static String BUNDLE_ID_BOOK_PUBLISHDATE = "bookPublishDate";
    public final static String BUNDLE_ID_BOOK_CATEGORY = "bookCategory";
    public final static String BUNDLE_ID_BOOK_FILESIZE = "filesize";

    private String userId = "";

    /**
     * These defaults are overwritten by setUpBaseData with the bundle values, which are null for
     * any key the caller did not set.
     */
    private String bookId = "";
    private String bookName = "";
    private String bookAuthor = "";
    private String bookPublisher = "";
    private String bookFormat = "";
    private String bookPublishDate = "";
    private String bookCategory = "";
    private String filesize = "";

    private TextView TxBookName;
    private JustifyTextView TxAuthorLabel;
    private TextView TxAuthor;
    private JustifyTextView TxPublisherLabel;
    private TextView TxPublisher;
    private JustifyTextView TxFormatLabel;
    private TextView TxFormat;
    private JustifyTextView TxPublishdateLabel;
    private TextView TxPublishdate;
    private TextView TxCategory;
    private TextView TxIntroduction;
    private TextView TxFileSize;

    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private Handler mHandler;
    private RelativeLayout rlPublishDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // init builds its own view from the activity's inflater and ignores the inflater and
        // container passed in; rootLayout is the view returned.
        init();
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init(){
        userId = SystemManager.getInstance().getCurrentUser();
        mHandler = new Handler(Looper.getMainLooper());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout params are not applied.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_series_bookinfo_description_v5, null);
        rlPublishDate = rootLayout.findViewById(R.id.rl_info_publishdate);
        TxBookName = rootLayout.findViewById(R.id.book_name);
        TxAuthorLabel = rootLayout.findViewById(R.id.label_author);
        TxAuthor = rootLayout.findViewById(R.id.author);
        TxPublisherLabel = rootLayout.findViewById(R.id.label_publisher);
        TxPublisher = rootLayout.findViewById(R.id.publisher);
        TxFormatLabel = rootLayout.findViewById(R.id.label_format);
        TxFormat = rootLayout.findViewById(R.id.format);
        TxPublishdateLabel = rootLayout.findViewById(R.id.label_publishdate);
        TxPublishdate = rootLayout.findViewById(R.id.publishdate);
        TxCategory = rootLayout.findViewById(R.id.category);
        progressBar = rootLayout.findViewById(R.id.introduction_progressBar);
        TxIntroduction = rootLayout.findViewById(R.id.introduction);
        TxFileSize = rootLayout.findViewById(R.id.filesize);

        // The bookId check runs at click time, so it reads the value loaded from the arguments; a
        // one-item list is sent with the "getbookonly" mode, and then the book info sync is
        // started.
        TxBookName.setOnClickListener(v -> {
            if (bookId != null) {
                List<String> books = new ArrayList<>();
                books.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("getbookonly", books);
                SyncDataLogic.getInstance().syncBookInfo(bookId, true, true);
            }
        });

        // start loading the introduction once the first layout pass is done
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (TxAuthorLabel != null) {
                            // When the arguments have no bookId, no loader starts and the progress
                            // bar stays visible.
                            if (bookId != null) {
                                LoaderManager.getInstance(SeriesBookInfoDescriptionFragmentV5.this).initLoader(LOADER_ID_MONITOR_BOOKINFO, null, SeriesBookInfoDescriptionFragmentV5.this);
                            }

                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        setUpBaseData();
    }

    /** set up the initial data which is got from the fragment arguments */
    private void setUpBaseData(){
        Bundle bundle = getArguments();
        if(bundle != null){
            bookId = bundle.getString(BUNDLE_ID_BOOK_ID);
            bookName = bundle.getString(BUNDLE_ID_BOOK_NAME);
            bookAuthor = bundle.getString(BUNDLE_ID_BOOK_AUTHOR);
            bookPublisher = bundle.getString(BUNDLE_ID_BOOK_PUBLISHER);
            bookFormat = bundle.getString(BUNDLE_ID_BOOK_FORMAT);
            bookPublishDate = bundle.getString(BUNDLE_ID_BOOK_PUBLISHDATE);
            bookCategory = bundle.getString(BUNDLE_ID_BOOK_CATEGORY);
            filesize = bundle.getString(BUNDLE_ID_BOOK_FILESIZE);
            TxBookName.setText(bookName);
            // The line count is only known after layout, so the check is posted. A name that fits
            // on one line is centered, while a longer name keeps the layout's gravity.
            TxBookName.post(new Runnable() {

                public void run() {
                    if (TxBookName.getLineCount() <= 1) {
                        TxBookName.setGravity(Gravity.CENTER);
                    }
                }
            });

            TxAuthor.setText(bookAuthor);
            TxPublisher.setText(bookPublisher);
            TxFormat.setText(bookFormat);

            // A missing or empty size shows a blank value rather than going through getSize.
            if(filesize != null && !filesize.isEmpty()) {
                TxFileSize.setText(getSize(filesize));
            }else{
                TxFileSize.setText("");
            }

            // With no publish date, the row, its label and the value are all hidden. The other
            // branch shows the row and sets the text, but does not set the label's visibility.
            if(bookPublishDate == null || bookPublishDate.length() ==0){
                rlPublishDate.setVisibility(View.GONE);
                TxPublishdateLabel.setVisibility(View.GONE);
                TxPublishdate.setVisibility(View.GONE);
            }else{
                rlPublishDate.setVisibility(View.VISIBLE);
                TxPublishdate.setText(bookPublishDate);
            }

            TxCategory.setText(bookCategory);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case LOADER_ID_MONITOR_BOOKINFO:
                cursorLoader = BookLogic.getInstance().getMonitorBookIntroductionCursorLoader(getActivity(), bookId);
                break;
        }
        if (cursorLoader != null) {
            // Limits redelivery to at most once every 100 ms when the underlying data changes
            // repeatedly.
            cursorLoader.setUpdateThrottle(100);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int columnIndex = -1;
        switch (loader.getId()) {
            case LOADER_ID_MONITOR_BOOKINFO:
                // Only the first row is read. An empty cursor, a missing column, SQL NULL or the
                // literal text "null" all leave the progress bar showing.
                if (data.moveToFirst()) {
                    columnIndex = data.getColumnIndex("description");
                    if (columnIndex > -1) {
                        if (!data.isNull(columnIndex) && !"null".equals(data.getString(columnIndex))) {
                            String introduction = data.getString(columnIndex);
                            // An empty string is replaced by the book_info_get_error message, so
                            // the spinner still gives way to text.
                            if (introduction == null || introduction.length() == 0) {
                                introduction = getActivity().getResources().getString(R.string.book_info_get_error);
                            }
                            setIntroduction(introduction);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing from the cursor is kept, so there is nothing to release; the TextView keeps its
        // last text.
        loader.getId();
    }

    private void setIntroduction(String intrduction){
        progressBar.setVisibility(View.GONE);
        TxIntroduction.setText(intrduction);
    }

    /**
     * Turns a byte count string into a label. For example, "3145728" gives 3.0 MB and "3.0MB",
     * while "5767168" gives "5.5MB". Below 1 MB, "524288" gives "512.0KB". Any parse failure gives
     * "0.0KB".
     */
    private String getSize(String size){
        try {
            float temp = Float.parseFloat(size) / (1024f * 1024);
            if (temp < 1) {
                // Long division happens before the float conversion, so the fraction of a KB is
                // lost: 1536 bytes gives 1 and then "1.0KB". A value with a decimal point makes
                // parseLong throw, which ends in "0.0KB".
                float tempKB = Long.parseLong(size) / 1024;
                return tempKB + "KB";
            }

            String temp2 = temp + "";
            // Keeps the integer part, the dot and one digit, so the value is truncated and not
            // rounded: 1.29 MB becomes "1.2MB".
            int index = temp2.indexOf(".");
            return temp2.substring(0, index) + temp2.substring(index, index+2) + "MB";
        }catch (Exception e){
            return "0.0KB";
        }

    }
}
