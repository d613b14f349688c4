package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.follow;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's (privacy not yet confirmed) bookinfo/<id> link for a downloaded book opens the book's info page; its open/<id> link opens it in its reader. */
@RunWith(RobolectricTestRunner.class)
public class BookInfoLinkTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void linksForADownloadedBookOpenItsInfoPageAndItsReader() throws InterruptedException {
		MemberPackagesTest.agreeToPrivacy(StartApp.loginAs("member@test.example", "member-pass")); // privacy not yet confirmed: the statement shows on the main screen
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(user, "900101") != null));
		DownloadLogic.getInstance().startDownload(user, "900101");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900101")));
		Activity shown = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://bookinfo/900101")), SeriesBookInfoActivityV5.class);
		assertTrue(shown.getClass().getName(), shown instanceof SeriesBookInfoActivityV5);
		// open/<id>/<trial>/<chapter>/<openDirectly>: the book opens in its reader
		shown = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://open/900101/false/-1/true")), NewEpubReaderActivity.class);
		assertTrue(shown.getClass().getName(), shown instanceof NewEpubReaderActivity);
	}

}
