package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The member's web login from Settings (the page's answer ends the login) and the logout from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Runs the main looper until the condition holds (answers come on request threads) or 20 s pass. */

	/** What the login page's WebView meets: the page at url answers a redirect (the form sent or the link followed); its Location. */
	static String redirect(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** The WebView of the login screen starts loading url, as it does when the page redirects. */
	static void pageStarted(Activity login, String url) {
		WebView web = ImportReads.find(login.getWindow().getDecorView(), WebView.class);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
	}

	/** The user taps the member login on home, opens the own-account page and signs in there. */
	static void webLogin(Activity main, String account, String password) throws Exception {
		main.findViewById(R.id.btn_login_member).performClick();
		Activity login = StartApp.start(shadowOf(main).getNextStartedActivity());
		login.findViewById(R.id.btn_show_own_login).performClick();
		idle(Duration.ofSeconds(1));
		pageStarted(login, redirect("https://feed.readhub.example/users/loginFromWeb/submit",
				"account=" + java.net.URLEncoder.encode(account, "UTF-8") + "&password=" + password));
		assertTrue(until(() -> PersonalLogic.getInstance().isLogin()));
		login.finish();
	}

	/** The texts of the dialogs that show over the activity. */
	static List<String> dialogTexts(FragmentActivity a) {
		List<String> out = new ArrayList<>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && f.getView() != null) StartApp.collect(f.getView(), out);
		}
		return out;
	}


	@Test
	public void webLoginThenLogoutFromSettings() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertEquals("u1001", user);
		for (int i = 0; i < 50; i++) { // home settles: the package list, the expiry check 3 s after the start
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertFalse(dialogTexts(main).toString(), String.join("", dialogTexts(main)).contains("已終止"));

		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		View settings = main.getCurrentContentFragment().getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_account).getVisibility()); // the account has a sub-number
		settings.findViewById(R.id.btn_login).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.custom_button_finish).performClick();
		assertTrue(until(() -> !PersonalLogic.getInstance().isLogin()));
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, settings.findViewById(R.id.rl_change_account).getVisibility());
		assertEquals(main.getString(R.string.setting_login), ((android.widget.TextView) settings.findViewById(R.id.btn_login)).getText().toString());
	}
}
