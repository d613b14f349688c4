package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logged in as the test account, a bought book downloads onto the downloaded shelf; a book outside its packages comes down as its trial only. */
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

	@Test
	public void loggedInDownloadLandsOnTheDownloadedShelfAndAnUnownedBookComesAsItsTrial() throws InterruptedException {
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900202") != null));
		String account = SystemManager.getInstance().getCurrentUser();

		DownloadLogic.getInstance().startDownload(account, "900202");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		assertTrue(downloadedShelf().toString(), downloadedShelf().contains("900202"));

		// a book outside its packages is listed as a trial: only the trial comes down
		DownloadLogic.getInstance().startDownload(account, "900201");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900201")));
		assertTrue(BookLogic.getInstance().getBookInfo(account, "900201").getBookDownloadedIsTrial());
	}
}
