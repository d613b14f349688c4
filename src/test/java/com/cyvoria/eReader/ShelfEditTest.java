package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.GraphicsMode;

/** On the bookshelf, the downloaded books' category strip shows their categories and a category picked in the full category list filters the covers; the sort panel changes the order of the downloaded books, and the tool bar's edit icon opens the edit bar at the foot, with which two books are selected and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // words and covers are measured and drawn as shown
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

	/** The colours of the covers the shelf's list shows (each one's upper middle), once laid out. */
	private static List<Integer> covers(View list) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount() && !list.isLayoutRequested(); i++) {
			View cover = ((ViewGroup) list).getChildAt(i).findViewById(R.id.imgBookCover);
			if (cover == null || !cover.isShown()) continue;
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			cover.draw(new android.graphics.Canvas(b));
			out.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 4));
		}
		return out;
	}

	/** The view in v that shows the word, or null. */
	private static View word(View v, String w) {
		if (v instanceof TextView && w.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = word(((ViewGroup) v).getChildAt(i), w);
			if (f != null) return f;
		}
		return null;
	}

	/** The row shows whole in the panel (nothing over it), at least 48dp high, with its word and the views given inside it; its place. */
	private static Rect rowIn(Rect panel, View row, View... inside) {
		Rect r = SearchTest.shownWhole(row);
		assertTrue(r + " in " + panel, panel.contains(r) && r.height() >= 48 * row.getResources().getDisplayMetrics().density && !StartApp.wholeWords(row).isEmpty());
		for (View v : inside) assertTrue(r.contains(shownAt(v)));
		return r;
	}

	/** The user opens the header's shelf drop-down (a touch on the title, if not open); the row holding the shelf's name. */
	private static View shelfRow(Activity main, String name) {
		ViewGroup shelves = main.findViewById(R.id.shelf_list_view);
		if (shelves == null || !shelves.isShown()) MemberJoinsTest.touch(main.getWindow().getDecorView(), shownAt(main.findViewById(R.id.main_header_title_layout)));
		shelves = main.findViewById(R.id.shelf_list_view);
		for (int i = 0; i < shelves.getChildCount(); i++) {
			if (StartApp.wholeWords(shelves.getChildAt(i)).contains(name)) return shelves.getChildAt(i).findViewById(R.id.main_container);
		}
		throw new AssertionError("no shelf " + name);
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
		until(() -> "共 2 本".equals(count.getText().toString())); // the shelf's query runs off the main thread
		assertEquals("共 2 本", count.getText().toString());
		View list = main.findViewById(R.id.rvBook), all = main.findViewById(R.id.img_category_all);
		assertTrue(until(() -> StartApp.tipClosed(main))); // the user taps the first-run tip away
		assertTrue(until(() -> all.isShown())); // the strip of the downloads' categories shows under the tool bar, 全部分類's picture at its end, the books' list under it with height of its own
		Rect tabs = shownAt(main.findViewById(R.id.bookshelf_toolbar_container)), strip = shownAt(main.findViewById(R.id.rl_category_list_layout)), allAt = SearchTest.shownWhole(all), shown = new Rect();
		assertTrue(list.isShown() && list.getGlobalVisibleRect(shown) && strip.top >= tabs.bottom && shown.top >= strip.bottom && shown.height() > 0 && strip.contains(allAt) && allAt.right == strip.right);
		assertEquals(List.of("全部書籍", "Fiction", "Business"), StartApp.wholeWords(main.findViewById(R.id.category_list_layout)));
		View cell = StartApp.firstBookCell(main, R.id.rvBook), cover = cell.findViewById(R.id.imgBookCover);
		Rect whole = new Rect(); // the first book's cover shows whole in the list, its cell about the cover's height
		assertTrue(cover.getGlobalVisibleRect(whole) && whole.width() == cover.getWidth() && whole.height() == cover.getHeight() && shown.contains(whole) && cell.getHeight() < cover.getHeight() * 5 / 4);

		// the tool bar: the sort label lies in its click target, the edit icon shows, both inside the window in the tool bar
		View window = main.getWindow().getDecorView(), label = main.findViewById(R.id.tv_sort_type), edit = main.findViewById(R.id.img_bookshelf_edit);
		Rect sortAt = new Rect(), filterAt = new Rect(), editAt = new Rect(), screen = new Rect(0, 0, window.getWidth(), window.getHeight());
		assertTrue(label.getGlobalVisibleRect(sortAt) && main.findViewById(R.id.layout_bookshelf_filter).getGlobalVisibleRect(filterAt) && filterAt.contains(sortAt) && !StartApp.wholeWords(label).isEmpty());
		assertTrue(edit.getGlobalVisibleRect(editAt) && editAt.width() == edit.getWidth() && editAt.height() > 0 && screen.contains(editAt) && tabs.contains(editAt) && tabs.contains(sortAt));

		// a touch on 全部分類's picture opens the full category list; a touch on Business there leaves only its book's cover (Market Days'); a touch on the strip's 全部書籍 shows both again
		MemberJoinsTest.touch(window, allAt);
		View grid = main.findViewById(R.id.category_list);
		assertTrue(until(() -> grid.isShown() && word(grid, "Business") != null));
		MemberJoinsTest.touch(window, SearchTest.shownWhole(word(grid, "Business")));
		assertTrue(until(() -> !grid.isShown() && covers(list).equals(List.of(0xFF8A3AA5))));
		MemberJoinsTest.touch(window, SearchTest.shownWhole(word(main.findViewById(R.id.category_list_layout), "全部書籍")));
		assertTrue(until(() -> covers(list).size() == 2 && covers(list).containsAll(List.of(0xFF8A3AA5, 0xFF3A6EA5))));

		// newest download first ("Market Days") becomes book name, descending ("The Morning Fog"): a touch on the sort label opens the panel
		MemberJoinsTest.touch(window, sortAt);
		Thread.sleep(1100); // the panel takes no tap in its first second
		View byName = main.findViewById(R.id.item_sort_by_type2), panel = (View) byName.getParent().getParent();
		Rect box = shownAt(panel), foot = shownAt(main.findViewById(R.id.main_footer_layout)); // an opaque panel under the tool bar, its rows whole in it, the current order's with its mark
		assertTrue(box + " " + tabs, box.top == tabs.bottom && box.bottom <= foot.top && ((android.graphics.drawable.ColorDrawable) panel.getBackground()).getAlpha() == 255);
		assertTrue(rowIn(box, main.findViewById(R.id.item_sort_by_type1), main.findViewById(R.id.img_item_sort_by_type1)).bottom <= rowIn(box, byName).top);
		assertEquals(List.of("依書名排序"), StartApp.wholeWords(byName)); // the row shows its word
		rowIn(box, main.findViewById(R.id.item_sort_by_type3));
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

		// a touch on the header's title opens the shelves' drop-down, opaque under the header, the current shelf's row marked; a touch on 下載紀錄 picks that shelf
		View history = shelfRow(main, "下載紀錄"), shelves = main.findViewById(R.id.shelf_list_view), drop = (View) shelves.getParent().getParent();
		Rect page = shownAt(drop);
		assertTrue(page.top == shownAt(main.findViewById(R.id.main_header_layout)).bottom && page.bottom <= shownAt(main.findViewById(R.id.main_footer_layout)).top && ((android.graphics.drawable.ColorDrawable) drop.getBackground()).getAlpha() == 255);
		assertEquals(0xFFF4F4F4, ((android.graphics.drawable.ColorDrawable) shelfRow(main, "已下載").getBackground()).getColor());
		for (int i = 0; i < 3; i++) { // the rows that fit (the list scrolls) show whole, each holding both its words
			View row = ((ViewGroup) shelves).getChildAt(i).findViewById(R.id.main_container);
			rowIn(page, row, row.findViewById(R.id.tv_shelf_name), row.findViewById(R.id.tv_shelf_contents));
		}
		MemberJoinsTest.touch(window, SearchTest.shownWhole(history));
		assertEquals("1", com.cyvoria.eReader.manager.UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
		assertFalse(shelves.isShown());

		// once the shelf shows the downloads (fetched from the server), the user leaves it and comes back: its categories' strip shows, 全部分類's picture at its end; a touch on it opens the full category list
		StartApp.firstBookCell(main, R.id.rvBook);
		MemberJoinsTest.touch(window, SearchTest.shownWhole(shelfRow(main, "已下載")));
		MemberJoinsTest.touch(window, SearchTest.shownWhole(shelfRow(main, "下載紀錄")));
		View stripWords = main.findViewById(R.id.category_list_layout);
		assertTrue(until(() -> { // the strip shows at once, the shelf's categories once its query (off the main thread) has run: the user waits for them beside 全部書籍
			List<String> words = new ArrayList<>();
			StartApp.collect(stripWords, words);
			return all.isShown() && words.size() > 1;
		}));
		allAt = SearchTest.shownWhole(all);
		strip = shownAt(main.findViewById(R.id.rl_category_list_layout));
		assertTrue(((android.widget.ImageView) all).getDrawable() != null && strip.contains(allAt) && allAt.right == strip.right && strip.top >= tabs.bottom);
		MemberJoinsTest.touch(window, allAt);
		View cats = (View) grid.getParent(), close = main.findViewById(R.id.btn_shelf_category_close);
		assertTrue(until(() -> grid.isShown() && ((ViewGroup) grid).getChildCount() >= 2)); // 全部書籍 and the downloads' categories
		Rect over = shownAt(cats); // opaque under the header, its categories' cells and close (with its picture) in it
		assertTrue(over.top == tabs.top && ((android.graphics.drawable.ColorDrawable) cats.getBackground()).getAlpha() == 255 && over.contains(SearchTest.shownWhole(((ViewGroup) ((ViewGroup) grid).getChildAt(1)).getChildAt(0)))); // a category's button
		assertTrue(over.contains(SearchTest.shownWhole(close)) && close.getGlobalVisibleRect(allAt) && allAt.contains(shownAt(((ViewGroup) close).getChildAt(0))));
		assertEquals(List.of("全部書籍"), StartApp.wholeWords(((ViewGroup) grid).getChildAt(0)));
		assertFalse(StartApp.wholeWords(((ViewGroup) grid).getChildAt(1)).isEmpty());
		MemberJoinsTest.touch(window, allAt);
		assertFalse(grid.isShown());
	}

	/** The user touches the downloaded shelf's AR entry twice: the AR viewer gets the same books each time. */
	@Test
	public void arEntrySendsTheSameBooksEachTime() throws Exception {
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> com.cyvoria.eReader.manager.UserPreferencesManager.getInstance().getMissionAuthToken(user) != null));
		DownloadLogic.getInstance().startDownload(user, "900202");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		com.cyvoria.eReader.manager.UserPreferencesManager.getInstance().setPrefArBookList("900202"); // the server's AR book list
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		assertTrue(until(() -> StartApp.tipClosed(main)));
		View ar = main.findViewById(R.id.imgLaunchAR), window = main.getWindow().getDecorView();
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Thread.sleep(2100); // the entry takes no second tap within two seconds
			MemberJoinsTest.touch(window, SearchTest.shownWhole(ar));
			android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
			while (next != null && !"hamiar".equals(next.getScheme())) next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
			List<String> ids = new ArrayList<>(); // the books it sends
			for (com.cyvoria.eReader.data.ARBookShelfData b : new com.google.gson.Gson().fromJson(next.getData().getLastPathSegment(), com.cyvoria.eReader.data.ARBookShelfData[].class)) ids.add(b.bookId);
			sent.add(ids.toString());
		}
		assertTrue(sent.get(0), sent.get(0).contains("900202"));
		assertEquals(sent.get(0), sent.get(1));
	}
}
