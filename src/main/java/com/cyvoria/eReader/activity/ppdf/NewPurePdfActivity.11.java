package com.cyvoria.eReader.activity.ppdf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.crop.HighlightView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.io.FileOutputStream;
import java.util.HashMap;

public class NewPurePdfActivity extends BaseReaderActivity implements
		DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
	
	public static final String TAG;
	protected DrawViewEx drawViewEx;
	protected PDFViewer pdfViewer;
	
	private HashMap<ImageView, BookMemo> memoList;
	private HashMap<String, BookMemo> memoListById;
	private boolean showCommentLabelBar = true;
	
	protected ImageView mMarkView;
	protected Handler mHandler;
	protected PdfExtendLayout pdf_extend_layout;
	protected CommentLabelBar commentLabelBar;

	protected String bookID;
	protected BookInfo bookInfo;
	protected int currentPage = 0;
	
	protected QuickPopupView toolBarPopup;
	protected boolean filterViewPagerOnTouch = false;
	private CropImageView cutView;
	
	protected RelativeLayout cropLayout;
	protected RelativeLayout cutMarkLayout;
	
	private void closeToolBar(){
		if (toolBarPopup != null) {
			// Dismissing is posted to the handler so it runs on the UI thread, and the field is
			// checked again because an earlier posted close may already have cleared it.
			mHandler.post(new Runnable() {
				public void run() {
					if(toolBarPopup != null){
					toolBarPopup.removeAllViews();
					toolBarPopup.dismiss();
					}
					toolBarPopup = null;
				}
			});
		}
		
	}
	
	private void closeCrop() {
		filterViewPagerOnTouch = false;
		closeToolBar();
		mHandler.post(new Runnable() {
			public void run() {
				if(mMarkView != null){
					mMarkView.setVisibility(View.VISIBLE);
				}
				cropLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reuses the selected mark if there is one, otherwise creates a new mark view and a memo for
	 * the current page from the crop rect. If that creation throws, bookMemo stays null and the
	 * null memo is set as the tag.
	 */
	protected BookMemo getEditBookMemo(String color) {
		BookMemo bookMemo = null;
		if(mMarkView == null){
			try {
				String user = SystemManager.getInstance().getCurrentUser();
				mMarkView = new ImageView(this);
				bookMemo = new BookMemo(user, bookID);
				// currentPage is zero-based, while memo page numbers are one-based.
				bookMemo.pageNo = currentPage + 1;
				bookMemo.chapter = BookLogic
						.getInstance()
						.getBookPageInChapter(bookID, bookMemo.pageNo);
				bookMemo.setMaskColor("5");
				calculateBookMemoRect(bookMemo);
				// The id -1 marks a view that has not been saved yet.
				mMarkView.setId(-1);
				cutMarkLayout.addView(mMarkView);
				bookMemo.maskColor = color;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// A mark selected by touch is always a key in memoList, because initBookMemoInfo and
			// saveMemoScreen register every touchable mark there.
			bookMemo = memoList.get(mMarkView);
			bookMemo.maskColor = color;
		}
		mMarkView.setTag(bookMemo);
		return bookMemo;
	}
	
	/**
	 * Rebuilds every mark for the current page from the database. The maps and views are cleared
	 * first so marks from a previous page do not linger; the argument is not read and currentPage
	 * is used instead.
	 */
	protected void initBookMemoInfo(int currentViewPageNum) {
		mMarkView = null;
		cutMarkLayout.setVisibility(View.VISIBLE);
		cutMarkLayout.removeAllViews();
		
		memoList.clear();
		memoListById.clear();
		
		commentLabelBar.resetItem();
		commentLabelBar.setVisibility(View.GONE);
		
		String user = SystemManager.getInstance().getCurrentUser();
		// Get current page of the view pager
		int pageNum = currentPage + 1;

		// query book memo info from memo data table by book id and page number
		for (BookMemo bookMemo : BookLogic.getInstance()
				.getBookMemoInfo(getContentResolver(), user, bookID, pageNum)) {
			ImageView markImg = new ImageView(this);
			
			// A fully transparent texture means no colour was picked, so a dotted outline is drawn
			// instead, which keeps the mark visible.
			if("#00000000".equals(getMemoTextureResourceId(bookMemo.maskColor))){
				markImg.setBackgroundResource(R.drawable.pdf_cut_dotted);
			}else{
				markImg.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(bookMemo
						.maskColor)));
			}

			markImg.setTag(bookMemo);
			markImg.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
						// The touch is only recorded and not consumed (returns false), so the
						// viewer still gets the gesture.
						mMarkView = (ImageView) v;
					return false;
				}
			});
			cutMarkLayout.addView(markImg);

			memoList.put(markImg, bookMemo);
			memoListById.put(String.valueOf(bookMemo._id), bookMemo);
		}

		int listSize = memoList.size();
		if (listSize > 0) {
			try {
				refreshBookMemo();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	private void refreshBookMemo() throws Exception {
		// When the label bar is hidden, or for trial users, mark views stay without layout params
		// and no labels are built.
		if (!showCommentLabelBar) return;
		if (PersonalLogic.getInstance().isTrialUser()) return;

		
		PointF pdfPageSize = pdfViewer.getPdfPageSize();
		float scale = pdfViewer.getScaleRatio();
		final PointF point = pdfViewer.getScreenPoint();

		int parentWidth = pdf_extend_layout.getWidth();
		int parentHeight = pdf_extend_layout.getHeight();

		commentLabelBar.resetItem();
		BookMemo bookMemo;
		int linesNum = memoList.size();
		if(linesNum > 0){
			for (ImageView view : memoList.keySet()) {
				bookMemo = memoList.get(view);
		
				// Converts the stored page fractions back to pixels at the current scale. This
				// must use the same pdfPageSize and scale terms as calculateBookMemoRect or marks
				// drift on zoom.
				int left = (int) (pdfPageSize.x * scale * bookMemo.left);
				int top = (int) (pdfPageSize.y * scale * bookMemo.top);
				float right = pdfPageSize.x * scale * bookMemo.right;
				float bottom = pdfPageSize.y * scale * bookMemo.bottom;
			
				// Display size
				int mr = (int) (parentWidth - (pdfPageSize.x * scale * bookMemo.right));
				int mb = (int) (parentHeight - (pdfPageSize.y * scale * bookMemo.bottom));
				
				// The left and top margins subtract the scroll offset so the mark follows the
				// visible part of the page; they can go negative when the memo starts above or
				// left of the viewport.
				int ml = (int) (left - point.x);
				int mt = (int) (top - point.y);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (right - left), (int) (bottom - top));

				lp.setMargins(ml, mt, mr, mb);
				view.setLayoutParams(lp);
				view.setVisibility(View.VISIBLE);
			}
			// create comment label
			if(pdfViewer.isOnTopSide(30)){
				commentLabelBar.setVisibility(View.VISIBLE);
				createCommentLabel();
			}
		}
	}

	protected void saveMemoScreen(BookMemo bookMemo, ImageView markImg)
			throws Exception {
		mMarkView.setVisibility(View.VISIBLE);
		// Only a new memo (_id <= 0) takes its rect from the crop box; an edited memo keeps its
		// stored position.
		if (bookMemo._id <= 0) {
			calculateBookMemoRect(bookMemo);
		}
		if("#00000000".equals(getMemoTextureResourceId(bookMemo.maskColor))){
			markImg.setBackgroundResource(R.drawable.pdf_cut_dotted);
		}else{
			markImg.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(bookMemo
					.maskColor)));
		}
		
		markImg.setTag(bookMemo);
		markImg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mMarkView = (ImageView) v;
				return false;
			}
		});
		memoList.put(markImg, bookMemo);
		cropLayout.setVisibility(View.GONE);
		
		// The timestamp is stored in seconds, as a string.
		bookMemo.lastModifiedTime = ""
				+ System.currentTimeMillis() / 1000;
		// Insert book memo information
		if (bookMemo._id <= 0) {
			// The file name is the current time in milliseconds, so two saves within the same
			// millisecond would collide.
			bookMemo.fileName = "" + System.currentTimeMillis();
			try{
				saveCutImage(bookMemo.fileName, false);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				Toast.makeText(this, "儲存失敗!!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			BookLogic.getInstance().insertBookMemoInfo(getContentResolver(), bookMemo);
			// The new row id is read back as the latest memo for this user, book and page, because
			// the insert call does not return it.
			bookMemo._id = BookLogic.getInstance().getLastBookMemoInfoId(
					getContentResolver(), bookMemo.getUserId(),
					bookMemo.getBookId(), bookMemo.getPageNo());
		} else {
			// Update book memo information
			BookLogic.getInstance().updateBookMemoInfo(getContentResolver(), bookMemo);
		}
		memoListById.put(String.valueOf(bookMemo._id), bookMemo);
		
		// If reading back the id failed, the temporary mark view is removed so an unsaved mark is
		// not shown.
		if(bookMemo._id <= 0){
			cutMarkLayout.removeView(mMarkView);
		}
		
		openAddMemoNote(bookMemo);
	}

	/**
	 * Composes the PDF capture with the drawing layer, clipped to the crop rect, into one bitmap
	 * and writes it out. When isCut is true, a BookCut row is inserted first.
	 */
	private void saveCutImage(String fileName , boolean isCut){
		if(isCut){
			// Insert bookCut information
			String user = SystemManager.getInstance().getCurrentUser();
			BookCut cut = new BookCut(user, bookID);
			cut.fileName = fileName;
			cut.lastModifiedTime = ""+ System.currentTimeMillis() / 1000;
			BookLogic.getInstance().insertBookCutInfo(getContentResolver(), cut);
		}
		
		int w = 0;
		int h = 0;

		HighlightView hv = cutView.getHighlightView();
		Rect croprect = hv.getCropRect();
		w = croprect.width();
		h = croprect.height();
		// createBitmap throws for a zero width or height, so the check below on w and h cannot be
		// reached with zeros.
		Bitmap overlay_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay_bmp);
		
		Rect srcRect = null;
		Rect dstRect = null;
		if((w != 0) && (h != 0)){
			canvas = new Canvas(overlay_bmp);

			// bitmap bound - in canvas position
			srcRect = hv.getCropRect();
			dstRect = new Rect( 0, 0, w, h );

			// dstRect is built with the crop's own size, so dx and dy are 0 and the insets leave
			// both rects unchanged.
			int dx = (srcRect.width() - dstRect.width()) / 2;
			int dy = (srcRect.height() - dstRect.height()) / 2;
			srcRect.inset(Math.max(0, dx), Math.max(0, dy));
			dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
			
			/* Debug */
			Log(TAG, "srcRect " + srcRect);
			
			srcRect.top = srcRect.top;
			srcRect.bottom = srcRect.bottom;
		}

		Bitmap layout_bmp;
		try{
			layout_bmp = pdfViewer.getPDFViewCaptureImg();
			// With srcRect taken from the crop rect, only that area of each capture is drawn; the
			// drawing layer goes on top of the page.
			canvas.drawBitmap(layout_bmp, srcRect, dstRect, null);
			layout_bmp.recycle();

			layout_bmp = drawViewEx.getDrawViewCaptureImg();
			canvas.drawBitmap(layout_bmp, srcRect, dstRect, null);
			layout_bmp.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
		saveCropBitmap(overlay_bmp, fileName,
				isCut);
	}
	
	private void calculateBookMemoRect(BookMemo bookMemo) throws Exception {
		PointF pdfPageSize = pdfViewer.getPdfPageSize();
		float scale = pdfViewer.getScaleRatio();
		PointF pt = pdfViewer.getScreenPoint();
		HighlightView hv = cutView.getHighlightView();
		Rect cur_rect = hv.getCropRect();

		float origin_w = pdfPageSize.x * scale;
		float origin_h = pdfPageSize.y * scale;
		// Memo rects are stored as fractions of the page at the current zoom, so they survive
		// later zoom changes. Example: page 600 wide at scale 2 gives origin_w 1200; a crop left
		// of 100 with the view scrolled to x 500 stores left = 600 / 1200 = 0.5.
		bookMemo.left = (cur_rect.left + pt.x) / origin_w;
		bookMemo.top = (cur_rect.top + pt.y) / origin_h;
		bookMemo.right = bookMemo.left + cur_rect.width() / origin_w;
		bookMemo.bottom = bookMemo.top + cur_rect.height() / origin_h;
		bookMemo.scale = scale;
	}
	
	private void createCommentLabel(){
		int count = 0;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) commentLabelBar
				.getLayoutParams();

		if (lp != null) {
			// Clear all margins. 
			Point viewPoint = new Point(0, 0);
			
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// margins
			lp.setMargins(viewPoint.x, viewPoint.y, viewPoint.x, viewPoint.y);

			commentLabelBar.setLayoutParams(lp);
		}
		// Labels are added only for memos with a non-blank note, and at most getItemNum() of them.
		// The order follows HashMap iteration, so which memos get a label is not fixed.
		for (BookMemo bookMemo : memoList.values()) {
			if (bookMemo.note != null
					&& !bookMemo.note.trim().equals("")) {
				String id = String.valueOf(bookMemo._id);
				int imgResId = getMemoLabelResourceId(bookMemo.getMaskColor());
				commentLabelBar.addLabel(id, imgResId);
				count++;
				if (count == commentLabelBar.getItemNum()) {
					break;
				}
			}
		}
	}
	
	/**
	 * Writes the bitmap as PNG to the cut or memo directory and recycles it, so the caller must
	 * not use the bitmap afterwards. The decode options are built but never passed to any call.
	 */
	private void saveCropBitmap(Bitmap bitmap, String fileName, boolean isCut) {
		FileOutputStream fos = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// The quality value 90 has no effect, because PNG compression is lossless.
			options.inSampleSize = 4;
			String path;
			if(isCut){
				path = PersonalLogic.getInstance().getPersonalBookCutDir(); 
			}else{
				path = PersonalLogic.getInstance().getPersonalBookMemoDir();
			}
			fos = new FileOutputStream(path + fileName);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		
	}
	
	@SuppressWarnings("unused")
	private boolean isNullBmp(Bitmap bmp) {
		int nPixel = 0;
		if (bmp == null)
			return true;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				nPixel = bmp.getPixel(x, y);
				if (0 < nPixel)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Maps the colour code stored as a string to an ARGB hex string using the ColorType ordinals.
	 * Unparsable input stays 1 and goes through the same comparisons; any code that matches no
	 * listed colour yields "#00000000".
	 */
	private String getMemoTextureResourceId(String color) {
		int intColor = 1;
		String textureColor = "";
		try{
			intColor = Integer.parseInt(color);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (PdfToolBarView.ColorType.BLUE.ordinal() == intColor) {
			textureColor = "#700026FF";
		} else if (PdfToolBarView.ColorType.YELLOW.ordinal() == intColor) {
			textureColor = "#70FFD800";
		} else if (PdfToolBarView.ColorType.PINK.ordinal() == intColor) {
			textureColor = "#70FF0000";
		} else if (PdfToolBarView.ColorType.GREEN.ordinal() == intColor) {
			textureColor = "#7000FF21";
		} else {
			textureColor = "#00000000";
		}
		return textureColor;
	}
	/**
	 * Same mapping as getMemoTextureResourceId but to a label drawable; AUTO and unknown codes
	 * both fall back to the white tag.
	 */
	private int getMemoLabelResourceId(String color) {
		int intColor = 1;
		try{
			intColor = Integer.parseInt(color);
		}catch(Exception e){
			e.printStackTrace();
		}
		int labelResource;
		
		if (PdfToolBarView.ColorType.BLUE.ordinal() == intColor) {
			labelResource = R.drawable.tag_blue;
		} else if (PdfToolBarView.ColorType.YELLOW.ordinal() == intColor) {
			labelResource = R.drawable.tag_yellow;
		} else if (PdfToolBarView.ColorType.PINK.ordinal() == intColor) {
			labelResource = R.drawable.tag_pink;
		} else if (PdfToolBarView.ColorType.GREEN.ordinal() == intColor) {
			labelResource = R.drawable.tag_green;
		} else if (PdfToolBarView.ColorType.AUTO.ordinal() == intColor) {
			labelResource = R.drawable.tag_white;
		} else{
			labelResource = R.drawable.tag_white;
		}
		return labelResource;
	}
	
	/**
	 * Show the cut view with a centred crop area
	 */
	protected void showCropView() {
		if(cutView == null){
			return;
		}
		
		cutView.clear();
		// Tells the pager to ignore touches while cropping, so drags move the crop box and not the
		// page.
		filterViewPagerOnTouch = true;
		mMarkView = null;
		
		openToolBar();
		
		cropLayout.setGravity(Gravity.CENTER);
		cropLayout.setVisibility(View.VISIBLE);
		
		HighlightView cropView = new HighlightView(cutView);
		
		final int width = pdf_extend_layout.getWidth();
		final int height = pdf_extend_layout.getHeight();
		// Default crop box: a square half the layout width, centred. Example: 800x1200 gives left
		// 200, top (1200-400)/2 = 400, side 400.
		int cutWidth = width / 4;
		int cropWidth = width / 2;
		int cropHeight = (height - cropWidth) / 2;
		Rect imageRect = new Rect(0, 0, width, height);

		RectF cropRect = new RectF(cutWidth , cropHeight, cutWidth + cropWidth,
				cropHeight + cropWidth);
		cropView.setup(cutView.getImageMatrix(), imageRect, cropRect, false,
				false);
		cutView.setHighlightView(cropView);
		cutView.invalidate();
		cropView.setFocus(true);
	}
	
	protected void showCropView(ImageView markImg) {
		// Editing an existing mark opens the toolbar only; the crop layout stays hidden.
		if(toolBarPopup == null){
			openToolBar();

			cropLayout.setGravity(Gravity.CENTER);
			cropLayout.setVisibility(View.GONE);
		}
	}
	
	private void closeBookMemo() {
		closeCrop();
		
		memoList.clear();
		memoListById.clear();
		
		mHandler.post(new Runnable() {
			public void run() {
				commentLabelBar.resetItem();
				cutMarkLayout.setVisibility(View.GONE);
				commentLabelBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Opens the note editor for a saved memo: a dialog on pads, a fragment on phones. Both reload
	 * the page's memos on finish so new notes show up as labels.
	 */
	private void openAddMemoNote(BookMemo memo){
		MyDocumentData mydocumentData = new MyDocumentData();
		mydocumentData.setBookid(memo.getBookId());
		mydocumentData.setUserid(memo.getUserId());
		mydocumentData.setContent(memo.getContents());
		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		mydocumentData.setChaptername(sb.toString());
		mydocumentData.setNote(memo.getNote());

		mydocumentData.setChapter(String.valueOf(memo.getChapter()));
		mydocumentData.setPageno(String.valueOf(currentPage + 1));
		mydocumentData.setLastModifiedTime(memo.getLastModifiedTime());
		mydocumentData.setFilename(memo.fileName);
		mydocumentData.setBookname(bookInfo.getBook_name());
		mydocumentData.setIndexId(String.valueOf(memo._id)); 
			
			if (SystemManager.getInstance().isPad()) {// pad uses MyDocumentMemoDialog
				final MyDocumentMemoDialog editNoteDialog = new MyDocumentMemoDialog(
						this, R.style.MydocumentDialog, mydocumentData, true,
						false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
							@Override
							public void onSave() {
								// Record the memo note save log
								BookLogManager.getInstance().saveMyDocEndLog(
										BookLogManager.MyDocMainType.MEMO);
							}

							@Override
							public void onFinish() {
								getSupportFragmentManager().popBackStack();
								// get note from database (Get note latest)
								initBookMemoInfo(currentPage);
							}

							@Override
							public void onDelete() {
							}
						});
				editNoteDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editNoteDialog
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editNoteDialog.show();
			} 
			// Phone uses MyDocumentNoteFragment
			else{
				Bundle bundle = new Bundle();

				bundle.putLong("indexId", memo._id);
				bundle.putString("type", "Memo");
				bundle.putString("BookId", mydocumentData.getBookid());
				bundle.putInt("Chapter",
						Integer.valueOf(mydocumentData.getChapter()));
				bundle.putString("UserId", mydocumentData.getUserid());
				bundle.putInt("PageNo",
						Integer.valueOf(mydocumentData.getPageno()));
				bundle.putString("getNote", memo.getNote());

				MyDocumentNoteFragment editNoteDilog = new MyDocumentNoteFragment();
				editNoteDilog.setArguments(bundle);
				editNoteDilog
						.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
							@Override
							public void onSave() {
								// Record the memo note save log
								BookLogManager.getInstance().saveMyDocEndLog(
										BookLogManager.MyDocMainType.MEMO);

							}

							@Override
							public void onFinish() {
								getSupportFragmentManager().popBackStack();
								// get note from database (Get note latest)
								initBookMemoInfo(currentPage);
							}

							@Override
							public void onDelete() {
							}
						});
				addFragment(editNoteDilog, R.anim.bottom_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.bottom_out);
			}
	}
}
