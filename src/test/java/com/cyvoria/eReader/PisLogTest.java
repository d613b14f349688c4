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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

	/** The row ids of the user's logs in that upload state ("1" sent, "2" being sent); null: not sent. */
	private static List<Long> logs(String user, String state) {
		String where = state == null ? "userId = ? AND (isUpdatedPIS IS NULL OR isUpdatedPIS <> ?)" : "userId = ? AND isUpdatedPIS = ?";
		List<Long> ids = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_Log, null, where,
				new String[] {user, state == null ? "1" : state}, null)) {
			while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
		}
		return ids;
	}

	@Test
	public void readingLogsAreUploadedToPisOnce() throws Exception {
		Activity main = launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		launch(Duration.ofSeconds(10), true); // another start logs the start and sends the logs
		// sent and marked sent, none left in the middle of an upload; what waits was logged after the upload (a later book list answer)
		assertTrue(until(() -> {
			List<Long> sent = logs(user, "1"), waiting = logs(user, null);
			return !sent.isEmpty() && logs(user, "2").isEmpty() && (waiting.isEmpty() || Collections.max(sent) < Collections.min(waiting));
		}));
	}

}
