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
import android.graphics.PixelFormat;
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
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The member's web login from Settings (the page's answer ends the login), 切換帳號 to another member and the logout from Settings; the sign-in page's choices and the web login page as a user sees them. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * The dialog's panel (the message's parent) as the user sees it: opaque, a dialog's width (3/4 of the screen or
	 * more) and whole in its window, its words whole on it, the buttons shown (given left to right) side by side in one
	 * row under the message. Returns the panel's words.
	 */
	static List<String> dialogPanel(View message, View... buttons) {
		idle(Duration.ofMillis(500)); // the shown dialog's window lays out
		View panel = (View) message.getParent();
		Rect p = new Rect(), m = new Rect(), b = new Rect();
		int screen = panel.getResources().getDisplayMetrics().widthPixels;
		assertTrue("panel " + p + " on a screen " + screen + " wide", panel.getBackground() != null && panel.getBackground().getOpacity() == PixelFormat.OPAQUE
				&& panel.getGlobalVisibleRect(p) && p.width() == panel.getWidth() && p.height() == panel.getHeight() && p.width() >= screen * 3 / 4 && p.width() <= screen);
		assertTrue("message " + m + " on the panel " + p, message.isShown() && message.getGlobalVisibleRect(m) && m.height() == message.getHeight() && p.contains(m));
		List<String> words = StartApp.wholeWords(panel);
		int right = p.left, top = -1;
		for (View button : buttons) {
			if (button.getVisibility() == View.GONE) continue;
			assertTrue("button " + b + " beside the last (" + right + "), under the message " + m, button.isShown() && button.getGlobalVisibleRect(b) && b.width() == button.getWidth()
					&& b.height() == button.getHeight() && p.contains(b) && b.top >= m.bottom && b.left >= right && (top < 0 || b.top == top) && !StartApp.wholeWords(button).isEmpty());
			right = b.right;
			top = b.top;
		}
		assertTrue("a button shows", buttons.length == 0 || top >= 0);
		return words;
	}

	/** dialogPanel of an alert (CustomAlertDialogBuilder): its message over its buttons; the panel's words. */
	static List<String> alertPanel(Dialog d) {
		return dialogPanel(d.findViewById(R.id.custom_alert_title), d.findViewById(R.id.custom_button_cancel), d.findViewById(R.id.custom_button_center), d.findViewById(R.id.custom_button_finish));
	}

	/** dialogPanel of a two-button dialog (KollectDialogFragment): its title over its buttons; its view. */
	static View kollectPanel(androidx.fragment.app.Fragment dialog) {
		View v = dialog.getView();
		dialogPanel(v.findViewById(R.id.kollect_dailog_title), v.findViewById(R.id.kollect_dailog_btn_left), v.findViewById(R.id.kollect_dailog_btn_right));
		return v;
	}

	/** A finger on the dialog's button at its place. */
	static void press(View button) {
		Rect r = new Rect();
		assertTrue(button.isShown() && button.getGlobalVisibleRect(r) && r.width() == button.getWidth() && r.height() == button.getHeight());
		MemberJoinsTest.touch(button.getRootView(), r);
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

		// 切換帳號: the login page opens over Settings, member@ signs in there and taps 確定 on "您已成功登入。"
		assertTrue(until(() -> StartApp.tipClosed(main)));
		SettingsPagesTest.touchAt(settings.findViewById(R.id.rl_change_account));
		assertTrue(until(() -> page(main, LoginFragment.class) != null));
		idle(Duration.ofSeconds(1));
		StartApp.pageStarted(main, StartApp.redirect("https://feed.readhub.example/users/loginFromWeb/submit", "account=member%40test.example&password=member-pass"));
		assertTrue(until(() -> StartApp.dialogTitled(main.getSupportFragmentManager(), "您已成功登入。") != null));
		press(StartApp.dialogTitled(main.getSupportFragmentManager(), "您已成功登入。").getView().findViewById(R.id.kollect_dailog_btn_left));
		assertTrue(until(() -> page(main, LoginFragment.class) == null));
		assertEquals("u1002", SystemManager.getInstance().getCurrentUser());
		// the screen no longer names reader@; as after Settings' other sign-ins the home shows, with member@'s privacy statement
		assertFalse("reader@ still shows", StartApp.texts(main).contains("read**@test.example"));
		MemberPackagesTest.agreeToPrivacy(main);
		assertTrue(until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), shownWhole(main.findViewById(R.id.main_footer_setting_btn)));
		idle(Duration.ofSeconds(2));
		settings = main.getCurrentContentFragment().getView();
		// Settings shows member@'s account and a signed-in member's rows; member@ has no sub-number, so no 切換帳號
		for (int row : new int[] {R.id.tv_account_text, R.id.rl_account_info, R.id.rl_exchange_record, R.id.btn_login}) {
			View v = settings.findViewById(row);
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			idle(Duration.ofMillis(300));
			shownWhole(v);
		}
		assertEquals(List.of("memb**@test.example"), StartApp.wholeWords(settings.findViewById(R.id.tv_account_text)));
		assertEquals(List.of(main.getString(R.string.setting_logout)), StartApp.wholeWords(settings.findViewById(R.id.btn_login)));
		assertEquals(View.GONE, settings.findViewById(R.id.rl_change_account).getVisibility());

		SettingsPagesTest.touchAt(settings.findViewById(R.id.btn_login));
		Dialog confirm = ShadowDialog.getLatestDialog(); // the logout's question on its panel, 取消 and 登出 side by side under it
		assertTrue(alertPanel(confirm).contains("確定要登出 memb**@test.example 嗎？"));
		press(confirm.findViewById(R.id.custom_button_finish));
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

	private static ScrollView scroll(View sso) {
		return (ScrollView) sso.findViewById(R.id.btn_show_own_login).getParent().getParent();
	}

	/** The user drags the page until the view's foot shows. */
	private static void scrollTo(ScrollView scroll, View v) {
		int bottom = v.getHeight(); // in the scrolled content
		for (View p = v; p != scroll.getChildAt(0); p = (View) p.getParent()) bottom += p.getTop();
		scroll.scrollTo(0, Math.max(0, bottom - scroll.getHeight()));
		idle(Duration.ofMillis(100));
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
		ScrollView scroll = scroll(sso);
		for (int id : new int[] {R.id.btn_show_own_login, R.id.btn_login_FB, R.id.btn_login_Google, R.id.btn_login_apple, R.id.btn_login_cht, R.id.btn_login_edu, R.id.btn_login_sms, R.id.btnConfirmPrivacy}) {
			View choice = sso.findViewById(id);
			scrollTo(scroll, choice);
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

		// from Settings again, the SMS choice (the page dragged to it) starts its sign-in page, which its back control closes
		assertTrue(until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(window, shownWhole(main.findViewById(R.id.main_footer_setting_btn)));
		idle(Duration.ofSeconds(1));
		View again = main.getCurrentContentFragment().getView();
		Thread.sleep(600);
		MemberJoinsTest.touch(window, shownWhole(again.findViewById(R.id.btn_login)));
		assertTrue(until(() -> page(main, SSOFragment.class) != null));
		View choices = page(main, SSOFragment.class);
		scrollTo(scroll(choices), choices.findViewById(R.id.btn_login_sms));
		MemberJoinsTest.touch(window, shownWhole(choices.findViewById(R.id.btn_login_sms)));
		assertTrue(until(() -> page(main, LoginFragment.class) != null && page(main, SSOFragment.class) == null));
		idle(Duration.ofSeconds(1));
		web = page(main, LoginFragment.class);
		coversTheWindow(web);
		topBar(web, "登入");
		MemberJoinsTest.touch(window, shownWhole(web.findViewById(R.id.btGoBack)));
		assertEquals(null, page(main, LoginFragment.class));
		UserPreferencesManager.getInstance().setPrefAllowPP(false); // the app keeps the answer in its singleton: a fresh install's for the other test
	}
}
