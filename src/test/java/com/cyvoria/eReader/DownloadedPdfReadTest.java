package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.rendered;
import static com.cyvoria.eReader.ImportReads.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member downloads a PDF book from its info page and opens it from the shelf: page 1 is drawn, a swipe turns to page 2. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPdfReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void downloadedPdfDrawsItsPages() throws Exception {
		Activity reader = StartApp.downloadAndOpenFromShelf("reader@test.example", "reader-pass", "PKG_A", "900102"); // a two-page PDF in PKG_A
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);

		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue("page 1 drawn", rendered(pager));
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue("page 2 drawn", rendered(pager));
	}
}
