package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An EPUB 2 picked in the Import shelf opens from the shelf in the reflowable reader at its first file; a tap on the right turns to the second. */
@RunWith(RobolectricTestRunner.class)
public class ImportEpubReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void reflowableEpubOpensAtFirstFileAndTurnsToSecond() throws Exception {
		Activity reader = importAndOpen("two.epub", epub(false), 0);
		assertTrue(reader instanceof NewEpubReaderActivity);
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertEquals(0, pager.getCurrentItem());
		WebView page = shown(pager);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Page 1"));

		tap(page, 0.9f); // the right third turns the page
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shadowOf(shown(pager)).getLastLoadDataWithBaseURL().data.contains("Page 2"));
	}
}
