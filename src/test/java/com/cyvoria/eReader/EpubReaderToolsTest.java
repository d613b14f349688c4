package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.find;
import static com.cyvoria.eReader.ImportReads.settle;
import static com.cyvoria.eReader.ImportReads.shown;
import static com.cyvoria.eReader.ImportReads.tap;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.view.MyDOnePictureView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The reflowable EPUB reader joined to its tools: a member imports a three-chapter EPUB 2 in the
 * Import shelf and opens it. Robolectric's WebView runs no script, so where the page script would
 * answer the reader (a middle tap on the body, a selection, the laid-out width) the test makes the
 * same call into the page's JavaScript interface (window.ePubReader).
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderToolsTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	private static Activity main;
	private static String bookId;

	/** The member logs in, imports the book in the Import shelf and taps it there. */
	private static NewEpubReaderActivity openImported() throws Exception {
		main = StartApp.loginAs("reader@test.example", "reader-pass");
		byte[] data = threeChapters();
		bookId = ImportReads.sha1(data);
		return (NewEpubReaderActivity) ImportReads.importAndOpen(main, "three.epub", data, 0);
	}

	private static NewEPubJSClient script(WebView page) {
		return (NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader");
	}

	/** A tap in the middle of the page; its script finds no link there and reports a tap on the body. */
	private static void middleTap(WebView page) {
		tap(page, 0.5f);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript: onClick("));
		script(page).onClickBody("");
		idle(Duration.ofSeconds(1));
	}

	/** The page script has laid the file out three pages wide. */
	/** The reader shows chapter 3 (of three) on its page 2 of 3, read from the tool view a tap on the page shows; that page. */
	private static WebView onChapterThreePageTwo(Activity reader) throws InterruptedException {
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(StartApp.until(() -> ImportReads.pageLoaded(pager))); // the book is parsed off the main thread
		assertEquals(2, pager.getCurrentItem());
		WebView page = shown(pager);
		laidOut(page);
		middleTap(page);
		assertEquals("2 / 3", ((TextView) reader.findViewById(R.id.reader_tool_v6_page)).getText().toString());
		return page;
	}

	private static void laidOut(WebView page) {
		script(page).onInitContentWidth("1200", "400", "false");
		idle(Duration.ofSeconds(1));
	}

	private static void tapRow(View row) {
		long t = android.os.SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(Duration.ofSeconds(1));
	}

	private static void clickItem(PopupWindow menu, String text) {
		ViewGroup items = (ViewGroup) menu.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (text.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				idle(Duration.ofSeconds(1));
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void importedEpubTurnsWithItsToolsAndReopensWhereLeft() throws Exception {
		NewEpubReaderActivity reader = openImported();
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		View tools = reader.findViewById(R.id.reader_tool_view);
		assertTrue(StartApp.until(() -> ImportReads.pageLoaded(pager))); // the book is parsed off the main thread
		assertEquals(View.GONE, tools.getVisibility());
		WebView page = shown(pager);
		pageScriptsAreInTheAssets(reader, shadowOf(page).getLastLoadDataWithBaseURL().data);
		middleTap(page);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// font size: A+ in the settings lays the file out again with a larger text
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("font-size: 18px"));
		reader.findViewById(R.id.reader_tool_v6_setting_btn).performClick();
		reader.findViewById(R.id.reader_tool_v6_font_up).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("font-size: 22px"));
		// colour mode: the warm tone paints the page
		reader.findViewById(R.id.reader_tool_v6_theme_warm).performClick();
		idle(Duration.ofSeconds(1));
		assertEquals(Color.parseColor("#ECE1CB"), ((ColorDrawable) ((View) page.getParent()).getBackground()).getColor());

		// catalogue: the notes button opens the quick menu over the page, on its catalogue (its
		// three chapters, the one read marked); the user touches chapter Three. The page script has
		// laid the chapter out, so the reader's loading view no longer lies over the tool bar
		laidOut(page);
		ReaderQuickMenuView quick = ImportReads.quickMenu(reader);
		assertFalse(quick.findViewById(R.id.quick_menu_catalog_Btn).isEnabled());
		View catalogue = ((ViewGroup) quick.findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
		ImportReads.listed(catalogue, 3);
		assertEquals(3, ImportReads.rows(catalogue, null).size());
		ImportReads.whole(ImportReads.rows(catalogue, "One").get(0).findViewById(R.id.reader_quick_menu_catalog_readingV));
		ImportReads.touchAt(ImportReads.rows(catalogue, "Three").get(0));
		assertNull("the menu closes", find(reader.getWindow().getDecorView(), ReaderQuickMenuView.class));
		assertEquals(2, pager.getCurrentItem());
		page = shown(pager);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Chapter 3 text"));
		laidOut(page);
		tap(page, 0.9f); // page 2 of chapter 3

		// bookmark from the tool bar
		middleTap(page);
		reader.findViewById(R.id.reader_tool_v6_bookmark).performClick();
		assertTrue(reader.findViewById(R.id.reader_tool_v6_bookmark).isSelected());

		// read-aloud: an imported book has no streamed TTS audio, so the tool bar shows no play button
		assertEquals(View.GONE, ((View) ((View) page.getParent()).findViewById(R.id.new_epub_tts_play).getParent()).getVisibility());
		middleTap(page);

		// a selection opens the highlight menu: highlight in a colour
		script(page).selectionChangedReturn("0", "0", "7", "7", "Chapter", "10,20,90,40");
		idle(Duration.ofSeconds(1));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		clickItem(menu, reader.getString(R.string.highlight_action_highlight));
		((ViewGroup) menu.getContentView()).getChildAt(0).performClick(); // the first colour
		idle(Duration.ofSeconds(1));
		// another selection gets a memo
		script(page).selectionChangedReturn("8", "8", "9", "9", "3", "10,20,90,40");
		idle(Duration.ofSeconds(1));
		clickItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), reader.getString(R.string.highlight_action_note));
		AlertDialog memo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// the memo box is the dialog's width (its view's, less the padding); the user writes and touches save at its place
		EditText box = memo.findViewById(R.id.epub_reader_comment_view_comment_et);
		View dialog = memo.getWindow().getDecorView(), memoView = (View) box.getParent();
		assertTrue(box.getWidth() == memoView.getWidth() - memoView.getPaddingLeft() - memoView.getPaddingRight() && memoView.getWidth() * 10 >= dialog.getWidth() * 8);
		box.setText("my memo");
		android.graphics.Rect ok = new android.graphics.Rect();
		assertTrue(memo.findViewById(R.id.epub_reader_comment_view_ok_btn).getGlobalVisibleRect(ok) && ok.width() > 0);
		MemberJoinsTest.touch(dialog, ok);
		assertTrue(!memo.isShowing());

		// the quick menu's notes list both highlights, each row with its edit and delete pictures;
		// the notes filter keeps the one with a memo, all shows both again; the bookmarks tab lists
		// the bookmark with its delete picture; back closes the menu
		middleTap(page);
		quick = ImportReads.quickMenu(reader);
		View notes = ImportReads.tab(quick, R.id.quick_menu_note_Btn);
		ImportReads.listed(notes, 2);
		List<View> noteRows = ImportReads.rows(notes, null);
		assertEquals(2, noteRows.size());
		for (View row : noteRows) {
			ImportReads.whole(row.findViewById(R.id.iv_edit));
			ImportReads.whole(row.findViewById(R.id.ivDelete));
		}
		// the six filters lie in one row, each whole
		int filtersTop = ImportReads.whole(notes.findViewById(R.id.btn_note_all)).top;
		for (int id : new int[] {R.id.btn_filter_note, R.id.btn_note_b, R.id.btn_note_g, R.id.btn_note_r, R.id.btn_note_y}) {
			assertEquals(filtersTop, ImportReads.whole(notes.findViewById(id)).top);
		}
		ImportReads.touchAt(notes.findViewById(R.id.btn_filter_note));
		assertFalse(notes.findViewById(R.id.btn_filter_note).isEnabled());
		ImportReads.listed(notes, 1);
		assertEquals(1, ImportReads.rows(notes, null).size());
		assertEquals(1, ImportReads.rows(notes, "my memo").size());
		ImportReads.touchAt(notes.findViewById(R.id.btn_note_all));
		ImportReads.listed(notes, 2);
		assertEquals(2, ImportReads.rows(notes, null).size());
		View marks = ImportReads.tab(quick, R.id.quick_menu_mark_Btn);
		ImportReads.listed(marks, 1);
		ImportReads.whole(ImportReads.rows(marks, "Three").get(0).findViewById(R.id.ivDelete));
		ImportReads.closeMenu(reader, quick);

		// bookshelf › My documents lists what was kept (the rows its list loads)
		List<String> docs = new ArrayList<>();
		try (Cursor c = ((CursorLoader) PersonalLogic.getInstance().getMyDocDataLoader(PersonalLogic.MyDocType.ALL, PersonalLogic.MyDocOrder.BY_TIME)).loadInBackground()) {
			while (c.moveToNext()) {
				if (bookId.equals(c.getString(c.getColumnIndexOrThrow("bookId")))) {
					docs.add(c.getString(c.getColumnIndexOrThrow("Type")) + ":" + c.getString(c.getColumnIndexOrThrow("chaptername"))
							+ ":" + c.getString(c.getColumnIndexOrThrow("content")) + ":" + c.getString(c.getColumnIndexOrThrow("note")));
				}
			}
		}
		assertTrue(docs.toString(), docs.contains("BookMark:Three::"));
		assertTrue(docs.toString(), docs.contains("DrawLineNote:Three:Chapter:null") || docs.contains("DrawLineNote:Three:Chapter:"));
		assertTrue(docs.toString(), docs.contains("DrawLineNote:Three:3:my memo"));

		// closed with the tool bar's back button and opened again: chapter 3, page 2
		middleTap(page);
		reader.findViewById(R.id.reader_tool_v6_back).performClick();
		assertTrue(reader.isFinishing());

		// bookshelf › My documents shows the memo
		List<String> shown = new ArrayList<>();
		View memoRow = null;
		for (View row : myDocuments("my memo")) {
			List<String> texts = new ArrayList<>();
			StartApp.collect(row, texts);
			shown.addAll(texts);
			if (texts.contains("my memo")) memoRow = row;
		}
		assertTrue(shown.toString(), shown.contains("my memo"));
		// its first tap opens the highlight's edit screen with the memo
		tapRow(memoRow);
		MyDocumentDrawlineFragment edit = ImportReads.resumed(((FragmentActivity) main).getSupportFragmentManager(), MyDocumentDrawlineFragment.class);
		assertNotNull("highlight edit screen", edit);
		assertEquals("my memo", ((TextView) edit.getView().findViewById(R.id.epub_reader_show_note_view_comment_et)).getText().toString());
		// its screen: back and delete with their pictures in its top bar, the memo under them; back closes it
		int[] ids = {R.id.mydoc_show_editnote_view, R.id.epub_show_note_back_btn, R.id.epub_show_note_delete_btn, R.id.epub_reader_show_note_view_comment_et};
		MemberJoinsTest.touch(main.getWindow().getDecorView(), PdfMemoBarTest.noteScreen(edit.getView().findViewById(ids[0]), ids[1], ids[2], ids[3])[0]);
		assertFalse("closed by back", edit.isAdded());
		// opened again, a touch on delete asks first; 刪除 deletes the highlight and closes its screen
		tapRow(memoRow);
		edit = ImportReads.resumed(((FragmentActivity) main).getSupportFragmentManager(), MyDocumentDrawlineFragment.class);
		MemberJoinsTest.touch(main.getWindow().getDecorView(), PdfMemoBarTest.noteScreen(edit.getView().findViewById(ids[0]), ids[1], ids[2], ids[3])[1]);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.custom_button_finish).performClick();
		idle(Duration.ofSeconds(1));
		assertFalse("closed by delete", edit.isAdded());
		try (Cursor c = ((CursorLoader) PersonalLogic.getInstance().getMyDocDataLoader(PersonalLogic.MyDocType.ALL, PersonalLogic.MyDocOrder.BY_TIME)).loadInBackground()) {
			while (c.moveToNext()) assertFalse("my memo".equals(c.getString(c.getColumnIndexOrThrow("note"))));
		}

		StartApp.pickShelf(main, R.string.bookshelf_type_import);
		reader = (NewEpubReaderActivity) ImportReads.openFromShelf(main);
		page = onChapterThreePageTwo(reader);

		// left on page 1; My documents' bookmark row opens chapter 3 on the bookmarked page 2
		middleTap(page);
		tap(page, 0.1f);
		middleTap(page);
		assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.reader_tool_v6_page)).getText().toString());
		reader.findViewById(R.id.reader_tool_v6_back).performClick();
		View mark = null;
		for (View row : myDocuments("33.3%")) {
			List<String> texts = new ArrayList<>();
			StartApp.collect(row, texts);
			if (texts.contains("33.3%")) mark = find(row, MyDOnePictureView.class); // the bookmark's entry in its row
		}
		assertNotNull("bookmark row", mark);
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		mark.performClick();
		idle(Duration.ofSeconds(1));
		reader = (NewEpubReaderActivity) StartApp.start(shadowOf(main).getNextStartedActivity());
		settle();
		page = onChapterThreePageTwo(reader);
	}

	/** Outside scripts the page links that no registry serves and that the app's scripts do not call. */
	private static final List<String> LEFT_OUT = java.util.Arrays.asList("jquery.mobile_events.min.js", "rangy-core.js", "rangy-serializer.js", "jpntext.js");

	/**
	 * The scripts and style sheets the page links are in the app's assets, and they define every
	 * function that the page head and the reader's calls into the page use.
	 */
	private static void pageScriptsAreInTheAssets(Activity reader, String html) throws Exception {
		StringBuilder scripts = new StringBuilder();
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("file:///android_asset/([^'\"]+)").matcher(html);
		while (link.find()) {
			if (LEFT_OUT.contains(link.group(1))) continue;
			try (java.io.InputStream in = reader.getAssets().open(link.group(1))) {
				scripts.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		List<String> called = new ArrayList<>(java.util.Arrays.asList("initContentPage", "initCoverPage", "initContentWidth", "onClick",
				"restoreHighlightNode", "removeAllHighlight", "getHighLightTagList", "jumpTag", "getPageStartWord"));
		java.util.regex.Matcher ready = java.util.regex.Pattern.compile("\\$\\(document\\)\\.ready\\(function\\(\\)\\{(.*?)\\}\\);").matcher(html);
		assertTrue(ready.find());
		java.util.regex.Matcher call = java.util.regex.Pattern.compile("(\\w+)\\(").matcher(ready.group(1));
		while (call.find()) called.add(call.group(1));
		for (String function : called) {
			assertTrue(function, scripts.indexOf("function " + function + "(") >= 0);
		}
		assertTrue(scripts.indexOf("longTouch: function") >= 0);
		assertTrue(scripts.indexOf("jQuery") >= 0);
	}

	/** Bookshelf › My documents, picked in the header's shelf list: the rows of its lists, laid out at a phone's size, once a row shows the text (its loader reads them off the main thread). */
	private static List<View> myDocuments(String text) throws Exception {
		StartApp.pickShelf(main, R.string.bookshelf_type_my_document);
		List<View> rows = new ArrayList<>();
		StartApp.until(() -> {
			rows.clear();
			List<String> texts = new ArrayList<>();
			for (ListView docList : lists(main.getWindow().getDecorView(), new ArrayList<>())) {
				docList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
				docList.layout(0, 0, 1080, 1800);
				for (int i = 0; i < docList.getChildCount(); i++) {
					rows.add(docList.getChildAt(i));
					StartApp.collect(docList.getChildAt(i), texts);
				}
			}
			return texts.contains(text);
		});
		return rows;
	}

	private static List<ListView> lists(View v, List<ListView> out) {
		if (v instanceof ListView && v.isShown()) out.add((ListView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}



	/** An EPUB 2 of three chapters, One, Two and Three. */
	private static byte[] threeChapters() throws Exception {
		String[] names = {"One", "Two", "Three"};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			ImportReads.epubStart(zip);
			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			for (int i = 1; i <= 3; i++) {
				manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
				nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>").append(names[i - 1])
						.append("</text></navLabel><content src=\"c").append(i).append(".xhtml\"/></navPoint>");
				ImportReads.put(zip, "OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
						+ names[i - 1] + "</title></head><body><p>Chapter " + i + " text</p></body></html>");
			}
			ImportReads.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">t17</dc:identifier><dc:title>Three</dc:title>"
					+ "<dc:creator>H</dc:creator><dc:language>en</dc:language></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			ImportReads.put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"t17\"/></head><docTitle><text>Three</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		}
		return out.toByteArray();
	}

}
