/*
 * Displays one saved memo, with its note text, chapter, book name, date and memo image, and lets
 * the user edit the note. A single tap on the note's scroll view opens the editor. On a pad the
 * embedded EditNoteView is shown, refilled from mSaveNote; on a phone the ICommentPopEvent
 * listener is asked to open it. Save, delete, back and header taps go to that listener, and a
 * saved note updates both the shown text and mSaveNote. init must run before setView, because
 * setView writes into the views that init looks up.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;

public class ShowEditMemoView extends LinearLayout {

    // 本文 內容
    TextView mComment_et;

    String mNote;

    String mContent;

    // save note 復原用
    String mSaveNote;

    // 筆記文字圖片
    ImageView mMemoImg;

    float mNextPercent;

    private Context mContext;

    RelativeLayout btnDelete;

    // back 按鈕
    Button btnBack;

    // 章節
    TextView mChapter;

    // 筆記時間
    TextView mTime;

    Comment mComment;
    Button mSave_btn;
    LinearLayout mCommentLayout;
    ScrollView mCommentSV;

    // update note 的component
    private EditNoteView mEditNoteView;

    RelativeLayout mHeaderLayout;

    // 是否直接開啟編輯畫面
    boolean mOnlyShowEditView;

    // 點擊內容時開啟編輯
    GestureDetector scrollDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {


            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // pad 直接顯示編輯畫面
            if (SystemManager.getInstance().isPad()) {
                mEditNoteView.refresh(mSaveNote);
                mEditNoteView.setVisibility(View.VISIBLE);
            } else {
                // 手機交由 listener 開啟編輯
                if(mListener != null) mListener.openEditNoteView();
            }

            // A tap also stores false through BookShelfLogic so the animated memo tip stops
            // showing, then refreshTip hides it here.
            BookShelfLogic.getInstance().saveShowMemoTip(false);
            refreshTip();
            return false;
        }
    });

    public ShowEditMemoView(Context context) {
        super(context);
    }

    public ShowEditMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the view and applies data at once. The four-argument form with onlyShowEditView set
     * opens straight into editing.
     */
    public ShowEditMemoView(Context context, MyDocumentData data, ICommentPopEvent event) {
        super(context);

        init();
        setView(data, event);
    }

    public ShowEditMemoView(Context context, MyDocumentData data, boolean onlyShowEditView, ICommentPopEvent event) {
        super(context);
        mOnlyShowEditView = onlyShowEditView;
        init();
        setView(data, event);

    }

    private void init() {
        mContext = getContext();
        LayoutInflater.from(getContext()).inflate(R.layout.show_memo_note_view, this);

        btnBack = (Button) findViewById(R.id.show_memo_back_btn);
        mComment_et = (TextView) findViewById(R.id.show_memo_view_comment_et);
        mMemoImg = (ImageView) findViewById(R.id.show_memo_image_text);
        btnDelete = (RelativeLayout) findViewById(R.id.show_memo_delete_btn);
        mChapter = (TextView) findViewById(R.id.show_memo_chapter_text);
        mTime = (TextView) findViewById(R.id.show_memo_time_text);
        mBookName = (TextView) findViewById(R.id.show_memo_bookname_text);
        mEditNoteView = (EditNoteView) findViewById(R.id.show_memo_edit_view);
        mCommentSV = (ScrollView) findViewById(R.id.show_memo_view_comment_sv);
        mHeaderLayout = (RelativeLayout) findViewById(R.id.show_memo_drawline_layout);

        refreshTip();

    }

    /**
     * While the stored flag is set, shows both tip views and starts the AnimationDrawable behind
     * the tip image; otherwise hides both.
     */
    private void refreshTip(){
        if(BookShelfLogic.getInstance().loadShowMemoTip()) {

            View memoTipIv = findViewById(R.id.memo_tip_iv);
            memoTipIv.setVisibility(View.VISIBLE);
            findViewById(R.id.memo_tip_text).setVisibility(View.VISIBLE);
            ((AnimationDrawable)memoTipIv.getBackground()).start();
        } else {
            findViewById(R.id.memo_tip_iv).setVisibility(View.GONE);
            findViewById(R.id.memo_tip_text).setVisibility(View.GONE);
        }
    }

    // 書名
    TextView mBookName;

    // 文字部分 註冊事件
    ICommentPopEvent mListener;

    /**
     * Fills the views from data and wires every button to the given listener. The note is kept
     * both as the displayed text and in mSaveNote, which refills the editor later.
     */
    public void setView(MyDocumentData data, ICommentPopEvent event) {
        mListener = event;
        mNote = data.getNote();
        mSaveNote = data.getNote();

        // 處理time
        try {
            // lastModifiedTime is parsed as seconds and multiplied by 1000 to get milliseconds, so
            // "60" becomes 60000. A non-numeric value leaves the date blank.
            String time = StringUtil.getStrTime(Long.valueOf(data.getLastModifiedTime()) * 1000, "yyyy/MM/dd");
            mTime.setText(time);
        } catch (NumberFormatException e) {
            mTime.setText("");
        }


        mChapter.setText(data.getChaptername());
        mComment_et.setText(mNote);

        mBookName.setText(data.getBookname());

        // 圖片部分 加上 file://
        String str_url = "file://" + BookManager.getInstance().getPersonalBookMemoDir() + data.getFilename();

        // The image is loaded by file name from the personal memo directory, fitted to the view
        // and shown without a transition.
        Glide.with(mMemoImg).load(str_url).fitCenter().dontAnimate().into(mMemoImg);

        // In edit-only mode the editor opens at once: inline on a pad, or through the listener on
        // a phone.
        if (mOnlyShowEditView) {
            if (SystemManager.getInstance().isPad()) {
                mEditNoteView.setVisibility(View.VISIBLE);
            } else {
                // android phense go edit box
                mListener.openEditNoteView();
            }
        }

        mHeaderLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onOpenbookOrInfo();
            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onDeleteBtn();
            }
        });

        // 按下back 鈕後動作
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onGoBackBtn();
            }
        });

        mCommentSV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result becomes this listener's result. False from onDown and
                // onSingleTapUp lets the ScrollView handle those events itself, while a fling
                // returns true and consumes its event.
                return scrollDetector.onTouchEvent(event);
            }
        });

        // edit box 要輸入的部分
        mEditNoteView.setView(data.getNote(), mOnlyShowEditView, new EditNoteView.EditNoteEvent() {
            @Override
            public void onSavebtn(String str_content) {
                if (mListener != null) mListener.onSavebtn(str_content);
                // A save updates mSaveNote as well as the shown text, so the next tap reopens the
                // editor with the saved note. In edit-only mode the listener is then also asked to
                // go back.
                mSaveNote = str_content;
                mComment_et.setText(str_content);
                mEditNoteView.setVisibility(GONE);

                if (mOnlyShowEditView) {
                    mListener.onGoBackBtn();
                }
            }

            @Override
            public void onGoBackBtn() {
                mEditNoteView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Refreshes only the note text, mSaveNote and the date from new data. The existing listeners,
     * chapter, book name and image stay as they are.
     */
    public void setView(final MyDocumentData data) {
        mNote = data.getNote();
        mSaveNote = data.getNote();

        try {
            String time = StringUtil.getStrTime(Long.valueOf(data.getLastModifiedTime()) * 1000, "yyyy/MM/dd");
            mTime.setText(time);
        } catch (NumberFormatException e) {
            mTime.setText("");
        }

        mComment_et.setText(mNote);
    }

    /**
     * Changes only the displayed text. mSaveNote keeps its value, so the pad editor is still
     * refilled with the last saved note.
     */
    public void refresh(String note) {
        mComment_et.setText(note);
    }

    public interface ICommentPopEvent {
        public void onSavebtn(String str_content);

        public void onDeleteBtn();

        public void onGoBackBtn();

        public void openEditNoteView();

        public void onOpenbookOrInfo();

    }
}
