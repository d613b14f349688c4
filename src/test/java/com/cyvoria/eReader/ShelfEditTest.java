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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On the bookshelf, the sort panel changes the order of the downloaded books, and a long press then the edit bar deletes the first one. */
@RunWith(RobolectricTestRunner.class)
public class ShelfEditTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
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

		// newest download first ("Market Days") becomes book name, descending ("The Morning Fog")
		main.findViewById(R.id.layout_bookshelf_filter).performClick();
		idle(Duration.ofSeconds(1));
		Thread.sleep(1100); // the panel takes no tap in its first second
		View byName = main.findViewById(R.id.item_sort_by_type2);
		assertEquals("依書名排序", ((TextView) byName.findViewById(R.id.tx_item_sort_by_type2)).getText().toString()); // the row shows its word
		byName.performClick();
		idle(Duration.ofSeconds(3));
		androidx.fragment.app.Fragment shelf = MemberJoinsTest.fragment((androidx.fragment.app.FragmentActivity) main, com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragmentV5.class);
		assertTrue(until(() -> !androidx.loader.app.LoaderManager.getInstance(shelf).hasRunningLoaders())); // the shelf's query has run again in the new order
		assertEquals("依書名排序", ((TextView) main.findViewById(R.id.tv_sort_type)).getText().toString());

		StartApp.firstBookCell(main, R.id.rvBook).performLongClick(); // selects the first book and opens the edit bar
		idle(Duration.ofSeconds(1));
		Thread.sleep(1100); // the edit bar takes no tap in its first second
		TextView delete = main.findViewById(R.id.tx_bookshelf_delete);
		assertEquals("刪除 (1)", delete.getText().toString());
		assertEquals("取消", ((TextView) main.findViewById(R.id.tx_bookshelf_cancel_delete)).getText().toString());
		delete.performClick();
		assertTrue(until(() -> count.getText().toString().equals("共 1 本")));
		assertFalse(DownloadLogic.getInstance().isBookDownloaded("900101"));
		assertTrue(DownloadLogic.getInstance().isBookDownloaded("900202"));
	}
}
