package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A PDF picked in the Import shelf opens from the shelf in the PDF reader with page 1 drawn; a swipe turns to page 2. */
@RunWith(RobolectricTestRunner.class)
public class ImportPdfReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void pdfOpensAtFirstPageAndTurnsToSecond() throws Exception {
		Activity reader = importAndOpen("two.pdf", pdf(), 5);
		assertTrue(reader instanceof NewPurePdfActivity);
		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(rendered(pager));

		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(rendered(pager));
		quickMenuShowsItsPanelsAndJumpsToPage(reader);
	}

	/**
	 * A tap on the page shows the tool bar; its notes button opens the quick menu over the page on
	 * its catalogue of pages, the page read marked. Its bookmarks, clips (the notes panel, here
	 * without filters) and paint tabs each show their no-data picture; back on the catalogue, a
	 * touch on page 1's row closes the menu without a fault and turns there.
	 */
	private static void quickMenuShowsItsPanelsAndJumpsToPage(Activity reader) throws Exception {
		ViewPager pager = reader.findViewById(R.id.previewPager);
		View window = reader.getWindow().getDecorView();
		MemberJoinsTest.touch(window, new Rect(window.getWidth() / 3, window.getHeight() / 3, window.getWidth() * 2 / 3, window.getHeight() * 2 / 3));
		settle();
		assertTrue("tool bar", reader.findViewById(R.id.reader_tool_view).isShown());
		ReaderQuickMenuView menu = quickMenu(reader);
		View catalogue = ((ViewGroup) menu.findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
		assertEquals(2, rows(catalogue, null).size());
		whole(rows(catalogue, "第2頁").get(0).findViewById(R.id.reader_quick_menu_catalog_readingV));

		whole(tab(menu, R.id.quick_menu_mark_Btn).findViewById(R.id.reader_quick_menu_mark_bg));
		View clips = tab(menu, R.id.quick_menu_note_Btn);
		assertEquals(reader.getString(R.string.reader_quick_menu_book_cut), ((TextView) menu.findViewById(R.id.quick_menu_note_Btn)).getText().toString());
		assertFalse(clips.findViewById(R.id.note_filter_layout).isShown());
		whole(clips.findViewById(R.id.reader_quick_menu_note_bg));
		whole(tab(menu, R.id.quick_menu_paint_Btn).findViewById(R.id.reader_quick_menu_paint_bg));
		// a touch on the menu's empty part reaches no page under it
		MemberJoinsTest.touch(window, new Rect(0, window.getHeight() - 40, window.getWidth() / 3, window.getHeight()));
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(menu.isShown());

		touchAt(rows(tab(menu, R.id.quick_menu_catalog_Btn), "第1頁").get(0));
		assertNull("the menu closes", find(window, ReaderQuickMenuView.class));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(rendered(pager));
	}
}
