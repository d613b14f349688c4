package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An EPUB another app shares (VIEW of a content URI) is imported; the app opens, says where it went, and the Import shelf
 * lists it. The shelf itself imports what lies in the import folder when opened, so the import is checked before that.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedFileImportTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	@Test
	public void sharedEpubIsImportedAndOpensFromTheImportShelf() throws Exception {
		StartApp.launch(Duration.ofSeconds(15), true); // the app has been opened before
		byte[] data = ImportReads.epub(false);
		String sha1 = ImportReads.sha1(data); // the book's id
		Robolectric.setupContentProvider(ImportReads.Picked.class, "picked");
		ImportReads.Picked.FILES.put("shared.epub", data);
		Uri uri = Uri.parse("content://picked/shared.epub");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));

		Activity router = StartApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip")
				.setClassName(RuntimeEnvironment.getApplication(), ImportBookRouterActivity.class.getName()));
		assertTrue(StartApp.until(() -> router.isFinishing() && shadowOf(router).peekNextStartedActivityForResult() != null));
		Activity top = StartApp.launch(shadowOf(router).getNextStartedActivityForResult().intent, Duration.ofSeconds(15), true); // the splash it started, and on
		assertTrue(top.getClass().getName(), top instanceof MainActivityV5);
		assertTrue(ShadowToast.showedToast("檔案已下載至「書櫃」>「匯入的書」")); // what tells the user where the book went
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue("imported before the shelf is opened", StartApp.until(() -> BookLogic.getInstance().getBookInfo(user, sha1) != null
				&& BookLogic.getInstance().getBookInfo(user, sha1).getDownloadState() == 7));

		StartApp.pickShelf(top, R.string.bookshelf_type_import);
		Intent open = StartApp.tapFirstBook(top, R.id.book_listV);
		assertEquals(NewEpubReaderActivity.class.getName(), open.getComponent().getClassName());
	}

	/** Back from the imported book, on the Import shelf the user deletes it with the edit bar and goes home at once: the home shows. */
	@Test
	public void importedBookDeletedThenHomeAtOnce() throws Exception {
		Activity main = StartApp.launch(Duration.ofSeconds(15), true);
		Activity reader = ImportReads.importAndOpen(main, "two.epub", ImportReads.epub(false), 0);
		reader.finish(); // the user goes back to the shelf
		StartApp.ended(reader);
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		View window = main.getWindow().getDecorView(), shelves = main.findViewById(R.id.shelf_list_view);
		if (shelves != null && shelves.isShown()) { // the shelves' drop-down stays open when the shelf picked was already shown: the user closes it
			MemberJoinsTest.touch(window, SearchTest.shownWhole(main.findViewById(R.id.main_header_title_layout)));
		}
		StartApp.firstBookCell(main, R.id.book_listV);
		MemberJoinsTest.touch(window, SearchTest.shownWhole(main.findViewById(R.id.img_bookshelf_edit)));
		Thread.sleep(1100); // the edit bar takes no tap in its first second
		androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.book_listV);
		View[] select = {null};
		assertTrue(StartApp.until(() -> { // the edit mode binds the cells anew, each with its select mark
			for (int i = 0; i < list.getChildCount() && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates(); i++) {
				View mark = list.getChildAt(i).findViewById(R.id.layout_booklist_item_selected);
				if (mark != null && mark.isShown()) select[0] = mark;
			}
			return select[0] != null;
		}));
		MemberJoinsTest.touch(window, SearchTest.shownWhole(select[0]));
		TextView delete = main.findViewById(R.id.tx_bookshelf_delete);
		assertTrue(delete.isEnabled());
		MemberJoinsTest.touch(window, SearchTest.shownWhole(delete));
		MemberJoinsTest.touch(window, SearchTest.shownWhole(main.findViewById(R.id.main_footer_home_btn)));
		ImportReads.settle(); // the delete's dialog closes a second after the book is gone
		assertTrue(MemberJoinsTest.fragment((androidx.fragment.app.FragmentActivity) main, com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5.class).isResumed());
	}
}
