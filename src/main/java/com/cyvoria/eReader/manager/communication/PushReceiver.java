/*
 * Handles every delivered broadcast alike, ignoring the intent, by calling syncPushlist(false) on
 * the SyncDataLogic singleton.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SyncDataLogic.getInstance().syncPushlist(false);
	}
}
