package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A family account's member (family F100, with PKG_A) taps a rented book on the shelf: the family check lets it open. Once removed from the family, back in the app, a tap on the book tells so and opens no reader. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void familyMemberOpensARentedBookUntilRemovedFromTheFamily() throws Exception {
		MainActivityV5 main = StartApp.loginAs("member@test.example", "member-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(user, "900101") != null && !BookLogic.getInstance().getBookInfo(user, "900101").getBookIsTrial())); // known as rented, not as a trial: the download fetches what the book info says
		DownloadLogic.getInstance().startDownload(user, "900101");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900101")));
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(3));
		Intent reader = StartApp.tapFirstBook(main, R.id.rvBook); // still a member: the book opens
		assertTrue(String.valueOf(reader), reader != null && reader.getComponent().getClassName().endsWith("ReaderActivity"));
		backend.BackendStandIn.leaveFamily("member@test.example");
		// the member leaves the app and comes back: the return runs the family check again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		until(() -> !UserPreferencesManager.getInstance().getIsFamilyMemberAvailable()); // its answer is in (what it makes of it, the tap shows)
		idle(Duration.ofSeconds(1));
		Intent started = StartApp.tapFirstBook(main, R.id.rvBook);
		assertNull(String.valueOf(started), started);
		androidx.fragment.app.DialogFragment refused = StartApp.dialogTitled(main.getSupportFragmentManager(), main.getString(R.string.family_member_is_not_available));
		assertNotNull(refused); // told on its panel; its 確定 closes it
		AccountLoginTest.press(AccountLoginTest.kollectPanel(refused).findViewById(R.id.kollect_dailog_btn_right));
		assertFalse(refused.isAdded());
	}
}
