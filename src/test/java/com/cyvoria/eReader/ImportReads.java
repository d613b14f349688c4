package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the import-and-read tests share: a book is picked in the Import shelf's document picker,
 * imported by the app, then tapped on the shelf; the tests make their tiny books here.
 */
final class ImportReads {

	/** The document picker's side: names and sizes of the picked files; their bytes are registered per URI. */
	public static class Picked extends ContentProvider {
		static final Map<String, byte[]> FILES = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** From the launcher: the user imports the file in the Import shelf and taps the book there. */
	static Activity importAndOpen(String name, byte[] data, int format) throws Exception {
		Activity main = StartApp.launch(Duration.ofSeconds(15), true);
		assertTrue(main.getClass().getName(), main instanceof MainActivityV5);
		return importAndOpen(main, name, data, format);
	}

	/**
	 * The user picks the Import shelf, closes its first-import tips, taps its import button and picks
	 * the file in the document picker; when the import is done the book is tapped on the shelf.
	 */
	static Activity importAndOpen(Activity main, String name, byte[] data, int format) throws Exception {
		Uri uri = picked(name, data);
		StartApp.pickShelf(main, R.string.bookshelf_type_import);
		FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
		ImportBookCommentFragment tips = resumed(fm, ImportBookCommentFragment.class);
		assertTrue("first-import tips shown", tips != null && tips.getView().isShown());
		Button ok = tips.getView().findViewById(R.id.btn_import_book_ok);
		assertTrue(ok.getText().length() > 0);
		ok.performClick();
		idle(Duration.ofSeconds(1));
		assertFalse(tips.isAdded());
		return pickAndOpen(main, uri, data, format);
	}

	/** The document picker offers the file; its address. */
	static Uri picked(String name, byte[] data) {
		Robolectric.setupContentProvider(Picked.class, "picked");
		Picked.FILES.put(name, data);
		Uri uri = Uri.parse("content://picked/" + name);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		return uri;
	}

	/** On the Import shelf shown, the user taps its import button and picks the file; when the import is done the book is tapped on the shelf. */
	static Activity pickAndOpen(Activity main, Uri uri, byte[] data, int format) throws Exception {
		FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
		View importButton = resumed(fm, ImportBookShelfFragmentV5.class).getView().findViewById(R.id.btn_import);
		assertTrue(importButton.isShown() && importButton.getWidth() > 0);
		Thread.sleep(1000); // the shelf ignores taps in its first second
		importButton.performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		String bookId = sha1(data);
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue("imported", StartApp.until(() -> BookLogic.getInstance().getBookInfo(user, bookId) != null
				&& BookLogic.getInstance().getBookInfo(user, bookId).getDownloadState() == 7)); // the import runs off the main thread
		BookInfo book = BookLogic.getInstance().getBookInfo(user, bookId);
		assertEquals(format, book.getFormat());
		return openFromShelf(main);
	}

	/** The user taps the (first) book on the Import shelf shown; its reader. */
	static Activity openFromShelf(Activity main) throws Exception {
		Activity reader = StartApp.start(StartApp.tapFirstBook(main, R.id.book_listV));
		reader.getWindow().getDecorView().dispatchWindowFocusChanged(true); // the system gives the shown window (the activity and its views) focus; StartApp does not
		settle();
		return reader;
	}

