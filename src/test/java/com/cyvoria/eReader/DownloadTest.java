package com.cyvoria.eReader;

import static com.cyvoria.eReader.SearchTest.coversTheWindow;
import static com.cyvoria.eReader.SearchTest.shownWhole;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logged in as the test account, a bought book downloads onto the downloaded shelf (its row shows in the header's download list meanwhile); a book outside its packages comes down as its trial only. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Runs the main looper until the condition holds (answers come on request threads) or 20 s pass. */

	private static Set<String> downloadedShelf() {
		Set<String> ids = new HashSet<>();
		try (Cursor c = ((CursorLoader) BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false")).loadInBackground()) {
			while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow("bookId")));
		}
		return ids;
	}

	/** The book shows as downloading: its row in the download list gives its percentage and the pause control. */
	private static boolean downloading(String account, String bookId) {
		BookInfo b = BookLogic.getInstance().getBookDownloaded(account, bookId);
		return b != null && b.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING;
	}

	/** The download list over the main screen, once it shows, or null. */
	private static View downloadList(Activity main) {
		for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof NotifyDownloadFragmentV5 && f.getView() != null && f.getView().isShown()) return f.getView();
		}
		return null;
	}

	/** The user touches the header's 下載 (shown while a download is listed); the list page, checked: it covers the window under its top bar, its row of the book shows whole. */
	private static View openList(Activity main, String bookName) throws InterruptedException {
		View window = main.getWindow().getDecorView();
		View button = main.findViewById(R.id.main_header_download_list_btn);
		assertTrue(until(() -> button.isShown() && StartApp.tipClosed(main))); // the download button's tip lies over the screen once
		MemberJoinsTest.touch(window, shownWhole(button));
		assertTrue(until(() -> downloadList(main) != null));
		View list = downloadList(main);
		coversTheWindow(list);
		Rect back = shownWhole(list.findViewById(R.id.btGoBack));
		shownWhole(((ViewGroup) list.findViewById(R.id.btGoBack)).getChildAt(0)); // its picture
		Rect title = shownWhole(list.findViewById(R.id.fragment_header_title));
		assertEquals(main.getString(R.string.title_notity_download), ((TextView) list.findViewById(R.id.fragment_header_title)).getText().toString());
		assertTrue(back.top == 0 && back.left == 0 && title.left >= back.right && title.top < back.bottom);
		assertTrue(StartApp.wholeWords(list.findViewById(R.id.btReDownload)).size() == 1);
		assertTrue(shownWhole(list.findViewById(R.id.btReDownload)).top < back.bottom);
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) { // the strays nothing fills stay hidden
			View v = ((ViewGroup) list).getChildAt(i);
			if (v.getId() == R.id.bookName_TxV || v.getId() == R.id.bookProgress_TxV) assertEquals(View.GONE, v.getVisibility());
		}
		ListView rows = list.findViewById(R.id.downloadListView);
		assertTrue(until(() -> rows.getChildCount() > 0 && !rows.isLayoutRequested()));
		View row = rows.getChildAt(0);
		assertEquals(bookName, ((TextView) row.findViewById(R.id.bookName_TxV)).getText().toString());
		assertTrue(shownWhole(row.findViewById(R.id.bookName_TxV)).top >= back.bottom);
		shownWhole(row.findViewById(R.id.bookProgress_TxV));
		shownWhole(row.findViewById(R.id.execute_Btn));
		shownWhole(row.findViewById(R.id.delete_Btn));
		assertEquals(main.getString(R.string.bookshelf_edit_delete_btn_text), ((Button) row.findViewById(R.id.delete_Btn)).getText().toString());
		return list;
	}

	@Test
	public void loggedInDownloadLandsOnTheDownloadedShelfAndAnUnownedBookComesAsItsTrial() throws InterruptedException {
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900202") != null));
		String account = SystemManager.getInstance().getCurrentUser();

		// the download is paused while it goes (the server holds its files meanwhile): its row shows in the header's download list, whose back control closes it
		backend.BackendStandIn.hold("900202");
		DownloadLogic.getInstance().startDownload(account, "900202");
		assertTrue(until(() -> downloading(account, "900202")));
		DownloadLogic.getInstance().pauseDownload(account, "900202");
		backend.BackendStandIn.release("900202");
		View window = main.getWindow().getDecorView();
		View list = openList(main, "Market Days");
		MemberJoinsTest.touch(window, shownWhole(list.findViewById(R.id.btGoBack)));
		assertEquals(null, downloadList(main));
		// again: the row's download button goes on with it; once the book is down its row leaves the list, which closes (by itself or its back control)
		list = openList(main, "Market Days");
		MemberJoinsTest.touch(window, shownWhole(((ListView) list.findViewById(R.id.downloadListView)).getChildAt(0).findViewById(R.id.execute_Btn)));
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		ListView rows = list.findViewById(R.id.downloadListView);
		assertTrue(until(() -> rows.getAdapter().getCount() == 0)); // the book's row leaves the list
		assertTrue(until(() -> StartApp.tipClosed(main))); // a tip may show over the screen meanwhile
		if (downloadList(main) != null) MemberJoinsTest.touch(window, shownWhole(list.findViewById(R.id.btGoBack)));
		assertEquals(null, downloadList(main));
		assertTrue(downloadedShelf().toString(), downloadedShelf().contains("900202"));

		// a book outside its packages is listed as a trial: only the trial comes down
		DownloadLogic.getInstance().startDownload(account, "900201");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900201")));
		assertTrue(BookLogic.getInstance().getBookInfo(account, "900201").getBookDownloadedIsTrial());

		// the user pauses one download while it goes; the server refuses another once: it stays listed, not done, until 全部下載 downloads it whole; the paused one stays paused
		backend.BackendStandIn.hold("900101");
		DownloadLogic.getInstance().startDownload(account, "900101");
		assertTrue(until(() -> downloading(account, "900101")));
		DownloadLogic.getInstance().pauseDownload(account, "900101");
		backend.BackendStandIn.release("900101");
		Set<String> failed = new HashSet<>();
		DownloadLogic.getInstance().registerDownloadingListener(new DownloadLogic.DownloadingListener() {
			@Override
			public void onDownloadError(String bookId, String chapter, int pageNo, DownloadLogic.DownloadErrorType type) {
				failed.add(bookId);
			}
		});
		backend.BackendStandIn.refuseOnce("900102");
		DownloadLogic.getInstance().startDownload(account, "900102");
		assertTrue(until(() -> failed.contains("900102")));
		list = openList(main, "Small Numbers"); // the failed book first (waiting), then the paused one
		ListView left = list.findViewById(R.id.downloadListView);
		assertEquals(main.getString(R.string.download_waiting), ((TextView) left.getChildAt(0).findViewById(R.id.bookProgress_TxV)).getText().toString());
		assertEquals(main.getString(R.string.download_pause), ((TextView) left.getChildAt(1).findViewById(R.id.bookProgress_TxV)).getText().toString());
		assertTrue(!DownloadLogic.getInstance().isBookDownloaded("900102"));
		MemberJoinsTest.touch(window, shownWhole(list.findViewById(R.id.btReDownload)));
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900102")));
		assertTrue(until(() -> left.getAdapter().getCount() == 1 && left.getChildCount() == 1 && !left.isLayoutRequested()));
		assertEquals("The Morning Fog", ((TextView) left.getChildAt(0).findViewById(R.id.bookName_TxV)).getText().toString());
		assertEquals(main.getString(R.string.download_pause), ((TextView) left.getChildAt(0).findViewById(R.id.bookProgress_TxV)).getText().toString());
		assertTrue(!DownloadLogic.getInstance().isBookDownloaded("900101"));
	}
}
