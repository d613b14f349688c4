/*
 * Manages a dialog for writing a note on a web article, holding a ShowEditNoteView that fills 90%
 * of the screen width and 80% of its height. The constructor copies the reading position, note,
 * colour and page from MyDocumentData into a BookDrawLine. When the view's save button fires, the
 * text becomes a WebArticleNote keyed by article type, article id and index id, and the listener
 * gets onSaveBtn and then onFinishBtn. The view's back button dismisses the dialog.
 */
package com.cyvoria.eReader.fragment.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.WebArticleNote;
import com.cyvoria.eReader.view.ShowEditNoteView;

/**
 * Both the listener and the article id and type come from the caller, so saving only reports the
 * note outward and never writes it here.
 */
public class ArticleNoteDialog extends Dialog {

	Context mContext;

	/**
	 * Kept alongside the super call so the dialog still delivers dismiss events to the listener.
	 */
	DialogInterface.OnDismissListener osDissmissListener;

	MyDocumentData mMydocdata;

	BookDrawLine mDrawline;

	ArticleNoteFragment.ArticleNoteListener mListener;

	private int articleType;
	private String articleID;

	ShowEditNoteView mView;

	public ArticleNoteDialog(Context context, int theme, int articleType,
			String articleID, MyDocumentData mydocdata,
			ArticleNoteFragment.ArticleNoteListener listener) {
		super(context, theme);
		mContext = context;
		mMydocdata = mydocdata;
		mListener = listener;
		this.articleID = articleID;
		this.articleType = articleType;
		// Built for the current user and book. The index id is parsed as a long, so a non-numeric
		// index id throws NumberFormatException, and a null one gives id 0.
		mDrawline = new BookDrawLine(mydocdata.getUserid(),
				mydocdata.getBookid());
		if (mydocdata.getIndexId() != null) {
			mDrawline._id = Long.valueOf(mydocdata.getIndexId());
		} else {
			mDrawline._id = 0L;
		}

		// Stored in seconds, not milliseconds, for example 1700000000123 ms becomes "1700000000".
		mDrawline.setLastModifiedTime(String.valueOf(System
				.currentTimeMillis() / 1000));

		mDrawline.setNote(mydocdata.getNote());

		mDrawline.setPercent(mydocdata.getPercent());

		mDrawline.setChapter(Integer.valueOf(mydocdata.getChapter()));

		mDrawline.setColor(mydocdata.getColor());

		// The page number is set only when present, otherwise the BookDrawLine keeps its own
		// default.
		if (mydocdata.getPageno() != null)
			mDrawline.setPageNo(Integer.valueOf(mydocdata.getPageno()));
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		osDissmissListener = listener;
		super.setOnDismissListener(listener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The callback that builds the note reads articleID, articleType and mMydocdata from the
		// fields set in the constructor.
		mView = new ShowEditNoteView(mContext, mMydocdata, true,
				new ShowEditNoteView.ICommentPopEvent() {

					@Override
					public void openEditNoteView() {

					}

					@Override
					public void openBookOrInfo() {

					}

					@Override
					public void onSavebtn(String noteText) {
						// The view is refreshed with the new text before the listeners run. The
						// note's index id comes straight from mMydocdata, not from the
						// BookDrawLine.
						mView.refresh(noteText);
						WebArticleNote mNote = new WebArticleNote();
						mNote.setArticleID(articleID);
						mNote.setArticleType(articleType);
						mNote.setIndexID(mMydocdata.getIndexId());
						mNote.setNote(noteText);
						if (mListener != null) {
							mListener.onSaveBtn(mNote);
						}
						if (mListener != null) {
							mListener.onFinishBtn(articleType, articleID);
						}
					}

					@Override
					public void onGoBackBtn() {
						dismiss();
					}

					@Override
					public void onDeleteBtn() {

					}
				});

		// The context must be an Activity or this cast throws ClassCastException.
		DisplayMetrics wm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(wm);

		// On a 1080 x 1920 display this gives a 972 x 1536 content view.
		int width = (int) (wm.widthPixels * 0.9);
		int height = (int) (wm.heightPixels * 0.8);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		setContentView(mView, params);
	}

	/**
	 * Scales dp by densityDpi/160 and truncates, so 10 dp at 320 dpi gives 20 px, and 1.5 dp at
	 * 240 dpi gives 2 px after truncating 2.25.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) ((metrics.densityDpi / 160f) * dp);
		return px;
	}

}
