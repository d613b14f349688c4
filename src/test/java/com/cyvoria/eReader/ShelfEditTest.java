package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On the bookshelf, the sort panel changes the order of the downloaded books, and the tool bar's edit icon opens the edit bar at the foot, with which two books are selected and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ShelfEditTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}


	/** The view's rect on the screen, where it shows with size. */
	private static Rect shownAt(View v) {
		Rect r = new Rect();
		assertTrue(v + " shows", v.isShown() && v.getGlobalVisibleRect(r) && r.width() > 0 && r.height() > 0);
		return r;
	}

	/** The book cells on the shelf's list (header cells are blank: no cover), once the screen has laid them out. */
	private static List<View> bookCells(Activity main) throws InterruptedException {
		androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.rvBook);
		assertTrue(until(() -> !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()));
		List<View> cells = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View cover = list.getChildAt(i).findViewById(R.id.imgBookCover);
			if (cover != null && cover.isShown()) cells.add(list.getChildAt(i));
		}
		return cells;
	}

	@Test
	public void sortReordersTheShelfAndEditDeletesABook() throws Exception {
		backend.BackendStandIn.rent("reader@test.example", "PKG_A", "paid", 30);
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900101") != null));
		for (String book : new String[] {"900101", "900202"}) {
			DownloadLogic.getInstance().startDownload(SystemManager.getInstance().getCurrentUser(), book);
			assertTrue(book, until(() -> DownloadLogic.getInstance().isBookDownloaded(book)));
			Thread.sleep(1100);
		}
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(3));
		TextView count = main.findViewById(R.id.tx_bookshelf_book_count);
		assertEquals("共 2 本", count.getText().toString());
		View list = main.findViewById(R.id.rvBook), strip = ((View) main.findViewById(R.id.bookshelf_content).getParent()).findViewById(R.id.category_list_layout);
		Rect tabs = new Rect(), shown = new Rect(); // the books' list lies under the category strip with height of its own
		assertTrue(strip.getGlobalVisibleRect(tabs) && list.isShown() && list.getGlobalVisibleRect(shown) && shown.top >= tabs.bottom && shown.height() > 0);
		assertTrue(until(() -> StartApp.tipClosed(main))); // the user taps the first-run tip away
		View cell = StartApp.firstBookCell(main, R.id.rvBook), cover = cell.findViewById(R.id.imgBookCover);
		Rect whole = new Rect(); // the first book's cover shows whole in the list, its cell about the cover's height
		assertTrue(cover.getGlobalVisibleRect(whole) && whole.width() == cover.getWidth() && whole.height() == cover.getHeight() && shown.contains(whole) && cell.getHeight() < cover.getHeight() * 5 / 4);

		// the tool bar: the sort label lies in its click target, the edit icon shows, both inside the window over the strip
		View window = main.getWindow().getDecorView(), label = main.findViewById(R.id.tv_sort_type), edit = main.findViewById(R.id.img_bookshelf_edit);
		Rect sortAt = new Rect(), filterAt = new Rect(), editAt = new Rect(), screen = new Rect(0, 0, window.getWidth(), window.getHeight());
		assertTrue(label.getGlobalVisibleRect(sortAt) && main.findViewById(R.id.layout_bookshelf_filter).getGlobalVisibleRect(filterAt) && filterAt.contains(sortAt) && !StartApp.wholeWords(label).isEmpty());
		assertTrue(edit.getGlobalVisibleRect(editAt) && editAt.width() == edit.getWidth() && editAt.height() > 0 && screen.contains(editAt) && editAt.bottom <= tabs.top && sortAt.bottom <= tabs.top);

		// newest download first ("Market Days") becomes book name, descending ("The Morning Fog"): a touch on the sort label opens the panel
		MemberJoinsTest.touch(window, sortAt);
		Thread.sleep(1100); // the panel takes no tap in its first second
		View byName = main.findViewById(R.id.item_sort_by_type2);
		assertEquals("依書名排序", ((TextView) byName.findViewById(R.id.tx_item_sort_by_type2)).getText().toString()); // the row shows its word
		MemberJoinsTest.touch(window, shownAt(byName));
		idle(Duration.ofSeconds(2));
		androidx.fragment.app.Fragment shelf = MemberJoinsTest.fragment((androidx.fragment.app.FragmentActivity) main, com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragmentV5.class);
		assertTrue(until(() -> !androidx.loader.app.LoaderManager.getInstance(shelf).hasRunningLoaders())); // the shelf's query has run again in the new order
		assertEquals("依書名排序", ((TextView) main.findViewById(R.id.tv_sort_type)).getText().toString());

		// a touch on the edit icon opens the edit bar at the foot, above the footer; the two books are touched in turn, then 刪除
		StartApp.firstBookCell(main, R.id.rvBook);
		MemberJoinsTest.touch(window, editAt);
		Thread.sleep(1100); // the edit bar takes no tap in its first second
		TextView delete = main.findViewById(R.id.tx_bookshelf_delete), cancel = main.findViewById(R.id.tx_bookshelf_cancel_delete);
		Rect bar = shownAt((View) delete.getParent()), footer = shownAt(main.findViewById(R.id.main_footer_layout));
		assertTrue(bar.bottom == footer.top && bar.height() < screen.height() / 8 && bar.contains(shownAt(delete)) && bar.contains(shownAt(cancel)));
		assertEquals("[取消]", StartApp.wholeWords(cancel).toString());
		assertFalse(delete.isEnabled()); // nothing selected yet
		List<View> cells = bookCells(main);
		assertEquals(2, cells.size());
		for (View c : cells) MemberJoinsTest.touch(window, shownAt(c.findViewById(R.id.imgBookCover)));
		assertEquals("刪除 (2)", delete.getText().toString());
		assertTrue(delete.isEnabled());
		MemberJoinsTest.touch(window, shownAt(delete));
		assertTrue(until(() -> !DownloadLogic.getInstance().isBookDownloaded("900101") && !DownloadLogic.getInstance().isBookDownloaded("900202")));
		assertTrue(until(() -> !list.isShown())); // the emptied shelf hides its list (its loader leaves the count as it was)
		assertFalse(delete.isShown()); // the bar has closed
	}
}
