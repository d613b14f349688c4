package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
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
	}
}
