package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.SearchTest.coversTheWindow;
import static com.cyvoria.eReader.SearchTest.shownWhole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.fragment.setting.SSOFragment;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The member's web login from Settings (the page's answer ends the login) and the logout from Settings; the sign-in page's choices and the web login page as a user sees them. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void webLoginThenLogoutFromSettings() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertEquals("u1001", user);
		idle(Duration.ofSeconds(5)); // home settles: the package list, the expiry check 3 s after the start

		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		View settings = main.getCurrentContentFragment().getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_account).getVisibility()); // the account has a sub-number
		assertEquals(View.GONE, settings.findViewById(R.id.rl_experience_info).getVisibility()); // not an experience account
		settings.findViewById(R.id.btn_login).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.custom_button_finish).performClick();
		assertTrue(until(() -> !PersonalLogic.getInstance().isLogin()));
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, settings.findViewById(R.id.rl_change_account).getVisibility());
		assertEquals(main.getString(R.string.setting_login), ((android.widget.TextView) settings.findViewById(R.id.btn_login)).getText().toString());
	}

	/** The page (a fragment of the type over the main screen) once it shows, or null. */
	private static View page(MainActivityV5 main, Class<? extends Fragment> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) return f.getView();
		}
		return null;
	}

	/** A page's top bar: its back control (holding its picture) at the top left, the title beside it. */
	private static Rect topBar(View page, String title) {
		View back = page.findViewById(R.id.btGoBack);
		Rect r = shownWhole(back);
		shownWhole(((ViewGroup) back).getChildAt(0));
		TextView t = page.findViewById(R.id.fragment_header_title);
		assertEquals(title, t.getText().toString());
		Rect tr = shownWhole(t);
		assertTrue(r.top == 0 && r.left == 0 && tr.left >= r.right && tr.top < r.bottom);
		return r;
	}

	@Test
	public void signInPageShowsItsChoicesAndTheOwnLoginOpensTheWebLoginPage() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		assertTrue(until(() -> StartApp.tipClosed(main)));
		View window = main.getWindow().getDecorView();
		MemberJoinsTest.touch(window, shownWhole(main.findViewById(R.id.main_footer_setting_btn)));
		idle(Duration.ofSeconds(1));
		View settings = main.getCurrentContentFragment().getView();
		MemberJoinsTest.touch(window, shownWhole(settings.findViewById(R.id.btn_login))); // Settings › 登入, as the guest

		View sso = page(main, SSOFragment.class);
		assertNotNull(sso);
		coversTheWindow(sso);
		Rect bar = topBar(sso, "登入");
		assertTrue(shownWhole(sso.findViewById(R.id.action_register)).top < bar.bottom);
		// each sign-in choice shows its icon and its word, whole once the page scrolls to it
		ScrollView scroll = (ScrollView) sso.findViewById(R.id.btn_show_own_login).getParent().getParent();
		for (int id : new int[] {R.id.btn_show_own_login, R.id.btn_login_FB, R.id.btn_login_Google, R.id.btn_login_apple, R.id.btn_login_cht, R.id.btn_login_edu, R.id.btn_login_sms, R.id.btnConfirmPrivacy}) {
			View choice = sso.findViewById(id);
			int bottom = choice.getHeight(); // in the scrolled content
			for (View p = choice; p != scroll.getChildAt(0); p = (View) p.getParent()) bottom += p.getTop();
			scroll.scrollTo(0, Math.max(0, bottom - scroll.getHeight()));
			idle(Duration.ofMillis(100));
			assertTrue(shownWhole(choice).top >= bar.bottom);
			if (id == R.id.btnConfirmPrivacy) continue;
			ImageView icon = (ImageView) ((ViewGroup) choice).getChildAt(0);
			shownWhole(icon);
			assertNotNull(icon.getDrawable());
			assertFalse(StartApp.wholeWords(((ViewGroup) choice).getChildAt(1)).get(0).isEmpty());
		}
		// the user agrees to the privacy terms, then the back control closes the page
		MemberJoinsTest.touch(window, shownWhole(sso.findViewById(R.id.btnConfirmPrivacy)));
		assertEquals(View.GONE, sso.findViewById(R.id.privacyConfirmContainer).getVisibility());
		MemberJoinsTest.touch(window, shownWhole(sso.findViewById(R.id.btGoBack)));
		assertEquals(null, page(main, SSOFragment.class));
		shownWhole(settings.findViewById(R.id.btn_login));

		// again: the own-account choice starts its sign-in, the web login page
		Thread.sleep(600); // the settings drop a second tap within 500 ms (of the clock)
		MemberJoinsTest.touch(window, shownWhole(settings.findViewById(R.id.btn_login)));
		assertTrue(until(() -> page(main, SSOFragment.class) != null));
		sso = page(main, SSOFragment.class);
		MemberJoinsTest.touch(window, shownWhole(sso.findViewById(R.id.btn_show_own_login)));
		assertTrue(until(() -> page(main, LoginFragment.class) != null));
		idle(Duration.ofSeconds(1));
		View web = page(main, LoginFragment.class);
		coversTheWindow(web);
		bar = topBar(web, "登入");
		WebView view = web.findViewById(R.id.act_web_login_activity_webview);
		// the web page fills the rest (Robolectric's WebView measures itself 0x0: its box, which it matches, is checked)
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		Rect shown = new Rect();
		assertTrue(((View) view.getParent()).getGlobalVisibleRect(shown));
		assertEquals(new Rect(0, bar.bottom, window.getWidth(), window.getHeight()), shown);
		// the cookie notice lies at the page's foot, its words in it; a touch on it hides it
		Rect cookies = shownWhole(web.findViewById(R.id.rlCookies));
		assertTrue(cookies.contains(shownWhole(web.findViewById(R.id.txCookies))) && cookies.bottom == window.getHeight());
		MemberJoinsTest.touch(window, cookies);
		assertEquals(View.GONE, web.findViewById(R.id.rlCookies).getVisibility());

		// its back control closes it: the main screen shows again, with nothing over its footer
		MemberJoinsTest.touch(window, shownWhole(web.findViewById(R.id.btGoBack)));
		assertEquals(null, page(main, LoginFragment.class));
		assertTrue(main.getCurrentContentFragment() instanceof MainPageFragmentV5); // leaving unsigned ends the sign-in, which opens the home
		shownWhole(main.findViewById(R.id.main_footer_setting_btn));
		UserPreferencesManager.getInstance().setPrefAllowPP(false); // the app keeps the answer in its singleton: a fresh install's for the other test
	}
}
