/*
 * Shows how reading time splits across up to four book categories, as a pie chart with four legend
 * rows. onCreateView builds the chart over the renderer and series made in init and hides the
 * legend rows. onViewCreated then calls refresh, which restarts a loader with the last report
 * period and a count of "4". When the cursor arrives, onLoadFinished refills the shared series and
 * renderer from the first four rows, shows one legend row per slice with its name and percentage,
 * and repaints the chart. onLoaderReset empties the series and renderer again.
 */
package com.cyvoria.eReader.fragment.personal;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.util.Locale;

public class FavoriteTypeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "FavoriteTypeFragment";

	/**
	 * The series and renderer are created once in init and handed to the chart view, so later
	 * changes to them, followed by repaint, update that same chart.
	 */
	private CategorySeries mSeries;
	private DefaultRenderer mRenderer;
	private GraphicalView mChartView;

	/**
	 * Single loader id, so each refresh replaces the previous query instead of adding another.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * Bundle keys that carry values from refresh to onCreateLoader.
	 */
	private static final String ID_PERIOD = "id_period";
	private static final String ID_NUMBER = "id_number";


	public static Fragment newInstance() {
		return new FavoriteTypeFragment();
	}

	public FavoriteTypeFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view;
		// Picks a separate layout for one device model. Both layouts must hold the pie_chart
		// container and the four pie_layout rows with their title and number views, since later
		// code looks them up by id.
		if (!SystemManager.getInstance().isASUS_CZ1000()) {
			view = inflater.inflate(R.layout.fragment_favorite_type, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_favorite_type_cz1000, container, false);
		}

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.pie_chart);
		// init must run before the chart is created, because getPieChartView receives mSeries and
		// mRenderer.
		init();
		mChartView = ChartFactory.getPieChartView(view.getContext(), mSeries, mRenderer);
		layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Legend rows start hidden and are shown only for slices that are actually loaded.
		initVisiable(view);
		return view;
	}

	private void init() {
		mRenderer = new DefaultRenderer();
		mSeries = new CategorySeries("");
		// Zoom, pan, legend and slice labels are all turned off; the layout's own legend rows
		// carry the names and percentages instead.
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setInScroll(true);
		mRenderer.setExternalZoomEnabled(false);

		mRenderer.setPanEnabled(false);
		mRenderer.setShowLegend(false);
		mRenderer.setStartAngle(270);
		mRenderer.setShowLabels(false);

		// The title is slightly smaller on pads (18 dp) than elsewhere (20 dp), converted to
		// pixels by dpToPx.
		if (BookShelfLogic.getInstance().isPad()) {
			mRenderer.setChartTitleTextSize(dpToPx(18));
		} else {
			mRenderer.setChartTitleTextSize(dpToPx(20));
		}
		mRenderer.setChartTitle("書籍類型");
	}

	/**
	 * Needs an attached activity, because it reads that activity's display metrics; for example,
	 * 20 dp on a density-2.0 screen gives 40 px.
	 */
	private float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refresh();
	}

	/**
	 * Runs on view creation and may be called again later; exceptions from the loader manager are
	 * printed rather than thrown.
	 */
	public void refresh() {
		Bundle bundle = new Bundle();
		String lastReportPeriod = PersonalLogic.getInstance().getLastReportPeriod();
		// The count "4" is passed as a string, and onCreateLoader forwards it with the period to
		// BookShelfLogic.
		bundle.putString(ID_NUMBER, "4");
		bundle.putString(ID_PERIOD, lastReportPeriod);
		Log.v(TAG, "number:4" + "," + "period:" + lastReportPeriod);
		try {
			LoaderManager.getInstance(this).restartLoader(LOADER_ID, bundle, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String period = bundle.getString(ID_PERIOD);
		String number = bundle.getString(ID_NUMBER);

		return BookShelfLogic.getInstance().getFavoriteTypeLoader(period, number);
	}

	private void initVisiable(View view) {
		view.findViewById(R.id.pie_layout1).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout2).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout3).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout4).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or closed cursor leaves the previous chart and legend untouched.
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		initVisiable(getView());
		Log.v(TAG, "onLoadFinished");
		String readTime;
		mSeries.clear();
		mRenderer.removeAllRenderers();
		if (cursor != null && !cursor.isClosed()) {
			TextView valueText = null;
			TextView title = null;
			View mPieLayout = null;
			float length1 = 0;
			float length2 = 0;
			float length3 = 0;

			Log.v(TAG, "onLoadFinished count:" + cursor.getCount());
			long total = 0;
			// Column indexes are looked up once, and both passes read rows through them.
			int timeIndex = cursor.getColumnIndex("readTimeSec");
			int nameIndex = cursor.getColumnIndex("name");
			// Sum the read time of the first four categories
			while (cursor.moveToNext()) {
				if (cursor.isClosed()) {
					break;
				}
				// Rows past the fourth are skipped in both passes, so each percentage is relative
				// to the first four rows only.
				if (cursor.getPosition() >= 4) {
					break;
				}
				try {
					total = total + cursor.getLong(timeIndex);
				} catch (NumberFormatException e) {
					total = total + 0;
				}
			}
			// Rewinds to before the first row so the second pass starts again at position 0.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (cursor.isClosed()) {
					break;
				}
				if (cursor.getPosition() >= 4) {
					break;
				}
				SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
				String name = cursor.getString(nameIndex);
				long readTimeLong;
				try {
					readTimeLong = cursor.getLong(timeIndex);
				} catch (NumberFormatException e) {
					readTimeLong = 0;
				}
				Log.v(TAG, "name:" + name + " ," + "readTime:" + readTimeLong + " ," + "total " + total);
				// A row equal to the total shows "100"; otherwise it shows its share to one
				// decimal, e.g. 300 of 500 seconds gives "60.0". When the total is 0, each row
				// also equals it and shows "100".
				if (readTimeLong == total) {
					readTime = "100";
				} else {
					readTime = String.format(Locale.US, "%.1f", ((readTimeLong * 100.0f) / total));
				}
				switch (cursor.getPosition()) {
					case 0:
						mPieLayout = getView().findViewById(R.id.pie_layout1);
						renderer.setColor(Color.argb(255, 94, 193, 216));
						title = (TextView) getView().findViewById(R.id.pie_title1);
						valueText = (TextView) getView().findViewById(R.id.pie_number1);
						mPieLayout.setVisibility(View.VISIBLE);
						length1 = Float.parseFloat(readTime);
						break;
					case 1:
						mPieLayout = getView().findViewById(R.id.pie_layout2);
						renderer.setColor(Color.argb(255, 255, 125, 151));
						title = (TextView) getView().findViewById(R.id.pie_title2);
						valueText = (TextView) getView().findViewById(R.id.pie_number2);
						mPieLayout.setVisibility(View.VISIBLE);
						length2 = Float.parseFloat(readTime);
						// With exactly two rows, the second label is 100 minus the first, so the
						// two labels sum to 100, e.g. "66.7" and "33.3".
						if (cursor.getCount() == 2) {
							readTime = String.format(Locale.US, "%.1f", (100 - length1));
						}
						break;
					case 2:
						mPieLayout = getView().findViewById(R.id.pie_layout3);
						renderer.setColor(Color.argb(255, 251, 187, 89));
						title = (TextView) getView().findViewById(R.id.pie_title3);
						valueText = (TextView) getView().findViewById(R.id.pie_number3);
						mPieLayout.setVisibility(View.VISIBLE);
						length3 = Float.parseFloat(readTime);
						// With exactly three rows, the third label is the remainder, e.g. three
						// equal times give 33.3, 33.3 and 33.4.
						if (cursor.getCount() == 3) {
							readTime = String.format(Locale.US, "%.1f", (100 - length1 - length2));
						}
						break;
					case 3:
						mPieLayout = getView().findViewById(R.id.pie_layout4);
						renderer.setColor(Color.argb(255, 123, 190, 85));
						title = (TextView) getView().findViewById(R.id.pie_title4);
						valueText = (TextView) getView().findViewById(R.id.pie_number4);
						mPieLayout.setVisibility(View.VISIBLE);
						// The fourth label is always the remainder of 100 after the first three,
						// which absorbs their rounding.
						readTime = String.format(Locale.US, "%.1f", (100 - length1 - length2 - length3));
						break;
					default:
						break;
				}
				if (title != null) {
					title.setText(name);
				}
				if (valueText != null) {
					valueText.setText(readTime);
				}

				// Slices get running names because chart labels are hidden. Each slice's value is
				// its raw seconds, and the pie itself works out the proportions.
				mSeries.add("Series " + (mSeries.getItemCount() + 1), readTimeLong);
				mRenderer.addSeriesRenderer(renderer);
				// A label that parses to zero is replaced by the remainder of 100 after the
				// earlier rows (at position 0 it stays "0.0"). The loop then ends, so later rows
				// are neither shown nor added to the chart.
				if (Float.parseFloat(readTime) == 0) {

					switch (cursor.getPosition()) {
						case 1:
							readTime = String.format(Locale.US, "%.1f", (100 - length1));
							break;
						case 2:
							readTime = String.format(Locale.US, "%.1f", (100 - length1 - length2));
							break;
						case 3:
							readTime = String.format(Locale.US, "%.1f", (100 - length1 - length2 - length3));
							break;
					}

					if (valueText != null) {
						valueText.setText(readTime);
					}
					break;
				}
			}
		}
		// Repaints after refilling, even when no rows were read.
		mChartView.repaint();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing slices and colors makes the chart draw empty once the loader's data is
		// released.
		mSeries.clear();
		mRenderer.removeAllRenderers();
		mChartView.repaint();
	}


}
