package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.rendered;
import static com.cyvoria.eReader.ImportReads.settle;
import static com.cyvoria.eReader.ImportReads.swipe;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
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
		backend.BackendStandIn.rent("reader@test.example", "PKG_A", "paid", 30);
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		String book = "900102"; // a two-page PDF in PKG_A
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), book) != null));

		BookShelfLogic.getInstance().openBookInfo(book, main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		View download = info.findViewById(R.id.rl_download_read);
		assertTrue(until(download::isShown));
		download.performClick();
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded(book)));
		info.finish();
		idle(Duration.ofSeconds(1));

		while (shadowOf(main).getNextStartedActivity() != null) {} // what the login started
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(3));
		RecyclerView list = main.findViewById(R.id.rvBook);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).hasOnClickListeners()) { // the book's cell (header cells are blank)
				list.getChildAt(i).performClick();
				break;
			}
		}
		idle(Duration.ofSeconds(1));
		Activity reader = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);
		reader.onWindowFocusChanged(true);
		settle();

		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue("page 1 drawn", rendered(pager));
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue("page 2 drawn", rendered(pager));
	}
}
