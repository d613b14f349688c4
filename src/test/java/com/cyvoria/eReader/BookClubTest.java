package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import com.cyvoria.eReader.fragment.BookCloubFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book club: a member whose account has the club taps its button on home; the club's page loads with the member's app token. */
@RunWith(RobolectricTestRunner.class)
public class BookClubTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void memberWithTheClubOpensItFromHome() throws Exception {
		MainActivityV5 main = loginAs("member@test.example", "member-pass");
		View club = main.findViewById(R.id.imgBookCloub);
		assertTrue(until(() -> club.getVisibility() == View.VISIBLE));
		assertTrue(until(() -> StartApp.tipClosed(main)));
		assertTrue(((android.widget.ImageView) club).getDrawable() != null && SearchTest.shownWhole(club).width() > 0); // its picture, whole, nothing over it
		SettingsPagesTest.touchAt(club);
		idle(Duration.ofSeconds(1));
		androidx.fragment.app.Fragment page = main.getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
		assertTrue(page instanceof BookCloubFragment && page.isVisible());
		// the club covers the home between the header and the footer: its back control and title in its top bar (under the header's 選單), the club's page under them
		Rect back = SettingsPagesTest.coversWithBack(main, page.getView(), "書單分享");
		Rect site = SettingsPagesTest.at(page.getView().findViewById(R.id.webviewContainer)), footer = SettingsPagesTest.at(main.findViewById(R.id.main_footer_layout));
		assertTrue(site + " " + back, site.top >= back.bottom && site.bottom == footer.top && page.getView().getId() == R.id.fullContainer);
		WebView web = ImportReads.find(page.getView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://api.bookclub.example/BookClub?app_token="));
		// the token is IV + AES-CBC of app_<member id>_<session key>, as the club reads it
		byte[] t = Base64.getUrlDecoder().decode(Uri.parse(url).getQueryParameter("app_token"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_16BYTE_KEY!".getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(Arrays.copyOf(t, 16)));
		assertEquals("app_u1002_" + UserPreferencesManager.getInstance().getSessionId(),
				new String(c.doFinal(t, 16, t.length - 16), StandardCharsets.UTF_8));
		SettingsPagesTest.backCloses(main, page); // back returns home
		assertTrue(club.isShown());
	}
}
