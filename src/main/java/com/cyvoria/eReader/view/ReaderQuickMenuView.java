/*
 * Builds a quick-menu panel that shows one list view at a time (catalog, bookmarks, paint or
 * notes) in a single info container and passes user actions on to a host listener. Each tab click
 * sets nowMenuItem, disables only the pressed button, builds a new view and asks the host for the
 * matching CursorAdapter, which is wired back to adapterListener. The two inner listener objects
 * forward view and adapter events to mListener, tagged with this view and the current menu item,
 * so nowMenuItem is set before any adapter callback can arrive. The tool bar area and the back
 * button hide the background and ask the host to close the menu.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CpReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.CpReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;

public class ReaderQuickMenuView extends LinearLayout implements View.OnClickListener {

	private Context context;
	/**
	 * Sort order shared by each newly built mark, paint and note view. It starts as BY_CHAPTER in
	 * init and is replaced whenever one of those views reports a new order, so the order carries
	 * over when switching tabs.
	 */
	private QuickMenuOrder listOrder;
	/**
	 * Together with mFormat, chooses which catalog and bookmark adapter class onClick casts the
	 * host's adapter to; both are fixed at construction.
	 */
	private final boolean mIsBookLife;
	private final int mFormat;
	private ReaderQuickMenuListener mListener;
	/**
	 * Set by setNoteToCut. onClick reads it because the note view is rebuilt on every click, so
	 * each new view has to be switched to cut mode again.
	 */
	private boolean isChangeNoteToCut;

	/**
	 * Tab most recently opened by onClick; it is null until the first click and is passed to the
	 * host with every order and selection callback.
	 */
	private QuickMenuItem nowMenuItem;

	private ReaderBookInfoView.ReaderBookInfoEditListener mBookInfoEditListener;

	public enum QuickMenuItem {
		INFO, CATALOG, MARK, PAINT, NOTE
	}

	public enum QuickMenuOrder {
		BY_CHAPTER, BY_TIME
	}

	public static class SelectedCursorItem {
		public long _id;
		public String chapter;
		public int pageNo;
		public double percent;
		public String fileName;
	}

	public interface ReaderQuickMenuOrderListener {
		void listOrder(View view, QuickMenuOrder order);

		void onSelectedColor(String strColor);

		void onSelectedNote();
	}

	public interface ReaderQuickMenuListener {
		void closeQuickMenu();

		void editMemo(String path);

		void editNote(SelectionObj selObj);

		CursorAdapter getCursorAdapter(View view, QuickMenuItem menuItem);

		String getNowChapter(View view);

		void listOrder(View view, QuickMenuItem menuItem, QuickMenuOrder order);

		void openLink(String url);

		void selectColor(String strColor);

		void selectNote();

		void selected(View view, QuickMenuItem menuItem,
				SelectedCursorItem item);
	}

	public interface ReaderQuickMenuAdapterListener {
		String getNowChapter(CursorAdapter cursorAdapter);

		void openLink(String url);

		void editNote(SelectionObj selObj);

		void editMemo(String path);

		void selected(CursorAdapter cursorAdapter, long id, String chapter,
				int pageNo, double percent, String fileName);
	}

	/**
	 * Given to the mark, paint and note views. It stores the new order before forwarding it, so
	 * later views open with the same order.
	 */
	private final ReaderQuickMenuOrderListener orderListener = new ReaderQuickMenuOrderListener() {
		@Override
		public void listOrder(View view, QuickMenuOrder order) {
			listOrder = order;
			if (null != mListener) {
				mListener.listOrder(ReaderQuickMenuView.this, nowMenuItem,
						listOrder);
			}
		}

		@Override
		public void onSelectedColor(String strColor) {
			if (null != mListener) {
				mListener.selectColor(strColor);
			}
		}

		@Override
		public void onSelectedNote() {
			if (null != mListener) {
				mListener.selectNote();
			}
		}
	};

	/**
	 * Given to each adapter so its events reach the host with this view as the source; every
	 * callback does nothing while no host listener is set.
	 */
	private final ReaderQuickMenuAdapterListener adapterListener = new ReaderQuickMenuAdapterListener() {

		@Override
		public String getNowChapter(CursorAdapter cursorAdapter) {
			// An empty string is returned when no host listener is set.
			String nowChapter = "";

			if (null != mListener) {
				nowChapter = mListener.getNowChapter(ReaderQuickMenuView.this);
			}

			return nowChapter;
		}

		@Override
		public void openLink(String url) {
			if (mListener != null) {
				mListener.openLink(url);
			}
		}

		@Override
		public void editNote(SelectionObj selObj) {
			if (mListener != null) {
				mListener.editNote(selObj);
			}
		}

		@Override
		public void editMemo(String path) {
			if (mListener != null) {
				mListener.editMemo(path);
			}
		}

		@Override
		public void selected(CursorAdapter cursorAdapter, long id,
				String chapter, int pageNo, double percent, String fileName) {
			if (null != mListener) {
				// Packs the row values into one object, created only when a host listener will
				// receive it.
				SelectedCursorItem selectedCursorItem = new SelectedCursorItem();
				selectedCursorItem._id = id;
				selectedCursorItem.chapter = chapter;
				selectedCursorItem.pageNo = pageNo;
				selectedCursorItem.percent = percent;
				selectedCursorItem.fileName = fileName;

				mListener.selected(ReaderQuickMenuView.this, nowMenuItem,
						selectedCursorItem);
			}
		}
	};

	private BookInfo mBookInfo;

	private FrameLayout animation_Layout;
	private FrameLayout toolBar_Layout;
	private LinearLayout Info_Layout;
	private RelativeLayout toolBar;
	private Button catalog_Btn;
	private Button mark_Btn;
	private Button paint_Btn;
	private Button note_Btn;
	private Button back_Btn;

	public ReaderQuickMenuView(Context context, boolean isBookLife, int format) {
		super(context);
		mIsBookLife = isBookLife;
		mFormat = format;
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates with attachToRoot true, so the layout's views become children of this
		// LinearLayout and the findViewById calls below can find them.
		inflater.inflate(R.layout.view_reading_notes, this, true);

		// for background color
		animation_Layout = (FrameLayout) findViewById(R.id.quick_menu_animation_Layout);

		// for toolBar layout, image for button.
		toolBar_Layout = (FrameLayout) findViewById(R.id.quick_menu_toolBar_Layout);

		toolBar = (RelativeLayout) findViewById(R.id.quick_menu_toolBar);

		// for pop info.
		Info_Layout = (LinearLayout) findViewById(R.id.quick_menu_Info_Layout);

		// for button layout, add to toolBar.
		catalog_Btn = (Button) findViewById(R.id.quick_menu_catalog_Btn);
		mark_Btn = (Button) findViewById(R.id.quick_menu_mark_Btn);
		paint_Btn = (Button) findViewById(R.id.quick_menu_paint_Btn);
		note_Btn = (Button) findViewById(R.id.quick_menu_note_Btn);
		back_Btn = (Button) findViewById(R.id.btn_back);

		listOrder = QuickMenuOrder.BY_CHAPTER;

		catalog_Btn.setOnClickListener(this);
		mark_Btn.setOnClickListener(this);
		paint_Btn.setOnClickListener(this);
		note_Btn.setOnClickListener(this);
		toolBar_Layout.setOnClickListener(this);
		back_Btn.setOnClickListener(this);

		// Hidden first so that showBackgroundColor can fade it in.
		animation_Layout.setVisibility(View.GONE);

		showBackgroundColor();
	}

	public void setIsNodata(boolean isNodata) {
		// Only the first child is checked because setInfoView keeps a single child; a catalog view
		// or an empty container is left untouched.
		final View infoView = Info_Layout.getChildAt(0);
		if (infoView instanceof ReaderBookMarkView) {
			((ReaderBookMarkView) infoView).setIsNodata(isNodata);
		} else if (infoView instanceof ReaderBookPaintView) {
			((ReaderBookPaintView) infoView).setIsNodata(isNodata);
		} else if (infoView instanceof ReaderBookNoteView) {
			((ReaderBookNoteView) infoView).setIsNoData(isNodata);
		}
	}

	public void setReaderQuickMenuListener(ReaderQuickMenuListener listener) {
		mListener = listener;
	}

	public void setInfoView(View view) {
		// The old view is released before it is removed, and the new view fills the container, so
		// Info_Layout holds at most one child.
		releaseBmp();

		Info_Layout.removeAllViews();

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		Info_Layout.addView(view, params);
	}

	private void showBackgroundColor() {

		// Fades the background from fully transparent to opaque over 1500 ms.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(1500);
		animation_Layout.setAnimation(anim);
		animation_Layout.setVisibility(View.VISIBLE);
	}

	private void closeBackgroundColor() {
		// Hides at once, with no fade.
		animation_Layout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// The tool bar area and the back button close the menu and return early, leaving the
		// current tab and the button states unchanged.
		if (view == toolBar_Layout || view == back_Btn) {
			closeBackgroundColor();

			if (null != mListener) {
				mListener.closeQuickMenu();
			}

			return;
		}

		// All four tab buttons are re-enabled, then only the chosen one is disabled below, so the
		// active tab cannot be clicked again. Any other view falls through with all buttons
		// enabled.
		catalog_Btn.setEnabled(true);
		mark_Btn.setEnabled(true);
		paint_Btn.setEnabled(true);
		note_Btn.setEnabled(true);

		CursorAdapter cursorAdapter = null;
		if (view == catalog_Btn) {
			nowMenuItem = QuickMenuItem.CATALOG;
			catalog_Btn.setEnabled(false);

			ReaderBookCatalogView catalogView = new ReaderBookCatalogView(
					context);
			setInfoView(catalogView);

			if (null != mListener) {
				// Each cast depends on the host returning the adapter type that matches
				// mIsBookLife and mFormat; a different type throws ClassCastException.
				if (!mIsBookLife) {
					ReaderBookCatalogCursorAdapter readerBookCatalogCursorAdapter = (ReaderBookCatalogCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					readerBookCatalogCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					catalogView
							.setCursorAdapter(readerBookCatalogCursorAdapter);
				} else if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
					// format 6 uses the regular adapter, every other format the Cp one
					ReaderBookCatalogCursorAdapter readerBookCatalogCursorAdapter = (ReaderBookCatalogCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					readerBookCatalogCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					catalogView
							.setCursorAdapter(readerBookCatalogCursorAdapter);
				} else {
					CpReaderBookCatalogCursorAdapter cpReaderBookCatalogCursorAdapter = (CpReaderBookCatalogCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					cpReaderBookCatalogCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					catalogView
							.setCursorAdapter(cpReaderBookCatalogCursorAdapter);
				}
			}
		} else if (view == mark_Btn) {
			nowMenuItem = QuickMenuItem.MARK;
			mark_Btn.setEnabled(false);

			// The current listOrder is passed so that the view opens in the order chosen last.
			ReaderBookMarkView markView = new ReaderBookMarkView(context,
					listOrder);
			markView.setReaderQuickMenuOrderListener(orderListener);
			setInfoView(markView);

			if (null != mListener) {
				if (!mIsBookLife) {
					ReaderBookMarkCursorAdapter readerBookMarkCursorAdapter = (ReaderBookMarkCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					readerBookMarkCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					markView.setCursorAdapter(readerBookMarkCursorAdapter);
				} else if (mFormat == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
					ReaderBookMarkCursorAdapter readerBookMarkCursorAdapter = (ReaderBookMarkCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					readerBookMarkCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					markView.setCursorAdapter(readerBookMarkCursorAdapter);
				} else {
					CpReaderBookMarkCursorAdapter cpReaderBookMarkCursorAdapter = (CpReaderBookMarkCursorAdapter) mListener
							.getCursorAdapter(this, nowMenuItem);
					cpReaderBookMarkCursorAdapter
							.setReaderQuickMenuAdapterListener(adapterListener);
					markView.setCursorAdapter(cpReaderBookMarkCursorAdapter);
				}
			}
		} else if (view == paint_Btn) {
			nowMenuItem = QuickMenuItem.PAINT;
			paint_Btn.setEnabled(false);

			ReaderBookPaintView paintView = new ReaderBookPaintView(context,
					listOrder);
			paintView.setReaderQuickMenuOrderListener(orderListener);
			setInfoView(paintView);

			if (null != mListener) {
				// Paint uses a single adapter type whatever the book flags are.
				ReaderBookPaintCursorAdapter readerBookPaintCursorAdapter = (ReaderBookPaintCursorAdapter) mListener
						.getCursorAdapter(this, nowMenuItem);
				readerBookPaintCursorAdapter
						.setReaderQuickMenuAdapterListener(adapterListener);
				paintView
						.setCursorAdapter(readerBookPaintCursorAdapter);
			}

		} else if (view == note_Btn) {
			nowMenuItem = QuickMenuItem.NOTE;
			note_Btn.setEnabled(false);

			// The note view gets orderListener through its constructor rather than a setter.
			ReaderBookNoteView noteView = new ReaderBookNoteView(context,
					listOrder, orderListener);
			setInfoView(noteView);

			// Applied after the view is attached, because each click builds a new note view.
			if (isChangeNoteToCut) {
				noteView.setNoteToCut();
			}

			if (null != mListener) {
				cursorAdapter = mListener.getCursorAdapter(this, nowMenuItem);

				// The note tab accepts either a draw-line or a memo adapter, and only those two
				// get adapterListener; an adapter of any other type is set on the view without it.
				if (cursorAdapter instanceof ReaderBookDrawLineCursorAdapter) {
					((ReaderBookDrawLineCursorAdapter) cursorAdapter)
							.setReaderQuickMenuAdapterListener(adapterListener);
				} else if (cursorAdapter instanceof ReaderBookMemoCursorAdapter) {
					((ReaderBookMemoCursorAdapter) cursorAdapter)
							.setReaderQuickMenuAdapterListener(adapterListener);
				}

				noteView.setCursorAdapter(cursorAdapter);
			}
		}
	}

	public void setBookInfo(BookInfo bookInfo, boolean needToClearCatch) {
		this.mBookInfo = bookInfo;

		// Stores the book, then opens the catalog tab by simulating its click.
		onClick(catalog_Btn);
	}

	/**
	 * 設定隱藏目錄Item
	 */
	public void hideCategoryItem() {
		// set 書籤 btn background.
		mark_Btn.setBackgroundResource(R.drawable.reader_menu_book_mark_style1_btn);
		// Hides the catalog button and opens the bookmark tab instead, so the panel still shows a
		// list.
		catalog_Btn.setVisibility(View.GONE);
		onClick(mark_Btn);
	}

	/**
	 * 沒有畫線功能先將畫線隱藏
	 */
	public void hidePaintItem() {
		paint_Btn.setVisibility(View.GONE);
	}

	/**
	 * 沒有註解功能先將註解隱藏
	 */
	public void hideNoteItem() {
		note_Btn.setVisibility(View.GONE);
	}

	/**
	 * 設置註解改為裁切
	 */
	public void setNoteToCut() {
		// Only relabels the button; the note view itself is switched the next time onClick opens
		// the note tab.
		note_Btn.setText(context.getString(R.string.reader_quick_menu_book_cut));
		isChangeNoteToCut = true;
	}

	/**
	 * 隱藏書籤btn
	 */
	public void hideBookmarkItem() {
		mark_Btn.setVisibility(View.GONE);
	}

	public void releaseBmp() {
		// Calls release on the current mark, paint or note view; a view of any other type is left
		// as it is.
		final View infoView = Info_Layout.getChildAt(0);
		if (infoView instanceof ReaderBookMarkView) {
			((ReaderBookMarkView) infoView).release();
		} else if (infoView instanceof ReaderBookPaintView) {
			((ReaderBookPaintView) infoView).release();
		} else if (infoView instanceof ReaderBookNoteView) {
			((ReaderBookNoteView) infoView).release();
		}
	}

	public void setBookInfoEditModelListener(
			ReaderBookInfoView.ReaderBookInfoEditListener listener) {
		mBookInfoEditListener = listener;
	}

	public void setNoteCount(int noteCount) {
		final View infoView = Info_Layout.getChildAt(0);
		if (infoView instanceof ReaderBookNoteView) {
			ReaderBookNoteView view = (ReaderBookNoteView) infoView;
			// Does nothing unless the note tab is showing; it releases the view before updating
			// its count.
			view.release();
			view.setNoteCount(noteCount);
		}
	}

}
