package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.mission.MissionRecordFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.recyclertablayout.RecyclerTabLayout;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logged in as the test account, from the launcher: a mission sign-in (a second one the same day refused), a refused exchange, one made with earlier days' sign-ins (its package's book then no trial, downloaded whole), and both kinds of rows in 兌換紀錄; the member helpers the other member tests share. */
@RunWith(RobolectricTestRunner.class)
public class MemberJoinsTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Runs the main looper until the condition holds (answers come on request threads) or 20 s pass. */

	/** From the launcher, the member logs in through the web login page (as DownloadTest does). */
	static Activity loggedIn() throws InterruptedException {
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900202") != null));
		return main;
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
			for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return type.cast(c);
		}
		return null;
	}

	/** The list's row with the title as it shows, or null. */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.mission_title);
			if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	/** The user taps the list's row with the title when it shows, at the row's middle on the screen. */
	static void tapRow(ListView list, String title) throws InterruptedException {
		assertTrue(title, until(() -> row(list, title) != null));
		Rect r = new Rect();
		assertTrue(title + " on the screen", row(list, title).getGlobalVisibleRect(r) && r.height() > 0);
		touch(list.getRootView(), r);
	}

	/** A finger down and up at the middle of the rect on the window's screen. */
	static void touch(View window, Rect r) {
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
		idle(Duration.ofSeconds(1));
	}

	/** The mission page the tap opened. */
	static Intent opened(Activity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MissionContentActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	/** The user taps the mission page's category tab at its place. */
	static void tapCategory(MissionFragment missions, int pos) {
		Rect r = new Rect();
		ImportReads.find(missions.getView(), RecyclerTabLayout.class).findViewHolderForAdapterPosition(pos).itemView.getGlobalVisibleRect(r);
		touch(missions.getView().getRootView(), r);
	}

	/** The OS hands the app a link (or a shortcut's intent): the activities it starts are started in turn until one of the type shows. */
	static Activity follow(Intent intent, Class<? extends Activity> until) throws InterruptedException {
		Activity top = StartApp.start(intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		for (int i = 0; i < 60 && !until.isInstance(top); i++) {
			idle(Duration.ofMillis(500));
			Thread.sleep(100);
			StartApp.answerDialogs(top);
			Intent next = shadowOf(top).getNextStartedActivity();
			Activity started = next == null ? null : StartApp.start(next);
			if (started != null) top = started;
		}
		return top;
	}

	/** The exchange's question shows on its panel, 取消 and 兌換 side by side under it; the user taps 兌換. */
	static void confirmExchange(MissionFragment missions) {
		DialogFragment ask = StartApp.dialogTitled(missions.getChildFragmentManager(), "確定用 500 點兌換「Story Pass」？");
		assertNotNull(ask);
		AccountLoginTest.press(AccountLoginTest.kollectPanel(ask).findViewById(R.id.kollect_dailog_btn_right));
		assertTrue(!ask.isAdded());
	}

	@Test
	public void missionSignInShowsCountAndMessageAndAnExchangeWithoutPointsIsRefused() throws InterruptedException {
		Activity main = loggedIn();
		main.findViewById(R.id.main_footer_mission_btn).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(until(() -> StartApp.tipClosed(main))); // the mission tip lies over the page
		MissionFragment missions = fragment((FragmentActivity) main, MissionFragment.class);
		assertNotNull(missions);
		ListView list = missions.getView().findViewById(R.id.lv_mission_list);
		assertTrue("each row shows its icon", until(() -> list.getChildCount() > 0 && java.util.stream.IntStream.range(0, list.getChildCount()).allMatch(i -> {
			android.widget.ImageView icon = list.getChildAt(i).findViewById(R.id.mission_img);
			return icon.isShown() && icon.getWidth() > 0 && icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
		})));
		tapRow(list, "Daily sign-in");
		Activity content = StartApp.start(opened(main));
		idle(Duration.ofSeconds(1));
		assertTrue(until(() -> content.findViewById(R.id.mission_activity_action_btn).getVisibility() == View.VISIBLE));
		content.findViewById(R.id.mission_activity_action_btn).performClick();
		assertTrue(StartApp.texts(content).toString(), until(() -> StartApp.texts(content).contains("已簽到 1 次")));
		assertEquals("簽到成功", ShadowToast.getTextOfLatestToast());
		content.findViewById(R.id.mission_activity_action_btn).performClick(); // a second sign-in the same day is refused
		assertTrue(until(() -> "簽到失敗，請稍後再試".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(StartApp.texts(content).contains("已簽到 1 次"));

		// 10 points from one sign-in; the only exchange costs 500
		content.finish();
		idle(Duration.ofSeconds(1));
		tapCategory(missions, 1);
		tapRow(list, "Starter badge");
		opened(main);
		tapCategory(missions, 2);
		assertTrue("the exchange row shows its icon", until(() -> row(list, "Story Pass") != null
				&& ((android.widget.ImageView) row(list, "Story Pass").findViewById(R.id.mission_img)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		tapRow(list, "Story Pass");
		idle(Duration.ofSeconds(1));
		confirmExchange(missions); // the user confirms the exchange
		assertTrue(until(() -> "not enough points".equals(ShadowToast.getTextOfLatestToast())));

		// with the sign-ins of the 49 days before (a test's own call: 500 points in all) the exchange is made
		backend.BackendStandIn.signedInBefore("reader@test.example", 49);
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(BookLogic.getInstance().getBookInfo(user, "900201").getBookIsTrial()); // Story Pass's book, a trial before
		tapRow(list, "Story Pass");
		idle(Duration.ofSeconds(1));
		confirmExchange(missions);
		assertTrue(until(() -> "已兌換「Story Pass」".equals(ShadowToast.getTextOfLatestToast())));
		// the package is the account's at once: its book is no trial, and 下載 on its info page brings the whole book
		assertTrue(until(() -> !BookLogic.getInstance().getBookInfo(user, "900201").getBookIsTrial()));
		StartApp.downloadFromInfo(main, "900201");
		assertTrue(!BookLogic.getInstance().getBookInfo(user, "900201").getBookDownloadedIsTrial());

		// Settings › 兌換紀錄: 點數 lists the sign-ins and the exchange with their points and dates (today's at the list's end, where the user scrolls), 兌換 the exchange alone
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(1));
		main.findViewById(R.id.rl_exchange_record).performClick();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		ListView records = main.findViewById(R.id.lv_record_list);
		assertTrue(StartApp.texts(main).toString(), until(() -> {
			records.setSelection(records.getCount() - 1);
			return StartApp.texts(main).containsAll(java.util.List.of("Sign in", "10", "Story Pass, 7 days", "-500")) && StartApp.texts(main).stream().anyMatch(t -> t.startsWith(today));
		}));
		// the page covers the settings under the header, its strip above the rows, the exchange's row whole above the footer, the first row under the strip
		Rect header = new Rect(), strip = new Rect(), footer = new Rect(), page = new Rect(), r = new Rect();
		main.findViewById(R.id.main_header_layout).getGlobalVisibleRect(header);
		main.findViewById(R.id.mission_recordtype_list).getGlobalVisibleRect(strip);
		main.findViewById(R.id.main_footer_layout).getGlobalVisibleRect(footer);
		View recordPage = fragment((FragmentActivity) main, MissionRecordFragment.class).getView();
		assertTrue(page + " " + strip, recordPage.getBackground() != null && recordPage.getGlobalVisibleRect(page) && page.top == header.bottom && page.bottom == footer.top && strip.top >= header.bottom);
		View pass = (View) AudioTest.withText(records, "Story Pass, 7 days").getParent();
		assertTrue(r + " over " + footer, pass.getGlobalVisibleRect(r) && r.height() == pass.getHeight() && r.top >= strip.bottom && r.bottom <= footer.top);
		records.setSelection(0);
		idle(Duration.ofSeconds(1));
		assertTrue(records.getChildAt(records.getHeaderViewsCount()).getGlobalVisibleRect(r) && r.top >= strip.bottom);
		RecyclerTabLayout tabs = ImportReads.find(main.findViewById(R.id.mission_recordtype_list), RecyclerTabLayout.class);
		tabs.findViewHolderForAdapterPosition(1).itemView.performClick(); // 兌換
		assertTrue(StartApp.texts(main).toString(), until(() -> StartApp.texts(main).contains("Story Pass, 7 days") && !StartApp.texts(main).contains("Sign in")
				&& StartApp.texts(main).stream().anyMatch(t -> t.startsWith(today))));
		// its back control and title lie in its top bar; the third tab (serial numbers) has no records for this account: the empty state says so under the strip
		SettingsPagesTest.coversWithBack((MainActivityV5) main, recordPage, main.getString(R.string.mission_header_btn_record));
		tabs.findViewHolderForAdapterPosition(2).itemView.getGlobalVisibleRect(r);
		touch(main.getWindow().getDecorView(), r);
		View empty = main.findViewById(R.id.rl_record_empty_layout);
		assertTrue(StartApp.texts(main).toString(), until(() -> empty.isShown() && StartApp.wholeWords(empty).contains("尚無紀錄")));
		Rect none = SettingsPagesTest.at(empty);
		assertTrue(none + " " + strip, none.top >= strip.bottom && none.bottom <= footer.top && SettingsPagesTest.at(main.findViewById(R.id.iv_record_empty)).intersect(none));
		SettingsPagesTest.backCloses((MainActivityV5) main, fragment((FragmentActivity) main, MissionRecordFragment.class)); // back returns to the settings
		assertTrue(main.findViewById(R.id.rl_exchange_record).isShown());
	}
}
