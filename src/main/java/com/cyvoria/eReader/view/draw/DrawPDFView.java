/*
 * Records finger strokes on a transparent surface over a PDF page and shows them together with the
 * page's saved drawing. Touches are turned into page coordinates with the same pivot, top offset
 * and scale that refresh uses to draw, so strokes stay aligned with the zoomed page. New strokes
 * stay in an undoable draft until savePNG bakes them into the saved bitmap. It then writes the
 * bitmap as a PNG named from book, page and orientation, and adds a paint record if the page has
 * none. Call setPDFSize and either setDBParameter or DrawFromDB before saving, because they set
 * the bitmap size and the file name.
 */
package com.cyvoria.eReader.view.draw;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Transparent drawing layer over a PDF page. Strokes are drawn in page coordinates (the view's
 * scale and pivot map them to the screen); a saved drawing is a PNG in the personal paint folder,
 * one per page and orientation, recorded in the paint table.
 */
public class DrawPDFView extends SurfaceView {

	public interface DrawPDFViewListener {
		void onDrawEnd();
	}

	/**
	 * One finished or in-progress line. Its Paint is a copy, so later colour, width or erase
	 * changes apply only to new strokes.
	 */
	private static class Stroke {
		final Path path = new Path();
		final Paint paint;

		Stroke(Paint paint) {
			this.paint = new Paint(paint);
		}
	}

	private final Paint mPaint = new Paint();
	/**
	 * Unsaved strokes in drawing order; unDo removes them from the end.
	 */
	private final List<Stroke> mDraft = new ArrayList<Stroke>();
	private Stroke mCurrent;
	/**
	 * Mutable page-sized bitmap holding everything already saved, or null when the page has no
	 * drawing.
	 */
	private Bitmap mSaved;
	private DrawPDFViewListener mListener;
	private boolean mDrawing;
	private boolean mErase;
	private boolean mIsReverse;
	private float mScale = 1f;
	private float mPivotX, mPivotY;
	private int mWidth, mHeight, mTopOffset;
	private String mUserId, mBookId;
	private int mPage, mOrientation;

