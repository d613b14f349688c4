package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's open/<id>/<trial>/<chapter>/<openDirectly> link for a downloaded book opens the book in its reader. */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void openLinkForADownloadedBookOpensItsReader() throws InterruptedException {
		loggedIn();
		String user = SystemManager.getInstance().getCurrentUser();
		DownloadLogic.getInstance().startDownload(user, "900202");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		Activity shown = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://open/900202/false/-1/true")), NewEpubReaderActivity.class);
		assertTrue(shown.getClass().getName(), shown instanceof NewEpubReaderActivity);
	}
}
