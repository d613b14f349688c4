package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

/** A member downloads a book with summaries from its info page, opens it from the shelf, and the reader's summary button shows the chapter's summary on a page of its own that copies, shares and closes; back on its info page, a touch on 摘要 lists the summaries, whose rows open, copy and share. */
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
		// the page covers the reader; its top bar's copy, share and close, touched at their places
		View page = shown.getView();
		SearchTest.coversTheWindow(page);
		SearchTest.shownWhole(page.findViewById(R.id.txTitle));
		copiesAndShares(reader, page.findViewById(R.id.rlCopy), page.findViewById(R.id.rlShare));
		MemberJoinsTest.touch(reader.getWindow().getDecorView(), SearchTest.shownWhole(page.findViewById(R.id.rlClose)));
		assertNull(((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("summary"));
		assertFalse(page.isShown());

		// the book's info page lists the summaries too: the member (a package's, no trial) touches its 摘要 tab
		BookShelfLogic.getInstance().openBookInfo("900102", reader, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(reader).getNextStartedActivity());
		View summaryTab = info.findViewById(R.id.btn_summary);
		assertTrue(until(summaryTab::isShown));
		assertTrue(until(() -> StartApp.tipClosed(info)));
		BookInfoTest.tap(summaryTab);
		ViewGroup list = info.findViewById(R.id.lv_summary);
		BookInfoTest.scrollUntilWhole(info, list);
		assertTrue(StartApp.texts(info).toString(), until(() -> row(list) != null));
		// a touch on the row's title opens its summary under it; its copy and share are in the row
		View row = row(list), content = row.findViewById(R.id.tv_content);
		assertFalse(content.isShown());
		MemberJoinsTest.touch(info.getWindow().getDecorView(), SearchTest.shownWhole(row.findViewById(R.id.rl_summary_frontView)));
		assertEquals("Track a week of spending.", ((TextView) content).getText().toString().trim());
		assertTrue(SearchTest.shownWhole(content).top >= SearchTest.shownWhole(row.findViewById(R.id.tv_title)).bottom);
		copiesAndShares(info, row.findViewById(R.id.iv_copy), row.findViewById(R.id.iv_share));
	}

	/** The list's row of the first chapter's summary, or null. */
	private static View row(ViewGroup list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Start small".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText())) return list.getChildAt(i);
		}
		return null;
	}

	/** Touches on copy and share at their places: the clipboard holds the chapter's summary, a chooser offers it to send. */
	private static void copiesAndShares(Activity a, View copy, View share) {
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		MemberJoinsTest.touch(a.getWindow().getDecorView(), SearchTest.shownWhole(copy));
		assertEquals("Start small\n\nTrack a week of spending.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		MemberJoinsTest.touch(a.getWindow().getDecorView(), SearchTest.shownWhole(share));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Track a week of spending."));
	}
}
