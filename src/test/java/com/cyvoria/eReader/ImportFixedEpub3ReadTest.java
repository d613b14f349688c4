package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3JSClient;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fixed-layout EPUB 3 picked in the Import shelf opens from the shelf in the fixed-layout reader at page 1, laid out to fit the screen when its page has loaded;
 * a swipe turns to page 2. The recommended fixed-layout magazine's trial, downloaded from its info page, read past its last trial page offers the guest the login
 * and a member whose plan has lapsed (推薦試閱 on home) the plan. The magazine's renter downloads it from its info page and reads every page of it to the book's end page, whose back closes the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the guest first: a login outlives a test within one JVM
public class ImportFixedEpub3ReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void end() {
		StartApp.end();
	}

	@Test
	public void fixedLayoutEpub3OpensAtFirstPageAndTurnsToSecond() throws Exception {
		MainActivityV5 main = StartApp.loginAs("lapsed@test.example", "lapsed-pass"); // a member whose plan has lapsed
		Activity reader = importAndOpen(main, "fixed.epub", epub(true), 6);
		assertTrue(reader instanceof NewEPub3ReaderActivity);
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		NewEPub3RenderView render = reader.findViewById(R.id.epub3_render_layout);
		WebView page = render.getWebView();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> loaded(page, "/c1.xhtml")));
		// the page's script on load (window.onload) hands the reader its name and viewport; the reader lays the page out
		((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onPageFinished("c1.xhtml", "width=600, height=800");
		settle();
		assertTrue(render.getIsPageFinished());
		View laidOut = render.findViewById(R.id.epub3_layout); // the page's frame, sized to its viewport scaled to the reader
		assertTrue(laidOut.getWidth() > 0 && laidOut.getHeight() > 0 && laidOut.getWidth() <= render.getWidth() && laidOut.getHeight() <= render.getHeight());

		quickMenuJumpsToChapterAndBookmarkAndDeletesIt(reader);

		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> loaded(page, "/c2.xhtml")));

		// home offers the member without a plan the recommended fixed-layout magazine (推薦雜誌): its trial, downloaded by 下載, read past its last trial page, ends on the non-renter's last page, whose 訂閱 opens the store's plan page
		reader.finish();
		settle();
		touchAt(ShadowDialog.getLatestDialog().findViewById(R.id.custom_button_cancel)); // leaving, asked to write down thoughts on the book, the member answers later
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(R.id.main_footer_home_btn)));
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(R.id.main_header_title_layout))); // in the header's package list, 推薦試閱
		View[] pick = {null};
		assertTrue(StartApp.until(() -> (pick[0] = AudioTest.withText(main.findViewById(R.id.pkg_list_view), main.getString(R.string.pkg_main_title_recommend_book_un_rent))) != null));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(pick[0]));
		Activity trial = ImportEpubReadTest.openRecommended(main, "900302");
		Intent store = ImportEpubReadTest.lastPageOffers(trial, readPages(trial, 2), R.string.intro_rent_title, R.id.trial_un_rent_btn, R.string.intro_rent_btn);
		assertEquals(ExchangeOTPActivity.class.getName(), store.getComponent().getClassName());
	}

	@Test
	public void downloadedTrialOffersTheGuestTheLogin() throws Exception {
		MainActivityV5 main = (MainActivityV5) StartApp.launch(Duration.ofSeconds(15), true);
		// the guest's home offers the recommended fixed-layout magazine (推薦雜誌): its trial, read past its last trial page, ends on the guest's last page, whose 登入 opens the login page
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		Activity trial = ImportEpubReadTest.openRecommended(main, "900302");
		Intent login = ImportEpubReadTest.lastPageOffers(trial, readPages(trial, 2), R.string.intro_login_title, R.id.trial_un_login_btn, R.string.intro_login_btn);
		assertEquals(WebLoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void renterDownloadsTheMagazineAndReadsEveryPage() throws Exception {
		MainActivityV5 main = StartApp.loginAs("magazine@test.example", "magazine-pass"); // the renter of the magazine's package
		Activity magazine = ImportEpubReadTest.openFromHome(main, R.string.mainpage_module_new_arrival, "900302"); // in home's 新書上架, downloaded by 下載 on its info page
		bookEnds(magazine, readPages(magazine, 4), R.id.back_btn); // past the last page the book's end page, whose back closes the reader
		StartApp.ended(magazine); // the system ends the closed reader: the downloads no longer hold it
		assertFalse(((java.util.List<?>) ReflectionHelpers.getField(DownloadLogic.getInstance(), "downloadingListeners")).contains(ReflectionHelpers.getField(magazine, "streamingListener")));
	}

	@Test
	public void theImportedEpub3WithItsFilesInAFolderKeepsItsContents() throws Exception {
		// the book keeps its pages and its contents (nav) in a folder, the nav linking the pages by their bare names
		Activity reader = importAgainAndOpen(StartApp.launch(Duration.ofSeconds(15), true), "folder.epub", epubInFolder(), 6);
		assertTrue(reader instanceof NewEPub3ReaderActivity);
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		WebView page = ((NewEPub3RenderView) reader.findViewById(R.id.epub3_render_layout)).getWebView();
		assertTrue(StartApp.until(() -> loaded(page, "/c1.xhtml")));
		((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onPageFinished("c1.xhtml", "width=600, height=800");
		settle();
		assertTrue(StartApp.until(() -> StartApp.tipClosed(reader))); // the reader's first-run tip
		toolBar(reader);
		View catalogue = ((android.view.ViewGroup) quickMenu(reader).findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
		listed(catalogue, 2);
		assertEquals("the nav's chapter titles listed", 1, rows(catalogue, "Closing").size());
		touchAt(rows(catalogue, "Closing").get(0));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void theReaderPlaysAPageClipFromTheWeb() throws Exception {
		// the book's first page holds an audio clip that the web serves
		String clip = "http://feed.readhub.example/media/clip.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity reader = importAgainAndOpen(StartApp.launch(Duration.ofSeconds(15), true), "clip.epub", epubWithClip(clip), 6);
		WebView page = ((NewEPub3RenderView) reader.findViewById(R.id.epub3_render_layout)).getWebView();
		assertTrue(StartApp.until(() -> loaded(page, "/c1.xhtml")));
		// a tap on the clip: the page's script hands the reader its source
		((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).playAudio(clip, "audio", false, "a1");
		NotificationManager nm = reader.getSystemService(NotificationManager.class);
		assertTrue("the clip plays, its controls in the notifications", StartApp.until(() -> shadowOf(nm).getNotification(33) != null));
	}

	@Test
	public void thePageClipPlaysOnAcrossAPageOfItsChapter() throws Exception {
		// the clip on the first page plays on when the user turns to the second, which has no contents entry of its own and so is of the same chapter
		String clip = "http://feed.readhub.example/media/clip.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer[] player = {null};
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		Activity reader = importAgainAndOpen(StartApp.launch(Duration.ofSeconds(15), true), "clips.epub", epubWithClip(clip, 2), 6);
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		WebView page = ((NewEPub3RenderView) reader.findViewById(R.id.epub3_render_layout)).getWebView();
		NewEPub3JSClient script = (NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader");
		assertTrue(StartApp.until(() -> loaded(page, "/c1.xhtml")));
		script.onPageFinished("c1.xhtml", "width=600, height=800");
		settle();
		assertTrue(StartApp.until(() -> StartApp.tipClosed(reader))); // the reader's first-run tip
		script.playAudio(clip, "audio", false, "a1");
		assertTrue(StartApp.until(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED));
		swipe(pager);
		assertTrue(StartApp.until(() -> loaded(page, "/c2.xhtml") && settled(pager)));
		script.onPageFinished("c2.xhtml", "width=600, height=800");
		settle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	/** A fixed-layout EPUB 3 of one page whose audio clip has the given source. */
	private static byte[] epubWithClip(String clip) throws Exception {
		return epubWithClip(clip, 1);
	}

	/** A fixed-layout EPUB 3 of that many pages, the first holding the audio clip and the only one in its contents. */
	private static byte[] epubWithClip(String clip, int pages) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
			epubStart(zip);
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:identifier id=\"id\">h21</dc:identifier>\n<dc:title>Clip</dc:title>\n<dc:creator>H</dc:creator>\n"
					+ "<dc:language>en</dc:language>\n<meta property=\"rendition:layout\">pre-paginated</meta>\n</metadata>\n<manifest>\n"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
					+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>\n" + (pages > 1 ? "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>\n" : "")
					+ "</manifest>\n<spine" + (pages > 1 ? " page-progression-direction=\"ltr\"" : "") + ">\n<itemref idref=\"c1\"/>\n" + (pages > 1 ? "<itemref idref=\"c2\"/>\n" : "") + "</spine>\n</package>\n");
			put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n"
					+ "<head><title>Clip</title></head>\n<body><nav epub:type=\"toc\"><ol>\n<li><a href=\"c1.xhtml\">Listen</a></li>\n</ol></nav></body>\n</html>\n");
			put(zip, "OEBPS/c1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>1</title>"
					+ "<meta name=\"viewport\" content=\"width=600, height=800\"/></head>\n<body><p>Listen</p><audio id=\"a1\" src=\"" + clip + "\"/></body>\n</html>\n");
			if (pages > 1) {
				put(zip, "OEBPS/c2.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>2</title>"
						+ "<meta name=\"viewport\" content=\"width=600, height=800\"/></head>\n<body><p>Read on</p></body>\n</html>\n");
			}
		}
		return out.toByteArray();
	}

	/** A fixed-layout EPUB 3 whose two pages and nav sit in OEBPS/text/, one tag a line as in a made book. */
	private static byte[] epubInFolder() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
			epubStart(zip);
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:identifier id=\"id\">h20</dc:identifier>\n<dc:title>Folder</dc:title>\n<dc:creator>H</dc:creator>\n"
					+ "<dc:language>en</dc:language>\n<meta property=\"rendition:layout\">pre-paginated</meta>\n</metadata>\n<manifest>\n"
					+ "<item id=\"nav\" href=\"text/nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
					+ "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>\n<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
					+ "</manifest>\n<spine page-progression-direction=\"ltr\">\n<itemref idref=\"c1\"/>\n<itemref idref=\"c2\"/>\n</spine>\n</package>\n");
			put(zip, "OEBPS/text/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n"
					+ "<head><title>Folder</title></head>\n<body><nav epub:type=\"toc\"><ol>\n<li><a href=\"c1.xhtml\">Opening</a></li>\n<li><a href=\"c2.xhtml\">Closing</a></li>\n</ol></nav></body>\n</html>\n");
			for (int i = 1; i <= 2; i++) {
				put(zip, "OEBPS/text/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>" + i + "</title>"
						+ "<meta name=\"viewport\" content=\"width=600, height=800\"/></head>\n<body><p>Page " + i + "</p></body>\n</html>\n");
			}
		}
		return out.toByteArray();
	}

	/**
	 * As ImportReads.importAndOpen, for a user who may have imported before in this run (the app's
	 * settings outlive a test within one JVM): the Import shelf's first-import tips, seen once, need
	 * not show again.
	 */
	static Activity importAgainAndOpen(Activity main, String name, byte[] data, int format) throws Exception {
		Uri uri = picked(name, data);
		StartApp.pickShelf(main, R.string.bookshelf_type_import);
		ImportBookCommentFragment tips = resumed(((FragmentActivity) main).getSupportFragmentManager(), ImportBookCommentFragment.class);
		if (tips != null && tips.getView().isShown()) {
			tips.getView().findViewById(R.id.btn_import_book_ok).performClick();
			StartApp.idle(Duration.ofSeconds(1));
		}
		return pickAndOpen(main, uri, data, format);
	}

	/** In the fixed-layout reader, each of the book's four pages loads its own file, the first ones given with their own text (a trial withholds the rest's), and the user swipes past it; its pager. */
	private static ViewPager readPages(Activity reader, int given) throws Exception {
		assertTrue(reader instanceof NewEPub3ReaderActivity);
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		WebView page = ((NewEPub3RenderView) reader.findViewById(R.id.epub3_render_layout)).getWebView();
		String[] texts = {"Picture one:", "Picture two:", "Picture three:", "Picture four:"};
		for (int i = 0; i < texts.length; i++) {
			String file = "ch" + (i + 1) + ".xhtml";
			assertTrue(file, StartApp.until(() -> loaded(page, "/" + file)));
			assertEquals(i, pager.getCurrentItem());
			assertEquals(file, i < given, shadowOf(page).getLastLoadDataWithBaseURL().data.contains(texts[i]));
			((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onPageFinished(file, "width=600, height=800");
			settle();
			assertTrue(StartApp.until(() -> StartApp.tipClosed(reader))); // the reader's first-run tip
			swipe(pager);
			assertTrue(StartApp.until(() -> settled(pager))); // at its end the pager makes the next pages' views
		}
		assertEquals(texts.length, pager.getCurrentItem());
		return pager;
	}

	/** Whether the page view has loaded the file, which the reader reads off the main thread. */
	private static boolean loaded(WebView page, String file) {
		String url = shadowOf(page).getLastLoadDataWithBaseURL() == null ? null : shadowOf(page).getLastLoadDataWithBaseURL().historyUrl;
		return url != null && url.endsWith(file);
	}

	/** The reader's tool bar shows: if it doesn't yet (it shows on opening once the reader's tips were seen, as in the guest's test), the user taps the middle of the window. */
	private static void toolBar(Activity reader) throws InterruptedException {
		View window = reader.getWindow().getDecorView();
		if (!reader.findViewById(R.id.reader_tool_view).isShown()) {
			MemberJoinsTest.touch(window, new Rect(window.getWidth() / 3, window.getHeight() / 3, window.getWidth() * 2 / 3, window.getHeight() * 2 / 3));
			settle();
		}
		assertTrue("tool bar", reader.findViewById(R.id.reader_tool_view).isShown());
	}

	/**
	 * On page 1 the member bookmarks it from the tool bar; the quick menu (its catalogue and
	 * bookmarks tabs, as the fixed layout has no notes) covers the page; a touch on chapter Two's
	 * row turns to page 2, a touch on the bookmark's row back to page 1; the bookmark's delete
	 * removes it, and back closes the menu.
	 */
	private static void quickMenuJumpsToChapterAndBookmarkAndDeletesIt(Activity reader) throws Exception {
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		WebView page = ((NewEPub3RenderView) reader.findViewById(R.id.epub3_render_layout)).getWebView();
		toolBar(reader);
		touchAt(reader.findViewById(R.id.reader_tool_v6_bookmark));
		assertTrue(reader.findViewById(R.id.reader_tool_v6_bookmark).isSelected());

		ReaderQuickMenuView menu = quickMenu(reader);
		assertEquals(View.GONE, menu.findViewById(R.id.quick_menu_note_Btn).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.quick_menu_paint_Btn).getVisibility());
		View catalogue = ((android.view.ViewGroup) menu.findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
		listed(catalogue, 2);
		assertEquals(2, rows(catalogue, null).size());
		touchAt(rows(catalogue, "Two").get(0));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> loaded(page, "/c2.xhtml")));

		toolBar(reader);
		View marks = tab(quickMenu(reader), R.id.quick_menu_mark_Btn);
		listed(marks, 1);
		assertEquals(1, rows(marks, null).size());
		touchAt(rows(marks, null).get(0).findViewById(R.id.view_reader_book_mark_child_Layout));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(StartApp.until(() -> loaded(page, "/c1.xhtml")));
		((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onPageFinished("c1.xhtml", "width=600, height=800");
		settle();

		toolBar(reader);
		menu = quickMenu(reader);
		marks = tab(menu, R.id.quick_menu_mark_Btn);
		listed(marks, 1);
		touchAt(rows(marks, null).get(0).findViewById(R.id.ivDelete));
		View markList = marks.findViewById(R.id.reader_quick_menu_mark_listView);
		assertTrue("no bookmark listed", StartApp.until(() -> !markList.isShown())); // the list loads again off the main thread
		whole(marks.findViewById(R.id.reader_quick_menu_mark_bg)); // the no-bookmark picture
		closeMenu(reader, menu);
		toolBar(reader);
		assertFalse("page 1 no longer bookmarked", reader.findViewById(R.id.reader_tool_v6_bookmark).isSelected());
		touchAt(reader.findViewById(R.id.reader_tool_v6_dim)); // a tap on the page closes the tool bar
		assertFalse(reader.findViewById(R.id.reader_tool_view).isShown());
	}
}
