/*
 * Launches the app as a guest and polls the home fragment until the recommend-buy modules' cursors
 * together hold exactly eight expected book names. titles() refills one shared set on each poll,
 * and the final assertEquals compares it again so a timeout reports which titles were seen.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendBuyFragmentV5;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab the launcher opens shows the catalogue's books to the guest. */
@RunWith(RobolectricTestRunner.class)
public class HomeCatalogueTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void homeTabShowsTheCatalogueBooks() throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		Set<String> titles = new TreeSet<>(), books = Set.of("The Morning Fog", "Small Numbers", "河邊歌謠", "Market Days", "Velvet Nights", "Harbor Monthly", "Harbor Pictures", "Tide Tables");
		// The result of until is not asserted; a timeout falls through to the checks below, whose
		// messages show what was on screen.
		until(() -> books.equals(titles(main.getCurrentContentFragment(), titles))); // the user waits for the modules' books
		assertTrue(String.valueOf(main.getCurrentContentFragment()), main.getCurrentContentFragment() instanceof MainPageFragmentV5);
		assertEquals(books, titles);
	}

	/** The books of the home's modules (once their lists hold their cursors), into titles. */
	private static Set<String> titles(Fragment home, Set<String> titles) {
		titles.clear();
		// A content fragment other than MainPageFragmentV5 yields no modules, leaving the set
		// empty.
		for (Fragment f : home instanceof MainPageFragmentV5 ? home.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
			if (!(f instanceof ModuleRecommendBuyFragmentV5) || f.getView() == null) continue;
			RecyclerView rv = f.requireView().findViewById(R.id.rvMain);
			Cursor c = rv.getAdapter() == null ? null : ((CursorRecyclerViewAdapter<?>) rv.getAdapter()).getCursor();
			if (c == null || c.isClosed()) continue;
			// moveToPosition(-1) rewinds the cursor so every row is read from the first, even if
			// the adapter moved it; repeated names collapse in the set.
			for (c.moveToPosition(-1); c.moveToNext(); ) titles.add(c.getString(c.getColumnIndexOrThrow("book_name")));
		}
		return titles;
	}
}
