package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logged in as the test account, a bought book downloads onto the downloaded shelf; a book outside its packages is refused. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Runs the main looper until the condition holds (answers come on request threads) or 20 s pass. */
	private static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	private static Set<String> downloadedShelf() {
		Set<String> ids = new HashSet<>();
		try (Cursor c = ((CursorLoader) BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false")).loadInBackground()) {
			while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow("bookId")));
		}
		return ids;
	}

	@Test
	public void loggedInDownloadLandsOnTheDownloadedShelfAndAnUnownedBookIsRefused() throws InterruptedException {
		Activity main = launch(Duration.ofSeconds(20), true);
		main.findViewById(R.id.btn_login_member).performClick(); // member login: the web login page
		Activity login = StartApp.start(shadowOf(main).getNextStartedActivity());
		login.findViewById(R.id.btn_show_own_login).performClick();
		idle(Duration.ofSeconds(1));
		// the web page's form sends the account; its redirect to the finish URL completes the login
		CommunicationLogic.getInstance().postFeedLogin(backend.BackendStandIn.signIn("reader@test.example", "reader-pass"), LoginFragment.LoginType.CHT);
		assertTrue(until(() -> PersonalLogic.getInstance().isLogin()
				&& BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900202") != null));
		String account = SystemManager.getInstance().getCurrentUser();

		DownloadLogic.getInstance().startDownload(account, "900202");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		assertTrue(downloadedShelf().toString(), downloadedShelf().contains("900202"));

		DownloadLogic.getInstance().startDownload(account, "900201");
		until(() -> DownloadLogic.getInstance().isBookDownloaded("900201"));
		assertFalse(DownloadLogic.getInstance().isBookDownloaded("900201"));
		assertFalse(downloadedShelf().contains("900201"));
	}
}
