package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvoria.eReader.StartApp.until;
import java.util.List;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings, opened from the footer: a toggle, the storage and notify pages, "update book list" (the 18+ password: AdultCategoryGateTest); the helpers that check a page over the main screen. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the member's download first: the app's singletons keep a login and its downloads within one JVM
public class SettingsPagesTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The user taps the footer's Settings button. */
	static MainActivityV5 openSettings() {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		assertTrue(main.getCurrentContentFragment() instanceof SettingFragmentV5);
		return main;
	}

	/** The page the row opened, resumed and laid out on the screen. */
	static <T extends Fragment> T opened(MainActivityV5 main, int row, Class<T> page) {
		main.findViewById(row).performClick();
		idle(Duration.ofSeconds(2));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f) && f.isResumed()) {
				assertTrue(f.getView().isShown() && f.getView().getHeight() > 0);
				return page.cast(f);
			}
		}
		throw new AssertionError(page.getSimpleName() + " not shown");
	}

	/** Where the view shows on the screen: shown, with a size. */
	static Rect at(View v) {
		Rect r = new Rect();
		assertTrue(v + " shows", v.isShown() && v.getGlobalVisibleRect(r) && r.width() > 0 && r.height() > 0);
		return r;
	}

	/** The user scrolls the view into sight, then touches it at its place. */
	static void touchAt(View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		idle(Duration.ofMillis(500));
		MemberJoinsTest.touch(v.getRootView(), at(v));
	}

	/** A finger down and up at the view's place, with no wait after it (for what shows only a moment). */
	static void fingerOn(View v) {
		Rect r = at(v);
		long t = android.os.SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
	}

	/** The user touches the settings row at its place; the page it opened, resumed and laid out. */
	static <T extends Fragment> T touched(MainActivityV5 main, int row, Class<T> page) {
		touchAt(main.findViewById(row));
		idle(Duration.ofSeconds(1));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f) && f.isResumed()) return page.cast(f);
		}
		throw new AssertionError(page.getSimpleName() + " not opened");
	}

	/**
	 * The page covers what lies under it between the header and the footer (opaque, taking touches),
	 * its back control shows its picture at its top left and the title shows whole beside it; the
	 * back control's place.
	 */
	static Rect coversWithBack(MainActivityV5 main, View page, String title) {
		View cover = page.getBackground() != null ? page : ((ViewGroup) page).getChildAt(0); // a root the code sizes gives its room as padding
		Rect header = at(main.findViewById(R.id.main_header_layout)), footer = at(main.findViewById(R.id.main_footer_layout)), c = at(cover);
		assertTrue(c + " between " + header + " and " + footer, cover.getBackground() instanceof ColorDrawable && ((ColorDrawable) cover.getBackground()).getAlpha() == 255
				&& cover.isClickable() && c.top == header.bottom && c.bottom == footer.top && c.left == 0 && c.right == main.getWindow().getDecorView().getWidth());
		View back = page.findViewById(R.id.btGoBack);
		Rect b = at(back), t = at(page.findViewById(R.id.fragment_header_title));
		ImageView picture = ImportReads.find(back, ImageView.class);
		assertTrue("back shows its picture", picture != null && picture.getDrawable() != null && at(picture).intersect(b));
		assertTrue(b + " " + t, StartApp.wholeWords(page.findViewById(R.id.fragment_header_title)).contains(title)
				&& b.top >= c.top && b.left == c.left && t.left >= b.right && t.top < b.bottom && t.bottom > b.top);
		return b;
	}

	/** The user touches the page's back control: the page is gone, what lay under it shows. */
	static void backCloses(MainActivityV5 main, Fragment page) {
		MemberJoinsTest.touch(main.getWindow().getDecorView(), at(page.getView().findViewById(R.id.btGoBack)));
		idle(Duration.ofSeconds(1));
		assertTrue(page.getClass().getSimpleName() + " closed", !page.isAdded());
	}

	@Test
	public void ePaperToggleChangesItsSetting() {
		MainActivityV5 main = openSettings();
		assertTrue(StartApp.texts(main).contains(main.getString(R.string.layouts_setting_epaper_mode)));
		boolean before = UserPreferencesManager.getInstance().getPrefEPaperMode();
		main.findViewById(R.id.btn_click_epaper_mode).performClick();
		idle(Duration.ofSeconds(1));
		assertEquals(!before, UserPreferencesManager.getInstance().getPrefEPaperMode());
		assertEquals(before, UserPreferencesManager.getInstance().getPrefPageTurningAnimation());
	}

	@Test
	public void booksDeletedByPeriodOnTheStoragePage() throws Exception {
		backend.BackendStandIn.rent("reader@test.example", "PKG_A", "paid", 30);
		MainActivityV5 main = StartApp.loginAs("reader@test.example", "reader-pass");
		String book = "900102"; // a PDF in PKG_A
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), book) != null));
		BookShelfLogic.getInstance().openBookInfo(book, main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		android.app.Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		View download = info.findViewById(R.id.rl_download_read);
		assertTrue(until(download::isShown));
		download.performClick();
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded(book)));
		info.finish();
		idle(Duration.ofSeconds(1));
		// the catalogue's books are a few KB, which the page rounds to 0 MB (and greys); this one is sized as a real book
		android.content.ContentValues sized = new android.content.ContentValues();
		sized.put("fileSize", String.valueOf(6 * 1048576));
		assertEquals(1, main.getContentResolver().update(com.cyvoria.eReader.db.provider.BookDBProvider.URI_BookDownloaded, sized, "bookId = ?", new String[] {book}));
		assertTrue(until(() -> StartApp.tipClosed(main)));
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));

		PersonalAreaStorageLimitFragment storage = touched(main, R.id.rl_memory_management, PersonalAreaStorageLimitFragment.class);
		View page = storage.getView();
		Rect cover = at(((ViewGroup) page).getChildAt(0));
		coversWithBack(main, page, "空間管理");
		// one row per period, each with its label, its size and its mark, lying in the page once scrolled to
		int[][] rows = {{R.id.delete_all, R.id.tv_all, R.id.tv_all_size}, {R.id.delete_one_week, R.id.tv_one_week, R.id.tv_one_week_size},
				{R.id.delete_one_month, R.id.tv_one_month, R.id.tv_one_month_size}, {R.id.delete_three_month, R.id.tv_three_month, R.id.tv_three_month_size},
				{R.id.delete_one_year, R.id.tv_one_year, R.id.tv_one_year_size}};
		String[] labels = {"全部書籍", "一週前未閱讀書籍", "一個月前未閱讀書籍", "三個月前未閱讀書籍", "一年前未閱讀書籍"};
		assertTrue(until(() -> ((TextView) page.findViewById(R.id.tv_all_size)).getText().toString().startsWith("約")));
		for (int i = 0; i < rows.length; i++) {
			View row = page.findViewById(rows[i][0]);
			row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
			idle(Duration.ofMillis(300));
			Rect r = at(row), label = at(page.findViewById(rows[i][1])), size = at(page.findViewById(rows[i][2]));
			ImageView mark = ImportReads.find(row, ImageView.class);
			assertTrue(labels[i] + " " + r, r.height() == row.getHeight() && r.top >= cover.top + 1 && r.bottom <= cover.bottom && r.height() >= 40
					&& StartApp.wholeWords(row).containsAll(List.of(labels[i], ((TextView) page.findViewById(rows[i][2])).getText().toString()))
					&& r.contains(label) && r.contains(size) && label.right <= size.left && size.right <= at(mark).left && r.contains(at(mark)));
		}
		View article = page.findViewById(R.id.delete_article);
		article.requestRectangleOnScreen(new Rect(0, 0, article.getWidth(), article.getHeight()), true);
		idle(Duration.ofMillis(300));
		assertTrue(at(article).contains(at(page.findViewById(R.id.tv_article))) && StartApp.wholeWords(article).contains("全部文章"));

		// the book was just read: nothing is a week unread, so that row is greyed and a touch on it asks nothing
		Dialog before = ShadowDialog.getLatestDialog();
		touchAt(page.findViewById(R.id.delete_one_week));
		assertEquals(before, ShadowDialog.getLatestDialog());
		// a touch on 全部書籍 asks to delete every book, with its size; 是 deletes the book
		String size = ((TextView) page.findViewById(R.id.tv_all_size)).getText().toString();
		assertEquals("約6MB", size);
		touchAt(page.findViewById(R.id.delete_all));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask != null && ask != before && ask.isShowing());
		assertEquals("您要清除全部書籍 (" + size + ")?", ((TextView) ask.findViewById(R.id.custom_alert_title)).getText().toString());
		ask.findViewById(R.id.custom_button_finish).performClick();
		assertTrue(until(() -> !DownloadLogic.getInstance().isBookDownloaded(book)));
		assertTrue(until(() -> "約0MB".contentEquals(((TextView) page.findViewById(R.id.tv_all_size)).getText())));
		backCloses(main, storage);
	}

	@Test
	public void notifyManagementPageShowsItsSwitches() throws InterruptedException {
		MainActivityV5 main = openSettings();
		assertTrue(until(() -> StartApp.tipClosed(main)));
		NotifyManagementFragment notify = touched(main, R.id.rl_notify_management, NotifyManagementFragment.class);
		Rect back = coversWithBack(main, notify.getView(), main.getString(R.string.setting_page_notify_management));
		// the three switches lie under the page's top bar, each showing its word; a touch on one flips its setting
		int[] switches = {R.id.btn_notify_audio_statusbar, R.id.btn_notify_discount, R.id.btn_notify_unread};
		for (int id : switches) {
			Rect r = at(notify.getView().findViewById(id));
			assertTrue(r + " under " + back, r.top >= back.bottom && r.height() == notify.getView().findViewById(id).getHeight() && !StartApp.wholeWords(notify.getView().findViewById(id)).isEmpty());
		}
		boolean unread = UserPreferencesManager.getInstance().getIsNotifyUnread();
		touchAt(notify.getView().findViewById(R.id.btn_notify_unread));
		assertEquals(!unread, UserPreferencesManager.getInstance().getIsNotifyUnread());
		backCloses(main, notify);
		assertTrue(main.getCurrentContentFragment() instanceof SettingFragmentV5 && main.findViewById(R.id.rl_notify_management).isShown());
	}

	@Test
	public void updateBookListReactsToATap() {
		MainActivityV5 main = openSettings();
		View spinner = main.findViewById(R.id.iv_update_booklist);
		assertNotEquals(View.VISIBLE, spinner.getVisibility());
		main.findViewById(R.id.rl_update_booklist).performClick();
		idle(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNotNull(spinner.getAnimation());
	}
}
