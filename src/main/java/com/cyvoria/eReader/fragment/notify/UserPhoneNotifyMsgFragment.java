/*
 * Shows two lists, downloads and push messages, together with a count for each. The data comes
 * from four CursorLoaders started together in init. onCreateView reads the pad flag and the title
 * strings before findView and init run. onLoadFinished swaps the list cursors into the adapters
 * and reads the "count" column of each count cursor to update button labels and download
 * visibility. The download button toggles its list unless the count is "0", and any other click
 * pops the back stack.
 */
package com.cyvoria.eReader.fragment.notify;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.DownloadListCursorAdapter;
import com.cyvoria.eReader.adapter.PushListCursorAdapter;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

@Deprecated
public class UserPhoneNotifyMsgFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final int MonitorDownload = 1;
	private static final int MonitorPushMessage = 2;
	private static final int MonitorDownloadCount = 3;
	private static final int MonitorPushMessageCount = 4;
	
	private LinearLayout rootLayout;
	private boolean isPad;
	
	private LinearLayout pushList_Layout, downloadList_Layout;
	private Button pushMsg_Btn, downloadMsg_Btn, notify_leave_Btn;
	/**
	 * Counts are kept as the strings read from the cursor. They stay "" until the first count
	 * load, so the "0" checks are false before then.
	 */
	private String downloadCount = "";
	private String pushMessageCount = "";
	
	private PushListCursorAdapter pushListCursorAdapter;
	private DownloadListCursorAdapter downloadListCursorAdapter;
	
	private String notity_download_title_Str;
	private String notity_push_message_title_Str;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// 共用 Layout
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_user_phone_notify_msg, null);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Read once here and passed to DownloadListCursorAdapter in init.
		isPad = SystemManager.getInstance().isPad();
		
		notity_download_title_Str = getString(R.string.notity_download_title);
		notity_push_message_title_Str = getString(R.string.notity_push_message_title);
		
		findView();
		
		init();
				
		return rootLayout;
	}
	
	private void findView() {
		downloadMsg_Btn = (Button) rootLayout.findViewById(R.id.downloadMsg_Btn);
		pushMsg_Btn = (Button) rootLayout.findViewById(R.id.pushMsg_Btn);
		notify_leave_Btn = (Button) rootLayout.findViewById(R.id.notify_leave_Btn);
		downloadList_Layout = (LinearLayout) rootLayout.findViewById(R.id.downloadList_Layout);
		pushList_Layout = (LinearLayout) rootLayout.findViewById(R.id.pushList_Layout);
	}

	private void init() {
		downloadMsg_Btn.setOnClickListener(this);
		notify_leave_Btn.setOnClickListener(this);
		
		// Both adapters start with no cursor until onLoadFinished swaps one in.
		downloadListCursorAdapter = new DownloadListCursorAdapter(getActivity(), null, 1, isPad);
		pushListCursorAdapter = new PushListCursorAdapter(getActivity(), null, 2);
		
		// Starts the loaders for ids 1 to 4; onCreateLoader decides which DownloadLogic query each
		// id gets.
		getLoaderManager().initLoader(MonitorDownload, null, this);
		getLoaderManager().initLoader(MonitorPushMessage, null, this);
		getLoaderManager().initLoader(MonitorDownloadCount, null, this);
		getLoaderManager().initLoader(MonitorPushMessageCount, null, this);
	}

	@Override
	public void onClick(View v) {
		if (v == downloadMsg_Btn) {
			// With a count of "0" the list is always hidden; otherwise each tap flips it. Example:
			// count "3" and the list is VISIBLE, so a tap sets GONE and the next tap sets VISIBLE
			// again.
			if ("0".equals(downloadCount)) {
				downloadList_Layout.setVisibility(View.GONE);
			}
			else {
				int visibility = downloadList_Layout.getVisibility();
				if (visibility == View.GONE) {
					downloadList_Layout.setVisibility(View.VISIBLE);
				}
				else {
					downloadList_Layout.setVisibility(View.GONE);
				}
			}
			
		}
		else {
			// pushMsg_Btn never gets this listener, so only notify_leave_Btn reaches this branch.
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int type, Bundle args) {
		CursorLoader loader = null;
		
		switch (type) {
		case MonitorDownload:
			loader = DownloadLogic.getInstance().getMonitorDownloadingCursorLoader(getActivity());
			break;

		case MonitorPushMessage:
			loader = DownloadLogic.getInstance().getMonitorPushMessageCursorLoader(getActivity());
			break;
		
		case MonitorDownloadCount:
			loader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(getActivity());
			break;
			
		case MonitorPushMessageCount:
			loader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
			break;
		}
		
		if (loader != null) {
			// Content changes are delivered at most once per second for every loader here.
			loader.setUpdateThrottle(1000);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// moveToFirst gates the count cases. List cursors are swapped into the adapters even when
		// empty. It also puts the count cursors on their only row before
		// "count" is read.
		if (cursor != null && (loader.getId() == MonitorDownload || loader.getId() == MonitorPushMessage || cursor.moveToFirst())) {
			switch (loader.getId()) {
			case MonitorDownload:
				downloadListCursorAdapter.swapCursor(cursor);
				break;
				
			case MonitorPushMessage:
				pushListCursorAdapter.swapCursor(cursor);
				break;
			
			case MonitorDownloadCount:
				// Reads the first row that moveToFirst selected above.
				downloadCount = cursor.getString(cursor.getColumnIndex("count"));
				// A count of "0" hides both the button and the list and drops the number from the
				// label; otherwise a count of "2" gives the label "<title> (2)" and shows both.
				if ("0".equals(downloadCount)) {
					downloadMsg_Btn.setVisibility(View.GONE);
					downloadList_Layout.setVisibility(View.GONE);
					downloadMsg_Btn.setText(notity_download_title_Str);
				}
				else {
					downloadMsg_Btn.setVisibility(View.VISIBLE);
					downloadList_Layout.setVisibility(View.VISIBLE);
					downloadMsg_Btn.setText(notity_download_title_Str + " (" + downloadCount + ")");
				}
				break;
				
			case MonitorPushMessageCount:
				pushMessageCount = cursor.getString(cursor.getColumnIndex("count"));
				// Unlike the download count, this label always shows the number, even when it is
				// "0", and the button's visibility is never changed.
				pushMsg_Btn.setText(notity_push_message_title_Str + " (" + pushMessageCount + ")");
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The count loaders have no adapter holding their cursor, so only the two list ids need
		// their cursor released.
		switch (loader.getId()) {
			case MonitorDownload:
				if (downloadListCursorAdapter != null) {
					downloadListCursorAdapter.swapCursor(null);
				}
				break;
				
			case MonitorPushMessage:
				if (pushListCursorAdapter != null) {
					pushListCursorAdapter.swapCursor(null);
				}
				break;
		}
	}

}