	/** The resumed fragment of that type, among the fragments and their children. */
	static <T extends Fragment> T resumed(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f) && f.isResumed()) return type.cast(f);
			T inner = f.isAdded() ? resumed(f.getChildFragmentManager(), type) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	/** A user's swipe from right to left across the view: the next page comes in from the right. */
	static void swipe(View v) throws InterruptedException {
		long t = android.os.SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.8f, y, 0));
		for (int i = 1; i <= 6; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() * (0.8f - i * 0.1f), y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, v.getWidth() * 0.2f, y, 0));
		settle();
	}

	/**
	 * Whether the pager has come to rest on its current page: its settling scroll ended there, and the step it posts to the frame after
	 * that end made and laid the views of the pages beside it, which the next swipe drags in. It runs what each drawn frame does, which this host does not do.
	 */
	static boolean settled(ViewPager pager) {
		pager.computeScroll();
		int at = pager.getCurrentItem() * pager.getWidth();
		boolean before = pager.getCurrentItem() == 0, after = pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
		for (int i = 0; i < pager.getChildCount(); i++) {
			before |= pager.getChildAt(i).getLeft() == at - pager.getWidth();
			after |= pager.getChildAt(i).getLeft() == at + pager.getWidth();
		}
		return pager.getScrollX() == at && before && after;
	}

	/** The reader's own threads and the main looper run for 3 seconds. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			idle(Duration.ofMillis(100));
		}
	}

	/** Whether the reflowable reader's page has loaded its file (the book is parsed off the main thread before the pager gets its pages). */
	static boolean pageLoaded(ViewPager pager) {
		if (pager.getAdapter() == null || pager.getChildCount() == 0) return false;
		WebView page = shown(pager);
		return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null;
	}

	/** The page view of the pager's current item. */
	static WebView shown(ViewPager pager) {
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return find(f.getView(), WebView.class);
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** A user's tap on the view at the given fraction of the page's width (Robolectric's WebView is not sized: its parent's size is used). */
	static void tap(View v, float x) {
		long t = android.os.SystemClock.uptimeMillis();
		View page = v instanceof WebView ? (View) v.getParent() : v;
		float px = page.getWidth() * x, py = page.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
		idle(Duration.ofSeconds(1));
	}

	/** The view shows whole, with a size, inside its window; its place on the screen. */
	static Rect whole(View v) {
		Rect at = new Rect();
		String name = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
		assertTrue(name + " shown", v.isShown() && v.getGlobalVisibleRect(at));
		assertTrue(name + " whole at " + at, v.getWidth() > 0 && v.getHeight() > 0 && at.width() == v.getWidth() && at.height() == v.getHeight());
		View window = v.getRootView();
		assertTrue(name + " inside the window at " + at, at.left >= 0 && at.top >= 0 && at.right <= window.getWidth() && at.bottom <= window.getHeight());
		return at;
	}

	/** The user touches the view at its place (it shows whole in the window), through the window. */
	static void touchAt(View v) throws InterruptedException {
		MemberJoinsTest.touch(v.getRootView(), whole(v));
		settle();
	}

	/**
	 * A reader's last page (of that id): an opaque page over the reader's page, with nothing drawn over it, its back's picture drawn at the top left,
	 * the message over the button with their words, each whole; the user touches the control given (the button or back) at its place, and the reader closes.
	 */
	static void lastPage(Activity reader, ViewPager page, int id, int message, int button, int word, int touched) throws InterruptedException {
		View[] end = {null};
		assertTrue(StartApp.until(() -> settled(page) && (end[0] = reader.findViewById(id)) != null && end[0].isShown()));
		View window = reader.getWindow().getDecorView(), back = end[0].findViewById(R.id.back_btn);
		Rect shown = whole(end[0]), under = new Rect(), at = whole(back);
		assertTrue(page.getGlobalVisibleRect(under) && under.contains(shown) && shown.width() == under.width());
		Bitmap drawn = ReadAloudTest.look(window), own = ReadAloudTest.look(end[0]);
		for (int x = 0; x < own.getWidth(); x++) {
			for (int y = 0; y < own.getHeight(); y++) {
				assertTrue("opaque, nothing over it at " + x + "," + y, own.getPixel(x, y) >>> 24 == 0xFF && drawn.getPixel(shown.left + x, shown.top + y) == own.getPixel(x, y));
			}
		}
		assertTrue("back's picture drawn at the top left", drawn.getPixel(at.centerX(), at.centerY()) != own.getPixel(0, 0) && at.top - shown.top < at.height() && at.left - shown.left < at.width());
		assertEquals(List.of(reader.getString(message), reader.getString(word)), StartApp.wholeWords(end[0]));
		ArrayList<View> said = new ArrayList<>();
		end[0].findViewsWithText(said, reader.getString(message), View.FIND_VIEWS_WITH_TEXT);
		assertTrue("the message over the button", whole(said.get(0)).bottom <= whole(end[0].findViewById(button)).top);
		while (shadowOf(reader).getNextStartedActivity() != null) ; // what was started before
		MemberJoinsTest.touch(window, whole(end[0].findViewById(touched)));
		assertTrue(reader.isFinishing());
	}

	/** Past the last page of a book read whole, its end page (as lastPage) says so over 完成; the control touched (完成 or back) closes the reader, which opens nothing: the screen before it shows again. */
	static void bookEnds(Activity reader, ViewPager page, int touched) throws InterruptedException {
		lastPage(reader, page, R.id.book_read_finish_layout, R.string.book_read_finish_title, R.id.book_read_finish_btn, R.string.book_read_finish_btn, touched);
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	/**
	 * The user touches the tool bar's notes button: the quick menu covers the whole window with an
	 * opaque page, its back button shows its picture and each tab it shows its word, in one bar
	 * above the panel, which fills the rest of the window.
	 */
	static ReaderQuickMenuView quickMenu(Activity reader) throws InterruptedException {
		touchAt(reader.findViewById(R.id.reader_tool_v6_notes));
		ReaderQuickMenuView menu = find(reader.getWindow().getDecorView(), ReaderQuickMenuView.class);
		assertNotNull("quick menu", menu);
		View window = reader.getWindow().getDecorView();
		assertEquals(new Rect(0, 0, window.getWidth(), window.getHeight()), whole(menu));
		View page = menu.getChildAt(0);
		assertTrue("the menu's page is opaque and takes its touches", page.isClickable() && page.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) page.getBackground()).getAlpha() == 255);
		TextView back = menu.findViewById(R.id.btn_back);
		Rect backAt = whole(back);
		assertTrue("back shows its picture", back.getCompoundDrawables()[0] != null && back.getCompoundDrawables()[0].getIntrinsicWidth() > 0);
		Rect panel = whole(menu.findViewById(R.id.quick_menu_Info_Layout));
		int[] tabs = {R.id.quick_menu_catalog_Btn, R.id.quick_menu_mark_Btn, R.id.quick_menu_note_Btn, R.id.quick_menu_paint_Btn};
		for (int id : tabs) {
			TextView tab = menu.findViewById(id);
			if (tab.getVisibility() == View.GONE) continue;
			Rect at = whole(tab);
			assertTrue("tab " + tab.getText() + " in the bar beside back, above the panel", tab.getText().length() > 0 && at.top == backAt.top
					&& at.left >= backAt.right && at.bottom <= panel.top);
		}
		assertEquals("the panel fills the rest", window.getHeight(), panel.bottom);
		return menu;
	}

	/** The user touches the menu's tab: it is the chosen one (the menu disables it); the panel it shows. */
	static View tab(ReaderQuickMenuView menu, int id) throws InterruptedException {
		View tab = menu.findViewById(id);
		touchAt(tab);
		assertFalse("tab chosen", tab.isEnabled());
		return ((ViewGroup) menu.findViewById(R.id.quick_menu_Info_Layout)).getChildAt(0);
	}

	/** The rows shown in the panel's list, each whole in the window, whose words include the text. */
	static List<View> rows(View panel, String text) {
		ListView list = find(panel, ListView.class);
		whole(list);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			StartApp.collect(list.getChildAt(i), texts);
			if (text == null || texts.contains(text)) {
				wordsWhole(list.getChildAt(i));
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Waits until the panel's list shows that many rows, laid out: its loader reads them off the main thread. */
	static void listed(View panel, int count) throws InterruptedException {
		ListView list = find(panel, ListView.class);
		assertTrue(count + " rows", StartApp.until(() -> list.getChildCount() == count && !list.isLayoutRequested()));
	}

	/** The view shows whole in the window, and so does each of its views that shows a word. */
	static void wordsWhole(View v) {
		whole(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && (child instanceof ViewGroup || child instanceof TextView && ((TextView) child).getText().length() > 0)) wordsWhole(child);
			}
		}
	}

	/** The user touches the menu's back button: the menu is gone, its panel released without a fault. */
	static void closeMenu(Activity reader, ReaderQuickMenuView menu) throws InterruptedException {
		touchAt(menu.findViewById(R.id.btn_back));
		assertNull("quick menu closed", find(reader.getWindow().getDecorView(), ReaderQuickMenuView.class));
	}

	static String sha1(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** A two-chapter EPUB 2, or a two-page fixed-layout EPUB 3. */
	static byte[] epub(boolean fixed) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			epubStart(zip);
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\""
					+ (fixed ? "3.0" : "2.0") + "\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:identifier id=\"id\">h19</dc:identifier><dc:title>Two</dc:title><dc:creator>H</dc:creator><dc:language>en</dc:language>"
					+ (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "") + "</metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ (fixed ? "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" : "")
					+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine toc=\"ncx\"" + (fixed ? " page-progression-direction=\"ltr\"" : "") + "><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"h19\"/></head><docTitle><text>Two</text></docTitle><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>");
			if (fixed) {
				put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
						+ "<head><title>Two</title></head><body><nav epub:type=\"toc\"><ol><li><a href=\"c1.xhtml\">One</a></li><li><a href=\"c2.xhtml\">Two</a></li></ol></nav></body></html>");
			}
			for (int i = 1; i <= 2; i++) {
				put(zip, "OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + i + "</title>"
						+ (fixed ? "<meta name=\"viewport\" content=\"width=600, height=800\"/>" : "") + "</head><body><p>Page " + i + "</p></body></html>");
			}
		}
		return out.toByteArray();
	}

	/** An EPUB's first entries: its stored mimetype and the container that points at OEBPS/content.opf. */
	static void epubStart(ZipOutputStream zip) throws Exception {
		byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		ZipEntry m = new ZipEntry("mimetype");
		m.setMethod(ZipEntry.STORED);
		m.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		m.setCrc(crc.getValue());
		zip.putNextEntry(m);
		zip.write(mime);
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
	}

	static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The page image of the pager's current item holds a drawn page. */
	static boolean rendered(ViewPager pager) {
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ImageView page = find(f.getView(), ImageView.class);
		return page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap() != null;
	}

	/** The page image of the pager's current item shows a page (native graphics). */
	static boolean pageShown(ViewPager pager) {
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return rendered(pager) && page(((BitmapDrawable) find(f.getView(), ImageView.class).getDrawable()).getBitmap());
	}

	/** The window shows the PDF reader's page bare (as bare(View, Rect)), but for its bookmark control shown over it. */
	static boolean bare(ViewPager pager) {
		View window = pager.getRootView();
		Rect mark = new Rect();
		for (int id : new int[] {R.id.pdf_activity_bookmark_l, R.id.pdf_activity_bookmark_r}) {
			if (window.findViewById(id).isShown() && window.findViewById(id).getGlobalVisibleRect(mark)) break;
		}
		return bare(find(((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView(), ImageView.class), mark);
	}

	/** The window shows the view bare, nothing drawn over it outside the control's place: where the view draws opaque, the window shows its very pixels. */
	static boolean bare(View v, Rect control) {
		Bitmap drawn = ReadAloudTest.look(v.getRootView()), own = ReadAloudTest.look(v);
		Rect at = whole(v);
		for (int x = 0; x < own.getWidth(); x++) {
			for (int y = 0; y < own.getHeight(); y++) {
				int o = own.getPixel(x, y);
				if (!control.contains(at.left + x, at.top + y) && o >>> 24 == 0xFF && drawn.getPixel(at.left + x, at.top + y) != o) return false;
			}
		}
		return true;
	}

	/** The bitmap is a page: mostly white, with some dark (text) pixels. */
	static boolean page(android.graphics.Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int white = 0, dark = 0;
		for (int c : px) {
			int sum = (c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff);
			white += sum > 720 ? 1 : 0;
			dark += sum < 300 ? 1 : 0;
		}
		return white > px.length * 3 / 4 && dark > 10;
	}

	/** A two-page PDF; each page says its number. */
	static byte[] pdf() throws Exception {
		return pdf(2);
	}

	static byte[] pdf(int pages) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage(PDRectangle.A6);
				doc.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
					text.beginText();
					text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
					text.newLineAtOffset(40, 200);
					text.showText("Page " + i);
					text.endText();
				}
			}
			doc.save(out);
			return out.toByteArray();
		}
	}
}
