/*
 * Shows four reading statistics for the stored report period: book count, chapter count, total
 * reading time and average time per chapter. refresh reads the period from PersonalLogic and
 * restarts the loader. onLoadFinished reads the first row, and setNumber formats the values into
 * four text views. refresh runs once the view exists, and again whenever the parent asks for it.
 */
package com.cyvoria.eReader.fragment.personal;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.Formatter;

public class OtherRecodFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public final static String TAG = OtherRecodFragment.class.getSimpleName();

	private final static int LOADER_ID = 1;

	private static final String ID_PERIOD = "id_period";

	public static Fragment newInstance() {
		return new OtherRecodFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_other_record, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts only after the view exists, because onLoadFinished writes into it through
		// getView().
		refresh();
	}

	public void refresh() {
		Bundle bd = new Bundle();
		String pid = PersonalLogic.getInstance().getLastReportPeriod();
		bd.putString(ID_PERIOD, pid);
		Log.v(TAG, "period:" + pid);
		try {
			// A failure to restart the loader is only printed, and the numbers on screen stay as
			// they were.
			getLoaderManager().restartLoader(LOADER_ID, bd, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader id:" + id);
		String pid = args.getString(ID_PERIOD);
		return BookShelfLogic.getInstance().getOtherRecordLoader(pid);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "onLoadFinished");

		// All four values start at zero, so an empty cursor or a missing column shows 0 and 00:00
		// rather than leaving the old figures.
		if (cursor != null && !cursor.isClosed()) {
			int totalBooks = 0, totalChapter = 0;
			long totalTime = 0, chapterAvg = 0;

			if (cursor.moveToFirst()) {
				// If reading a column throws, values already read are kept and the rest stay zero;
				// setNumber is still called.
				try {
					int columnBookNum = cursor.getColumnIndex("bookNum");
					int columnChapterNum = cursor.getColumnIndex("chapterNum");
					int columnTotalTime = cursor.getColumnIndex("readTimeSec");
					int columnAvgTime = cursor.getColumnIndex("averageTimeSec");
					if (columnBookNum != -1) {
						totalBooks = cursor.getInt(columnBookNum);
					}
					if (columnChapterNum != -1) {
						totalChapter = cursor.getInt(columnChapterNum);
					}

					if (columnTotalTime != -1) {
						totalTime = cursor.getLong(columnTotalTime);
					}

					if (columnAvgTime != -1) {
						chapterAvg = cursor.getLong(columnAvgTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			SystemManager.dbgLog(TAG, "totalBook:" + totalBooks
					+ ",totalChapter:" + totalChapter + ",totalTime:"
					+ totalTime + ",chapterAvg:" + chapterAvg);

			setNumber(totalBooks, totalChapter, totalTime, chapterAvg);
		}
	}

	private void setNumber(int bookNum, int chapterNum, long readTimeSec,
			long averageTimeSec) {

		TextView vBook = (TextView) getView().findViewById(R.id.other_book_number);
		TextView vChapter = (TextView) getView().findViewById(R.id.other_chapter_number);
		
		TextView vReadTime = (TextView) getView().findViewById(R.id.other_book_time_number);
		TextView vAverageTime = (TextView) getView().findViewById(R.id.other_chapter_time_number);
		
		vBook.setText(String.valueOf(bookNum));
		vChapter.setText(String.valueOf(chapterNum));
		
		// The caps keep the formatted text bounded: the total caps at 9,999,999 hours and 0
		// minutes, and the average at 9,999,999 minutes and 0 seconds.
		if (readTimeSec > 35999996400L) {
			readTimeSec = 35999996400L;
		}
		if (averageTimeSec > 599999940L) {
			averageTimeSec = 599999940L;
		}
		
		StringBuilder sb1 = new StringBuilder();
		Formatter formatter = new Formatter(sb1);
		// Total time as hours:minutes. Example: 3725 s gives 3725/3600 = 1 and 3725/60 % 60 = 2,
		// so "01:02". Hours are not wrapped at 24.
		formatter.format("%02d:%02d", readTimeSec / 3600, readTimeSec / 60 % 60);
		formatter.close();
		String totalTime = sb1.toString();

		StringBuilder sb2 = new StringBuilder();
		Formatter formatter2 = new Formatter(sb2);
		// Average time as minutes'seconds". Example: 125 s gives 125/60 = 2 and 125 % 60 = 5, so
		// 02'05".
		formatter2.format("%02d'%02d\"", averageTimeSec / 60, averageTimeSec % 60);
		formatter2.close();
		String avgTime = sb2.toString();

		vReadTime.setText(totalTime);
		vAverageTime.setText(avgTime);
	}

	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
