package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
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

/** Header SEARCH: a word of a catalogue title (English or Chinese) finds that book; a word no title holds finds none. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Types the words, taps the search button and waits for the new result rows (the list's header left out). */
	private static ListAdapter search(View page, String words) throws InterruptedException {
		CursorAdapter rows = (CursorAdapter) ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.search_result)).getAdapter()).getWrappedAdapter();
		Cursor before = rows.getCursor();
		((EditText) page.findViewById(R.id.search_keyword)).setText(words);
		page.findViewById(R.id.search).performClick();
		for (int i = 0; i < 100 && (rows.getCursor() == before || rows.getCursor() == null); i++) { // the answer comes on the request thread
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return rows;
	}

	@Test
	public void searchFindsACatalogueBookByATitleWordOnly() throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		main.findViewById(R.id.main_header_search_btn).performClick();
		idle(Duration.ofSeconds(2));
		View page = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SearchFragmentV5) page = f.requireView();
		}
		ViewFlipper shown = page.findViewById(R.id.search_flipper);

		ListAdapter found = search(page, "Fog");
		assertEquals(1, found.getCount());
		View row = found.getView(0, null, new FrameLayout(main));
		assertEquals("The Morning Fog", ((TextView) row.findViewById(R.id.item_list_name)).getText().toString());
		assertEquals(0, shown.getDisplayedChild());
		// a Chinese word goes to the server as the app sends it (unencoded UTF-8) and finds the book with it in its title
		ListAdapter chinese = search(page, "河邊");
		assertEquals(1, chinese.getCount());
		assertEquals("河邊歌謠", ((TextView) chinese.getView(0, null, new FrameLayout(main)).findViewById(R.id.item_list_name)).getText().toString());

		assertEquals(0, search(page, "Zeppelin").getCount());
		assertEquals(2, shown.getDisplayedChild());
	}
}
