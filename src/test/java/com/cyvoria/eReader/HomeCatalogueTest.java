package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendBuyFragmentV5;
import java.time.Duration;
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
	public void homeTabShowsTheCatalogueBooks() {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		idle(Duration.ofSeconds(10));
		Fragment home = main.getCurrentContentFragment();
		assertTrue(String.valueOf(home), home instanceof MainPageFragmentV5);
		Set<String> titles = new TreeSet<>();
		for (Fragment f : home.getChildFragmentManager().getFragments()) {
			if (!(f instanceof ModuleRecommendBuyFragmentV5)) continue;
			RecyclerView rv = f.requireView().findViewById(R.id.rvMain);
			Cursor c = ((CursorRecyclerViewAdapter<?>) rv.getAdapter()).getCursor();
			for (c.moveToPosition(-1); c.moveToNext(); ) titles.add(c.getString(c.getColumnIndexOrThrow("book_name")));
		}
		assertEquals(Set.of("The Morning Fog", "Small Numbers", "河邊歌謠", "Market Days", "Velvet Nights", "Harbor Monthly"), titles);
	}
}
