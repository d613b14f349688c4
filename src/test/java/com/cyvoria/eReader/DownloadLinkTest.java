package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.db.BookDBManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member's download/<id>/0&<id>/1 link: the owned book whose info the app has not fetched yet and the second, a trial, are queued and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLinkTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void downloadLinkForABookWithoutInfoDownloadsIt() throws InterruptedException {
		MainActivityV5 main = StartApp.loginAs("reader@test.example", "reader-pass");
		// the login's list holds the owned book's row, not its info (description)
		assertEquals(null, BookDBManager.getInst().getBookDetailDescription("900202"));
		assertFalse(DownloadLogic.getInstance().isBookDownloaded("900202"));
		Activity splash = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://download/900202/0&900101/1"))
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		// the permission dialog is answered; the activities it started before are passed over
		Intent[] toMain = new Intent[1];
		assertTrue(until(() -> {
			if (toMain[0] == null) StartApp.answerDialogs(splash);
			for (Intent next; toMain[0] == null && (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
				if (next.hasExtra("downloadbook")) toMain[0] = next;
			}
			return toMain[0] != null;
		}));
		// MainActivityV5 is singleTask: the running one, left for the app that showed the link, comes back with it
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain[0]);
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		// the link's second book, a trial, is downloaded too
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900101")));
	}

}
