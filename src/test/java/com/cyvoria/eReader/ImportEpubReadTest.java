package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An EPUB 2 picked in the Import shelf opens from the shelf in the reflowable reader at its first file; a tap on the right turns to the second; back on the shelf, its cell shows whole. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportEpubReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void reflowableEpubOpensAtFirstFileAndTurnsToSecond() throws Exception {
		Activity main = StartApp.launch(Duration.ofSeconds(15), true);
		Activity reader = importAndOpen(main, "two.epub", epub(false), 0);
		assertTrue(reader instanceof NewEpubReaderActivity);
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertEquals(0, pager.getCurrentItem());
		WebView page = shown(pager);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Page 1"));

		tap(page, 0.9f); // the right third turns the page
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shadowOf(shown(pager)).getLastLoadDataWithBaseURL().data.contains("Page 2"));

		reader.finish(); // back on the Import shelf, the tip tapped away: the book's cell shows whole in the list, its cover and its name
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		View list = main.findViewById(R.id.book_listV), cell = StartApp.firstBookCell(main, R.id.book_listV), cover = cell.findViewById(R.id.imgBookCover);
		Rect shown = new Rect(), whole = new Rect(), box = new Rect();
		assertTrue(list.getGlobalVisibleRect(shown) && cell.getGlobalVisibleRect(whole) && whole.height() == cell.getHeight() && shown.contains(whole)
				&& cover.getGlobalVisibleRect(box) && box.width() == cover.getWidth() && box.height() == cover.getHeight() && box.height() > 0);
		assertEquals(List.of("Two"), StartApp.wholeWords(cell));
	}
}
