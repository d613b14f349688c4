/*
 * Lays a book cursor out as a grid in which each list row holds several books: two on phones,
 * three on pads. getCount reports rows rather than records. bindView turns the row position into
 * the index of the row's first record and moves the cursor across that row's records, filling one
 * slot per book through a ViewHolder. bindView reads the column indexes that swapCursor stores.
 * Clicks, long presses and selection go to the listener, which bindView also casts to the
 * bookshelf fragment to read edit mode and the checked ids. setBusy pauses cover loading and
 * rebinds when cleared.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImportBookShelfWaterfallAdapter extends CursorAdapter {

	/**
	 * Each list holds one view per slot, added in slot order by setViewHolder, so index i in every
	 * list refers to the same book slot of the row.
	 */
	private class ViewHolder {
		ArrayList<View> rootView
						= new ArrayList<View>();
		ArrayList<com.cyvoria.eReader.view.ResizeImageView> cover
						= new ArrayList<com.cyvoria.eReader.view.ResizeImageView>();
		ArrayList<TextView> bookName
						= new ArrayList<TextView>();
		ArrayList<ImageView> subscrption
						= new ArrayList<ImageView>();
		ArrayList<ImageView> selected
						= new ArrayList<ImageView>();
		ArrayList<RelativeLayout> layoutSelect
						= new ArrayList<RelativeLayout>();
		ArrayList<TextView> publishTime
						= new ArrayList<TextView>();
		ArrayList<ImageView> downloaded
						= new ArrayList<ImageView>();
		ArrayList<ImageView> formatPDF
						= new ArrayList<ImageView>();
	}

	private ImportBookClickListener mListener;
	protected boolean isBusy;
	/**
	 * Books per row; getCount divides by it and bindView multiplies by it, so it must match the
	 * number of slots the holder lists contain.
	 */
	private int mItemCount;
	/**
	 * Slot width and cover height in pixels, computed once in the constructor from the screen
	 * width.
	 */
	private int mItemWidth;
	private int mItemHeight;

	// column index
	int indexURL;
	int indexBookId;
	int indexIsbnId;
	int isbnIndex;
	int is18xIndex;
	int seriesIndex;
	int multiCountIndex;
	int orderTypeIndex;
	int indexBookName;
	int indexPublishTime;
	int isDownloadedIndex;
	int indexFormat;

	public interface ImportBookClickListener {
		public void onOpenBookInfo(CursorAdapter adapter, String bookId, AdapterExtraData adapterExtraData);
		public void onBookLongClick();
		public void onBookSelected(boolean isSelected, String bookId);
	}

	public void setImportBookClickListener(final ImportBookClickListener listener) {
		mListener = listener;
	}

	public ImportBookShelfWaterfallAdapter(final Context context, final Cursor bookCursor) {
		super(context, bookCursor, 0);

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getMetrics(metrics);

		int dividertWidth = (int) mContext.getResources().getDimension(R.dimen.book_shelf_vertical_divider_width);

		if (SystemManager.getInstance().isPad()) {
			mItemCount = 3;
		} else {
			mItemCount = 2;
		}
		// The screen width is shared between the slots after taking off one divider per gap,
		// including both edges. Example: 1080 px wide, 10 px divider, 2 items gives (1080 - 30) /
		// 2 = 525 px wide and 630 px high.
		mItemWidth = (metrics.widthPixels - (dividertWidth * (mItemCount + 1))) / mItemCount;
		mItemHeight = (int) (mItemWidth * 1.2);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_row_book_shelf, null);

		ViewHolder holder = new ViewHolder();

		// Slots are added in on-screen order so holder index 0, 1, 2 matches the record offset
		// used in bindView; the pad check mirrors the constructor so the list sizes equal
		// mItemCount.
		setViewHolder(holder, view, R.id.shelf_list_item_v5_1);
		setViewHolder(holder, view, R.id.shelf_list_item_v5_2);
		if (SystemManager.getInstance().isPad()) {
			setViewHolder(holder, view, R.id.shelf_list_item_v5_3);
		}

		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {

		final ViewHolder holder = (ViewHolder) view.getTag();

		// Requires the listener to be set and to be an ImportBookShelfFragmentV5, otherwise this
		// cast or call throws.
		boolean editMode = (((ImportBookShelfFragmentV5) mListener).isEditModeOn());
		// CursorAdapter moves the cursor to the list position before binding, so this is the row
		// number. Example: row 3 on a phone covers records 6 and 7.
		final int position = cursor.getPosition();
		int index = position * mItemCount;

		SimpleDateFormat sdfPublishT = new SimpleDateFormat( "yyyy-MM-dd", Locale.TAIWAN );
		Date dPublishT = new Date();

		for (int i = 0; i < mItemCount; ++i) {
			// Past the last record moveToPosition fails and the slot is hidden. Example: with 5
			// books on a phone, row 2 shows record 4 and hides slot 1.
			if (!cursor.moveToPosition(index + i)) {
				holder.rootView.get(i).setVisibility(View.GONE);
				continue;
			}
			holder.rootView.get(i).setVisibility(View.VISIBLE);

			final String bookId = cursor.getString(indexBookId);
			String bookName = cursor.getString(indexBookName);
			final String url = cursor.getString(indexURL);

			// Defaults to "0" when the cursor has no format column.
			String format = "0";
			if (indexFormat > -1) {
				format = cursor.getString(indexFormat);
			}

			boolean isSeriesNumber = false;
			final String isbn = cursor.getString(isbnIndex);

			if ( cursor.getInt(seriesIndex) > 1 ) {
				isSeriesNumber = true;
			}

			int multiCount = 0;

			if (multiCountIndex > -1) {
				multiCount = cursor.getInt(multiCountIndex);
			}

			boolean is18x = false;
			if(is18xIndex > -1) {
				// Flag is set only when the value read from orderById equals 18.
				is18x = cursor.getInt(is18xIndex) == 18;
			}

			boolean isGeneral = false;
			if (orderTypeIndex > -1) {
				isGeneral = cursor.getInt(orderTypeIndex) == 0;
			}

			final AdapterExtraData adapterExtraData = new AdapterExtraData();
			adapterExtraData.isbn = isbn;
			adapterExtraData.is18X = is18x;
			adapterExtraData.isMultipleBook = multiCount > 1;
			adapterExtraData.isGeneralBook = isGeneral;
			adapterExtraData.isSeriesBook = isSeriesNumber;

			if (bookName == null || "".equals(bookName)) {
				holder.bookName.get(i).setText("");
			} else {
				holder.bookName.get(i).setText(bookName);
			}

			// PDF
			final boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);
			holder.formatPDF.get(i).setVisibility(isPDF ? View.VISIBLE : View.GONE);

			holder.layoutSelect.get(i).setVisibility(editMode ? View.VISIBLE : View.GONE);

			// A final copy of the slot index for the click listeners, since i keeps changing.
			final int idx = i;
			// A long press reports the long click first, then marks this book as selected.
			holder.rootView.get(i).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mListener.onBookLongClick();
					mListener.onBookSelected(true, bookId);

					return true;
				}
			});

			if(editMode) {
				boolean isSelected = false;
				// The book counts as checked when its id is in the fragment's checked list.
				if (((ImportBookShelfFragmentV5) mListener).getChkBookIds().indexOf(bookId) >= 0) {
					isSelected = true;
				}

				holder.selected.get(i).setSelected(isSelected);

				// The selection icon and its surrounding layout both flip the icon's selected
				// state and report the new state with the book id.
				holder.selected.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mListener == null) {
							return;
						}

						boolean isSelected = holder.selected.get(idx).isSelected();
						holder.selected.get(idx).setSelected(!isSelected);
						mListener.onBookSelected(!isSelected, bookId);
					}
				});

				holder.layoutSelect.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mListener == null) {
							return;
						}

						boolean isSelected = holder.selected.get(idx).isSelected();
						holder.selected.get(idx).setSelected(!isSelected);
						mListener.onBookSelected(!isSelected, bookId);
					}
				});
			} else {
				// Outside edit mode the icon's click listener is removed.
				holder.selected.get(i).setOnClickListener(null);
			}

			// The cover stays hidden until loadImage succeeds in starting a load, so a reused slot
			// that is busy or has no URL does not show the previous book's cover.
			holder.cover.get(i).setVisibility(View.INVISIBLE);
			holder.subscrption.get(i).setVisibility(View.GONE);

			holder.rootView.get(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.onOpenBookInfo(ImportBookShelfWaterfallAdapter.this, bookId, adapterExtraData);
					}
				}
			});

			loadImage(url, holder.cover.get(i), mItemWidth, mItemHeight);
		}
	}

	/**
	 * Rows have no backing item or stable id.
	 */
	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	@Override
	public int getCount() {
		if (getCursor() == null) {
			return 0;
		}

		// Rows are rounded up. Example: 7 books, 2 per row gives 3 full rows plus 1 = 4.
		int rows = getCursor().getCount() / mItemCount;
		if ((getCursor().getCount() % mItemCount) == 0) {
			return rows;
		} else {
			return rows + 1;
		}
	}

	@Override
	public Cursor swapCursor(final Cursor newCursor) {

		if (newCursor != null) {

			indexURL = newCursor.getColumnIndex("bookCoverLargeURL");
			indexBookId = newCursor.getColumnIndex("bookId");
			indexIsbnId = newCursor.getColumnIndex("ISBNId");
			isbnIndex = newCursor.getColumnIndex("ISBNId");
			is18xIndex = newCursor.getColumnIndex("orderById");
			seriesIndex =  newCursor.getColumnIndex("seriesNumber");
			multiCountIndex = newCursor.getColumnIndex("multiCount");
			orderTypeIndex = newCursor.getColumnIndex("orderType");
			indexBookName = newCursor.getColumnIndex("bookName");
			indexPublishTime = newCursor.getColumnIndex("publishTime");
			isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
			indexFormat = newCursor.getColumnIndex("format");
		}
		
		return super.swapCursor(newCursor);
	}

	private void setViewHolder(final ViewHolder holder, final View view, final int id) {

		View root = view.findViewById(id);
		com.cyvoria.eReader.view.ResizeImageView cover = (com.cyvoria.eReader.view.ResizeImageView) root.findViewById(R.id.iv_booklist_item_cover);
		TextView bookName = (TextView) root.findViewById(R.id.tv_booklist_item_book_name);
		TextView publishTime = (TextView) root.findViewById(R.id.tv_booklist_item_publish_time);
		ImageView subscrption = (ImageView) root.findViewById(R.id.iv_booklist_item_subscrption);
		RelativeLayout layoutSelect = (RelativeLayout) root.findViewById(R.id.layout_booklist_item_selected);
		ImageView selected = (ImageView) root.findViewById(R.id.iv_booklist_item_selected);
		ImageView downloaded = (ImageView) root.findViewById(R.id.iv_booklist_item_downloaded);
		ImageView formatPDF = (ImageView) root.findViewById(R.id.format_pdf);

		// The cover may be no wider than a slot.
		cover.setMaxWidth(mItemWidth);
		cover.setMinHeight(1);

		// The cover container is fixed at slot size, so every row has the same height whatever the
		// image.
		RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.rl_booklist_item_cover_layout);
		ViewGroup.LayoutParams para;
		para = layout.getLayoutParams();
		para.width = mItemWidth;
		para.height = mItemHeight;
		layout.setLayoutParams(para);


		para.width = mItemWidth;

		holder.rootView.add(root);
		holder.cover.add(cover);
		holder.bookName.add(bookName);
		holder.subscrption.add(subscrption);
		holder.layoutSelect.add(layoutSelect);
		holder.selected.add(selected);
		holder.publishTime.add(publishTime);
		holder.downloaded.add(downloaded);
		holder.formatPDF.add(formatPDF);
	}

	/**
	 * Does nothing while busy or when the URL is null. The image is scaled to fit inside w by h
	 * while keeping its aspect ratio, and any exception is printed rather than thrown.
	 */
	protected void loadImage(final String url, final ImageView imageView, final int w, final int h) {

		Log.d("###", "ImportBookShelfWaterfallAdapter loadImage url:" + url);
		
		try {
			if (!this.isBusy) {
				if (url != null) {

					ShePicasso.getInstance().load(url)
							.resize(w, h).centerInside().into(imageView);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing busy rebinds the visible rows so that covers skipped while busy get loaded.
	 */
	public void setBusy(final boolean busy) {

		this.isBusy = busy;
		if (!this.isBusy) {
			notifyDataSetChanged();
		}
	}
}
