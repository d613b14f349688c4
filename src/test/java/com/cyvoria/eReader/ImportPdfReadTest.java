package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A PDF a member picked in the Import shelf opens from the shelf in the PDF reader with page 1 drawn (its text on white), the chapter strip and the
 * paint bar hidden: a tap on the page at its place opens the tool bar, a second tap closes it, and a swipe across the
 * window turns to page 2; the tool bar's 章節 strip opens the page touched; past page 3 the book's end page. No watermark lies
 * over its pages, the tool bar's back or the end page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page's pixels are checked
public class ImportPdfReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** A finger's swipe from right to left across the rect, through the window. */
	static void swipeAt(View window, Rect r) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float y = r.exactCenterY();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + r.width() * 0.8f, y, 0));
		for (int i = 1; i <= 6; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, r.left + r.width() * (0.8f - i * 0.1f), y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, r.left + r.width() * 0.2f, y, 0));
		settle();
	}

	@Test
	public void pdfOpensAtFirstPageAndTurnsToSecond() throws Exception {
		Activity reader = importAndOpen(StartApp.loginAs("reader@test.example", "reader-pass"), "three.pdf", pdf(3), 5); // a member's import
		assertTrue(reader instanceof NewPurePdfActivity);
		View window = reader.getWindow().getDecorView();
		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue("page 1 shows its text on white", StartApp.until(() -> pageShown(pager)));
		assertEquals(View.GONE, reader.findViewById(R.id.gallery_actionbar).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.pdf_draw_tool_layout).getVisibility());
		// the member's bookmark control at the page's top right, inside the margin the reader gives it, drawn there
		View mark = reader.findViewById(R.id.pdf_activity_bookmark_r);
		assertTrue("bookmark shown", StartApp.until(mark::isShown));
		Rect m = whole(mark), p = whole(pager);
		assertTrue(m + " in " + p, m.top == p.top && m.right == p.right - ((ViewGroup.MarginLayoutParams) mark.getLayoutParams()).rightMargin && bare(mark, new Rect()));

		// a tap in the page's middle opens the tool bar over it; another tap closes it
		ImageView page = find(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView(), ImageView.class);
		Rect at = new Rect(), back = new Rect();
		assertTrue(page.getGlobalVisibleRect(at) && at.width() > 0 && at.height() > 0);
		View tools = reader.findViewById(R.id.reader_tool_view);
		assertFalse(tools.isShown());
		MemberJoinsTest.touch(window, at);
		assertTrue("tool bar opens", tools.isShown());
		assertTrue(reader.findViewById(R.id.reader_tool_v6_back).getGlobalVisibleRect(back) && back.width() > 0 && back.top >= 0);
		assertTrue("the tool bar's back shows its picture whole, nothing over it", bare(reader.findViewById(R.id.reader_tool_v6_back), new Rect()));
		MemberJoinsTest.touch(window, at);
		assertFalse("tool bar closes", tools.isShown());
		assertTrue("page 1 bare: no watermark over it", bare(pager));

		swipeAt(window, at);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> pageShown(pager) && settled(pager)));
		assertTrue("page 2 bare: no watermark over it", bare(pager));
		quickMenuShowsItsPanelsAndJumpsToPage(reader);
		chapterStripOpensItsPage(reader);
		assertTrue(StartApp.until(() -> pageShown(pager) && settled(pager)));
		assertTrue("page 3 bare: no watermark over it", bare(pager));
		swipeAt(window, at);
		bookEnds(reader, pager, R.id.back_btn); // past the last page the book's end page, whose back closes the reader
	}

	/** The strip's cell whose words include the text: its thumbnail lies whole and shows its page (also one never shown), its words whole under it. */
	private static View cell(Gallery strip, String text) throws InterruptedException {
		for (int i = 0; i < strip.getChildCount(); i++) {
			View cell = strip.getChildAt(i);
			if (!StartApp.wholeWords(cell.findViewById(R.id.tv_chapter_name)).contains(text)) continue;
			ImageView thumb = cell.findViewById(R.id.page_thumb);
			assertTrue(text, StartApp.until(() -> thumb.getDrawable() instanceof BitmapDrawable && page(((BitmapDrawable) thumb.getDrawable()).getBitmap())));
			Rect t = whole(thumb), w = whole(cell.findViewById(R.id.tv_page_no));
			assertTrue(t.width() > 20 && t.height() > 20 && whole(cell.findViewById(R.id.tv_chapter_name)).top >= t.bottom && w.top >= t.bottom);
			return cell;
		}
		throw new AssertionError("no cell " + text);
	}

	/**
	 * A finger on the strip's cell at its place: the strip scrolls it to its middle as the device's frames do (a
	 * runnable that posts itself again, which this host's idling looper runs forever at one time), then the looper idles.
	 */
	private static void touchCell(View cell) throws InterruptedException {
		SettingsPagesTest.fingerOn(cell);
		for (int i = 0; i < 60; i++) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		settle();
	}

	/**
	 * The tool bar's 章節 opens the chapter strip at the top, over part of the page, each cell showing its page's thumbnail
	 * (also 第3頁, not read yet); a touch on a cell selects it (第2頁,
	 * then 第3頁, which lay beside the page read), a touch on the selected one opens its page and closes the strip.
	 */
	private static void chapterStripOpensItsPage(Activity reader) throws Exception {
		ViewPager pager = reader.findViewById(R.id.previewPager);
		View window = reader.getWindow().getDecorView();
		MemberJoinsTest.touch(window, new Rect(window.getWidth() / 3, window.getHeight() / 3, window.getWidth() * 2 / 3, window.getHeight() * 2 / 3));
		touchAt(reader.findViewById(R.id.reader_tool_v6_quick_info));
		ImageViewerActionBar bar = reader.findViewById(R.id.gallery_actionbar);
		Rect at = whole(bar);
		assertTrue("strip at the top over part of the page: " + at, at.top == 0 && at.width() == window.getWidth() && at.height() < window.getHeight() / 2);
		Gallery strip = bar.getChapterBrowser();
		assertTrue(StartApp.until(() -> strip.getCount() == 3 && !strip.isLayoutRequested())); // its pages come from a loader, off the main thread
		cell(strip, "第1頁");
		touchCell(cell(strip, "第2頁"));
		touchCell(cell(strip, "第3頁")); // a page never shown
		StartApp.screenshot(reader, "pdf-chapter-strip");
		assertEquals(0, pager.getCurrentItem());
		touchCell(cell(strip, "第3頁"));
		assertEquals(2, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> rendered(pager))); // drawn off the main thread
		assertFalse(bar.isShown());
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
		listed(catalogue, 3);
		assertEquals(3, rows(catalogue, null).size());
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

		View pages = tab(menu, R.id.quick_menu_catalog_Btn);
		listed(pages, 3);
		touchAt(rows(pages, "第1頁").get(0));
		assertNull("the menu closes", find(window, ReaderQuickMenuView.class));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> rendered(pager))); // drawn off the main thread
	}
}
