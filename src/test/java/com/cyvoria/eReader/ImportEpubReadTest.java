package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import android.database.Cursor;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.zip.ZipOutputStream;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An EPUB 2 picked in the Import shelf opens from the shelf in the reflowable reader at its first file; a tap on the right turns to the second, and past it to the book's end page, whose 完成 closes the reader; back on the shelf, its cell shows whole. The guest's home offers a recommended magazine (推薦雜誌): its trial, downloaded from its info page, read past its last file offers the login. After the device turns, the reader shows its page again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportEpubReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	@Test
	public void reflowableEpubOpensAtFirstFileAndTurnsToSecond() throws Exception {
		Activity main = StartApp.launch(Duration.ofSeconds(15), true);
		Activity reader = importAndOpen(main, "two.epub", epub(false), 0);
		assertTrue(reader instanceof NewEpubReaderActivity);
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(StartApp.until(() -> pageLoaded(pager))); // the book is parsed off the main thread
		assertEquals(0, pager.getCurrentItem());
		WebView page = shown(pager);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Page 1"));

		tap(page, 0.9f); // the right third turns the page
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shadowOf(shown(pager)).getLastLoadDataWithBaseURL().data.contains("Page 2"));
		((NewEPubJSClient) shadowOf(shown(pager)).getJavascriptInterface("ePubReader")).onInitContentWidth("320", "320", "false"); // the file's script lays it out, closing the loading view
		settle();
		tap(shown(pager), 0.9f);
		bookEnds(reader, pager, R.id.book_read_finish_btn); // past it the book's end page, whose 完成 closes the reader

		// back on the Import shelf, the tip tapped away: the book's cell shows whole in the list, its cover and its name
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		View list = main.findViewById(R.id.book_listV), cell = StartApp.firstBookCell(main, R.id.book_listV), cover = cell.findViewById(R.id.imgBookCover);
		Rect shown = new Rect(), whole = new Rect(), box = new Rect();
		assertTrue(list.getGlobalVisibleRect(shown) && cell.getGlobalVisibleRect(whole) && whole.height() == cell.getHeight() && shown.contains(whole)
				&& cover.getGlobalVisibleRect(box) && box.width() == cover.getWidth() && box.height() == cover.getHeight() && box.height() > 0);
		assertEquals(List.of("Two"), StartApp.wholeWords(cell));

		// the guest's home offers the recommended magazine (推薦雜誌): its trial, downloaded by 下載, read past its last file, ends on the guest's last page, whose 登入 opens the login
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(R.id.main_footer_home_btn)));
		Activity trial = openRecommended((MainActivityV5) main, "900301");
		ViewPager turned = readToItsEnd(trial);
		Intent login = lastPageOffers(trial, turned, R.string.intro_login_title, R.id.trial_un_login_btn, R.string.intro_login_btn);
		assertEquals(WebLoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void theReaderShowsItsPageAgainAfterTheDeviceTurns() throws Exception {
		Activity reader = ImportFixedEpub3ReadTest.importAgainAndOpen(StartApp.launch(Duration.ofSeconds(15), true), "two.epub", epub(false), 0);
		assertTrue(StartApp.until(() -> pageLoaded(reader.findViewById(R.id.new_epub_previewPager))));
		Activity turned = StartApp.recreate(reader); // the user turns the device
		ViewPager pager = turned.findViewById(R.id.new_epub_previewPager);
		assertTrue(StartApp.until(() -> pageLoaded(pager)));
		assertTrue(shadowOf(shown(pager)).getLastLoadDataWithBaseURL().data.contains("Page 1"));
	}

	@Test
	public void theCatalogueListsEachEntryIntoOneFile() throws Exception {
		// the contents list two sections of the first file and nothing of the book's other two files
		Activity reader = ImportFixedEpub3ReadTest.importAgainAndOpen(StartApp.launch(Duration.ofSeconds(15), true), "sections.epub", sections(), 0);
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(StartApp.until(() -> pageLoaded(pager)));
		WebView page = shown(pager);
		((NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onInitContentWidth("320", "320", "false"); // the file's script lays it out
		settle();
		tap(page, 0.5f); // a tap in the middle: the page's script reports it on the body, and the tool bar shows
		((NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onClickBody("");
		settle();
		View catalogue = ((ViewGroup) quickMenu(reader).findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
		ListView list = find(catalogue, ListView.class);
		assertTrue(StartApp.until(() -> list.getChildCount() > 0 && !list.isLayoutRequested())); // its loader reads the rows off the main thread
		assertEquals(1, rows(catalogue, "Opening").size());
		assertEquals(1, rows(catalogue, "Second part").size());
	}

	/** An EPUB 2 of three files whose contents point twice into the first, at its start and at its second part. */
	private static byte[] sections() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			epubStart(zip);
			for (int i = 1; i <= 3; i++) {
				put(zip, "OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + i
						+ "</title></head><body><p>File " + i + "</p><p id=\"b\">More</p></body></html>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">t18</dc:identifier><dc:title>Sections</dc:title>"
					+ "<dc:creator>H</dc:creator><dc:language>en</dc:language></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c3\" href=\"c3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
					+ "<itemref idref=\"c3\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"t18\"/></head><docTitle><text>Sections</text></docTitle><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Opening</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Second part</text></navLabel><content src=\"c1.xhtml#b\"/></navPoint></navMap></ncx>");
		}
		return out.toByteArray();
	}

	/** In the reflowable reader, each file's script lays it out (one page) and closes the loading view, and the user taps the right third: past the last file; its pager. */
	static ViewPager readToItsEnd(Activity reader) throws Exception {
		assertTrue(reader instanceof NewEpubReaderActivity);
		ViewPager turned = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(StartApp.until(() -> turned.getAdapter() != null)); // the trial laid out
		for (int file = 0; file < 2; file++) {
			assertEquals(file, turned.getCurrentItem());
			WebView left = shown(turned);
			((NewEPubJSClient) shadowOf(left).getJavascriptInterface("ePubReader")).onInitContentWidth("320", "320", "false");
			settle();
			tap(left, 0.9f);
		}
		return turned;
	}

	/** On home the user touches the book's cover in 推薦雜誌 (the books recommended in the account's plan), on its info page 下載, then 閱讀 once it is down; the reader, shown and settled. */
	static Activity openRecommended(MainActivityV5 main, String bookId) throws Exception {
		return openFromHome(main, R.string.mainpage_module_recommend_magz, bookId);
	}

	/** As openRecommended, from the home's module of that title. */
	static Activity openFromHome(MainActivityV5 main, int module, String bookId) throws Exception {
		RecyclerView[] list = {null};
		int[] row = {0};
		assertTrue(StartApp.until(() -> {
			for (Fragment f : main.getCurrentContentFragment().getChildFragmentManager().getFragments()) {
				TextView title = f.getView() == null ? null : f.getView().findViewById(R.id.txLabel);
				if (title == null || !title.isShown() || !main.getString(module).contentEquals(title.getText())) continue;
				list[0] = f.getView().findViewById(R.id.rvMain);
				Cursor c = ((CursorRecyclerViewAdapter<?>) list[0].getAdapter()).getCursor();
				for (int i = 0; c != null && c.moveToPosition(i); i++) if (bookId.equals(c.getString(c.getColumnIndexOrThrow("bookId")))) row[0] = i + 1; // after the list's header
			}
			return row[0] > 0 && list[0].findViewHolderForAdapterPosition(row[0]) != null;
		}));
		View cover = list[0].findViewHolderForAdapterPosition(row[0]).itemView;
		cover.requestRectangleOnScreen(new Rect(0, 0, cover.getWidth(), cover.getHeight()), true); // the user scrolls to it
		StartApp.idle(Duration.ofSeconds(1));
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(cover));
		Activity info = StartApp.start(HomeMorePagesTest.started(main));
		View button = info.findViewById(R.id.rl_download_read);
		assertTrue(StartApp.until(button::isShown) && StartApp.until(() -> StartApp.tipClosed(info)));
		assertEquals(List.of(info.getString(R.string.series_bookinfo_btn_dr_download)), StartApp.wholeWords(button));
		MemberJoinsTest.touch(info.getWindow().getDecorView(), SearchTest.shownWhole(button));
		assertTrue(StartApp.until(() -> DownloadLogic.getInstance().isBookDownloaded(bookId) && StartApp.texts(info).contains(info.getString(R.string.series_bookinfo_btn_dr_read))));
		MemberJoinsTest.touch(info.getWindow().getDecorView(), SearchTest.shownWhole(button));
		assertTrue(StartApp.until(() -> shadowOf(info).peekNextStartedActivity() != null));
		Activity reader = StartApp.start(shadowOf(info).getNextStartedActivity());
		reader.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		settle();
		return reader;
	}

	/** The last page for a reader without the book (a guest, a reader without the plan), as ImportReads.lastPage, its button (login or subscribe) touched: what it opens. */
	static Intent lastPageOffers(Activity reader, ViewPager page, int message, int button, int word) throws InterruptedException {
		lastPage(reader, page, R.id.trial_un_login_layout, message, button, word, button);
		return shadowOf(reader).getNextStartedActivity();
	}
}
