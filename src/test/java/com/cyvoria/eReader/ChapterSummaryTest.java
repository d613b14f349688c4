package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.reader.SummaryFragment;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member downloads a book with summaries from its info page, opens it from the shelf, and the reader's summary button shows the chapter's summary; back on its info page, a touch on 摘要 lists the summaries. */
@RunWith(RobolectricTestRunner.class)
public class ChapterSummaryTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void summaryButtonShowsTheChaptersSummary() throws Exception {
		Activity reader = StartApp.downloadAndOpenFromShelf("reader@test.example", "reader-pass", "PKG_A", "900102"); // a PDF in PKG_A with summaries
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);

		reader.findViewById(R.id.previewPager).performClick(); // a tap on the page shows the tool bar
		View summary = reader.findViewById(R.id.reader_tool_v6_summary);
		assertTrue(until(summary::isShown));
		summary.performClick();
		idle(Duration.ofSeconds(1));

		Fragment shown = ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("summary");
		assertTrue(String.valueOf(shown), shown instanceof SummaryFragment);
		assertEquals("Start small", ((TextView) shown.getView().findViewById(R.id.txTitle)).getText().toString());
		assertEquals("Track a week of spending.", ((TextView) shown.getView().findViewById(R.id.txContent)).getText().toString().trim());

		// the book's info page lists the summaries too: the member (a package's, no trial) touches its 摘要 tab
		BookShelfLogic.getInstance().openBookInfo("900102", reader, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(reader).getNextStartedActivity());
		View summaryTab = info.findViewById(R.id.btn_summary);
		assertTrue(until(summaryTab::isShown));
		assertTrue(until(() -> StartApp.tipClosed(info)));
		BookInfoTest.tap(summaryTab);
		View list = info.findViewById(R.id.lv_summary);
		BookInfoTest.scrollUntilWhole(info, list);
		assertTrue(StartApp.texts(info).toString(), until(() -> StartApp.texts(info).contains("Track a week of spending.")));
	}
}
