/*
 * Responds to any broadcast it receives by starting a book-list sync, but only while a user is
 * logged in. The intent's contents are not read.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;

/**
 * BackgroundService 每 8 小時的鬧鐘：登入中且有網路時更新書單。
 */
public class ServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PersonalLogic.getInstance().isLogin()) {
			SyncDataLogic.getInstance().syncBookList(context, false);
		}
	}
}
