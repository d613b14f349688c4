package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Rect;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An EPUB 2 picked in the Import shelf opens from the shelf in the reflowable reader at its first file; a tap on the right turns to the second; back on the shelf, its cell shows whole. Opened as a book the guest hasn't rented, past its last file it offers the login. */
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

		// opened as BookLogic opens a rented book the guest has not rented (an EDM link's: isEDM), past its last file the guest's last page offers the login
		Activity edm = StartApp.start(new Intent(reader.getIntent()).putExtra(BookLogic.EXTRAS_BOOK_IS_EDM, true));
		edm.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		settle();
		ViewPager turned = edm.findViewById(R.id.new_epub_previewPager);
		assertEquals(1, turned.getCurrentItem()); // where the guest left off
		WebView left = shown(turned);
		((NewEPubJSClient) shadowOf(left).getJavascriptInterface("ePubReader")).onInitContentWidth("320", "320", "false"); // its script lays the file out (one page): the reader's loading view closes
		settle();
		tap(left, 0.9f);
		Intent login = lastPageOffers(edm, turned, R.string.intro_login_title, R.id.trial_un_login_btn, R.string.intro_login_btn);
		assertEquals(WebLoginActivity.class.getName(), login.getComponent().getClassName());
	}

	/**
	 * The last page for a reader without the book (a guest, a reader without the plan): opaque over the reader's page, its back's picture at the top,
	 * the message over the button (login or subscribe) with their words; a touch on the button at its place reaches the reader, which closes. What it opens.
	 */
	static Intent lastPageOffers(Activity reader, ViewPager page, int message, int button, int word) throws InterruptedException {
		View end = reader.findViewById(R.id.trial_un_login_layout), back = end.findViewById(R.id.back_btn);
		assertTrue(StartApp.until(() -> {
			page.computeScroll(); // the pager's settling scroll, as each drawn frame does (this host draws none)
			return end.isShown() && page.getScrollX() == page.getCurrentItem() * page.getWidth();
		}));
		Rect shown = SearchTest.shownWhole(end), under = new Rect(), at = SearchTest.shownWhole(back);
		assertTrue(page.getGlobalVisibleRect(under) && shown.equals(under) && ((ColorDrawable) end.getBackground()).getAlpha() == 0xFF);
		assertTrue(back.getBackground() != null && at.top - shown.top < at.height() && at.left - shown.left < at.width());
		assertEquals(List.of(reader.getString(message), reader.getString(word)), StartApp.wholeWords(end));
		MemberJoinsTest.touch(reader.getWindow().getDecorView(), SearchTest.shownWhole(end.findViewById(button)));
		assertTrue(reader.isFinishing());
		return shadowOf(reader).getNextStartedActivity();
	}
}