	public DrawPDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(6);
	}

	public void setDrawPDFViewListener(DrawPDFViewListener listener) {
		mListener = listener;
	}

	/** Page area of the viewport: its size and the blank margin above it. */
	public void setPDFSize(int width, int height, int topOffset) {
		mWidth = width;
		mHeight = height;
		mTopOffset = topOffset;
	}

	public void setDBParameter(String userId, String bookId, int page, int orientation) {
		mUserId = userId;
		mBookId = bookId;
		mPage = page;
		mOrientation = orientation;
	}

	public void translateOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setScaleNum(float scaleX, float scaleY) {
		mScale = scaleX;
	}

	public void setPivot(float x, float y) {
		mPivotX = x;
		mPivotY = y;
	}

	public void setIsReverse(boolean reverse) {
		mIsReverse = reverse;
	}

	public void setPaintStrokeWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	public void setPaintColor(int color) {
		// setColor also replaces the alpha with the colour's own, so the chosen transparency is
		// saved first and restored afterwards.
		int alpha = mPaint.getAlpha();
		mPaint.setColor(color);
		mPaint.setAlpha(alpha);
	}

	public void setPaintAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	public void switchEraseMode(boolean erase) {
		mErase = erase;
	}

	public void startDraw() {
		mDrawing = true;
	}

	public void stopDraw() {
		mDrawing = false;
	}

	public boolean isDraftEmpty() {
		return mDraft.isEmpty();
	}

	/** True when neither a saved drawing nor new strokes are on the page. */
	public boolean isTuYaEmpty() {
		return mSaved == null && mDraft.isEmpty();
	}

	public void unDo() {
		if (!mDraft.isEmpty()) {
			// Only draft strokes can be undone; the saved drawing cannot be taken back this way.
			mDraft.remove(mDraft.size() - 1);
			refresh();
		}
	}

	/** Drops the unsaved strokes. */
	public void cancel() {
		stopDraw();
		mDraft.clear();
		refresh();
	}

	public void clear() {
		mDraft.clear();
		if (mSaved != null) {
			mSaved.recycle();
			mSaved = null;
		}
		refresh();
	}

	private String fileName() {
		// The page is 0-based here but 1-based in file names and records: book "b", page 0,
		// orientation 1 gives "b_1_1.png". Changing the orientation therefore points load, save
		// and delete at a different file.
		return mBookId + "_" + (mPage + 1) + "_" + mOrientation + ".png";
	}

	/** Loads the page's saved drawing. */
	public void DrawFromDB(String userId, String bookId, int page, int orientation) {
		setDBParameter(userId, bookId, page, orientation);
		// clear recycles the previous page's bitmap before it is replaced.
		clear();
		File f = new File(PersonalLogic.getInstance().getPersonalBookPaintDir() + fileName());
		if (f.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
			if (bmp != null) {
				// BitmapFactory returns an immutable bitmap; the mutable copy lets savePNG draw
				// new strokes onto it.
				mSaved = bmp.copy(Bitmap.Config.ARGB_8888, true);
				bmp.recycle();
			}
		}
		refresh();
	}

	/** Bakes the strokes into the page's drawing, writes it and records it; returns the file name. */
	public String savePNG() {
		// No bitmap can be made without a page size, so nothing is saved and null is returned.
		if (mWidth <= 0 || mHeight <= 0) {
			return null;
		}
		if (mSaved == null) {
			mSaved = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(mSaved);
		for (Stroke s : mDraft) {
			canvas.drawPath(s.path, s.paint);
		}
		// The strokes are now part of mSaved, so the draft is emptied before the write. If the
		// write fails, null is returned but the strokes remain in mSaved.
		mDraft.clear();
		String name = fileName();
		FileOutputStream fos = null;
		try {
			File dir = new File(PersonalLogic.getInstance().getPersonalBookPaintDir());
			dir.mkdirs();
			fos = new FileOutputStream(new File(dir, name));
			mSaved.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			FileUtil.safeClose(fos);
		}
		// The record is looked up by user, book and page number. When one exists, only the file is
		// rewritten and no new record is added.
		Cursor cursor = BookLogic.getInstance().getPaintPath(mUserId, mBookId, String.valueOf(mPage + 1));
		boolean recorded = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		if (!recorded) {
			BookPaint paint = new BookPaint(mUserId, mBookId);
			paint.setPageNo(mPage + 1);
			paint.setFileName(name);
			// The modification time is stored in whole seconds.
			paint.setLastModifiedTime(String.valueOf(System.currentTimeMillis() / 1000));
			BookLogic.getInstance().insertPaintPath(paint);
		}
		return name;
	}

	/** Removes the page's drawing, its file and its record. */
	public void delete() {
		new File(PersonalLogic.getInstance().getPersonalBookPaintDir() + fileName()).delete();
		BookLogic.getInstance().deletePaintPath(mUserId, mBookId, mPage + 1);
		clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while not drawing lets the touch fall through to the views below.
		if (!mDrawing) {
			return false;
		}
		// This reverses refresh's translate-then-scale: with a pivot x of 50 and a scale of 2, a
		// touch at x 250 lands at page x 100. The y value also has the top margin subtracted.
		float x = (event.getX() - mPivotX) / mScale;
		float y = (event.getY() - mPivotY - mTopOffset) / mScale;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCurrent = new Stroke(mPaint);
			if (mErase) {
				// CLEAR makes the stroke wipe pixels to transparent, both on the surface and in
				// mSaved once savePNG bakes it.
				mCurrent.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			mCurrent.path.moveTo(x, y);
			mDraft.add(mCurrent);
			break;
		case MotionEvent.ACTION_MOVE:
			// mCurrent is null between an up and the next down, so a stray move is ignored.
			if (mCurrent != null) {
				mCurrent.path.lineTo(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			mCurrent = null;
			if (mListener != null) {
				mListener.onDrawEnd();
			}
			break;
		}
		refresh();
		return true;
	}

	/** Redraws the saved drawing and the strokes at the current scale and pivot. */
	public void refresh() {
		// lockCanvas returns null while the surface is not ready, and nothing is drawn until a
		// later refresh.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			// The surface keeps the last frame, so it is wiped to transparent before redrawing.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// This is the same transform onTouchEvent reverses, so page coordinates land where the
			// finger was.
			canvas.translate(mPivotX, mPivotY + mTopOffset);
			canvas.scale(mScale, mScale);
			if (mSaved != null) {
				canvas.drawBitmap(mSaved, 0, 0, null);
			}
			for (Stroke s : mDraft) {
				canvas.drawPath(s.path, s.paint);
			}
		} finally {
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
}
