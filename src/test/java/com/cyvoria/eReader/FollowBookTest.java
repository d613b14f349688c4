package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member follows a package book by a touch on the follow control in its info page's top bar; the follow list brings it back; a second tap stops following; its 導讀 tab shows the book's guide. */
@RunWith(RobolectricTestRunner.class)
public class FollowBookTest {

	private static final String ISBN = "9780000900101";

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void followAndUnfollowFromTheBookInfoPage() throws Exception {
		Activity main = launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> UserPreferencesManager.getInstance().getMissionAuthToken(user) != null
				&& BookLogic.getInstance().getBookInfo(user, "900101") != null)); // the book is listed before the user taps it
		BookShelfLogic.getInstance().openBookInfo("900101", main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertTrue(until(() -> StartApp.texts(info).contains("The Morning Fog")));
		assertTrue(until(() -> StartApp.tipClosed(info)));
		BookInfoTest.inTopBar(info, R.id.rl_toolbar_back, R.id.imgFavor, R.id.fb_share_button); // back, follow and share in the page's top bar

		// the user drags the cover a little and lets go on the same book; the follow control still answers
		androidx.recyclerview.widget.RecyclerView pager = info.findViewById(R.id.bookcover_viewpager);
		Rect cover = SearchTest.shownWhole(pager);
		View window = info.getWindow().getDecorView();
		float x = cover.exactCenterX(), y = cover.exactCenterY();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 10; k++) window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * k, MotionEvent.ACTION_MOVE, x - 8 * k, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x - 80, y, 0));
		assertTrue(until(() -> pager.getScrollState() == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE)); // the cover has settled
		BookInfoTest.tap(info.findViewById(R.id.imgFavor));
		assertTrue(until(() -> BookLogic.getInstance().checkBooOrder(ISBN)));

		// another device: the follow list the server keeps brings the follow back
		BookDBManager.getInst().deleteAllSubscription(user);
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(user);
		SyncDataLogic.getInstance().getFavorite(new GetFavoriteParam(user, token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN()));
		assertTrue(until(() -> BookLogic.getInstance().checkBooOrder(ISBN)));

		idle(Duration.ofSeconds(3)); // the follow message closes
		BookInfoTest.tap(info.findViewById(R.id.imgFavor));
		assertTrue(until(() -> !BookLogic.getInstance().checkBooOrder(ISBN)));

		// the member's account has no package (a trial account): its 導讀 tab shows the book's guide under the tabs
		View guideTab = info.findViewById(R.id.btn_guide);
		assertTrue(until(guideTab::isShown));
		BookInfoTest.tap(guideTab);
		View guide = info.findViewById(R.id.rv_guide);
		BookInfoTest.scrollUntilWhole(info, guide);
		assertTrue(StartApp.texts(info).toString(), until(() -> StartApp.texts(info).contains("A slow, atmospheric start: read it in one sitting.")));
	}

	/** The user follows or stops following a book (by its info page's follow control); whether it is followed then. */
	private static void toggleFollow(Activity main, String book, String isbn) throws InterruptedException {
		boolean was = BookLogic.getInstance().checkBooOrder(isbn);
		BookShelfLogic.getInstance().openBookInfo(book, main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertTrue(until(() -> StartApp.tipClosed(info) && info.findViewById(R.id.imgFavor).isShown()));
		BookInfoTest.tap(info.findViewById(R.id.imgFavor));
		assertTrue(until(() -> BookLogic.getInstance().checkBooOrder(isbn) != was));
		info.finish();
		StartApp.ended(info);
	}

	/** The book covers a list shows. */
	private static int covers(android.view.ViewGroup list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.imgBookCover) != null && list.getChildAt(i).isShown()) n++;
		return n;
	}

	/** A member follows two books; the home's 我的追蹤 更多 page lists both, and drops the one the user stops following while it is open. */
	@Test
	public void theFollowedPageShowsAFollowStoppedMeanwhile() throws Exception {
		MainActivityV5 main = StartApp.loginAs("member@test.example", "member-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> UserPreferencesManager.getInstance().getMissionAuthToken(user) != null
				&& BookLogic.getInstance().getBookInfo(user, "900102") != null && StartApp.tipClosed(main)));
		toggleFollow(main, "900101", "9780000900101");
		toggleFollow(main, "900102", "9780000900102");
		for (androidx.fragment.app.Fragment f : main.getCurrentContentFragment().getChildFragmentManager().getFragments()) { // the user scrolls the follow module up to the middle of the screen
			View m = f instanceof com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5 ? f.requireView() : null;
			if (m == null) continue;
			assertTrue(until(() -> m.findViewById(R.id.txMore).isShown()));
			m.requestRectangleOnScreen(new android.graphics.Rect(0, 0, m.getWidth(), m.getHeight() + main.getWindow().getDecorView().getHeight() / 2), true);
		}
		View page = HomeMorePagesTest.openMore(main, main.getString(R.string.mainpage_module_followed)).requireView();
		androidx.recyclerview.widget.RecyclerView books = page.findViewById(R.id.rvBookMain);
		assertTrue(until(() -> covers(books) == 2));
		toggleFollow(main, "900101", "9780000900101"); // the user stops following one (the page stays open under the info page)
		assertTrue(until(() -> covers(books) == 1));
	}
}
