/*
 * Shows one PDF memo in an editable view and saves or deletes it on request. onCreateView builds
 * the view's data from the arguments bundle: a serializable BookMemo under "bookMemo", plus
 * "type", "ChapterName" and "bookName". Callbacks from ShowEditMemoView write to the memo store
 * through BookLogic. Each save, delete, cancel and back action is then reported to the optional
 * listener with one of the EVENT_CLICK codes. The loader callbacks do nothing, because all data
 * comes from the arguments.
 */
package com.cyvoria.eReader.activity.pdf.memo;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditMemoView;

public class PdfEditMemoFragment extends MyDocumentMemoFragment implements View.OnTouchListener{

    /**
     * Receives one of the EVENT_CLICK constants after the matching action has been handled.
     */
    public interface OnClickListener {
        public void onClick(int event);
    }

    /**
     * Optional; every callback checks it for null before use, so leaving it unset only skips the
     * notifications.
     */
    private OnClickListener clickListener;
    public static final int EVENT_CLICK_SAVE = 0;
    public static final int EVENT_CLICK_DELETE = 1;
    public static final int EVENT_CLICK_CANCEL = 2;
    public static final int EVENT_CLICK_BACK = 3;
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is created, so onLoadFinished and onLoaderReset are never reached with data.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursor, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the memo layout is marked as handled, so it is consumed here and not
        // passed further up.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getArguments() must be set and must hold a BookMemo under "bookMemo", or the dereference
        // of info below fails.
        Bundle bundle = getArguments();
        MyDocumentData myd = new MyDocumentData();
        final BookMemo info = (BookMemo) bundle.getSerializable("bookMemo");
        // The memo's numeric _id is passed on as text, for example 12 becomes "12".
        myd.setIndexId(String.valueOf(info._id));
        myd.setType(bundle.getString("type"));
        myd.setChaptername(bundle.getString("ChapterName"));
        myd.setFilename(info.fileName);
        myd.setNote(info.getNote());
        myd.setLastModifiedTime(info.getLastModifiedTime());
        myd.setBookname(bundle.getString("bookName"));
        // SaveNote holds the note currently shown and is replaced on each save.
        SaveNote = info.getNote();
        myDocEditLayout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_pdf_editmemo, null);
        myDocEditLayout.setOnTouchListener(this);
        mShowEditMemoView = (ShowEditMemoView) myDocEditLayout
                .findViewById(R.id.mydoc_show_editmemo_view);
        mShowEditMemoView.setView(myd, new ShowEditMemoView.ICommentPopEvent() {

            @Override
            public void onSavebtn(String saveNote) {
                // The view is refreshed and the memo object updated before persisting, so the
                // screen shows the new text even before the store write.
                SaveNote = saveNote;
                mShowEditMemoView.refresh(SaveNote);
                info.setNote(saveNote);
                // A positive _id means an existing row, which is updated by its index; zero or
                // negative means a new memo, which is inserted through the content resolver.
                if (info._id > 0) {
                    BookLogic.getInstance().updateMemoNoteByIndex(saveNote, String.valueOf(info._id));
                } else {
                    BookLogic.getInstance().insertBookMemoInfo(getActivity().getContentResolver(), info);
                }
                if (clickListener != null) {
                    clickListener.onClick(EVENT_CLICK_SAVE);
                }
            }

            @Override
            public void onOpenbookOrInfo() {}

            @Override
            public void onDeleteBtn() {
                Dialog mDialog = new CustomAlertDialogBuilder(getActivity(),
                        R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除",
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                            @Override
                            public void onRightBtnOnClick() {
                                // The delete runs, and DELETE is reported, only for _id of zero or
                                // more, but the fragment is popped from the back stack in every
                                // case.
                                if (info._id >= 0) {
                                    BookLogic.getInstance().deleteBookMemoInfo(
                                            getActivity().getContentResolver(), info._id);
                                    if (clickListener != null) {
                                        clickListener.onClick(EVENT_CLICK_DELETE);
                                    }
                                }
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onLeftBtnOnClick() {
                                 // Cancelling only closes the dialog; the edit view stays open.
                                 if (clickListener != null) {
                                     clickListener.onClick(EVENT_CLICK_CANCEL);
                                 }
                            }
                        });
                mDialog.show();
            }

            @Override
            public void onGoBackBtn() {
                // The fragment is popped first and BACK is reported afterwards.
                getActivity().getSupportFragmentManager().popBackStack();
                 if (clickListener != null) {
                     clickListener.onClick(EVENT_CLICK_BACK);
                 }
            }
            
            @Override
            public void openEditNoteView() {}
        });

        return myDocEditLayout;
    }
}
