package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reading logs of a member's start go to PIS once: answered, marked sent, not sent again. */
@RunWith(RobolectricTestRunner.class)
public class PisLogTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	private static int logs(String user, String state) {
		String where = state == null ? "userId = ? AND (isUpdatedPIS IS NULL OR isUpdatedPIS <> ?)" : "userId = ? AND isUpdatedPIS = ?";
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_Log, null, where,
				new String[] {user, state == null ? "1" : state}, null)) {
			return c.getCount();
		}
	}

	@Test
	public void readingLogsAreUploadedToPisOnce() throws Exception {
		Activity main = launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		launch(Duration.ofSeconds(10), true); // another start logs the start and sends the logs
		assertTrue(until(() -> logs(user, "1") > 0 && logs(user, null) == 0)); // sent, marked sent, and not waiting to be sent again
	}

}
