/*
 * Runs a full-screen quick menu over the book reader and handles its lists and book-info edits.
 * onCreateView reads the book id, format and flags from the arguments, loads the BookInfo, builds
 * a ReaderQuickMenuView and hides menu items by format. When the view asks for a list through
 * getCursorAdapter, the fragment stops the other loaders, makes a fresh adapter and starts a
 * loader. The loader id picks the query in onCreateLoader and the receiving adapter in
 * onLoadFinished. Selections, links and edits go to the host's QuickMenuListener. Name, author,
 * description and cover edits are written to BookDBManager, the BookInfo is re-read, and the
 * result is sent through SyncNotesLogic.
 */
package com.cyvoria.eReader.fragment.reader;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CpReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.CpReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.BookInfoDescriptionEditDialog;
import com.cyvoria.eReader.view.ReaderBookInfoView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuItem;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuOrder;
import com.cyvoria.eReader.view.ReaderQuickMenuView.SelectedCursorItem;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReaderQuickMenuFragment extends BaseFragment implements
		ReaderQuickMenuView.ReaderQuickMenuListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

	/**
	 * Loader ids. Each id selects one query in onCreateLoader and one adapter field in
	 * onLoadFinished and onLoaderReset, so the three switches must stay in step.
	 */
	private static final int MonitorBookCatalog = 0;
	private static final int MonitorBookMark = 1;
	private static final int MonitorBookPaint = 2;
	private static final int MonitorBookNote = 3;
	private static final int MonitorBookCatalogCP = 4;
	private static final int MonitorBookMarkCp = 5;

	/**
	 * Argument keys read in onCreateView. The book id, format and media dir are read without
	 * defaults, and the format is unboxed from Integer, so a bundle without the format key throws
	 * NullPointerException there.
	 */
	public static final String BUNDLE_STR_BOOK_ID = "bookId";
	public static final String BUNDLE_INT_FORMAT = "format";
	public static final String BUNDLE_STR_MEDIA_DIR = "MediaDir";
	public static final String BUNDLE_BOOLEAN_IS_IMPORT_BOOK = "isImportBook";
	public static final String BUNDLE_BOOLEAN_IS_BOOK_LIFE = "isBookLife";
	public static final String BUNDLE_BOOLEAN_IS_OPEN_EDIT = "isOpenEditModel";
	public static final String BUNDLE_BOOLEAN_IS_OPEN_INFO = "isOpenBookInfo";
	public static final String BUNDLE_BOOLEAN_IS_NAVER_OPEN = "isNeverOpen";
	public static final String BUNDLE_INT_POPUP_ID = "popupId";

	private ReaderQuickMenuView rootLayout;

	private ReaderBookCatalogCursorAdapter catalogCursorAdapter;
	private CpReaderBookCatalogCursorAdapter catalogCpCursorAdapter;
	private ReaderBookMarkCursorAdapter bookMarkCursorAdapter;
	private CpReaderBookMarkCursorAdapter bookMarkCpCursorAdapter;
	private ReaderBookPaintCursorAdapter bookPaintCursorAdapter;
	private CursorAdapter noteCursorAdapter;

	private String mBookId;
	/**
	 * Filters for the by-chapter draw-line query behind the note list. selectColor and selectNote
	 * set them, and they start as an empty color with note-only off.
	 */
	private String mHighlightColor = "";
	private String mEpubMediaDir;
	private QuickMenuListener mListener;
	private int mFormat;
	private boolean mIsNoteOnly;
	/**
	 * Current sort order for the mark, paint and note lists. onCreateLoader reads it, so a new
	 * order only takes effect when a loader is created again.
	 */
	private ReaderQuickMenuView.QuickMenuOrder listOrder;
	private boolean mIsImportBook = false;
	private boolean mIsBookLife = false;
	private boolean mIsOpenBookInfoEditModel = false;
	private boolean mIsDefaultOpenBookInfo = false;
	private boolean mIsNeverOpen = false;
	/**
	 * -1 means the arguments named no container; addFragment then falls back to R.id.popLayout.
	 */
	private int mPopupId = -1;
	private BookInfo mBookInfo;

	public static boolean isImageDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority()) || uri.toString().endsWith("bmp")
				|| uri.toString().endsWith("jpg") || uri.toString().endsWith("gif") || uri.toString().endsWith("png")
				|| uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
				|| uri.toString().contains(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		String userName = SystemManager.getInstance().getCurrentUser();
		Bundle b = getArguments();
		mBookId = (String) b.get(BUNDLE_STR_BOOK_ID);
		mFormat = (Integer) b.get(BUNDLE_INT_FORMAT);
		mEpubMediaDir = (String) b.get(BUNDLE_STR_MEDIA_DIR);
		mIsImportBook = b.getBoolean(BUNDLE_BOOLEAN_IS_IMPORT_BOOK, false);
		mIsBookLife = b.getBoolean(BUNDLE_BOOLEAN_IS_BOOK_LIFE, false);
		mIsOpenBookInfoEditModel = b.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_EDIT, false);
		mIsDefaultOpenBookInfo = b.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_INFO, false);
		mIsNeverOpen = b.getBoolean(BUNDLE_BOOLEAN_IS_NAVER_OPEN, false);
		mPopupId = b.getInt(BUNDLE_INT_POPUP_ID, -1);
		rootLayout = new ReaderQuickMenuView(getActivity(), mIsBookLife, mFormat);
		// Consumes every touch so taps on the full-screen menu never fall through to the reader
		// beneath it.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setReaderQuickMenuListener(this);
		rootLayout.setBookInfoEditModelListener(mBookInfoEditListener);
		// Fetched once here. Each edit path re-fetches it after writing to the database so that
		// sendNewBookInfo sends the stored values.
		mBookInfo = getBookInfo(userName, mBookId);
		rootLayout.setBookInfo(mBookInfo, mIsDefaultOpenBookInfo);
		findView();
		init();
		return rootLayout;
	}

	private BookInfo getBookInfo(String userName, String bookId) {
		return BookLogic.getInstance().getBookInfo(userName, bookId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootLayout.releaseBmp();
	}

	private void findView() {
	}

	private void init() {

		// Every list opens in chapter order. Formats matched by none of the branches below keep
		// all menu items visible.
		listOrder = ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER;

		// Which menu items are shown depends on the book format code
		if (mFormat == BookDBManager.BOOK_FORMAT_PPDF) {
			rootLayout.setNoteToCut();
		} else if ((mFormat == BookDBManager.BOOK_FORMAT_TPDF) || (mFormat == BookDBManager.BOOK_FORMAT_FAKEPDF)) {
			rootLayout.hideCategoryItem();
			rootLayout.setNoteToCut();
		} else if (mFormat == BookDBManager.BOOK_FORMAT_EPUB || mFormat == BookDBManager.BOOK_FORMAT_EPUB_REFLOW) {
			rootLayout.hidePaintItem();
		} else if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
			rootLayout.hidePaintItem();
			rootLayout.hideNoteItem();
		} else if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_CP) {
			rootLayout.hidePaintItem();
			rootLayout.hideNoteItem();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stays null for any id not handled below, and the throttle is then skipped.
		CursorLoader cursorLoader = null;
		if (id == MonitorBookCatalog) {
			// The last argument is true only when the book is neither imported nor a book-life
			// book. For example, import=false and life=false give true, while either flag set
			// gives false.
			cursorLoader =
					BookLogic.getInstance().getMonitorBookCatalogByMaskCursorLoader(
							getActivity(),
							mBookId,
							mIsBookLife,
							(mIsImportBook || mIsBookLife) ? false : true);
		} else if (id == MonitorBookMark || id == MonitorBookMarkCp) {
			// Both bookmark ids run the same query; only the adapter receiving the rows differs.
			if (this.listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
				cursorLoader =
						BookLogic.getInstance().getMonitorBookMarkCursorLoaderByChapter(
								getActivity(),
								mBookId);
			} else {
				cursorLoader =
						BookLogic.getInstance().getMonitorBookMarkCursorLoaderByTime(
								getActivity(),
								mBookId);
			}
		} else if (id == MonitorBookPaint) {
			if (this.listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
				cursorLoader =
						BookLogic.getInstance().getMonitorBookPaintCursorLoaderByChapter(
								getActivity(),
								mBookId);
			} else {
				cursorLoader =
						BookLogic.getInstance().getMonitorBookPaintCursorLoaderByTime(
								getActivity(),
								mBookId);
			}
		} else if (id == MonitorBookNote) {
			// PPDF and TPDF read memos, and every other format reads draw lines. Only the
			// by-chapter draw-line query takes the color and note-only filters.
			if (mFormat == BookDBManager.BOOK_FORMAT_PPDF || mFormat == BookDBManager.BOOK_FORMAT_TPDF) {
				if (this.listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
					cursorLoader =
							BookLogic.getInstance().getMonitorBookMemoCursorLoaderByChapter(
									getActivity(),
									mBookId);
				} else {
					cursorLoader =
							BookLogic.getInstance().getMonitorBookMemoCursorLoaderByTime(
									getActivity(),
									mBookId);
				}
			} else {
				if (this.listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
					cursorLoader =
							BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByChapterSpecifyColor(
									getActivity(),
									mBookId,
									mIsNoteOnly,
									mHighlightColor);
				} else {
					cursorLoader =
							BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByTime(
									getActivity(),
									mBookId);
				}
			}

		} else if (id == MonitorBookCatalogCP) {
			// Under the CP catalog id, EPUB_FIX gets the same masked catalog query as
			// MonitorBookCatalog; every other format gets the CP catalog list.
			if (this.mFormat == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
				cursorLoader =
						BookLogic.getInstance().getMonitorBookCatalogByMaskCursorLoader(
								getActivity(),
								mBookId,
								mIsBookLife,
								(mIsImportBook || mIsBookLife) ? false : true);
			} else {
				cursorLoader =
						BookLogic.getInstance().getCPCatalogListCursorLoader(getActivity(), mBookId, true);
			}
		}

		// When the underlying data keeps changing, the loader delivers at most one new result per
		// 1000 ms.
		if (cursorLoader != null) cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter for each id is created in getCursorAdapter before its loader starts.
		// swapCursor hands back the old cursor without closing it, because the loader owns and
		// closes its cursors.
		if (null != data) {
			switch (loader.getId()) {
				case MonitorBookCatalog:
					catalogCursorAdapter.swapCursor(data);
					break;
				case MonitorBookCatalogCP:
					catalogCpCursorAdapter.swapCursor(data);
					break;
				case MonitorBookMark:
					bookMarkCursorAdapter.swapCursor(data);
					break;
				case MonitorBookPaint:
					bookPaintCursorAdapter.swapCursor(data);
					break;
				case MonitorBookNote:
					noteCursorAdapter.swapCursor(data);
					// Only the note list reports a count to the view.
					int noteCount = data.getCount();
					rootLayout.setNoteCount(noteCount);
					break;
				case MonitorBookMarkCp:
					bookMarkCpCursorAdapter.swapCursor(data);
					break;
			}

			// The empty-state flag follows whichever list delivered last; a null cursor also
			// counts as empty.
			boolean isListNoData = (data.getCount() > 0 ? false : true);
			rootLayout.setIsNodata(isListNoData);
		} else {
			rootLayout.setIsNodata(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		switch (loader.getId()) {
			case MonitorBookCatalog:
				// Null checks are needed because a reset can come for a list whose adapter was
				// never created.
				if (catalogCursorAdapter != null) catalogCursorAdapter.swapCursor(null);
				break;
			case MonitorBookCatalogCP:
				if (catalogCpCursorAdapter != null) catalogCpCursorAdapter.swapCursor(null);
				break;
			case MonitorBookMark:
				if (bookMarkCursorAdapter != null) bookMarkCursorAdapter.swapCursor(null);
				break;
			case MonitorBookPaint:
				if (bookPaintCursorAdapter != null) bookPaintCursorAdapter.swapCursor(null);
				break;
			case MonitorBookNote:
				if (noteCursorAdapter != null) noteCursorAdapter.swapCursor(null);
				break;
			case MonitorBookMarkCp:
				if (bookMarkCpCursorAdapter != null) bookMarkCpCursorAdapter.swapCursor(null);
				break;
		}
	}

	@Override
	public CursorAdapter getCursorAdapter(View view, QuickMenuItem menu) {
		// Stopping these loaders first leaves at most one list loading. Each destroy triggers
		// onLoaderReset, which detaches the cursor from the old adapter. The new adapter starts
		// with no cursor, and rows arrive later through onLoadFinished. Menu items not handled
		// below get null.
		LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookCatalog);
		LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookCatalogCP);
		LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookMark);
		LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookPaint);
		LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookNote);

		if (menu == QuickMenuItem.CATALOG) {
			if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_CP) {
				catalogCpCursorAdapter =
						new CpReaderBookCatalogCursorAdapter(getActivity(), null, ReaderQuickMenuFragment.MonitorBookCatalogCP);
				LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookCatalogCP, null, this);
				return catalogCpCursorAdapter;
			} else {
				catalogCursorAdapter =
						new ReaderBookCatalogCursorAdapter(
								getActivity(),
								null,
								ReaderQuickMenuFragment.MonitorBookCatalog);
				LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookCatalog, null, this);
				return catalogCursorAdapter;
			}
		} else if (menu == QuickMenuItem.MARK) {
			if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_CP) {
				bookMarkCpCursorAdapter =
						new CpReaderBookMarkCursorAdapter(
								getActivity(),
								null,
								ReaderQuickMenuFragment.MonitorBookMark,
								mBookInfo);
				bookMarkCpCursorAdapter.setEpubMediaDir(mEpubMediaDir);
				LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookMarkCp, null, this);
				return bookMarkCpCursorAdapter;
			} else {
				bookMarkCursorAdapter =
						new ReaderBookMarkCursorAdapter(
								getActivity(),
								null,
								ReaderQuickMenuFragment.MonitorBookMark,
								mBookInfo);
				bookMarkCursorAdapter.setEpubMediaDir(mEpubMediaDir);
				LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookMark, null, this);
				return bookMarkCursorAdapter;
			}
		} else if (menu == QuickMenuItem.PAINT) {
			bookPaintCursorAdapter =
					new ReaderBookPaintCursorAdapter(getActivity(), null, ReaderQuickMenuFragment.MonitorBookPaint, mBookInfo);
			LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookPaint, null, this);
			return bookPaintCursorAdapter;
		} else if (menu == QuickMenuItem.NOTE) {
			// This choice must match the memo versus draw-line query in onCreateLoader, since both
			// test the same two formats.
			if (mFormat == BookDBManager.BOOK_FORMAT_PPDF || mFormat == BookDBManager.BOOK_FORMAT_TPDF) {
				noteCursorAdapter =
						new ReaderBookMemoCursorAdapter(getActivity(), null, ReaderQuickMenuFragment.MonitorBookNote, mBookInfo);
			} else {
				noteCursorAdapter =
						new ReaderBookDrawLineCursorAdapter(getActivity(), null, ReaderQuickMenuFragment.MonitorBookNote);
			}
			LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookNote, null, this);
			return noteCursorAdapter;
		}

		return null;
	}

	@Override
	public void selectColor(String Color) {
		mHighlightColor = Color;
		mIsNoteOnly = false;
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(ReaderQuickMenuFragment.MonitorBookNote, null, this);
		}
	}
	
	

	@Override
	public void selectNote() {
		// Clears the color and turns on note-only; both values go into the by-chapter draw-line
		// query.
		mHighlightColor = "";
		mIsNoteOnly = true;
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(ReaderQuickMenuFragment.MonitorBookNote, null, this);
		}
	}

	@Override
	public void listOrder(View view, QuickMenuItem menu, QuickMenuOrder order) {
		this.listOrder = order;
		if (menu == QuickMenuItem.MARK) {
			int markLoaderId = (mFormat == BookDBManager.BOOK_FORMAT_EPUB_CP) ? ReaderQuickMenuFragment.MonitorBookMarkCp : ReaderQuickMenuFragment.MonitorBookMark;
			LoaderManager.getInstance(this).destroyLoader(markLoaderId);
			LoaderManager.getInstance(this).initLoader(markLoaderId, null, this);
		} else if (menu == QuickMenuItem.PAINT) {
			LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookPaint);
			LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookPaint, null, this);
		} else if (menu == QuickMenuItem.NOTE) {
			LoaderManager.getInstance(this).destroyLoader(ReaderQuickMenuFragment.MonitorBookNote);
			LoaderManager.getInstance(this).initLoader(ReaderQuickMenuFragment.MonitorBookNote, null, this);
		}
	}

	@Override
	public void openLink(String href) {
		// Closes the menu before the host opens the link. This and the other forwarding calls need
		// setQuickMenuListener to have run first.
		mListener.closeQuickMenu();
		mListener.openLink(href);
	}

	@Override
	public void editNote(SelectionObj selection) {
		mListener.editNote(selection);
	}

	@Override
	public void editMemo(String drawId) {
		mListener.editMemo(drawId);
	}

	public void setQuickMenuListener(QuickMenuListener listener) {
		mListener = listener;
	}

	/** What a description editor restored over this menu after a recreation reports to. */
	public BookInfoDescriptionEditFragment.BookDescriptionEditListener getBookDescriptionEditListener() {
		return mEditListener;
	}

	@Override
	public void selected(View view, QuickMenuItem menu, SelectedCursorItem cursorItem) {
		// The trial check runs only for a recommended book read by a trial user, and only for the
		// listed format codes. checkTrialBookChapterDialog decides whether the chapter may open.
		// All other cases open the chapter directly.
		boolean needOpenChapter = true;
		String chapterId = cursorItem.chapter;
		int pageNo = cursorItem.pageNo;
		if (mBookInfo.getIsRecommend() && PersonalLogic.getInstance().isTrialUser()) {
			if (mFormat == 0 || mFormat == 7) {
				needOpenChapter =
						BookLogic.getInstance().checkTrialBookChapterDialog(getActivity(), mBookId, chapterId);
			} else if (mFormat == 6 || mFormat == 5) {
				needOpenChapter =
						BookLogic.getInstance().checkTrialBookChapterDialog(getActivity(), mBookId, chapterId);
			} else {
				needOpenChapter = true;
			}
		}

		// With no listener set, nothing happens and the menu stays open.
		if (needOpenChapter) {
			if (null != mListener) {
				mListener.closeQuickMenu();
				mListener.selected(menu, cursorItem);
			}
		}

	}

	@Override
	public String getNowChapter(View view) {
		if (null != mListener) {
			return mListener.getNowChapter();
		}
		return "";
	}

	@Override
	public void closeQuickMenu() {
		// Removes this menu without a back-stack entry, so Back doesn't bring it back.
		requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void login() {
	}

	public interface QuickMenuListener {

		public void selected(QuickMenuItem menu, SelectedCursorItem cursorItem);

		public String getNowChapter();

		public void closeQuickMenu();

		public void openLink(String href);

		public void editMemo(String drawId);

		public void editNote(SelectionObj selectionObj);
	}

	/**
	 * Stops the listed loaders for the host. Each destroy runs onLoaderReset, which detaches its
	 * cursor from the adapter.
	 */
	public void destroyLoader() {
		LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalog);
		LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
		LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
		LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);
		LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalogCP);
	}

	public static final int BOOK_COVER_PICK = 99;
	
	@SuppressWarnings("resource")
	public void updateBookCover(Context context, String bookSavePath, Uri uriBookCoverImage) {
		FileOutputStream fileOutPutStream = null;
		String localPath = bookSavePath + "/cover";
		String localName = System.currentTimeMillis() + ".png";
		ContentResolver resolver = context.getContentResolver();
		Bitmap originalImg = null;
		Bitmap newImg = null;
		try {
			String orientationColumn[] = { MediaStore.Images.Media.ORIENTATION };
			// Stays -1 when the provider returns no row. Only a positive value leads to
			// postRotate, so 0 and a missing value both skip rotation.
			int imangeOrientationRotate = -1;
			Cursor cursor =
					context.getContentResolver().query(uriBookCoverImage, orientationColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				imangeOrientationRotate = cursor.getInt(cursor.getColumnIndex(orientationColumn[0]));
			}
			if (cursor != null) cursor.close();
			InputStream coverStream = resolver.openInputStream(uriBookCoverImage);
			originalImg = BitmapFactory.decodeStream(coverStream);
			FileUtil.safeClose(coverStream);
			// Returns before the cover folder is touched when the stream doesn't decode to a
			// bitmap; the finally block still runs.
			if (originalImg == null) return;
			// The whole cover folder is wiped once the image has decoded, so at most one cover
			// file is kept per book. Each new cover gets a timestamped name so its path differs
			// from the previous one.
			FileUtil.deleteTree(localPath);
			File fCoverPath = new File(localPath);
			if (!fCoverPath.exists()) fCoverPath.mkdirs();
			int width = originalImg.getWidth();
			int height = originalImg.getHeight();
			final float BOOK_COVER_WIDTH = 384.0F;
			float scaleWidth = BOOK_COVER_WIDTH / width;
			Matrix matrix = new Matrix();
			if (scaleWidth > 1.0F) {
				scaleWidth = 1.0F;
			}
			matrix.postScale(scaleWidth, scaleWidth);
			if (imangeOrientationRotate > 0) {
				matrix.postRotate(imangeOrientationRotate);
			}
			// The matrix scales first and then rotates, so a 90 degree rotation swaps the scaled
			// width and height. Passing true filters the scaled pixels.
			newImg = Bitmap.createBitmap(originalImg, 0, 0, width, height, matrix, true);
			File f = new File(localPath, localName);
			fileOutPutStream = new FileOutputStream(f);
			if (newImg != null) {
				// Android ignores the quality value for the lossless PNG format.
				newImg.compress(
						Bitmap.CompressFormat.PNG,
						85,
						fileOutPutStream);
				fileOutPutStream.flush();
				// Built from the same folder and name as f, so the stored URI points at the file
				// just written.
				String mLocalCoverPath = "file://" + localPath + "/" + localName;
				updateBookDetailCoverURL(mLocalCoverPath);
				mBookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
				sendNewBookInfo(false, false, false, true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeClose(fileOutPutStream);
			if (null != originalImg) originalImg.recycle();
			if (null != newImg) newImg.recycle();
		}
	}

	private void sendCoverToPIS(String localCoverPath) {
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			fileInputStream = new FileInputStream(localCoverPath);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			byte[] buf = new byte[8 * 1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				int len = bufferedInputStream.read(buf);
				if (len == -1) {
					break;
				}
				baos.write(buf, 0, len);
			}
			Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeClose(bufferedInputStream);
			FileUtil.safeClose(fileInputStream);
		}
	}

	// 修改电子书的封面地址
	private void updateBookDetailCoverURL(String mLocalCoverPath) {
		BookDBManager.getInst().updateBookDetailCoverURL(mBookId, mLocalCoverPath);
	}

	// 修改书籍名跟书籍作者名称
	private void updateBookNameAndAuthor(String bookname, String author) {
		BookDBManager.getInst().updateBookDetailBookNameAndAuthor(mBookId, bookname, author);
	}

	// 修改书藉简介
	private void updateBookDescription(String description) {
		BookDBManager.getInst().updateBookDetailDescription(
				mBookId,
				description,
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * The first send for a book flagged never-opened also marks it in the downloaded table, then
	 * clears the flag so this happens once per fragment. A book with a source id is sent through
	 * pisPutBookInfo with only the changed fields, plus the publication date when it is non-empty.
	 * A book without one is sent through pisPostBookInfo with every field. Example: renaming a
	 * book that has a source id sends the id and the new name only.
	 */
	private void sendNewBookInfo(
			boolean isBookNameChanged,
			boolean isAuthorChanged,
			boolean isDescriptionChanged,
			boolean isCoverChanged) {
		if (mIsNeverOpen) {
			String user = SystemManager.getInstance().getCurrentUser();
			BookDBManager.getInst().updateBookDownloadedIsWarning(user, mBookId, true);
			mIsNeverOpen = false;
		}

		String bookInfoId = getBookSource();
		BookInfoForPostPisData pisData =
				new BookInfoForPostPisData(
						mBookInfo.getBook_id(),
						mBookInfo.getFormat(),
						mBookInfo.getFileSize());
		// Null and an empty string both count as having no source id.
		if (bookInfoId != null && !bookInfoId.equals("")) {
			pisData.setBookInfoId(bookInfoId);
			if (isBookNameChanged) pisData.setBookName(mBookInfo.getBook_name());
			if (isAuthorChanged) pisData.setAuthor(mBookInfo.getBook_author());
			if (isDescriptionChanged) pisData.setDescription(mBookInfo.getDescription());
			if (isCoverChanged) pisData.setCoverPath(mBookInfo.getBook_cover());
			if (mBookInfo.getBook_publistTime() != null
					&& !mBookInfo.getBook_publistTime().equals("")) pisData.setPublicationDate(mBookInfo.getBook_publistTime());
			SyncNotesLogic.getInstance().pisPutBookInfo(pisData);
		} else {
			pisData.setBookName(mBookInfo.getBook_name());
			pisData.setAuthor(mBookInfo.getBook_author());
			pisData.setDescription(mBookInfo.getDescription());
			pisData.setCoverPath(mBookInfo.getBook_cover());
			pisData.setPublicationDate(mBookInfo.getBook_publistTime());
			SyncNotesLogic.getInstance().pisPostBookInfo(pisData);
		}
	}

	// 取得書籍云端id
	private String getBookSource() {
		return BookDBManager.getInst().getBookDetailBookSource(mBookId);
	}

	/**
	 * Each edit writes to the database, re-reads BookInfo and sends it with one changed flag set.
	 * A name edit passes the current author back, and an author edit the current name, so the
	 * other field is kept.
	 */
	private ReaderBookInfoView.ReaderBookInfoEditListener mBookInfoEditListener =
			new ReaderBookInfoView.ReaderBookInfoEditListener() {

				@Override
				public void onEditBookName(String bookName) {
					updateBookNameAndAuthor(bookName, mBookInfo.getBook_author());
					mBookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
					sendNewBookInfo(true, false, false, false);
				}

				@Override
				public void onEditBookCover(String localCoverPath) {
				}

				@Override
				public void onClickEditBookDescription() {
					// Pads get a dialog and phones a pushed fragment. closeBookDescriptionEditForm
					// uses the same isPad test to close whichever one was shown.
					if (SystemManager.getInstance().isPad()) {
						showEditBookDescriptionFormByPad();
					} else {
						showEditBookDescriptionFormByPhone();
					}
				}

				@Override
				public void onEditBookAuthor(String author) {
					updateBookNameAndAuthor(mBookInfo.getBook_name(), author);
					mBookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
					sendNewBookInfo(false, true, false, false);
				}

				@Override
				public boolean isOpenEditModel() {
					return mIsOpenBookInfoEditModel;
				}

			};

	/**
	 * One listener serves both the pad dialog and the phone fragment. Save writes the description
	 * with the current time, re-reads BookInfo, sends it and then closes the form.
	 */
	private BookInfoDescriptionEditFragment.BookDescriptionEditListener
			mEditListener =
					new BookInfoDescriptionEditFragment.BookDescriptionEditListener() {

						@Override
						public void onClickSave(String description) {
							updateBookDescription(description);
							mBookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
							sendNewBookInfo(false, false, true, false);
							closeBookDescriptionEditForm();
						}

						@Override
						public void onClickBack() {
							closeBookDescriptionEditForm();
						}
					};

	private void showEditBookDescriptionFormByPhone() {
		BookInfoDescriptionEditFragment fragment =
				new BookInfoDescriptionEditFragment(
						mBookInfo.getDescription(),
						mEditListener);
		// The four animations are enter, exit, pop enter and pop exit. Because the fragment goes
		// onto the back stack, closing it on a phone pops it.
		addFragment(
				fragment,
				R.anim.bottom_in,
				R.anim.fragment_out,
				R.anim.fragment_out,
				R.anim.bottom_out);
	}

	private Dialog mBookDescriptionEditDialog;

	private void showEditBookDescriptionFormByPad() {
		mBookDescriptionEditDialog =
				new BookInfoDescriptionEditDialog(
						getActivity(),
						R.style.MydocumentDialog,
						mBookInfo.getDescription(),
						mEditListener);
		mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mBookDescriptionEditDialog.show();
	}

	private void closeBookDescriptionEditForm() {
		if (SystemManager.getInstance().isPad()) {
			if (mBookDescriptionEditDialog != null) {
				mBookDescriptionEditDialog.dismiss();
			}
		} else {
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void addFragment(Fragment fragment, int... animRes) {
		// With two or four animation values they are applied; any other count adds the fragment
		// without animation. commitAllowingStateLoss lets the commit run even after the activity
		// has saved its state. executePendingTransactions applies it at once, so the fragment is
		// attached when this returns.
		if (mPopupId == -1) {
			mPopupId = R.id.popLayout;
		}
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		switch (animRes.length) {
			case 2:
				transaction.setCustomAnimations(animRes[0], animRes[1]);
				break;
			case 4:
				transaction.setCustomAnimations(animRes[0], animRes[1], animRes[2], animRes[3]);
				break;
		}
		transaction.add(mPopupId, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}
}
