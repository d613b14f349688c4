/*
 * Logs in, switches the shelf to Analysis and checks the WebView that then appears. The page's
 * last loaded URL must be the analysis address with the session key that UserPreferencesManager
 * holds after the login.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.pickShelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading analysis: a member with a package picks the Analysis shelf; its page loads with the member's session and is the member's analysis. */
@RunWith(RobolectricTestRunner.class)
public class ReadingAnalysisTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void memberPicksTheAnalysisShelf() throws Exception {
		MainActivityV5 main = loginAs("vip@test.example", "vip-pass");
		pickShelf(main, R.string.bookshelf_type_analysis);
		// This returns null if picking the shelf did not inflate the analysis page.
		WebView web = main.findViewById(R.id.wv_reading_analysis);
		assertNotNull("the analysis page shows", web);
		String url = shadowOf(web).getLastLoadedUrl();
		// The expected URL is built from the stored session id, so this check holds whatever id
		// the login returned.
		assertEquals("https://api.readhub.example/Analysis/reading_analysis?sessionKey=" + UserPreferencesManager.getInstance().getSessionId(), url);
	}
}
