/*
 * Binds rows of a cursor-backed bookshelf list and wires their swipe-menu actions. swapCursor
 * caches column indexes, newView builds each row and its ViewHolder, and bindView reads the
 * current row to choose icons, series or single-book clicks, title highlighting, download or
 * reading progress, and which swipe buttons show. Edit and delete clicks close the swiped row
 * through the attached SwipeListView and report the book id to onAdapterAction. The adapter can
 * also register itself on the Otto bus for download progress events.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;

public class BookShelfListAdapter extends BaseAdapter {

	/**
	 * The percent pattern multiplies by 100, so a stored 0.45 prints as "45%".
	 */
	private final static DecimalFormat READ_FOMAT = new DecimalFormat("###%");
	private final String TAG = "BookShelfListAdapter";
	private Context mContext;
	private String mHighLightKeyWord = "";
	/**
	 * isUsedBySearchFragment stops bindView from attaching the swipe edit and delete listeners;
	 * isUsedBySeriesListMode tints each new row's front layer.
	 */
	private boolean isUsedBySeriesListMode = false, isUsedBySearchFragment = false;

	private SwipeListView swipeListView;

	/**
	 * Built once per row in newView and kept in the view's tag, so bindView can reach the child
	 * views without searching for them again.
	 */
	protected class ViewHolder {
		ImageView pdf;
		ImageView video;
		ImageView multi;
		ImageView cover;
		TextView name;
		TextView author;
		TextView state;
		CheckBox chk;
		RatingBar readRatingBar;
		View seriesArrow;
		LinearLayout llEdit;
		LinearLayout llDelete;
		RelativeLayout item_list_base_front;
		RelativeLayout item_list_front;
		LinearLayout item_list_base_back;
	}

	/**
	 * Set in swapCursor. getColumnIndex gives -1 for a missing column, which is why bindView
	 * checks some of these against -1 before reading, and all of them stay 0 until a non-null
	 * cursor passes through swapCursor.
	 */
	int coverURLIndex, authorIndex, nameIndex, isbnNameIndex, seriesIndex, readRateIndex, isDownloadedIndex, progressIndex, formatIndex, idIndex, isbnIndex;
	int is18xIndex, downloadTypeIndex, categoryIndex, accumulationRateIndex, multicountIndex, multiMediaIndex;
	private int itemLayout;
	private BookLogic.BookSelfType type;

	public BookShelfListAdapter(Context context, Cursor c, int cLayout, BookLogic.BookSelfType t) {
		super(context, c);
		itemLayout = cLayout;
		type = t;
		mContext = context;
	}

	/**
	 * A null cursor counts as an empty list rather than failing.
	 */
	@Override
	public int getCount() {
		if (getCursor() == null) {
			return 0;
		}
		return getCursor().getCount();
	}

	/**
	 * Returns the row position itself, not row data; callers must read the cursor to get book
	 * fields.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Captured here so the click listeners built below refer to this row's position rather
		// than to wherever the cursor has moved when they fire.
		int position = cursor.getPosition();
		ViewHolder bookHolder = (ViewHolder) view.getTag();
		float readRate = cursor.getFloat(readRateIndex);
		float accumulationRate = 0;
		if (accumulationRateIndex > -1) {
			accumulationRate = cursor.getFloat(accumulationRateIndex);
		}
		int progress = cursor.getInt(progressIndex);
		String bookAuthor = cursor.getString(authorIndex);
		if (bookAuthor == null) {
			bookAuthor = "";
		}
		String name = cursor.getString(nameIndex);
		String coverUrl = cursor.getString(coverURLIndex);
		boolean isMultiMedia = multiMediaIndex > -1 && cursor.getInt(multiMediaIndex) == 1;
		int multicount = multicountIndex > -1 ? cursor.getInt(multicountIndex) : 0;
		String isbnId = isbnIndex > -1 ? cursor.getString(isbnIndex) : null;
		String isbnName = isbnNameIndex > -1 ? cursor.getString(isbnNameIndex) : null;
		int bookFormat = cursor.getInt(formatIndex);
		String format = cursor.getString(formatIndex);
		int isDownloaded = cursor.getInt(isDownloadedIndex);
		String bookId = cursor.getString(idIndex);
		// Rows with no series column count as single books. For a series (count above 1) with a
		// non-empty ISBNName, that name replaces the book name.
		int seriesNumber = seriesIndex > -1 ? Integer.parseInt(cursor.getString(seriesIndex)) : 1;
		if (isbnName != null && seriesNumber > 1 && isbnName.length() > 0) {
			name = isbnName;
		}
		LogUtil.v(TAG, "seriesNumber:" + seriesNumber + ",readRate:" + readRate + ",bookAuthor:" + bookAuthor + ",name:" + name + ",isDownloaded:" + isDownloaded + ",progress:" + progress);
		int downloadType = cursor.getInt(downloadTypeIndex);
		boolean isStreaming = BookLogic.getInstance().isStreaming(bookFormat, downloadType);
		// Only a value of exactly 18 in that column marks the row.
		boolean is18x = is18xIndex > -1 && cursor.getInt(is18xIndex) == 18;
		AdapterExtraData extraData = new AdapterExtraData();
		extraData.is18X = is18x;
		extraData.isMultipleBook = multicount > 1;
		String category = cursor.getString(categoryIndex);

		// A multi-book row shows only the multi icon. Otherwise the video icon wins over the PDF
		// icon, and plain books show neither.
		if (multicount > 1) {
			bookHolder.pdf.setVisibility(View.GONE);
			bookHolder.video.setVisibility(View.GONE);
			bookHolder.multi.setVisibility(View.VISIBLE);
		} else {
			bookHolder.multi.setVisibility(View.GONE);
			if (isMultiMedia) {
				bookHolder.pdf.setVisibility(View.GONE);
				bookHolder.video.setVisibility(View.VISIBLE);
			} else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
				bookHolder.pdf.setVisibility(View.VISIBLE);
				bookHolder.video.setVisibility(View.GONE);
			} else {
				bookHolder.pdf.setVisibility(View.GONE);
				bookHolder.video.setVisibility(View.GONE);
			}
		}

		// 顯示進度
		bookHolder.state.setVisibility(View.VISIBLE);

		// This runs after the state text was made visible above, so series rows end up with it
		// hidden, along with the rating bar, while the arrow appears.
		if (seriesNumber > 1) {
			bookHolder.cover.setBackgroundResource(R.drawable.dev_series_5_2);
			bookHolder.state.setVisibility(View.INVISIBLE);
			bookHolder.readRatingBar.setVisibility(View.GONE);
			bookHolder.seriesArrow.setVisibility(View.VISIBLE);
		} else {
			bookHolder.cover.setBackgroundResource(R.drawable.dev_cover_5_2);
			bookHolder.seriesArrow.setVisibility(View.INVISIBLE);
			bookHolder.readRatingBar.setVisibility(View.VISIBLE);
		}

		String swipeBookId;

		// Subscription shelves act on the ISBN id, while other shelves act on the book id.
		if (type == BookLogic.BookSelfType.Subscrption) {
			swipeBookId = isbnId;
		} else {
			swipeBookId = bookId;
		}

		bookHolder.chk.setVisibility(View.INVISIBLE);

		// Series rows open the series through the ISBN id. On the subscription shelf that click is
		// attached only when not editable. Single books get an open-or-info click instead.
		if (seriesNumber > 1) {
			if (type == BookLogic.BookSelfType.Subscrption) {
				if (!editable) {
					setSeriesClick(bookHolder.item_list_front, view, view.getRootView(), bookHolder.cover, bookHolder.seriesArrow, isbnId, OnBookAction.COVER_TYPE.LIST, 0, position, extraData);
				}
			} else {
				setSeriesClick(bookHolder.item_list_front, view, view.getRootView(), bookHolder.cover, bookHolder.seriesArrow, isbnId, OnBookAction.COVER_TYPE.LIST, 0, position, extraData);
			}
		} else {
			setOpenBookOrInfo(bookHolder.item_list_front, isStreaming, isDownloaded, downloadType, bookId, extraData);
		}

		// Each occurrence of the keyword is wrapped in a green font tag. The author label prefix
		// is added afterwards, so it is never highlighted, and the text is then parsed with
		// Html.fromHtml only when a keyword is set.
		if (mHighLightKeyWord != null && !mHighLightKeyWord.isEmpty()) {
			name = name.replace(mHighLightKeyWord, "<font color=\"" + "#5EAC1E" + "\">" + mHighLightKeyWord + "</font>");
			bookAuthor = bookAuthor.replace(mHighLightKeyWord, "<font color=\"" + "#5EAC1E" + "\">" + mHighLightKeyWord + "</font>");
		}
		String author = view.getResources().getString(R.string.book_author) + bookAuthor;

		if (mHighLightKeyWord != null && !mHighLightKeyWord.isEmpty()) {
			bookHolder.name.setText(Html.fromHtml(name));
			bookHolder.author.setText(Html.fromHtml(author));
		} else {
			bookHolder.name.setText(name);
			bookHolder.author.setText(author);
		}

		// 顯示進度的部分﹐還是有顯示到
		if (isDownloaded == 0 && !isStreaming) {
			// With zero progress, download types 1 and 2 still show a downloading label at 0%. Any
			// other type shows the not-downloaded text, and a non-zero progress always shows the
			// percentage.
			if (progress == 0) {
				if ((1 == downloadType) || (2 == downloadType)) {
					bookHolder.state.setText("下載中" + progress + "%");
				} else {
					bookHolder.state.setText(view.getResources().getString(R.string.not_download));
				}
			} else {
				bookHolder.state.setText("下載中" + progress + "%");
			}
			bookHolder.readRatingBar.setVisibility(View.GONE);
		} else {
			String readRateDisplay = READ_FOMAT.format(accumulationRate);
			bookHolder.state.setText("閱讀進度 " + readRateDisplay);
			// Scales the 0–1 rate to the bar's rating: 0.45 becomes 4.5.
			bookHolder.readRatingBar.setRating(accumulationRate * 100 / 10);
		}

		loadImage(coverUrl, bookHolder.cover);

		//若是訂閱本，就要隱藏編輯按鈕
		if (type == BookLogic.BookSelfType.Subscrption) {
			bookHolder.llEdit.setVisibility(View.GONE);
		} else {
			bookHolder.llEdit.setVisibility(View.VISIBLE);
		}

		// Delete appears on every subscription row. On local, read-time, imported and
		// custom-category shelves it appears only for books that are downloaded or streaming, and
		// it is hidden on all other shelves.
		if (type == BookLogic.BookSelfType.Subscrption) {
			LogUtil.i(TAG, "handleBackViewStateOnSwipeStart, BookSelfType.Subscrption");
			bookHolder.llDelete.setVisibility(View.VISIBLE);
		} else if (type == BookLogic.BookSelfType.Local || type == BookLogic.BookSelfType.Local_Read_Time || type == BookLogic.BookSelfType.Import_Book || type == BookLogic.BookSelfType.Custom_Category) {
			if (isDownloaded != 0 || isStreaming) {
				bookHolder.llDelete.setVisibility(View.VISIBLE);
			} else {
				bookHolder.llDelete.setVisibility(View.GONE);
			}
		} else {
			bookHolder.llDelete.setVisibility(View.GONE);
		}

		if (!isUsedBySearchFragment) {
			setSwipeDeleteLayoutClick(bookHolder.llDelete, position, swipeBookId);
			setSwipeEditLayoutClick(bookHolder.llEdit, position, swipeBookId);
		}

		// 評分條只做顯示，攔截觸控
		bookHolder.readRatingBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		bookHolder.readRatingBar.setFocusable(false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the list attaches it later; the holder set as the tag is
		// what bindView casts back.
		View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
		ViewHolder holder = new ViewHolder();
		holder.pdf = (ImageView) view.findViewById(R.id.item_iv_pdf);
		holder.video = (ImageView) view.findViewById(R.id.item_iv_video);
		holder.multi = (ImageView) view.findViewById(R.id.item_iv_multi);
		holder.cover = (ImageView) view.findViewById(R.id.item_book_img);
		holder.name = (TextView) view.findViewById(R.id.item_list_name);
		holder.author = (TextView) view.findViewById(R.id.item_list_author);
		holder.state = (TextView) view.findViewById(R.id.item_list_state);
		holder.chk = (CheckBox) view.findViewById(R.id.item_chk);
		holder.chk.setClickable(false);
		holder.seriesArrow = view.findViewById(R.id.item_series_arrow);
		holder.readRatingBar = (RatingBar) view.findViewById(R.id.item_read_state_iv);

		holder.llEdit = (LinearLayout) view.findViewById(R.id.llEdit);
		holder.llDelete = (LinearLayout) view.findViewById(R.id.llDelete);

		holder.item_list_base_front = (RelativeLayout) view.findViewById(R.id.item_list_base_front);
		holder.item_list_front = (RelativeLayout) view.findViewById(R.id.item_list_front);
		holder.item_list_base_back = (LinearLayout) view.findViewById(R.id.item_list_base_back);

		LogUtil.w(TAG, "isUsedBySeriesListMode : " + isUsedBySeriesListMode);
		if (isUsedBySeriesListMode) {
			holder.item_list_front.setBackgroundColor(context.getResources().getColor(R.color.series_book_blue_bg));
		}

		// 還是要判斷是否是在搜尋
		if (BookLogic.BookSelfType.Search.equals(type)) {
			holder.item_list_base_back.setVisibility(View.GONE);
			holder.item_list_front.setBackgroundDrawable(null);
		}

		view.setTag(holder);

		return view;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			coverURLIndex = newCursor.getColumnIndex("bookCoverLargeURL");
			idIndex = newCursor.getColumnIndex("bookId");
			seriesIndex = newCursor.getColumnIndex("seriesNumber");
			readRateIndex = newCursor.getColumnIndex("rate");
			isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
			progressIndex = newCursor.getColumnIndex("downloadProgress");
			authorIndex = newCursor.getColumnIndex("bookAuthor");
			nameIndex = newCursor.getColumnIndex("bookName");
			isbnIndex = newCursor.getColumnIndex("ISBNId");
			isbnNameIndex = newCursor.getColumnIndex("ISBNName");
			formatIndex = newCursor.getColumnIndex("format");
			downloadTypeIndex = newCursor.getColumnIndex("downloadType");
			categoryIndex = newCursor.getColumnIndex("categoryId");
			is18xIndex = newCursor.getColumnIndex("orderById");
			accumulationRateIndex = newCursor.getColumnIndex("accumulationRate");
			multicountIndex = newCursor.getColumnIndex("multiCount");
			multiMediaIndex = newCursor.getColumnIndex("multiMedia");
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public void loadBitmapComplete(View view, int width, int height) {

	}

	/**
	 * Editing needs a logged-in user; otherwise only a toast asking to log in is shown and the row
	 * stays open.
	 */
	private void setSwipeEditLayoutClick(LinearLayout llEdit, final int position, final String bookId) {
		llEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PersonalLogic.getInstance().isLogin()) {
					closeClickedItem(position);
					LogUtil.i("SwipeEditLayoutClick, position :" + position);
					if (onAdapterAction != null) {
						onAdapterAction.swipeViewEditBook(bookId);
					}
				}else{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The same button unsubscribes on the subscription shelf and deletes on every other shelf. The
	 * row is closed first in both cases.
	 */
	private void setSwipeDeleteLayoutClick(LinearLayout llDelete, final int position, final String bookId) {
		llDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeClickedItem(position);
				LogUtil.i("SwipeDeleteLayoutClick, position :" + position);
				if (type == BookLogic.BookSelfType.Subscrption) {
					if (onAdapterAction != null) {
						onAdapterAction.swipeViewUnSubscriptionBook(bookId);
					}
				} else {
					if (onAdapterAction != null) {
						onAdapterAction.swipeViewDeleteBook(bookId);
					}
				}
			}
		});
	}

	/**
	 * SwipeListView counts header rows in its positions, so the adapter position is shifted: with
	 * 2 headers, adapter row 0 is list row 2.
	 */
	private void closeClickedItem(int position) {
		if (swipeListView != null) {
			swipeListView.closeAnimate(position + swipeListView.getHeaderViewsCount());
		}
	}

	public void setSwipeListView(SwipeListView swipeListView) {
		this.swipeListView = swipeListView;
	}

	public void setIsUsedBySearchFragment() {
		this.isUsedBySearchFragment = true;
	}

	@Override
	public void registerOtto() {
		LogUtil.d(TAG, "registerOtto");
		BusProvider.getInstance().register(this);
		isOttoRegistered = true;
	}

	/**
	 * The flag makes a second call, or a call without a prior registerOtto, skip unregistering.
	 */
	@Override
	public void unRegisterOtto() {
		LogUtil.d(TAG, "unRegisterOtto");
		if (isOttoRegistered) {
			BusProvider.getInstance().unregister(this);
			isOttoRegistered = false;
		}
	}

	/**
	 * Receives download progress events from the bus while registered, and logs the event and the
	 * current row count.
	 */
	@Subscribe
	public void downloadProgressChanged(DownloadProgressEvent event) {
		LogUtil.d(TAG, "downloadProgressChanged, " + event.toString());
		if (getCursor() != null) {
			LogUtil.d(TAG, "downloadProgressChanged,  count : " + getCursor().getCount());
		}
		LogUtil.d(TAG, "isUsedBySeriesListMode : " + isUsedBySeriesListMode + " || " + toString());
	}

	/**
	 * An empty or null keyword turns highlighting off in bindView.
	 */
	public void setHighLightKeyWord(String keyWord) {
		mHighLightKeyWord = keyWord;
	}

}
