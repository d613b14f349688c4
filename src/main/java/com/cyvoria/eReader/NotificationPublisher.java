/*
 * Receives scheduled broadcasts and turns them into notifications that open MainActivityV5,
 * passing the type as an extra. The int extra NOTIFICATION_ID serves as both the type and the
 * notification id, so a later broadcast of the same type replaces the notification already shown.
 * The unread-books type takes its text from a count in the book database and shows nothing when
 * that count is zero.
 */
package com.cyvoria.eReader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.Formatter;

public class NotificationPublisher extends BroadcastReceiver {
	public static String ALERT_DATA_TYPE_NOT_LOGIN_USER = "content://calendar/calendar_alerts/not_login_user";
	public static String ALERT_DATA_TYPE_UNREAD_BOOKS = "content://calendar/calendar_alerts/unread_books";
	public static String ALERT_DATA_TYPE_WORLD_BOOK_DAY = "content://calendar/calendar_alerts/world_book_day";

	public static String NOTIFICATION_ID = "notification_id";
	public static String NOTIFICATION_TITLE = "notification_title";
	public static String NOTIFICATION_CONTENT = "notification_content";
	public static final int NOTIFICATION_TYPE_NOT_LOGIN_USER = 0;
	public static final int NOTIFICATION_TYPE_UNREAD_BOOKS = 1;
	public static final int NOTIFICATION_TYPE_WORLD_BOOK_DAY = 3;
	/**
	 * This is the request code for every PendingIntent built here and is never set in this class;
	 * with FLAG_CANCEL_CURRENT, each new broadcast cancels the previous pending intent.
	 */
	public static int requestCode;

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing extra gives 0, which is NOTIFICATION_TYPE_NOT_LOGIN_USER.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		if (id == NOTIFICATION_TYPE_WORLD_BOOK_DAY) {
			UserPreferencesManager.getInstance().setNotificationDiaIsNotified(true);
		}

		String title = intent.getStringExtra(NOTIFICATION_TITLE);
		String content = intent.getStringExtra(NOTIFICATION_CONTENT);

		// A missing or empty title falls back to a fixed app name, and missing content becomes
		// empty text.
		if (title == null || title.length() == 0) {
			title = "HamiBook";
		}
		if (content == null || content.length() == 0) {
			content = "";
		}

		Intent iMain = new Intent();

		iMain.setClass(HBApplication.getAppContext(), MainActivityV5.class);
		iMain.putExtra("notification_type", "" + id);
		PendingIntent pi = PendingIntent.getActivity(HBApplication.getAppContext(), requestCode, iMain, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) HBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (id == NOTIFICATION_TYPE_UNREAD_BOOKS) {
			int unreadBookCount = getUnreadBookCount();
			if (unreadBookCount == 0) {
				return;
			}

			StringBuilder stringBuilder = new StringBuilder();
			Formatter objformatter = new Formatter(stringBuilder);
			// This fills the localized template with the count, for example 4 unread books.
			objformatter.format(context.getString(R.string.notify_message_unread_book_content), unreadBookCount);
			objformatter.close();

			title = context.getString(R.string.notify_message_unread_book_title);
			content = stringBuilder.toString();
		}

		setNotificationChannel(nm, title);
		Notification notification = SyncDataLogic.getInstance().getNotification(HBApplication.getAppContext(), pi, title, content);
		if (notification != null) {
			// Plain assignment replaces any flags that getNotification set, leaving only
			// auto-cancel.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);
		}
	}

	private void setNotificationChannel(NotificationManager notificationManager, String title) {
		if (null == notificationManager) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The title doubles as the channel id, so each distinct title gets its own channel;
			// creating an id that already exists does not add a second channel.
			String channelId = title;
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel notificationChannel = new NotificationChannel(channelId, "personal notification control", importance);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * Counts rows whose lastReadTime is null or "0"; the values "0", null and "5000" give 2. If
	 * the column is missing, every row reads as "" and none is counted. The cursor is closed
	 * whenever it is non-null.
	 */
	private int getUnreadBookCount() {
		int bk_count = 0;
		Cursor cs = BookDBManager.getInst().getUnreadDownloadedBook("-1", "-1",
				"false", "0");
		if (cs != null && cs.getCount() > 0) {

			int lastReadTimeIndex = cs.getColumnIndex("lastReadTime");
			cs.moveToFirst();
			do {
				String read_date = "";
				if(lastReadTimeIndex!=-1){
					read_date = cs.getString(lastReadTimeIndex);
				}
				if (read_date == null) {
					read_date = "0";
				}
				if (read_date.equals("0")) {
					bk_count++;
				}

			} while (cs.moveToNext());
			cs.close();
		} else if (cs != null) {
			cs.close();
		}

		return bk_count;
	}
}
