/*
 * Shows the favourite-books part of the reading report and hosts two children,
 * FavoriteTypeFragment and OtherRecodFragment. The period is a string code: "1" is week, "0" is
 * month, and anything else (the buttons use "-1") is all. onStart restores the saved period,
 * highlights its button and schedules refresh. refresh restarts the favourites loader and asks
 * both children to reload. When the loader delivers a cursor, setBookCover fills up to five cover
 * slots, each with a PDF or video badge. A period button stores the new period, refreshes and
 * re-highlights.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

public class MyReportFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	public final static String TAG = MyReportFragment.class.getSimpleName();

	private final static int FAVORITE_LOADER_ID = 1;

	private final static String PERIOD_ID = "period_id";
	private final static String NUMBER_ID = "number_id";

	private OnFragmentAction onFragmentAction;

	/**
	 * The three id arrays are parallel: index i holds the cover, PDF badge and video badge of the
	 * same slot, so all three must keep five entries in the same order.
	 */
	private final static int[] FAVORITE_BOOK_ID = { R.id.report_iv_book1,
			R.id.report_iv_book2, R.id.report_iv_book3, R.id.report_iv_book4,
			R.id.report_iv_book5, };

	private final static int[] FAVORITE_BOOK_PDF_ID = { R.id.item_iv_pdf1,
			R.id.item_iv_pdf2, R.id.item_iv_pdf3, R.id.item_iv_pdf4,
			R.id.item_iv_pdf5, };

	private final static int[] FAVORITE_BOOK_VIDEO_ID = { R.id.item_iv_video1,
			R.id.item_iv_video2, R.id.item_iv_video3, R.id.item_iv_video4,
			R.id.item_iv_video5, };

	/**
	 * Fails attach with a ClassCastException naming the activity if the host does not implement
	 * OnFragmentAction.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_my_report, null, false);

		setView();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// start ---- report
		final String period = PersonalLogic.getInstance()
				.getLastReportPeriod();
		// getView() is non-null here because onStart runs after onCreateView has returned the
		// inflated view.
		getView().findViewById(R.id.report_btn_month).setOnClickListener(this);
		getView().findViewById(R.id.report_btn_week).setOnClickListener(this);
		getView().findViewById(R.id.report_btn_all).setOnClickListener(this);
		setSelected(period);

		// 推迟刷新收藏列表
		delayRefresh(period);
	}

	/**
	 * Waits 350 ms before loading. The isAdded check drops the refresh if the fragment was removed
	 * during the wait, since refresh needs its loader and child managers. The Handler is built in
	 * onStart, so the callback runs on the main thread.
	 */
	private void delayRefresh(final String period) {
		new Handler().postDelayed(new Thread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					refresh(period);
				}
			}
		}), 350);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both values arrive as strings. The number is "3" on phones and "5" on pads, as set by
		// getNumberId through refresh.
		String period = args.getString(PERIOD_ID);
		String number = args.getString(NUMBER_ID);
		return BookShelfLogic.getInstance().getFavoriteBookLoader(period,
				number);
	}

	/**
	 * A null or closed cursor leaves the covers as they were, because setBookCover is never
	 * reached.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null) {

			Log.v(TAG, "onLoadFinished FAVORITE_LOADER_ID count:"
					+ cursor.getCount());

			if (cursor != null && !cursor.isClosed()) {
				setBookCover(cursor);
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void setBookCover(Cursor c) {

		float width, height;

		// Target decode size in pixels: pads with the 768 check get 180x240 dp, other pads 140x160
		// dp, and phones 140x130 dp.
		if (BookShelfLogic.getInstance().isPad()) {
			if (BookShelfLogic.getInstance().isPad768()) {
				width = (float) dip2px(HBApplication.getAppContext(), 180);
				height = (float) dip2px(HBApplication.getAppContext(), 240);
			} else {
				width = (float) dip2px(HBApplication.getAppContext(), 140);
				height = (float) dip2px(HBApplication.getAppContext(), 160);
			}
		} else {
			width = (float) dip2px(HBApplication.getAppContext(), 140);
			height = (float) dip2px(HBApplication.getAppContext(), 130);
		}

		if (getView() != null) {

			// Hides every slot before filling, so a shorter result leaves no covers from an
			// earlier period. Covers use INVISIBLE and keep their space; badges use GONE.
			for (int i = 0; i < FAVORITE_BOOK_ID.length; i++) {
				ImageView iv = (ImageView) getView().findViewById(
						FAVORITE_BOOK_ID[i]);
				if (iv != null) {
					iv.setVisibility(View.INVISIBLE);
				}
				ImageView ivpdf = (ImageView) getView().findViewById(
						FAVORITE_BOOK_PDF_ID[i]);
				if (ivpdf != null)
					ivpdf.setVisibility(View.GONE);

				ImageView ivvideo = (ImageView) getView().findViewById(
						FAVORITE_BOOK_VIDEO_ID[i]);

				if (ivvideo != null)
					ivvideo.setVisibility(View.GONE);
			}

			View noDataView = getView().findViewById(
					R.id.report_books_empty);
			View dataView = getView().findViewById(
					R.id.report_books_layout);

			if (c == null || c.isClosed()) {
				return;
			}

			// An empty cursor shows the empty view and stops there, so all five slots stay hidden.
			if (c.getCount() > 0) {
				noDataView.setVisibility(View.INVISIBLE);
				dataView.setVisibility(View.VISIBLE);
			} else {
				noDataView.setVisibility(View.VISIBLE);
				dataView.setVisibility(View.INVISIBLE);
				return;
			}

			c.moveToFirst();

			String url = null;
			String bookId = null;
			int columnUrl = c.getColumnIndex("bookCoverHugeURL");
			int columnBookId = c.getColumnIndex("bookId");
			int columnMultiMedia = c.getColumnIndex("multiMedia");
			// A missing multiMedia column, or any value other than "1", counts as not multimedia.
			int MultiMedia = -1;
			do {
				url = c.getString(columnUrl);
				bookId = c.getString(columnBookId);
				if (columnMultiMedia > -1) {
					String mm = c.getString(columnMultiMedia);
					if ("1".equals(mm)) {
						MultiMedia = 1;
					} else {
						MultiMedia = 0;
					}
				} else {
					MultiMedia = 0;
				}
				ImageView iv;
				Log.e(TAG, "url:" + url + " bookId:" + bookId);
				// Only the first five rows have a slot; later rows are still read but leave the
				// screen unchanged.
				if (c.getPosition() < FAVORITE_BOOK_ID.length) {
					iv = (ImageView) getView().findViewById(
							FAVORITE_BOOK_ID[c.getPosition()]);
					if (iv != null) {
						iv.setVisibility(View.VISIBLE);
						iv.setOnClickListener(getBookClickListener(bookId));
						ImageLoader.getInstance(getActivity()).DisplayImage(
								url, iv, new float[] { width, height });
					}

					ImageView iv_pdf = (ImageView) getView().findViewById(
							FAVORITE_BOOK_PDF_ID[c.getPosition()]);

					ImageView iv_video = (ImageView) getView().findViewById(
							FAVORITE_BOOK_VIDEO_ID[c.getPosition()]);

					// Badges change only when both badge views exist. Multimedia rows show the
					// video badge; otherwise the PDF badge shows only when isPDFFormat accepts the
					// format, and rows that are neither get no badge.
					if (iv_pdf != null && iv_video != null) {
						String categoryId = c.getString(c
								.getColumnIndex("categoryId"));
						String format = c.getString(c
								.getColumnIndex("format"));
						if (MultiMedia == 1) {
							iv_pdf.setVisibility(View.GONE);
							iv_video.setVisibility(View.VISIBLE);
						} else {
							if (BookShelfLogic.getInstance().isPDFFormat(format)) {
								iv_pdf.setVisibility(View.VISIBLE);
								iv_video.setVisibility(View.GONE);

							} else {
								iv_pdf.setVisibility(View.GONE);
								iv_video.setVisibility(View.GONE);
							}
						}
					}
				}
			} while (c.moveToNext());
		}
	}

	private View.OnClickListener getBookClickListener(final String bookId) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookShelfLogic.getInstance()
						.openBookRecord(bookId, "-1", -1, -1.0, getActivity(),
								BookLogic.BookSelfType.Personal_Lover);
			}
		};
	}

	/**
	 * Returns how many favourite rows to request: 5 on pads and 3 on phones, which stays within
	 * the five slots.
	 */
	private int getNumberId() {

		int number = 3;
		if (BookShelfLogic.getInstance().isPad()) {
			number = 5;
		} else {
			number = 3;// for mobile
		}
		return number;
	}

	/**
	 * Public so a caller can switch period. restartLoader drops the previous query for this id, so
	 * each call replaces the shown favourites with a fresh load.
	 */
	public void refresh(String period) {
		int number = getNumberId();
		Bundle args = new Bundle();
		args.putString(PERIOD_ID, period);
		args.putString(NUMBER_ID, String.valueOf(number));
		getLoaderManager().restartLoader(FAVORITE_LOADER_ID, args, this);

		// Notify child view
		FavoriteTypeFragment f = (FavoriteTypeFragment) getChildFragmentManager()
				.findFragmentByTag(FavoriteTypeFragment.TAG);
		// Children are found by the tags setView gave them. One that is not attached yet is
		// skipped, and it will load on its own.
		if (f != null) {
			f.refresh();
		}

		OtherRecodFragment of = (OtherRecodFragment) getChildFragmentManager()
				.findFragmentByTag(OtherRecodFragment.TAG);
		if (of != null) {
			of.refresh();
		}
	}

	// start report
	private void setSelected(String period) {
		// Clears all three buttons first so exactly one is highlighted, whichever period was shown
		// before.
		View monthBtn = getView().findViewById(R.id.report_btn_month);
		View weekBtn = getView().findViewById(R.id.report_btn_week);
		View allBtn = getView().findViewById(R.id.report_btn_all);

		monthBtn.setSelected(false);
		weekBtn.setSelected(false);
		allBtn.setSelected(false);

		if (period.equals("1")) {
			weekBtn.setSelected(true);
		} else if (period.equals("0")) {
			monthBtn.setSelected(true);
		} else {
			allBtn.setSelected(true);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_btn_all:
			// The period is stored before refresh because OtherRecodFragment.refresh takes no
			// argument and reads it from PersonalLogic.getLastReportPeriod, so the child needs the
			// new value already saved.
			PersonalLogic.getInstance().setLastReportPeriod("-1");
			refresh("-1");
			setSelected("-1");
			break;
		case R.id.report_btn_month:
			PersonalLogic.getInstance().setLastReportPeriod("0");
			refresh("0");
			setSelected("0");
			break;
		case R.id.report_btn_week:
			PersonalLogic.getInstance().setLastReportPeriod("1");
			refresh("1");
			setSelected("1");
			break;
		default:
			break;
		}
	}

	public static Fragment newInstance() {
		return new MyReportFragment();
	}

	/**
	 * init
	 */
	private void setView() {
		// Reuses children already held under their tags, so no duplicates are stacked into the
		// same containers.
		Fragment favoriteFragment = getChildFragmentManager()
				.findFragmentByTag(FavoriteTypeFragment.TAG);
		Fragment otherFragment = getChildFragmentManager().findFragmentByTag(
				OtherRecodFragment.TAG);

		if (favoriteFragment == null)
			favoriteFragment = FavoriteTypeFragment.newInstance();

		if (otherFragment == null)
			otherFragment = OtherRecodFragment.newInstance();

		replaceFragment(R.id.report_favorite_layout, favoriteFragment,
				FavoriteTypeFragment.TAG);
		replaceFragment(R.id.report_other_layout, otherFragment,
				OtherRecodFragment.TAG);
	}

	/**
	 * replace Fragment
	 */
	private void replaceFragment(int id, Fragment fragment, String tag) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(id, fragment, tag);
		ft.commit();
		// Makes each replace take effect at once, so refresh can find the children by tag right
		// after setView.
		getChildFragmentManager().executePendingTransactions();
	}

	protected static int dip2px(Context c, float dpValue) {
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest. Example: 140 dp at density 1.5 gives
		// 210.5, cast to 210; 130 dp at density 1.33 gives 173.4, cast to 173.
		return (int) (dpValue * scale + 0.5f);
	}

}
