package com.cyvoria.eReader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvoria.eReader.util.DownloadUtil;
import com.cyvoria.eReader.util.LogUtil;

/**
 * Hears the system DownloadManager's ACTION_DOWNLOAD_COMPLETE for the downloads of DownloadUtil and
 * logs how each one ended (a DownloadManager.STATUS_* value).
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = DownloadBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		LogUtil.i(TAG, "download " + id + " finished, status " + DownloadUtil.queryDownloadStatusById(id));
	}
}
