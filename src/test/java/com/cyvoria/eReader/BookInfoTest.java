package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A catalogue book's info page: back and share lie in its top bar; the cover, title and buttons show under it; a touch on 簡介 shows the author with the description. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookInfoTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Where v shows on the screen; it must show whole, inside the window. */
	static Rect shownWhole(View v) {
		Rect r = new Rect();
		assertTrue(v.getResources().getResourceEntryName(v.getId()) + " shows whole", v.isShown() && v.getGlobalVisibleRect(r)
				&& r.width() == v.getWidth() && r.height() == v.getHeight() && r.height() > 0);
		return r;
	}

	/** A finger touches v at its place on the screen. */
	static void tap(View v) {
		MemberJoinsTest.touch(v.getRootView(), shownWhole(v));
	}

	/** The user drags the page up by a finger on the book's name until v shows whole (the page scrolls under the top bar). */
	static void scrollUntilWhole(Activity info, View v) {
		View window = info.getWindow().getDecorView();
		Rect r = new Rect();
		for (int i = 0; i < 5 && !(v.getGlobalVisibleRect(r) && r.height() == v.getHeight()); i++) {
			Rect name = shownWhole(info.findViewById(R.id.book_name));
			float x = name.exactCenterX(), y = name.exactCenterY();
			long t = android.os.SystemClock.uptimeMillis();
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
			for (int k = 1; k <= 10; k++) window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * k, android.view.MotionEvent.ACTION_MOVE, x, y - 10 * k, 0));
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, x, y - 100, 0));
			idle(Duration.ofSeconds(1));
		}
		shownWhole(v);
	}

	/** The page's top bar lies at the window's top, and each of the views lies whole in it. */
	static void inTopBar(Activity info, int... ids) {
		Rect bar = shownWhole(info.findViewById(R.id.toolbar));
		assertEquals(0, bar.top);
		for (int id : ids) assertTrue(info.getResources().getResourceEntryName(id), bar.contains(shownWhole(info.findViewById(id))));
	}

	@Test
	public void bookInfoShowsTitleAndAuthor() throws Exception {
		Activity main = launch(Duration.ofSeconds(20), true);
		BookShelfLogic.getInstance().openBookInfo("900201", main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertTrue(StartApp.texts(info).toString(), until(() -> StartApp.texts(info).contains("河邊歌謠"))); // book info comes on the request thread
		assertTrue(until(() -> StartApp.tipClosed(info)));
		StartApp.screenshot(info, "book-info");
		inTopBar(info, R.id.rl_toolbar_back, R.id.fb_share_button); // the guest follows nothing: no follow control
		Rect cover = shownWhole(info.findViewById(R.id.bookcover_viewpager)), name = shownWhole(info.findViewById(R.id.book_name));
		Rect read = shownWhole(info.findViewById(R.id.rl_download_read));
		assertTrue(cover.bottom <= name.top && name.bottom <= read.top); // the cover, then the name, then the buttons
		assertTrue(read.contains(shownWhole(info.findViewById(R.id.btn_download_read))) && read.contains(shownWhole(info.findViewById(R.id.img_download_read))));
		assertTrue(StartApp.wholeWords(info.findViewById(R.id.rl_download_read)).contains("下載"));

		tap(info.findViewById(R.id.rl_description)); // the author shows with the description
		idle(Duration.ofSeconds(1));
		List<String> texts = StartApp.texts(info);
		assertTrue(texts.toString(), texts.contains("Wu Cai"));
		shownWhole(info.findViewById(R.id.description_in_container));
		StartApp.screenshot(info, "book-info-description");

		tap(info.findViewById(R.id.rl_toolbar_back)); // a touch beside the description (it dims the page, bar and all) closes it
		assertEquals(View.GONE, info.findViewById(R.id.description_out_container).getVisibility());
		assertTrue(!info.isFinishing());
		tap(info.findViewById(R.id.rl_toolbar_back)); // then back closes the page
		assertTrue(info.isFinishing());
	}
}
