package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Header SEARCH: a title in the keyword cloud or a word of a catalogue title (English or Chinese) finds that book, whose row opens it; a word no title holds finds none. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The view that takes a touch or draws at (x, y) on top of the others under root (the last child lies on top), or null. */
	static View topmostAt(View v, int x, int y) {
		Rect r = new Rect();
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View hit = topmostAt(((ViewGroup) v).getChildAt(i), x, y);
				if (hit != null) return hit;
			}
		}
		return !(v instanceof ViewGroup) || v.getBackground() != null || v.isClickable() ? v : null;
	}

	/** The view shows whole inside its window with nothing over its middle; its place on the screen. */
	static Rect shownWhole(View v) {
		Rect r = new Rect();
		assertTrue(v + " shows whole", v.isShown() && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight() && r.height() > 0 && r.width() > 0);
		View window = v.getRootView();
		assertTrue(v + " inside the window " + r, r.left >= 0 && r.top >= 0 && r.right <= window.getWidth() && r.bottom <= window.getHeight());
		View top = topmostAt(window, r.centerX(), r.centerY());
		for (View p = top; p != v; p = (View) p.getParent()) {
			assertTrue("nothing over " + v + ": " + top, p.getParent() instanceof View);
		}
		return r;
	}

	/** A page's root covers the whole window, opaque. */
	static void coversTheWindow(View page) {
		Rect r = new Rect();
		View window = page.getRootView();
		assertTrue(page.getGlobalVisibleRect(r));
		assertEquals(new Rect(0, 0, window.getWidth(), window.getHeight()), r);
		assertEquals(0xFF, ((ColorDrawable) page.getBackground()).getAlpha());
	}

	/** The user types the words and touches the search button at its place; the new result rows, once they came (the list's header left out). */
	private static ListAdapter search(View page, String words) throws InterruptedException {
		((EditText) page.findViewById(R.id.search_keyword)).setText(words);
		assertTrue(page.findViewById(R.id.search).isEnabled());
		return touchFor(page, page.findViewById(R.id.search));
	}

	/** The user touches the control at its place; the new result rows, once they came. */
	private static ListAdapter touchFor(View page, View control) throws InterruptedException {
		CursorAdapter rows = (CursorAdapter) ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.search_result)).getAdapter()).getWrappedAdapter();
		Cursor before = rows.getCursor();
		MemberJoinsTest.touch(page.getRootView(), shownWhole(control));
		assertTrue(until(() -> rows.getCursor() != before && rows.getCursor() != null)); // the answer comes on the request thread
		idle(Duration.ofMillis(500)); // the list lays out its rows
		return rows;
	}

	private static SearchFragmentV5 searchPage(MainActivityV5 main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SearchFragmentV5) return (SearchFragmentV5) f;
		}
		return null;
	}

	@Test
	public void searchFindsACatalogueBookByATitleWordOnly() throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		assertTrue(until(() -> StartApp.tipClosed(main)));
		View window = main.getWindow().getDecorView();
		MemberJoinsTest.touch(window, shownWhole(main.findViewById(R.id.main_header_search_btn)));
		idle(Duration.ofSeconds(1));
		View page = searchPage(main).requireView();
		coversTheWindow(page);
		// the top bar: the field, its clear button and the search button (disabled while the field is empty) lie side by side
		Rect field = shownWhole(page.findViewById(R.id.search_keyword));
		Rect clear = shownWhole(page.findViewById(R.id.search_clear));
		Rect button = shownWhole(page.findViewById(R.id.search));
		assertTrue(field.right <= clear.left && clear.right <= button.left && field.top < window.getHeight() / 4);
		assertTrue(field.width() > window.getWidth() / 2);
		assertTrue(!page.findViewById(R.id.search).isEnabled());
		shownWhole(page.findViewById(R.id.imgLocalSearch));
		ViewFlipper shown = page.findViewById(R.id.search_flipper);
		assertTrue(shown.getHeight() > window.getHeight() / 2);
		// the keyword cloud shows the catalogue's titles; a touch on one searches for it and lists its book
		ViewGroup cloud = page.findViewById(R.id.search_fl);
		assertTrue(until(() -> AudioTest.withText(cloud, "河邊歌謠") != null && !cloud.isLayoutRequested()));
		assertEquals(1, touchFor(page, AudioTest.withText(cloud, "河邊歌謠")).getCount());
		assertEquals("河邊歌謠", ((EditText) page.findViewById(R.id.search_keyword)).getText().toString());
		assertEquals("河邊歌謠", ((TextView) ((ListView) page.findViewById(R.id.search_result)).getChildAt(1).findViewById(R.id.item_list_name)).getText().toString());

		ListAdapter found = search(page, "Fog");
		assertEquals(1, found.getCount());
		assertEquals(0, shown.getDisplayedChild());
		ListView list = page.findViewById(R.id.search_result);
		View row = list.getChildAt(1); // under the 1px header
		assertEquals("The Morning Fog", ((TextView) row.findViewById(R.id.item_list_name)).getText().toString());
		shownWhole(row.findViewById(R.id.item_list_name));
		shownWhole(row.findViewById(R.id.item_book_img));
		shownWhole(page.findViewById(R.id.search_title));
		// a Chinese word goes to the server as the app sends it (unencoded UTF-8) and finds the book with it in its title
		ListAdapter chinese = search(page, "河邊");
		assertEquals(1, chinese.getCount());
		assertEquals("河邊歌謠", ((TextView) list.getChildAt(1).findViewById(R.id.item_list_name)).getText().toString());

		assertEquals(0, search(page, "Zeppelin").getCount());
		assertEquals(2, shown.getDisplayedChild());
		shownWhole(page.findViewById(R.id.search_empty_message));

		// the clear button empties the field; the found row opens the book's page
		MemberJoinsTest.touch(window, shownWhole(page.findViewById(R.id.search_clear)));
		assertEquals("", ((EditText) page.findViewById(R.id.search_keyword)).getText().toString());
		search(page, "Fog");
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		MemberJoinsTest.touch(window, shownWhole(list.getChildAt(1).findViewById(R.id.item_list_base_front)));
		idle(Duration.ofSeconds(2));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertNotNull("the row opens the book's page", opened);
		assertEquals("零售", ((TextView) list.getChildAt(1).findViewById(R.id.item_list_state)).getText().toString()); // a retail book for the guest: its page in the store
		assertEquals("https://www.bookshop.example/book/900101", opened.getStringExtra("bookStoreAddress"));

		// the back key closes the page: the home shows again
		main.getOnBackPressedDispatcher().onBackPressed();
		idle(Duration.ofSeconds(1));
		assertNull(searchPage(main));
		shownWhole(main.findViewById(R.id.main_header_search_btn));
	}
}
