package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Rect;
import android.widget.TextView;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.widget.ListView;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message shows as a notification that opens its book; the message centre lists the account's messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void notificationOpensTheBookAndTheMessageCentreListsIt() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = com.cyvoria.eReader.manager.SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> com.cyvoria.eReader.business.logic.BookLogic.getInstance().getBookInfo(user, "900202") != null));

		assertTrue(until(() -> !com.cyvoria.eReader.manager.UserPreferencesManager.getInstance().getPushSyncTime(user).isEmpty()));
		Thread.sleep(1500); // the message is newer than the last push-list sync
		// the push server sends the account's message; the device hands it to the app's messaging service
		Map<String, String> data = backend.BackendStandIn.push("reader@test.example", "6001");
		MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(data).build());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		for (Notification x : shadowOf(nm).getAllNotifications()) if (x.contentIntent != null) n = x;
		assertNotNull(n);

		// the user taps it: the home screen opens the book's info page
		Activity home = StartApp.start(shadowOf(n.contentIntent).getSavedIntent());
		Intent next = null;
		for (int i = 0; i < 120 && next == null; i++) { // other screens the start opens are passed by
			idle(Duration.ofMillis(250));
			Intent started = shadowOf(home).getNextStartedActivity();
			if (started != null && started.getComponent() != null && started.getComponent().getClassName().endsWith("SeriesBookInfoActivityV5")) next = started;
		}
		assertNotNull(next);
		Activity info = StartApp.start(next);
		assertTrue(until(() -> StartApp.texts(info).contains("Market Days")));
		info.finish();

		// the message centre (Settings) lists the message after the push list is fetched
		backend.BackendStandIn.push("reader@test.example", "6002"); // and a second message
		BackgroundTest.bookListAlarmGoesOff(); // the app's update brings the account's messages
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		assertTrue(until(() -> StartApp.tipClosed(main)));
		SettingsPagesTest.touchAt(main.getCurrentContentFragment().getView().findViewById(R.id.rl_push_msg_center));
		assertTrue(StartApp.texts(main).toString(), until(() -> {
			View v = main.findViewById(R.id.pushItemListView);
			return v != null && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == 2
					&& StartApp.texts(main).contains("New in your shelf");
		}));
		// the home screen the notification opened, with no login since, counts the two unread messages in its header
		TextView badge = home.findViewById(R.id.notify_push_msg_count_TxV);
		assertTrue(until(() -> badge.isShown() && "2".contentEquals(badge.getText())));

		// the centre covers the settings under the header: back and title in its top bar, 全部刪除 at the bar's end (clear of the header's 選單), the list under the bar above the footer
		NotifyMessageFragment centre = MemberJoinsTest.fragment(main, NotifyMessageFragment.class);
		StartApp.screenshot(main, "message-centre");
		Rect back = SettingsPagesTest.coversWithBack(main, centre.getView(), "訊息中心");
		View deleteAll = centre.getView().findViewById(R.id.btDeleteAll);
		Rect d = SettingsPagesTest.at(deleteAll), title = SettingsPagesTest.at(centre.getView().findViewById(R.id.fragment_header_title));
		assertTrue(d + " " + back, StartApp.wholeWords(deleteAll).contains("全部刪除") && d.left >= title.right && d.top < back.bottom && d.bottom > back.top
				&& !Rect.intersects(d, SettingsPagesTest.at(main.findViewById(R.id.main_header_menu_btn))));
		Rect list = SettingsPagesTest.at(main.findViewById(R.id.pushItemListView)), footer = SettingsPagesTest.at(main.findViewById(R.id.main_footer_layout));
		assertTrue(list + " " + footer, list.top >= back.bottom && list.bottom <= footer.top);
		// a touch on 全部刪除 asks to clear every message; the user cancels
		MemberJoinsTest.touch(main.getWindow().getDecorView(), d);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask != null && ask.isShowing() && "是否要清空所有訊息".contentEquals(((TextView) ask.findViewById(R.id.custom_alert_title)).getText()));
		ask.findViewById(R.id.custom_button_cancel).performClick();
		idle(Duration.ofSeconds(1));

		// each row shows its title, time and delete picture in the list; a touch on the message shows its content, a touch on that opens the book's page
		ListView rows = main.findViewById(R.id.pushItemListView);
		View window = main.getWindow().getDecorView(), row = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View r = rows.getChildAt(i);
			if ("New in your shelf".contentEquals(((TextView) r.findViewById(R.id.push_list_title_tv)).getText())) row = r;
			for (int id : new int[] {R.id.push_list_title_tv, R.id.push_list_time_tv, R.id.ivDelete}) assertTrue(list.contains(SearchTest.shownWhole(r.findViewById(id))));
			assertTrue(((android.widget.ImageView) r.findViewById(R.id.ivDelete)).getDrawable() != null && ((TextView) r.findViewById(R.id.push_list_time_tv)).length() > 0);
		}
		View body = row.findViewById(R.id.push_list_content_li);
		MemberJoinsTest.touch(window, SearchTest.shownWhole(row.findViewById(R.id.push_list_title_tv)));
		assertTrue(until(() -> body.isShown() && body.getHeight() >= body.getMinimumHeight() && !body.isLayoutRequested()));
		assertTrue(list.contains(SearchTest.shownWhole(body)) && StartApp.wholeWords(row.findViewById(R.id.push_list_content)).contains("Market Days is ready to read."));
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		MemberJoinsTest.touch(window, SearchTest.shownWhole(body));
		Intent opened = HomeMorePagesTest.started(main);
		assertTrue(String.valueOf(opened), opened != null && opened.getComponent().getClassName().endsWith("SeriesBookInfoActivityV5") && opened.toUri(0).contains("900202"));
		// its delete picture deletes that message alone
		MemberJoinsTest.touch(window, SearchTest.shownWhole(row.findViewById(R.id.ivDelete)));
		AccountLoginTest.press(ShadowDialog.getLatestDialog().findViewById(R.id.custom_button_finish));
		assertTrue(until(() -> rows.getAdapter().getCount() == 1 && !StartApp.texts(main).contains("New in your shelf") && StartApp.texts(main).contains("A foggy morning read")));
		SettingsPagesTest.backCloses(main, centre);
	}
}
