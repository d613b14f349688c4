/*
 * Displays one saved highlight and its note, and sends user actions on it to a caller-supplied
 * ICommentPopEvent. A constructor inflates the layout through init and then fills it through one
 * of the setView overloads. These copy the book name, chapter, marked text, note and a formatted
 * date into the views, tint the marked text by its stored color string, and wire the header,
 * delete and back buttons to the listener. Touches on the comment area pass through
 * scrollDetector, and a single tap opens the note editor either embedded (on a pad) or through the
 * listener. A save from EditNoteView goes back to the listener and is echoed into the comment
 * text.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;

public class ShowEditNoteView extends LinearLayout {

	/**
	 * Embedded editor inside the inflated layout; it is shown in place on pads and hidden again
	 * after either of its callbacks fires.
	 */
	private EditNoteView mEditNoteView;

	TextView mBookName;
	TextView mTime;
	TextView mMarkContent;
	TextView mChapter;
	TextView mComment_et;
	Button mSave_btn;
	Button btnBack;
	RelativeLayout btnDelete;
	RelativeLayout mHeaderLayout;
	ScrollView mCommentSV;
	
	/**
	 * mNote and mContent hold the note and highlighted text most recently loaded by a setView
	 * overload.
	 */
	String mNote;
	String mContent;
	
	Comment mComment;
	/**
	 * Receiver of button, tap and save events; the handlers check it for null before calling it.
	 */
	ICommentPopEvent mListener;
	
	// When set, the note editor is opened right away
	boolean mOnlyShowEditView;
	
	float mNextPercent;
	/**
	 * Latest saved note, set on load and on each save, and used to refill the pad editor when the
	 * comment area is tapped.
	 */
	String mSaveNote;
	
	public ShowEditNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ShowEditNoteView(Context context) {
		super(context);
	}
	
	/**
	 * mOnlyShowEditView is set before init and setView, because setView reads it to decide whether
	 * to open the editor at once.
	 */
	public ShowEditNoteView(Context context, MyDocumentData mMydocdata, boolean onlyShowEditNote, ICommentPopEvent iCommentPopEvent)
	{
		super(context);
		mOnlyShowEditView = onlyShowEditNote;
		init();
		setView(mMydocdata, iCommentPopEvent);
		
	}

	/**
	 * Same order as the constructor above, but for a highlight record whose chapter and book name
	 * are supplied separately.
	 */
	public ShowEditNoteView(Context context, BookDrawLine mbookDrawLine, String chapter, String bookname, boolean onlyShowEditNote, ICommentPopEvent iCommentPopEvent)
	{
		super(context);
		mOnlyShowEditView = onlyShowEditNote;
		init();
		setView(mbookDrawLine, chapter, bookname, iCommentPopEvent);
	}
	
	private void init()
	{
		// Every findViewById below depends on this inflate having attached the layout's children
		// to this view.
		LayoutInflater.from(getContext()).inflate(R.layout.epub_reader_show_edit_note_view, this);
		
		btnBack = (Button)findViewById(R.id.epub_show_note_back_btn);
		mComment_et = (TextView)findViewById(R.id.epub_reader_show_note_view_comment_et);
		mMarkContent = (TextView)findViewById(R.id.epub_show_note_mark_text);
		btnDelete = (RelativeLayout)findViewById(R.id.epub_show_note_delete_btn);
		mChapter = (TextView)findViewById(R.id.epub_show_note_chapter_text);
		mTime = (TextView)findViewById(R.id.epub_show_note_time_text);
		mEditNoteView = (EditNoteView)findViewById(R.id.mydoc_editnote_view);
		mBookName = (TextView)findViewById(R.id.epub_show_note_bookname_text);
		mCommentSV = (ScrollView)findViewById(R.id.epub_reader_show_note_view_comment_sv);
		mHeaderLayout = (RelativeLayout)findViewById(R.id.edit_note_drawline_layout);
		
		// Runs after the lookups, because it finds the tip views by id.
		refreshTip();
	}
	
	public void setView(MyDocumentData aMydocdata, ICommentPopEvent iCommentPopEvent)
	{
		// A null argument returns before any view or listener is touched, so earlier content stays
		// on screen.
		if (aMydocdata == null)
		{
			return;
		}
		mListener = iCommentPopEvent;
		mNote = "";
		mContent = "";
		mContent = aMydocdata.getContent();
		mNote = aMydocdata.getNote();
		mSaveNote = aMydocdata.getNote();
		mBookName.setText(aMydocdata.getBookname());
		mChapter.setText(aMydocdata.getChaptername());
		mMarkContent.setText(mContent);

		Log.d("", "mMydocdata getColor: " + aMydocdata.getColor());
		// Only non-empty marked text is tinted, and the color string must equal one of the four
		// rgba literals exactly; a null or unmatched color falls to the final else, which uses the
		// same tint as the second branch.
		if (mContent != null) {
			if ((!mContent.isEmpty())) {
				if (aMydocdata.getColor() != null
						&& aMydocdata.getColor().equals("rgba(255,222,0,0.3)")) { // Yellow
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76ffde00"));
				} else if (aMydocdata.getColor() != null
						&& aMydocdata.getColor()
								.equals("rgba(82,209,246,0.3)")) { // Blue
					mMarkContent.setBackgroundColor(Color
							.parseColor("#7652d1f6"));
				} else if (aMydocdata.getColor() != null
						&& aMydocdata.getColor()
								.equals("rgba(255,121,249,0.3)")) { // Pink
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76ff79f9"));
				} else if (aMydocdata.getColor() != null
						&& aMydocdata.getColor()
								.equals("rgba(199,237,108,0.3)")) { // Green
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76c7ed6c"));
				} else {
					mMarkContent.setBackgroundColor(Color
							.parseColor("#7652d1f6"));

				}
			}
		}

		
		
		mComment_et.setText(mNote);
		try
		{
			// The stored time is read as seconds and scaled to milliseconds, so "1000" becomes
			// 1000000. A null or non-numeric value makes parseLong throw NumberFormatException,
			// and the date is then left blank.
			String time = StringUtil.getStrTime(Long.parseLong(aMydocdata.getLastModifiedTime()) * 1000, "yyyy/MM/dd");
			mTime.setText(time);
		}
		catch (NumberFormatException e) {
			mTime.setText("");
		}
		
		// These listeners are re-created on each call and read mListener at click time, so they
		// always reach the most recently supplied listener.
		mHeaderLayout.setOnClickListener(new RelativeLayout.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.openBookOrInfo();
				}
			}
			
		});
		
		btnDelete.setOnClickListener(new RelativeLayout.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.onDeleteBtn();
				}
			}

			
			
		});
		
		btnBack.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.onGoBackBtn();
				}
			}
			
		});
		// On a pad the embedded editor is made visible in place; on other devices the listener is
		// asked to open its own editor.
		if (mOnlyShowEditView)
		{
			if (SystemManager.getInstance().isPad())
			{
				mEditNoteView.setVisibility(View.VISIBLE);
			}
			else
			{
				mListener.openEditNoteView();
			}
		}
		// Touches go to scrollDetector first; when it reports an event handled the ScrollView does
		// not receive it, otherwise the ScrollView scrolls as usual.
		mCommentSV.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return scrollDetector.onTouchEvent(event);
			}
		});
		// Passes mOnlyShowEditView so the editor knows it was opened directly; the callbacks below
		// hide it after a save or back.
		mEditNoteView.setView(aMydocdata.getNote(), mOnlyShowEditView, new EditNoteView.EditNoteEvent()
		{
			public void onSavebtn(String note)
			{
				if (mListener != null)
				{
					mListener.onSavebtn(note);
					// In only-edit mode the listener is also told to go back, so saving closes the
					// whole popup instead of returning to this summary.
					if (mOnlyShowEditView)
					{
						mListener.onGoBackBtn();
					}
				}
				// Updated after the listener call so that the pad editor refills with this note
				// the next time the comment area is tapped.
				mSaveNote = note; 
				mComment_et.setText(note);
				mEditNoteView.setVisibility(View.GONE);
			}
			
			public void onGoBackBtn()
			{
				if (mListener != null)
				{
					// Back from the editor closes the popup only in only-edit mode; otherwise it
					// just hides the editor and leaves this summary showing.
					if (mOnlyShowEditView)
					{
						mListener.onGoBackBtn();
					}
				}
				mEditNoteView.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Refreshes only the marked text, note and date; the book name, chapter, tint and listeners
	 * from an earlier call stay as they were.
	 */
	public void setView(BookDrawLine aBookdrawline)
	{
		mNote = "";
		mContent = "";
		mContent = aBookdrawline.getContent();
		mNote = aBookdrawline.getNote();
		mMarkContent.setText(mContent);
		mComment_et.setText(mNote);
		try
		{
			String time = StringUtil.getStrTime(Long.parseLong(aBookdrawline.getLastModifiedTime()) * 1000, "yyyy/MM/dd");
			mTime.setText(time);
		}
		catch (NumberFormatException e) {
			mTime.setText("");
		}
	}

	/**
	 * Like the MyDocumentData overload, but the book name and chapter come from the arguments and
	 * the editor is never opened at once.
	 */
	public void setView(BookDrawLine mbookdrawline, String chapter, String bookname, ICommentPopEvent iCommentPopEvent)
	{
		if (mbookdrawline == null)
		{
			return;
		}
		mListener = iCommentPopEvent;
		mNote = "";
		mContent = "";
		// A null content or note is replaced by the empty string, so the views and the emptiness
		// check below never see null.
		if (mbookdrawline.getContent() != null) {
			mContent = mbookdrawline.getContent();
		}
		if (mbookdrawline.getNote() != null) {
			mNote = mbookdrawline.getNote();
		}
		// Takes the raw note, so mSaveNote can be null when the record has no note.
		mSaveNote = mbookdrawline.getNote();
		mBookName.setText(bookname);
		mChapter.setText(chapter);
		mMarkContent.setText(mContent);

		if (mContent != null) {
			if ((!mContent.isEmpty())) {
				if (mbookdrawline.getColor() != null
						&& mbookdrawline.getColor().equals(
								"rgba(255,222,0,0.3)")) { // Yellow
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76ffde00"));
				} else if (mbookdrawline.getColor() != null
						&& mbookdrawline.getColor().equals(
								"rgba(82,209,246,0.3)")) { // Blue
					mMarkContent.setBackgroundColor(Color
							.parseColor("#7652d1f6"));
				} else if (mbookdrawline.getColor() != null
						&& mbookdrawline.getColor().equals(
								"rgba(255,121,249,0.3)")) { // Pink
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76ff79f9"));
				} else if (mbookdrawline.getColor() != null
						&& mbookdrawline.getColor().equals(
								"rgba(199,237,108,0.3)")) { // Green
					mMarkContent.setBackgroundColor(Color
							.parseColor("#76c7ed6c"));
				} else {
					mMarkContent.setBackgroundColor(Color
							.parseColor("#7652d1f6"));

				}
			}
		}
		mComment_et.setText(mNote);
		// getLastModifiedTime might be null
		if (mbookdrawline.getLastModifiedTime() != null)
		{
			// When the time is null, mTime keeps whatever text it showed before; a non-numeric
			// value blanks it.
			try
			{
				String time = StringUtil.getStrTime(
						(Long.parseLong(mbookdrawline.getLastModifiedTime()) * 1000),
						"yyyy/MM/dd");
				mTime.setText(time);
			}
			catch (NumberFormatException e) {
				mTime.setText("");
			}
		}
		
		mHeaderLayout.setOnClickListener(new RelativeLayout.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.openBookOrInfo();
				}
			}
			
		});
		
		btnDelete.setOnClickListener(new RelativeLayout.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.onDeleteBtn();
				}
			}

			
			
		});
		
		btnBack.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mListener != null)
				{
					mListener.onGoBackBtn();
				}
			}
			
		});
		mCommentSV.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return scrollDetector.onTouchEvent(event);
			}
		});

		// This editor call takes no only-edit flag, and its back callback only hides the editor.
		mEditNoteView.setView(mbookdrawline.getNote(), new EditNoteView.EditNoteEvent()
		{
			public void onSavebtn(String note)
			{
				if (mListener != null)
				{
					mListener.onSavebtn(note);
				}
				mSaveNote = note; 
				mComment_et.setText(note);
				mEditNoteView.setVisibility(View.GONE);
			}
			
			public void onGoBackBtn()
			{
				mEditNoteView.setVisibility(View.GONE);
			}

		});
	}
	
	/**
	 * Sets the comment text without touching mSaveNote, so the pad editor still reloads the last
	 * saved note.
	 */
	public void refresh(String s)
	{
		mComment_et.setText(s);
	}

	// Shows the animated memo tip until the user has opened the note editor
	private void refreshTip() {
		boolean isShowTip = BookShelfLogic.getInstance().loadShowMemoTip();
		if (isShowTip) {
			// The cast below requires the tip image's background to be an AnimationDrawable;
			// start() begins playing its frames.
			View tipView = findViewById(R.id.memo_tip_iv);
			tipView.setVisibility(View.VISIBLE);
			findViewById(R.id.memo_tip_text).setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable) tipView
					.getBackground();
			animationDrawable.start();
		} else {
			findViewById(R.id.memo_tip_iv).setVisibility(View.GONE);
			findViewById(R.id.memo_tip_text).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Callbacks the host implements; onSavebtn receives the edited note text, and openEditNoteView
	 * is called where the embedded editor is not used.
	 */
	public interface ICommentPopEvent {
		
		public void onSavebtn(String comment);

		public void onGoBackBtn();
		
		public void onDeleteBtn();

		public void openBookOrInfo();

		public void openEditNoteView();
	}
	
	// Tapping the comment area opens the note editor
	GestureDetector scrollDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

		// Returning false for the down event lets the ScrollView receive it and begin scrolling
		// normally.
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Returning true for a fling makes the touch listener consume that event, so the
			// ScrollView does not receive it.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Pads show the embedded editor refilled with the last saved note; elsewhere the
			// listener opens the editor.
			if (SystemManager.getInstance().isPad()) {
				mEditNoteView.refresh(mSaveNote);
				mEditNoteView.setVisibility(View.VISIBLE);
			} else {
				if (mListener != null) {
					mListener.openEditNoteView();
				}
			}
			// Stores false through saveShowMemoTip and reruns refreshTip, so the tip is rechecked
			// right after the first tap.
			BookShelfLogic.getInstance().saveShowMemoTip(false);
			refreshTip();
			// Returning false lets the tap's up event continue on to the ScrollView.
			return false;
		}
		
	});

}
